package com.zaldedor.cac.utils.baseactivities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.zaldedor.cas.configuration.SConf;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.server.SmopaServer;

/**
 * Tests against the server stand-in, started on a free loopback port with a copy of its data file,
 * the app pointed at it. Screens opened with {@link #next} are destroyed after the test (one sync
 * screen may run at a time).
 */
public abstract class ServerTestCase extends AppTestCase {

	protected SmopaServer server;
	protected File data;
	protected String address;
	private int port;
	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@Before
	public void startServer() throws Exception {
		data = File.createTempFile("smopa", ".json");
		ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		port = free.getLocalPort();
		free.close();
		serve(shipped());
		address = "127.0.0.1:" + port;
		SConf.set("SYNC_PRIMARY_SERVER_IP", address, 3);
		SConf.set("SYNC_HTTPS_ENABLED", false, 3);
	}

	@After
	public void stopServer() {
		for (int i = screens.size() - 1; i >= 0; i--)
			screens.get(i).pause().stop().destroy();
		server.stop();
		data.delete();
	}

	/** The stand-in's data file as it ships. */
	protected static String shipped() throws Exception {
		return new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8);
	}

	/** (Re)starts the stand-in on the same address with this data. */
	protected void serve(String json) throws Exception {
		if (server != null)
			server.stop();
		Files.write(data.toPath(), json.getBytes(StandardCharsets.UTF_8));
		server = SmopaServer.start(port, data);
	}

	/** The server's data file as it stored it. */
	protected String serverData() throws Exception {
		return new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
	}

	/** A provisioned device with the server's id and PIN (settings 2, 17 and 12). */
	protected void device(String id, String pin) throws Exception {
		setting(2, id);
		setting(17, pin);
		provisioned();
	}

	/** Opens the screen the activity starts next (after waiting for it), to be destroyed after the test. */
	protected <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		Intent intent = started(from);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		idle();
		return screen.get();
	}

	/** Closes the finished child and hands its result back to the screen that started it. */
	protected void back(Activity parent, Activity child) {
		for (ActivityController<?> screen : screens)
			if (screen.get() == child) {
				screens.remove(screen);
				screen.pause().stop().destroy();
				break;
			}
		ShadowActivity shadow = shadowOf(child);
		shadowOf(parent).receiveResult(child.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
		idle();
	}

	/** The latest dialog shown, taken as an alert dialog. */
	protected static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Clicks the button of the latest dialog and runs what it posted. */
	protected void click(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** The title of the latest alert dialog, or null. */
	protected static String title() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
	}

	/** The message of the latest alert dialog, or null. */
	protected static String message() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** Waits until the latest alert dialog has this title. */
	protected void dialog(int title) throws Exception {
		waitFor(() -> app.getString(title).equals(title()));
	}

	/** Waits until the latest alert dialog has this message. */
	protected void shows(String message) throws Exception {
		waitFor(() -> message.equals(message()));
	}
}
