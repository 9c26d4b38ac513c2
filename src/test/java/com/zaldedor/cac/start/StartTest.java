/*
 * Launches the app the way the home screen does and checks that the first activity starts the
 * provisioning screen for a result, and that this screen shows the admin token field.
 */
package com.zaldedor.cac.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.zaldedor.cac.R;
import com.zaldedor.cac.provisioning.ProvisioningActivity;
import com.zaldedor.cac.utils.baseactivities.AppTestCase;
import com.zaldedor.cas.configuration.CASConf;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestCase {

	@Test
	public void launcherConfiguresTheAppAndOpensProvisioning() throws Exception {
		// Clears the configured state the base setup left, so the launch path has to configure the
		// app itself.
		CASConf.resetConfigured();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Intent next = started(Robolectric.buildActivity(SmopaAuthorizationActivity.class, launch).setup().get());
		assertEquals(ProvisioningActivity.class.getName(), next.getComponent().getClassName());
		ProvisioningActivity provisioning = open(ProvisioningActivity.class, next);
		assertNotNull(provisioning.findViewById(R.id.adminToken));
	}
}
