package com.zaldedor.cac.configuration;

import android.app.Activity;

import com.zaldedor.cac.customer.SmopaCustomerInfoActivity;
import com.zaldedor.cac.customer.SmopaCustomersActivity;
import com.zaldedor.cac.help.SmopaAboutActivity;
import com.zaldedor.cac.help.SmopaHelpActivity;
import com.zaldedor.cac.messages.SmopaMessagesActivity;
import com.zaldedor.cac.start.SmopaStartActivity;
import com.zaldedor.cac.utils.activity.SyncProgressActivity;
import com.zaldedor.cac.utils.baseactivities.SmopaServiceActivity;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.MissingImplementationException;

/**
 * Process-wide registry of the Activity classes the library opens. All fields are static, so
 * whatever a subclass sets applies to every caller until it is set again.
 */
public abstract class CACConf extends CASConf {

    /**
     * No default, so getStartActivity() throws until setStartActivity() has been called.
     */
    private static Class<? extends SmopaStartActivity> mStartActivity = null;
    private static Class<? extends SmopaMessagesActivity> mMessagesActivty = SmopaMessagesActivity.class;
    private static Class<? extends SmopaCustomersActivity> mCustomersActivity = SmopaCustomersActivity.class;
    /**
     * No default either; getCustomerInfoActivity() throws until a class is set.
     */
    private static Class<? extends SmopaCustomerInfoActivity> mCustomerInfoActivity = null;
    private static Class<? extends Activity> mHelpActivity = SmopaHelpActivity.class;
    private static Class<? extends Activity> mAboutActivity = SmopaAboutActivity.class;
    private static Class<? extends SmopaServiceActivity> mSypcProgressActivity = SyncProgressActivity.class;

    /**
     * Off by default; only changed through setAutomaticTest().
     */
    private static boolean automaticTest = false;





    /**
     * Setters are protected, so only subclasses (or this package) can replace a class. Passing
     * null makes the matching getter throw.
     */
    protected static void setStartActivity(Class<? extends SmopaStartActivity> startActivityClass) {
        CACConf.mStartActivity = startActivityClass;
    }

    public static Class<? extends SmopaStartActivity> getStartActivity() {
        // The message is logged before throwing so it is recorded even if a caller catches the
        // exception.
        if (mStartActivity == null) {
            SLog.c("Please set up StartActivity inside Smopa's SmopaConfiguration");
            throw new MissingImplementationException("Please set up StartActivity inside Smopa's SmopaConfiguration");
        }
        return mStartActivity;
    }




    protected static void setMessagesActivity(Class<? extends SmopaMessagesActivity> activity) {
        CACConf.mMessagesActivty = activity;
    }

    /**
     * Attention: returns default Activity {@link SmopaMessagesActivity} if not set during SmopaConfiguration
     *
     * @return {@link SmopaMessagesActivity} subclass used by Smopa library for displaying Messages
     */
    public static Class<? extends SmopaMessagesActivity> getMessagesActivity() {
        // Only reached if the default was overwritten with null through the setter.
        if (mMessagesActivty == null) {
            SLog.c("Please set up MessagesActivity inside Smopa's SmopaConfiguration");
            throw new MissingImplementationException("Please set up MessagesActivity inside Smopa's SmopaConfiguration");
        }
        return mMessagesActivty;
    }




    protected static void setCustomersActivity(Class<? extends SmopaCustomersActivity> activity) {
        CACConf.mCustomersActivity = activity;
    }

    /**
     * Attention: returns default Activity {@link SmopaCustomersActivity} if not set during SmopaConfiguration
     *
     * @return {@link SmopaCustomersActivity} subclass used by Smopa library for displaying Customers
     */
    public static Class<? extends SmopaCustomersActivity> getCustomersActivity() {
        if (mCustomersActivity == null) {
            SLog.c("Please set up CustomerActivity inside Smopa's SmopaConfiguration");
            throw new MissingImplementationException("Please set up CustomerActivity inside Smopa's SmopaConfiguration");
        }
        return mCustomersActivity;
    }







    protected static void setCustomerInfoActivity(Class<? extends SmopaCustomerInfoActivity> activity) {
        CACConf.mCustomerInfoActivity = activity;
    }

    /**
     * Attention: throws {@link MissingImplementationException} if not set during SmopaConfiguration
     *
     * @return {@link SmopaCustomerInfoActivity} subclass used by Smopa library for displaying CustomerInfo
     */
    public static Class<? extends SmopaCustomerInfoActivity> getCustomerInfoActivity() {
        // Unlike most getters here, this one has no default to fall back on.
        if (mCustomerInfoActivity == null) {
            SLog.c("Please set up CustomerInfoActivity inside Smopa's SmopaConfiguration");
            throw new MissingImplementationException("Please set up CustomerInfoActivity inside Smopa's SmopaConfiguration");
        }
        return mCustomerInfoActivity;
    }





    protected static void setHelpActivity(Class<? extends Activity> activity) {
        CACConf.mHelpActivity = activity;
    }

    /**
     * Attention: returns default Activity {@link SmopaHelpActivity} if not set during SmopaConfiguration
     *
     * @return {@link SmopaHelpActivity} subclass used by Smopa library for displaying Smopa Help
     */
    public static Class<? extends Activity> getHelpActivity() {
        if (mHelpActivity == null) {
            SLog.c("Please set up HelpActivity inside Smopa's SmopaConfiguration");
            throw new MissingImplementationException("Please set up HelpActivity inside Smopa's SmopaConfiguration");
        }
        return mHelpActivity;
    }






    protected static void setAboutActivity(Class<? extends Activity> activity) {
        CACConf.mAboutActivity = activity;
    }

    /**
     * Attention: returns default Activity {@link SmopaAboutActivity} if not set during SmopaConfiguration
     *
     * @return {@link SmopaAboutActivity} subclass used by Smopa library for displaying About Smopa informations
     */
    public static Class<? extends Activity> getAboutActivity() {
        if (mAboutActivity == null) {
            SLog.c("Please set up AboutActivity inside Smopa's SmopaConfiguration");
            throw new MissingImplementationException("Please set up AboutActivity inside Smopa's SmopaConfiguration");
        }
        return mAboutActivity;
    }

    protected static void setSyncProgressActivity(Class<? extends SmopaServiceActivity> activity) {
        CACConf.mSypcProgressActivity = activity;
    }

    /**
     * Attention: returns default Activity {@link SyncProgressActivity} if not set during SmopaConfiguration
     *
     * @return {@link SyncProgressActivity} subclass used by Smopa library for displaying SyncProgress screen
     */
    public static Class<? extends SmopaServiceActivity> getSyncProgressActivity() {
        // No null check, so this returns null if the setter was given null.
        return mSypcProgressActivity;
    }
    /**
     *
     * @param enabled true to put the App into automatic test mode
     */
    public static void setAutomaticTest(boolean enabled){
        CACConf.automaticTest = enabled;
    }

    /**
     *
     * @return true if App is in Automatic Test State
     */
    public static boolean getAutomaticTest(){
        return CACConf.automaticTest;
    }

}
