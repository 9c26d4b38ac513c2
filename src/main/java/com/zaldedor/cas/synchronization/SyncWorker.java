package com.zaldedor.cas.synchronization;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.license.LicenseUtils;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.SmopaException;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.dao.SimpleDaoIfc;
import com.zaldedor.cas.orm.entity.core.CasUser;
import com.zaldedor.cas.orm.entity.internal.CasApiSetting;
import com.zaldedor.cas.orm.entity.virtual.SoftwareVersion;
import com.zaldedor.cas.orm.utils.DbAccess;
import com.zaldedor.cas.security.timechangeprotection.DeviceTimestampChangeProtectionReceiver;
import com.zaldedor.cas.synchronization.mapper.EntityMapper;
import com.zaldedor.cas.synchronization.mapper.SoftwareVersionMapper;
import com.zaldedor.cas.synchronization.rest.RestManager;
import com.zaldedor.cas.synchronization.service.WorkerToServiceIfc;
import com.zaldedor.cas.utils.DeviceInfo;
import com.zaldedor.cas.utils.EncryptionManager;
import com.zaldedor.cas.utils.InternetUtils;
import com.zaldedor.cas.utils.MemUtils;
import com.zaldedor.cas.utils.SmopaVersion;
import com.zaldedor.cas.utils.UserManager;
import com.zaldedor.cas.utils.date.SmopaDate;
import com.zaldedor.cas.utils.update.UpdateManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

/**
 * Runs the requests of the SyncService one at a time on one worker thread and reports each step to
 * the service's clients: 13 connection test, 24 provisioning, 21 REST sync, 4 blacklist, 46 new
 * user, 51 licence renewal, 60 time sync. Keeps the state the screens read: whether a run is going
 * on and how the last one ended.
 */
public class SyncWorker {

	/** Battery level (as the battery broadcast's "level") below which a REST sync asks first. */
	private static final int REQUIRED_BATTERY_LEVEL = 20;
	/** How long a sync waits for the screen's answer to the requirements. */
	private static final long DECISION_TIMEOUT = 60000;
	/** Refusals of the server that send the screen back to login (SmopaServiceActivity). */
	private static final List<Integer> BACK_TO_LOGIN = Arrays.asList(58, 61, 62, 63, 66);

	private static volatile boolean synchronizing = false;
	private static volatile Boolean lastSyncSuccessed = null;

	private final Context context;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile WorkerToServiceIfc service;
	private ISyncProgressActivity activity;
	/** Bytes missing while a requirements question waits for the screen, else null. */
	private Long pendingBytes;
	private Integer decision;

	/** Passes the reports on to the service, while there is one. */
	private final WorkerToServiceIfc out = new WorkerToServiceIfc() {
		@Override
		public void message(int type, String msg) {
			if (service != null)
				service.message(type, msg);
		}

		@Override
		public void message(int type, int syncCount, int affectedRows, String msg) {
			if (service != null)
				service.message(type, syncCount, affectedRows, msg);
		}

		@Override
		public void message(int type, int syncCount, int syncTotal) {
			if (service != null)
				service.message(type, syncCount, syncTotal);
		}

		@Override
		public void message(int type, int progress) {
			if (service != null)
				service.message(type, progress);
		}

		@Override
		public void message(int type) {
			if (service != null)
				service.message(type);
		}

		@Override
		public void exception(SmopaException e) {
			if (service != null)
				service.exception(e);
		}
	};

	SyncWorker(Context context) {
		this.context = context;
	}

	public static boolean getIsSynronizing() {
		return synchronizing;
	}

	/** @return how the last run ended, or null when there is no result to show */
	public static Boolean isLasSyncSuccessed() {
		return lastSyncSuccessed;
	}

	public static void resetLastSyncSuccessed() {
		lastSyncSuccessed = null;
	}

	/** Completes a request with the device's id (setting 2), serial number and PIN (setting 17). */
	public static void updateSysRequest(SyncRequest request) throws TechnicalException {
		if (request.getDeviceId() == null)
			request.setDeviceId(getSetting(2));
		if (request.getDeviceSerialNumber() == null)
			request.setDeviceSerialNumber(DeviceInfo.getDeviceSerialNumber());
		if (request.getDevicePin() == null)
			request.setDevicePin(getSetting(17));
	}

	public void setService(WorkerToServiceIfc service) {
		this.service = service;
	}

	public int getRequiredBatteryLevel() {
		return REQUIRED_BATTERY_LEVEL;
	}

	/** The screen that answers questions; it is asked at once if a question waits. */
	public synchronized void registerSyncProgressActivity(ISyncProgressActivity activity) {
		this.activity = activity;
		if (pendingBytes != null)
			activity.showRequrementDialog(pendingBytes, REQUIRED_BATTERY_LEVEL);
	}

	public synchronized void unregisterSyncProgressActivity() {
		activity = null;
	}

	/** The answer to the requirements: 0 go on, 1 cancel. */
	public synchronized void continueSync(int decision, Object extra) {
		this.decision = decision;
		notifyAll();
	}

	/** Queues a request (what as in the service protocol) for the worker thread. */
	public void request(final int what, final Bundle data) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				process(what, data);
			}
		});
	}

	private void process(int what, Bundle data) {
		if (what != 13) {
			synchronizing = true;
			lastSyncSuccessed = null;
		}
		RestManager rest = null;
		try {
			rest = new RestManager(context, CASConf.getDbHelper(), out);
			SyncRequest request = new SyncRequest(null, what);
			updateSysRequest(request);
			rest.setSyncRequest(request);
			if (!InternetUtils.isConnectedToNetwork(context)) {
				out.message(what == 13 ? 8 : 47);
				if (what != 13)
					end(what, false);
				return;
			}
			switch (what) {
				case 13 :
					out.message(13, rest.ping() ? 1 : 0);
					return;
				case 24 :
					provision(rest, request);
					break;
				case 21 :
					out.message(21);
					if (!requirementsMet()) {
						end(what, false);
						return;
					}
					// the server's blacklist first, as 4 asks it: a blocked device or user gets no rows
					if (blacklist(rest)) {
						synchronizing = false;
						return;
					}
					rest.syncTables();
					updateVersionSettings(rest);
					break;
				case 4 :
					if (blacklist(rest)) {
						// the screen goes back to login: the run keeps no outcome to show later
						synchronizing = false;
						return;
					}
					break;
				case 46 :
					String pin = EncryptionManager.base64UrlEncode(EncryptionManager.sha1(data.getString("pin").getBytes(StandardCharsets.UTF_8)));
					JSONObject user = rest.call("POST", "/users", new JSONObject()
							.put("username", data.getString("username")).put("pin", pin));
					new EntityMapper<CasUser>(CASConf.getDbHelper(), CasUser.class).map(user.getJSONObject("user"));
					break;
				case 51 :
					storeLicense(rest.call("POST", "/license", licenceRequest(request)), null);
					break;
				case 60 :
					JSONObject time = rest.call("GET", "/time", null);
					SmopaDate.setServerTime(time.getLong("time"), time.optString("timezone", null));
					DeviceTimestampChangeProtectionReceiver.clearTimeChanged(context);
					break;
				default :
					SLog.w("Unknown sync request " + what);
					synchronizing = false;
					return;
			}
			end(what, true);
		} catch (RestManager.ServerException e) {
			SLog.e(e);
			if (what == 24 && e.getCode() == 56) {
				synchronizing = false;
				out.message(56);
				return;
			}
			if (e.getCode() != 0)
				out.message(e.getCode());
			if (BACK_TO_LOGIN.contains(e.getCode())) {
				// the screen goes back to login: the run keeps no outcome to show later
				synchronizing = false;
				return;
			}
			end(what, false);
		} catch (Exception e) {
			SLog.e(e);
			out.exception(e instanceof SmopaException ? (SmopaException) e : new TechnicalException(e));
			end(what, false);
		} finally {
			if (rest != null)
				rest.onDestroy();
		}
	}

	/** Sends the code that ends a run: 29/30 provisioning, 53/52 licence, else 10/9. */
	private void end(int what, boolean ok) {
		synchronizing = false;
		if (what == 13) {
			out.message(13, 0);
			return;
		}
		lastSyncSuccessed = ok;
		switch (what) {
			case 24 :
				out.message(ok ? 29 : 30);
				break;
			case 51 :
				out.message(ok ? 53 : 52);
				break;
			case 46 :
				context.sendBroadcast(new Intent("SMOPA_SYNC_NEW_USER_REGISTRATION").putExtra("success", ok));
				// and the end of the run, for the progress screen
			default :
				out.message(ok ? 10 : 9);
		}
	}

	/**
	 * Creates the device's keys (25), uploads the public key with the device id and PIN and the
	 * admin's token and PIN (26), downloads the server's key (27) and asks for the licence (28).
	 */
	private void provision(RestManager rest, SyncRequest request) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		out.message(25);
		CasUser admin = CASConf.getDbHelper().getSimpleDao(CasUser.class).queryForId(CasUser.ID_ADMIN_USER);
		rest.call("POST", "/provision", new JSONObject().put("token", admin.getToken()).put("adminPin", admin.getPin())
				.put("deviceId", request.getDeviceId()).put("devicePin", request.getDevicePin())
				.put("serial", request.getDeviceSerialNumber())
				.put("publicKey", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP)));
		out.message(26);
		String serverKey = rest.call("GET", "/provision/key", null).getString("key");
		KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(serverKey, Base64.DEFAULT)));
		out.message(27);
		out.message(28);
		storeLicense(rest.call("POST", "/license", licenceRequest(request)), keys.getPrivate());
		DbAccess.setSetting(12, "1");
	}

	private static JSONObject licenceRequest(SyncRequest request) throws Exception {
		return new JSONObject().put("deviceId", request.getDeviceId()).put("serial", request.getDeviceSerialNumber());
	}

	/**
	 * Keeps a licence the licence server granted where LicenseUtils reads it: the licence file, and
	 * at provisioning its AES key, which comes encrypted with the device's public key.
	 */
	private void storeLicense(JSONObject grant, PrivateKey deviceKey) throws Exception {
		if (deviceKey != null) {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, deviceKey);
			byte[] key = rsa.doFinal(Base64.decode(grant.getString("key"), Base64.DEFAULT));
			DbAccess.setSetting(LicenseUtils.LICENSE_KEY_SETTING, Base64.encodeToString(key, Base64.NO_WRAP));
		}
		FileOutputStream file = new FileOutputStream(new File(context.getFilesDir(), LicenseUtils.LICENSE_FILE));
		try {
			file.write(Base64.decode(grant.getString("license"), Base64.DEFAULT));
		} finally {
			file.close();
		}
	}

	/**
	 * SD card (when required), free space and battery; when one is lacking the screen is asked
	 * and the sync waits for its answer.
	 */
	private boolean requirementsMet() throws InterruptedException {
		boolean mounted = !CASConf.isSDCardIsRequired()
				|| Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		long missing = CASConf.getRequiredFreeSpaceOnSDCard() - MemUtils.getFreeSpaceOnSDCard();
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = battery == null ? 100 : battery.getIntExtra("level", 100);
		if (mounted && missing <= 0 && level >= REQUIRED_BATTERY_LEVEL)
			return true;
		synchronized (this) {
			decision = null;
			pendingBytes = missing;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (SyncWorker.this) {
						if (activity != null && pendingBytes != null)
							activity.showRequrementDialog(pendingBytes, REQUIRED_BATTERY_LEVEL);
					}
				}
			});
			long end = System.currentTimeMillis() + DECISION_TIMEOUT, left;
			while (decision == null && (left = end - System.currentTimeMillis()) > 0)
				wait(left);
			pendingBytes = null;
			if (decision == null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (SyncWorker.this) {
							if (activity != null)
								activity.onCustomSyncWorkerTimeout();
						}
					}
				});
				return false;
			}
			return decision == 0;
		}
	}

	/**
	 * Blacklist state of the users and the device: 5 for the logged-in user, 6 device, 37 device
	 * cleared. @return whether 5 or 6 was sent
	 */
	private boolean blacklist(RestManager rest) throws Exception {
		JSONObject answer = rest.call("GET", "/blacklist", null);
		JSONArray ids = answer.getJSONArray("users");
		Set<Integer> blacklisted = new HashSet<Integer>();
		for (int i = 0; i < ids.length(); i++)
			blacklisted.add(ids.getInt(i));
		SimpleDaoIfc<CasUser> users = CASConf.getDbHelper().getSimpleDao(CasUser.class);
		for (CasUser user : users.queryForAll()) {
			boolean b = blacklisted.contains(user.getId());
			if (user.getIsBlacklisted() != b) {
				user.setIsBlacklisted(b);
				users.update(user);
			}
		}
		CasUser current = UserManager.getUser();
		boolean userBlacklisted = current != null && blacklisted.contains(current.getId());
		if (current != null)
			current.setIsBlacklisted(userBlacklisted);
		boolean deviceBlacklisted = answer.getBoolean("device");
		boolean deviceWasBlacklisted = Boolean.parseBoolean(getSetting(3));
		DbAccess.setSetting(3, String.valueOf(deviceBlacklisted));
		if (userBlacklisted)
			out.message(5, current.getId());
		if (deviceBlacklisted)
			out.message(6);
		else if (deviceWasBlacklisted)
			out.message(37);
		return userBlacklisted || deviceBlacklisted;
	}

	/**
	 * Settings 33 (update available) and 32 (its upgrade expiration) from the server's versions, and
	 * the download of the newest one.
	 */
	private void updateVersionSettings(RestManager rest) throws Exception {
		List<SoftwareVersion> versions = rest.getEntities(RestManager.TYPE_SOFTWARE_VERSIONS,
				new SoftwareVersionMapper(CASConf.getDbHelper()), null);
		SoftwareVersion newer = null;
		for (SoftwareVersion version : versions)
			if (UpdateManager.isUpdateRequired(version.getVersion(), SmopaVersion.getAppVersion()))
				newer = version;
		DbAccess.setSetting(33, String.valueOf(newer != null));
		if (newer != null && newer.getExpirationDate() != null)
			DbAccess.setSetting(32, String.valueOf(newer.getExpirationDate()));
		// the update itself, so that the dialog after the sync knows major from minor and installs it
		if (newer != null)
			UpdateManager.downloadUpdateAndVerify(newer.getUrl());
		out.message(11, 100);
	}

	private static String getSetting(int id) throws TechnicalException {
		CasApiSetting setting = (CasApiSetting) DbAccess.getEntity(CasApiSetting.class, id);
		return setting == null ? null : setting.getValue();
	}
}
