package com.zaldedor.cas.utils.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.synchronization.rest.RestManager;
import com.zaldedor.cas.utils.EncryptionManager;
import com.zaldedor.cas.utils.SmopaVersion;
import com.zaldedor.cas.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Software update: version comparison, download and verification of the update package, and the
 * hand-over to the system installer when the app closes.
 * <p>
 * Download protocol: {@code GET <url>} answers the package with the header
 * {@value #VERSION_HEADER} (its version); {@code GET <url>.sha1} answers the package's SHA-1 as
 * hex text. A url starting with "/" is taken on the server of SConf SYNC_PRIMARY_SERVER_IP
 * (HTTPS when SConf SYNC_HTTPS_ENABLED).
 * The package is kept as {@value #PACKAGE_FILE} in the files dir, described by the properties file
 * {@value #META_FILE} (version, sha1).
 */
public class UpdateManager {

	static final String VERSION_HEADER = "X-Update-Version";
	static final String PACKAGE_FILE = "update.apk";
	static final String META_FILE = "update.meta";
	private static final String PREFS = "smopa_update";
	private static final String KEY_MARKED = "marked";

	/** True when newVersion is higher than appVersion. */
	public static boolean isUpdateRequired(String newVersion, String appVersion) {
		int[] a = parse(newVersion), b = parse(appVersion);
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? a[i] : 0, y = i < b.length ? b[i] : 0;
			if (x != y)
				return x > y;
		}
		return false;
	}

	/** True when the first numbers of the versions differ. */
	public static boolean isMajorUpdate(String version, String appVersion) {
		return parse(version)[0] != parse(appVersion)[0];
	}

	/** True when a verified update is downloaded and it is not a major one. */
	public static boolean isMinorUpdate() {
		try {
			return !isMajorUpdate(loadAndVerifyMetaInfoFile().getVersion(), SmopaVersion.getAppVersion());
		} catch (TechnicalException e) {
			SLog.i("No minor update: " + e.getMessage());
			return false;
		}
	}

	/** Downloads the package at url, checks it against the server's SHA-1 and records it. */
	public static void downloadUpdateAndVerify(String url) throws TechnicalException {
		if (url.startsWith("/"))
			url = RestManager.url(SConf.getString("SYNC_PRIMARY_SERVER_IP"), url);
		File dir = CASConf.getAppContext().getFilesDir();
		File file = new File(dir, PACKAGE_FILE);
		new File(dir, META_FILE).delete();
		try {
			HttpURLConnection con = open(url);
			String version = con.getHeaderField(VERSION_HEADER);
			if (version == null)
				throw new TechnicalException("Server sent no update version");
			StreamUtils.copy(con.getInputStream(), new FileOutputStream(file));
			con.disconnect();

			con = open(url + ".sha1");
			String expected = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))
					.readLine();
			con.disconnect();
			String sha1 = EncryptionManager.sha1Hex(new FileInputStream(file));
			if (expected == null || !sha1.equalsIgnoreCase(expected.trim()))
				throw new TechnicalException("Update package checksum does not match");

			Properties meta = new Properties();
			meta.setProperty("version", version);
			meta.setProperty("sha1", sha1);
			OutputStream out = new FileOutputStream(new File(dir, META_FILE));
			try {
				meta.store(out, "Smopa update");
			} finally {
				out.close();
			}
			SLog.i("Update " + version + " downloaded to " + file);
		} catch (IOException e) {
			throw new TechnicalException("Update download failed: " + url, e);
		}
	}

	/**
	 * @return the downloaded update that is newer than the app
	 * @throws TechnicalException when there is none or its file does not match its checksum
	 */
	public static UpdateMetaInfo loadAndVerifyMetaInfoFile() throws TechnicalException {
		File metaFile = new File(CASConf.getAppContext().getFilesDir(), META_FILE);
		if (!metaFile.isFile())
			throw new TechnicalException("No update downloaded");
		try {
			Properties meta = new Properties();
			InputStream in = new FileInputStream(metaFile);
			try {
				meta.load(in);
			} finally {
				in.close();
			}
			UpdateMetaInfo info = new UpdateMetaInfo(meta.getProperty("version"),
					new File(metaFile.getParentFile(), PACKAGE_FILE), meta.getProperty("sha1"));
			if (!isUpdateRequired(info.getVersion(), SmopaVersion.getAppVersion())) {
				// Already installed: the record is stale.
				metaFile.delete();
				info.getFile().delete();
				throw new TechnicalException("Update " + info.getVersion() + " is already installed");
			}
			if (!EncryptionManager.sha1Hex(new FileInputStream(info.getFile())).equalsIgnoreCase(info.getChecksum()))
				throw new TechnicalException("Update package checksum does not match");
			return info;
		} catch (IOException e) {
			throw new TechnicalException("Update meta info cannot be read", e);
		} catch (RuntimeException e) {
			throw new TechnicalException("Update meta info is invalid", e);
		}
	}

	/** Asks for the downloaded update to be installed when the app closes. */
	public static void markToUpdate() {
		prefs(CASConf.getAppContext()).edit().putBoolean(KEY_MARKED, true).commit();
	}

	/** When marked, hands the verified package to the system installer and clears the mark. */
	public static void perfromUpdateIfNeeded(Context context) throws TechnicalException {
		if (!prefs(context).getBoolean(KEY_MARKED, false))
			return;
		try {
			UpdateMetaInfo info = loadAndVerifyMetaInfoFile();
			SLog.i("Installing update " + info.getVersion());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(info.getFile()), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} finally {
			prefs(context).edit().remove(KEY_MARKED).commit();
		}
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The numbers of a version such as "1.10.2"; non-digits separate them. Null is "0". */
	private static int[] parse(String version) {
		if (version == null)
			version = "0";
		String[] parts = version.replaceAll("^[^0-9]+", "").split("[^0-9]+");
		int[] nums = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			nums[i] = parts[i].length() == 0 ? 0 : Integer.parseInt(parts[i]);
		return nums;
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(30000);
		con.setReadTimeout(60000);
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + con.getResponseCode() + " for " + url);
		return con;
	}
}
