package com.zaldedor.cac.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zaldedor.cac.R;
import com.zaldedor.cac.provisioning.ProvisioningActivity;
import com.zaldedor.cac.utils.baseactivities.AppTestCase;
import com.zaldedor.cas.configuration.CASConf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends AppTestCase {

	@Test
	public void launcherConfiguresTheAppAndOpensProvisioning() throws Exception {
		CASConf.resetConfigured();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		final SmopaAuthorizationActivity launcher = Robolectric
				.buildActivity(SmopaAuthorizationActivity.class, launch).setup().get();
		final ShadowActivity shadow = shadowOf(launcher);
		waitFor(new Condition() {
			public boolean holds() {
				return shadow.peekNextStartedActivityForResult() != null;
			}
		});
		ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
		assertEquals(ProvisioningActivity.class.getName(), next.intent.getComponent().getClassName());
		ProvisioningActivity provisioning = open(ProvisioningActivity.class, next.intent);
		assertNotNull(provisioning.findViewById(R.id.adminToken));
	}
}
