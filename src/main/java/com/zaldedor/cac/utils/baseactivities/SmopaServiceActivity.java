package com.zaldedor.cac.utils.baseactivities;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.zaldedor.cac.R;
import com.zaldedor.cac.configuration.CACConf;
import com.zaldedor.cac.messages.dialog.MessageItemDialog;
import com.zaldedor.cac.utils.SmopaSqlQuery;
import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.entity.internal.CacUserMessage;
import com.zaldedor.cas.synchronization.service.SyncService;
import com.zaldedor.cas.utils.InternetUtils;
import com.zaldedor.cas.utils.SmopaNotificationManager;
import com.zaldedor.cas.utils.UserManager;

import java.sql.SQLException;
import java.util.List;

public abstract class SmopaServiceActivity extends SmopaBaseActivity
	implements ServiceConnection {

	/**
	 * Intent extra; when true, onSmopaCreate does not bind to SyncService, so sendMsgToService
	 * finds no messenger and returns false.
	 */
	public static final String ARG_DISALBE_SERVICE = "disable_service";

	// handle service connection
	private Messenger outMessenger = null;
	/**
	 * Null until a registration message has reached the service, true while registered, false
	 * after a disconnect or unregistration, and reset to null in onDestroy.
	 */
	private Boolean outMessengerBound = null;
	/** True from bindService until onDestroy unbinds, connected or not. */
	private boolean serviceBound = false;
	/**
	 * Sent as replyTo so that the service can answer through incomingHandler.
	 */
	private Messenger inMessenger = null;

	@Override
	protected void onSmopaCreate(Bundle savedInstanceState) {
		super.onSmopaCreate(savedInstanceState);
		if (!getIntent().getBooleanExtra(ARG_DISALBE_SERVICE, false))
			bindService();
	}

	@Override
	protected void onDestroy() {
		// The binding stays in place until it is removed explicitly, so it is removed here after a
		// disconnect too, and when the service never connected or registered.
		if (outMessengerBound != null) {
			SLog.i("unbinding SyncService");
			unregisterService();

			outMessengerBound = null;
		}
		if (serviceBound) {
			unbindService(this);
			serviceBound = false;
		}
		super.onDestroy();
	}

	/**
	 * The sync progress activity returns here when it is done; a service
	 * message passed back in the result is handled as if it came directly
	 * from the service.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// Only a Message parcelled under the "msg" extra is forwarded; results without it are
			// ignored.
			Message msg = data.getParcelableExtra("msg");
			if (msg != null)
				onMsgFromService(msg);
		}
	}


	/**
	 * The progress activity is opened only when the request reached the service; if the send
	 * fails, nothing is shown and false is returned.
	 */
	protected boolean startSync(int syncType, Bundle aBundle) {
		// send request
		if (sendMsgToService(syncType, 0, 0, aBundle)) {
			// start SyncActivity
			startActivityForResult(new Intent(this,
											  CACConf.getSyncProgressActivity()),
								   0);
			return true;
		} else {
			return false;
		}
	}

	// bind to service
	protected void bindService() {
		// Binding happens only while the flag is null, so a call after a successful connection
		// does not create a second binding.
		if (outMessengerBound == null) {
			SLog.i("binding to SyncService: " + this);
			// bind
			inMessenger = new Messenger(incomingHandler);
			int flag = Context.BIND_AUTO_CREATE;
			// Unbind debugging is added only at log level 7.
			if (SLog.getLogLevel() == Log.ASSERT)
				flag = flag | Context.BIND_DEBUG_UNBIND;
			serviceBound = bindService(new Intent(this, SyncService.class), this, flag);
		}
	}

	// service connection interface
	protected void onMsgFromService(Message msg) {
		if (SLog.severityDebugEnabled)
			SLog.d("onMsgFromService: " + this + " msg: " + msg.what + " obj: " + msg);
		String msgTitle = null;
		boolean closeApp = false;
		boolean backToLoginScreen = false;

		// Cases that return have no notification and never close the app or go back to login.
		// Unknown codes fall through to default and are ignored.
		switch (msg.what) {
			case 7 :
				msgTitle = getResources().getString(R.string.error);
				return;
			case 12 :
				msgTitle = (String) msg.obj;
				break;
			case 21 :
				startActivity(new Intent(this,
										 CACConf.getSyncProgressActivity()));
				return;

			case 31 :
				msgTitle = getResources().getString(R.string.licenseFail);
				closeApp = true;
				break;

			case 32 :
				msgTitle = getResources().getString(R.string.licenseExpired);
				closeApp = true;
				break;

			case 47 :
			case 48 :
			case 49 :
				// The same codes give a timeout text when a network is present and an offline text
				// when none is.
				if(InternetUtils.isConnectedToNetwork(getApplicationContext())) {
					msgTitle = getResources().getString(R.string.timeoutSecondaryServer);
				} else {
					msgTitle = getResources().getString(R.string.offline);
				}
				break;

			case 70 :
				msgTitle = getResources().getString(R.string.cannotConnectToSFTPServer);
				break;

			case 71 :
				msgTitle = getResources().getString(R.string.cannotConnectToHTTPServer);
				break;

			case 72 :
				msgTitle = getResources().getString(R.string.issueWithHTTPService);
				break;

			case 73 :
				msgTitle = getResources().getString(R.string.issueWithSFTPService);
				break;


			//IF USER IS BLACKLISTED, WARN HIM
			case 5 :
				// Handled only when arg1 is the id of the logged-in user; otherwise it is ignored.
				if (UserManager.getUser() != null
					&& UserManager.getUser().getId() == msg.arg1) {
					msgTitle = getResources().getString(R.string.blacklistedUser);
					backToLoginScreen = true;
				} else
					return;
				break;

			case 58 :
				msgTitle = getResources().getString(R.string.loginScreenUserIsNotAssigned);
				backToLoginScreen = true;
				break;

			case 6 :
				msgTitle = getResources().getString(R.string.blacklistedDevice);
				backToLoginScreen = true;
				break;

			case 37 :
				msgTitle = getResources().getString(R.string.whitelistedDevice);
				break;

			case 14 :
				msgTitle = getResources().getString(R.string.close);
				closeApp = true;
				break;
            case 50 :
                msgTitle = getResources().getString(R.string.deviceIsReprovisioned);
                break;
			case 67 :
				checkForMessages(true);
				return;
			case 36 :
				// arg1 is the target user id and arg2 the message id.
				checkUserMessage(msg.arg1, msg.arg2);
				return;

			case 61 :
				msgTitle = getResources().getString(R.string.cac_webservice_transaction_id_already_exists);
				backToLoginScreen = true;
				break;

			case 62 :
				msgTitle = getResources().getString(R.string.cac_webservice_device_is_not_property_provisioned);
				backToLoginScreen = true;
				break;

			case 63 :
				msgTitle = getResources().getString(R.string.cac_webservice_valid_device_could_not_be_found);
				backToLoginScreen = true;
				break;

			case 64 :
				msgTitle = getResources().getString(R.string.cac_webservice_cannot_connect_to_any_server);
				break;

			case 65 :
				msgTitle = getResources().getString(R.string.cac_webservice_internal_error);
				break;

			case 66 :
				msgTitle = getResources().getString(R.string.cac_webservice_no_enough_available_licences);
				backToLoginScreen = true;
				break;

			case 75 :
				msgTitle = getResources().getString(R.string.cac_webservice_invalid_application_version);
				break;

			default :
				return;
		}

		SLog.i(msgTitle);
		onNotifyUser(msgTitle);

		// A message can both close the app and set the result, because the two flags are checked
		// one after the other.
		if (closeApp)
			closeApplication();

		if (backToLoginScreen) {
			SLog.i("RESULT_RETURN_TO_LOGIN_SCREEN: " + this, new Throwable());
			// Result code 1000 tells the calling activity to return to the login screen.
			setResult(RESULT_RETURN_TO_LOGIN_SCREEN);
			finish();
		}
	}

	protected void onNotifyUser(String message) {
		SmopaNotificationManager.getInst().notifyUser(message);
	}

	protected Boolean sendMsgToService(int msgType) {
		return sendMsgToService(msgType, 0, 0, null);
	}

	/**
	 * @param msgType
	 *            message type
	 * @param arg1
	 *            first integer argument of the message
	 * @param arg2
	 *            second integer argument of the message
	 * @param bundle
	 *            data that should be sent to service, may be null
	 * @return return true when message was successful sent, else false
	 */
	protected Boolean sendMsgToService(int msgType, int arg1, int arg2,
			Bundle bundle) {
		// When the service is disabled by configuration, the method returns false silently,
		// without the "not bound" notice.
		if (CASConf.getPropertyBoolean("service.disabled", false))
			return false;

		if (getOutMessenger() == null) {
			SLog.e("outMessanger not bound");
			SmopaNotificationManager.getInst()
				.notifyUser("service not bound yet, retry in 5 sec");
			return false;
		}

		Message msg = Message.obtain();
		// replyTo lets the service route its reply to this activity's incomingHandler.
		msg.replyTo = getInMessenger();
		msg.what = msgType;
		msg.arg1 = arg1;
		msg.arg2 = arg2;
		if (bundle != null)
			msg.setData(bundle);

		try {
			getOutMessenger().send(msg);
		} catch (RemoteException e) {
			SLog.e(e);
			return false;
		}
		return true;
	}

	// handle incomming msg form service
	private Handler incomingHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onMsgFromService(msg);
		}
	};

	public Messenger getOutMessenger() {
		if (outMessengerBound != null && outMessengerBound)
			return outMessenger;
		return null;
	}

	public Messenger getInMessenger() {
		// The in-messenger is returned whenever the flag is non-null, even after a disconnect,
		// while the out-messenger needs it to be true.
		if (outMessengerBound != null)
			return inMessenger;
		return null;
	}

	protected boolean syncBlacklist() {
		try {
			// If the device check throws, only the user's own blacklist flag decides.
			if (UserManager.getUser().getIsBlacklisted() || isBlacklistedDevice()) {
				startSync(4);
			} else
				return false;
		} catch (TechnicalException e) {
			SLog.e(e);
			if (UserManager.getUser().getIsBlacklisted()) {
				startSync(4);
			} else
				return false;
		}
		return true;
	}

	protected void showAllMessages() {
		SimpleDaoIfc<CacUserMessage> msgDao =
			CASConf.getDbHelper().getSimpleDao(CacUserMessage.class);
		try {
			QueryBuilder<CacUserMessage, Integer> query = msgDao.queryBuilder();
			// Selects messages for the current user plus messages with no user_id, which go to all
			// users.
			query.where().eq("user_id", UserManager.getUser().getId()).or()
				.isNull("user_id");
			query.orderBy("id", true); // oldest message first
			List<CacUserMessage> messages = msgDao.query(query.prepare());
			// Each message is deleted as soon as its dialog is shown, so a stored message is
			// displayed only once.
			for (CacUserMessage msg : messages) {
				showUserMessage(msg);
			}
		} catch (SQLException e) {
			SmopaNotificationManager.getInst()
				.notifyUser(new TechnicalException(e));
		}
	}

	private void checkUserMessage(int userId, int msgId) {
		// message to all users or this user
		if (userId != 0 && userId != UserManager.getUser().getId())
			return;
		try {
			SimpleDaoIfc<CacUserMessage> msgDao =
				CASConf.getDbHelper().getSimpleDao(CacUserMessage.class);
			CacUserMessage msg = msgDao.queryForId(msgId);
			// The row is gone once shown, e.g. by showAllMessages.
			if (msg != null)
				showUserMessage(msg);
		} catch (SQLException e) {
			SmopaNotificationManager.getInst()
				.notifyUser(new TechnicalException(e));
		}
	}

	private void showUserMessage(CacUserMessage msg) {
		try {
			SimpleDaoIfc<CacUserMessage> msgDao =
				CASConf.getDbHelper().getSimpleDao(CacUserMessage.class);
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

			alertbox.setMessage(msg.getMessage());
			alertbox.show();
			// The dialog is not modal to this code; the row is deleted right after show() and does
			// not wait for the user to close it.
			msgDao.delete(msg);
		} catch (SQLException e) {
			SmopaNotificationManager.getInst()
				.notifyUser(new TechnicalException(e));
		}

	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		SLog.i("service connected: " + this);
		// This is called when the connection with the service has been
		// established, giving us the service object we can use to
		// interact with the service. We are communicating with the
		// service using a Messenger, so here we get a client-side
		// representation of that from the raw IBinder object.
		outMessenger = new Messenger(service);
		// send registration to service
		Message msg = Message.obtain();
		// The service needs replyTo to learn where to send its messages; code 22 registers and
		// code 23 unregisters.
		msg.replyTo = inMessenger;
		msg.what = 22;
		try {
			outMessenger.send(msg);
			SLog.i("registration message sent");
			// Set only after a successful send; if the send fails, the flag stays as it was and
			// getOutMessenger keeps returning null.
			outMessengerBound = true;
		} catch (RemoteException e) {
			SLog.e(e);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		SLog.i("service disconected: " + this);
		// This is called when the connection with the service has been
		// unexpectedly disconnected -- that is, its process crashed.
		outMessengerBound = false;
		outMessenger = null;
	}

	protected Boolean getOutMessengerBound() {
		return outMessengerBound;
	}

	private void unregisterService() {
		// send unregistration to service
		if (outMessengerBound) {
			Message msg = Message.obtain();
			msg.replyTo = inMessenger;
			msg.what = 23;
			try {
				outMessenger.send(msg);
				SLog.i("unregistration message sent: " + this);
				outMessengerBound = false;
			} catch (RemoteException e) {
				SLog.e(e);
			}
		}
	}

	protected void checkForMessages(boolean isAfterLogin) {
		checkForNewSystemMessage(isAfterLogin);
	}

	protected void checkForNewSystemMessage(final boolean isAfterLogin) {
		String[] message =
			SmopaSqlQuery.getFirstUnreadSystemMessage(this, isAfterLogin);
		if (message != null) {
			// Dismissing the dialog runs the check again, so messages are shown one after another
			// until the query returns null.
			new MessageItemDialog(this, message, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					checkForMessages(isAfterLogin);
				}
			}).show();
		}
	}
}
