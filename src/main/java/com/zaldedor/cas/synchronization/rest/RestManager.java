package com.zaldedor.cas.synchronization.rest;

import android.content.Context;

import com.j256.ormlite.field.FieldType;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.orm.DatabaseHelper;
import com.zaldedor.cas.orm.entity.ServerEntity;
import com.zaldedor.cas.orm.entity.core.CacSystemMessage;
import com.zaldedor.cas.orm.entity.internal.CacUserMessage;
import com.zaldedor.cas.synchronization.SyncRequest;
import com.zaldedor.cas.synchronization.mapper.EntityMapper;
import com.zaldedor.cas.synchronization.service.WorkerToServiceIfc;
import com.zaldedor.cas.utils.StreamUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Talks JSON over HTTP (HTTPS when SConf SYNC_HTTPS_ENABLED) to the server at SConf
 * SYNC_PRIMARY_SERVER_IP ("host:port"), or at SYNC_SECONDARY_SERVER_IP when the primary cannot be
 * reached. The request's device id and PIN go in the headers X-Device-Id and X-Device-Pin.
 */
public class RestManager {

	/** Entity type of the software versions the server offers. */
	public static final int TYPE_SOFTWARE_VERSIONS = 4;

	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * A failed call. The code is the service code it stands for: 48/49 timeout of the primary /
	 * secondary server, 64 no server reachable (71 when only one is set), 65 server error, 72 bad
	 * HTTP answer, or the code the server gave (56, 62, 63); 0 is a plain refusal.
	 */
	public static class ServerException extends TechnicalException {

		private final int code;

		public ServerException(int code, String message) {
			super(message);
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	private final DatabaseHelper helper;
	private final WorkerToServiceIfc service;
	private SyncRequest request;

	/** The context is not needed by this implementation. */
	public RestManager(Context context, DatabaseHelper helper, WorkerToServiceIfc service) {
		this.helper = helper;
		this.service = service;
	}

	public void setSyncRequest(SyncRequest request) {
		this.request = request;
	}

	public void onDestroy() {
		request = null;
	}

	/** @return whether the primary or the secondary server answers */
	public boolean ping() {
		try {
			call("GET", "/ping", null);
			return true;
		} catch (ServerException e) {
			SLog.w("Connection test failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * @param type {@link #TYPE_SOFTWARE_VERSIONS}
	 * @param filter not used by this type
	 */
	public <T> List<T> getEntities(int type, EntityMapper<T> mapper, Object filter) throws Exception {
		if (type != TYPE_SOFTWARE_VERSIONS)
			throw new IllegalArgumentException("Unknown entity type " + type);
		JSONArray rows = call("GET", "/versions", null).getJSONArray("entities");
		List<T> list = new ArrayList<T>();
		for (int i = 0; i < rows.length(); i++)
			list.add(mapper.map(rows.getJSONObject(i)));
		return list;
	}

	/**
	 * Uploads the rows changed on the device (and clears their flag), then stores every row the
	 * server sends and its new user messages. Reports progress (11), each user message (36, arg1
	 * the user id or 0, arg2 the message id) and new system messages (67).
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void syncTables() throws Exception {
		Map<String, EntityMapper> mappers = new HashMap<String, EntityMapper>();
		for (Class<?> c : DatabaseHelper.TABLES) {
			EntityMapper m = new EntityMapper(helper, c);
			mappers.put(m.getDao().getTableName(), m);
		}
		service.message(11, 20);
		JSONObject answer;
		JSONArray messages = new JSONArray();
		List<Object[]> moves = new ArrayList<Object[]>();
		do {
			JSONObject rows = new JSONObject();
			for (Map.Entry<String, EntityMapper> e : mappers.entrySet()) {
				JSONArray changed = new JSONArray();
				if (ServerEntity.class.isAssignableFrom(e.getValue().getDao().getDataClass()))
					for (Object item : e.getValue().getDao().queryForEq("changed", true))
						changed.put(e.getValue().toJson(item));
				if (changed.length() > 0)
					rows.put(e.getKey(), changed);
			}
			answer = call("POST", "/sync", new JSONObject().put("rows", rows));
			for (int i = 0; i < answer.getJSONArray("userMessages").length(); i++)
				messages.put(answer.getJSONArray("userMessages").get(i));
			moves.clear();
			JSONObject ids = answer.getJSONObject("ids");
			for (Iterator<String> t = ids.keys(); t.hasNext();) {
				String table = t.next();
				JSONObject pairs = ids.getJSONObject(table);
				for (Iterator<String> k = pairs.keys(); k.hasNext();) {
					String localId = k.next();
					ServerEntity item = (ServerEntity) mappers.get(table).getDao().queryForId(Integer.valueOf(localId));
					if (item == null)
						continue;
					int id = pairs.getInt(localId);
					item.setServerId(String.valueOf(id));
					item.setChanged(false);
					mappers.get(table).getDao().update(item);
					if (id != item.getId())
						moves.add(new Object[] {Integer.valueOf(id), item});
				}
			}
			// highest new id first, so that a row never moves onto one that is still to move
			Collections.sort(moves, new Comparator<Object[]>() {
				@Override
				public int compare(Object[] a, Object[] b) {
					return ((Integer) b[0]).compareTo((Integer) a[0]);
				}
			});
			for (Object[] move : moves)
				move(mappers, (ServerEntity) move[1], (Integer) move[0]);
		} while (!moves.isEmpty());
		service.message(11, 40);

		JSONObject tables = answer.getJSONObject("tables");
		int done = 0;
		for (Iterator<String> t = tables.keys(); t.hasNext();) {
			String table = t.next();
			if (mappers.containsKey(table))
				store(mappers.get(table), tables.getJSONArray(table));
			service.message(11, 40 + 50 * ++done / tables.length());
		}
		store(new EntityMapper<CacUserMessage>(helper, CacUserMessage.class), messages);
		for (int i = 0; i < messages.length(); i++)
			service.message(36, messages.getJSONObject(i).optInt("user_id", 0), messages.getJSONObject(i).getInt("id"));
		if (mappers.get(helper.getSimpleDao(CacSystemMessage.class).getTableName()).getCreated() > 0)
			service.message(67);
	}

	/**
	 * Gives a row the id the server gave it; the rows that refer to it follow and are marked
	 * changed, so that the server learns the new reference.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void move(Map<String, EntityMapper> mappers, ServerEntity item, int id) throws Exception {
		int oldId = item.getId();
		helper.getSimpleDao((Class) item.getClass()).updateId(item, id);
		for (EntityMapper m : mappers.values())
			for (FieldType f : m.getDao().getTableInfo().getFieldTypes())
				if (f.isForeign() && f.getType() == item.getClass())
					m.getDao().updateRaw("UPDATE " + m.getDao().getTableName() + " SET " + f.getColumnName()
							+ " = ?, changed = 1 WHERE " + f.getColumnName() + " = ?", String.valueOf(id), String.valueOf(oldId));
	}

	private void store(final EntityMapper<?> mapper, final JSONArray rows) throws Exception {
		mapper.getDao().callBatchTasks(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (int i = 0; i < rows.length(); i++)
					mapper.map(rows.getJSONObject(i));
				return null;
			}
		});
	}

	/** One JSON call, on the primary server or, when it cannot be reached, the secondary. */
	public JSONObject call(String method, String path, JSONObject body) throws ServerException {
		String[] servers = {SConf.getString("SYNC_PRIMARY_SERVER_IP"), SConf.getString("SYNC_SECONDARY_SERVER_IP")};
		int tried = 0;
		for (int i = 0; i < servers.length; i++) {
			if (servers[i] == null || servers[i].trim().length() == 0)
				continue;
			tried++;
			HttpURLConnection con = null;
			try {
				con = (HttpURLConnection) new URL(url(servers[i].trim(), path)).openConnection();
				con.setConnectTimeout(CONNECT_TIMEOUT);
				con.setReadTimeout(READ_TIMEOUT);
				con.setRequestMethod(method);
				con.setRequestProperty("Content-Type", "application/json");
				if (request != null && request.getDeviceId() != null) {
					con.setRequestProperty("X-Device-Id", request.getDeviceId());
					con.setRequestProperty("X-Device-Pin", String.valueOf(request.getDevicePin()));
				}
				con.setDoOutput(body != null);
				con.connect();
			} catch (IOException e) {
				SLog.w("Cannot connect to " + servers[i] + ": " + e);
				if (con != null)
					con.disconnect();
				continue;
			}
			try {
				return answer(con, body, i);
			} finally {
				con.disconnect();
			}
		}
		throw new ServerException(tried > 1 ? 64 : 71, "Cannot connect to the server");
	}

	/** The URL of path on server ("host:port"), HTTPS when SConf SYNC_HTTPS_ENABLED. */
	public static String url(String server, String path) {
		return (Boolean.TRUE.equals(SConf.getBoolean("SYNC_HTTPS_ENABLED")) ? "https://" : "http://") + server + path;
	}

	private JSONObject answer(HttpURLConnection con, JSONObject body, int server) throws ServerException {
		int status;
		String text;
		try {
			if (body != null) {
				OutputStream out = con.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			status = con.getResponseCode();
			InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null)
				StreamUtils.copy(in, buf);
			text = buf.toString("UTF-8");
		} catch (SocketTimeoutException e) {
			throw new ServerException(server == 0 ? 48 : 49, "Server timeout: " + e);
		} catch (IOException e) {
			throw new ServerException(72, "HTTP failure: " + e);
		}
		JSONObject json;
		try {
			json = new JSONObject(text);
		} catch (JSONException e) {
			throw new ServerException(status >= 500 ? 65 : 72, "No JSON answer, HTTP " + status);
		}
		if (status >= 400) {
			int code = json.optInt("code");
			throw new ServerException(code == 0 && status >= 500 ? 65 : code, json.optString("error", "HTTP " + status));
		}
		return json;
	}
}
