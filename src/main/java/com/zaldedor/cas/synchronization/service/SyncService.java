package com.zaldedor.cas.synchronization.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.zaldedor.cas.configuration.CASConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.SmopaException;
import com.zaldedor.cas.synchronization.SyncWorker;
import com.zaldedor.cas.synchronization.SynchronizationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sync service, bound through a Messenger. Clients register with 22 and unregister with 23
 * (their replyTo); 20 (the logged-in user, arg1) is ignored; every other code is a request for the
 * {@link SyncWorker}. Every report of the worker goes to the client that registered last, the
 * screen on top (a screen below gets the outcome as the activity result of the one it started).
 * A start intent with the int extra {@value #EXTRA_WHAT} is a request too (the scheduled REST sync).
 */
public class SyncService extends Service implements WorkerToServiceIfc {

	public static final String EXTRA_WHAT = "what";

	private final List<Messenger> clients = new CopyOnWriteArrayList<Messenger>();
	private SyncWorker worker;

	private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 22 :
					if (msg.replyTo != null && !clients.contains(msg.replyTo))
						clients.add(msg.replyTo);
					break;
				case 23 :
					clients.remove(msg.replyTo);
					break;
				case 20 : // the logged-in user: the worker needs none
					break;
				default :
					worker.request(msg.what, new Bundle(msg.getData()));
			}
		}
	});

	@Override
	public void onCreate() {
		super.onCreate();
		// Android may start the service on its own (the scheduled sync), before any screen
		CASConf.initSmopaInBackground(this);
		worker = SynchronizationManager.getCustomSyncWorker(this);
		worker.setService(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra(EXTRA_WHAT))
			worker.request(intent.getIntExtra(EXTRA_WHAT, 0), null);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.setService(null);
		super.onDestroy();
	}

	@Override
	public void message(int type, String msg) {
		send(type, 0, 0, msg);
	}

	@Override
	public void message(int type, int syncCount, int affectedRows, String msg) {
		send(type, syncCount, affectedRows, msg);
	}

	@Override
	public void message(int type, int syncCount, int syncTotal) {
		send(type, syncCount, syncTotal, null);
	}

	@Override
	public void message(int type, int progress) {
		send(type, progress, 0, null);
	}

	@Override
	public void message(int type) {
		send(type, 0, 0, null);
	}

	/** An unexpected failure: logged, and reported as error (7). */
	@Override
	public void exception(SmopaException e) {
		SLog.e(e);
		send(7, 0, 0, null);
	}

	/** Sends to the screen on top: the client that registered last. */
	private void send(int what, int arg1, int arg2, Object obj) {
		Object[] list = clients.toArray();
		for (int i = list.length - 1; i >= 0; i--) {
			try {
				((Messenger) list[i]).send(Message.obtain(null, what, arg1, arg2, obj));
				return;
			} catch (RemoteException e) {
				SLog.w("Client gone: " + e);
				clients.remove(list[i]);
			}
		}
	}
}
