package com.zaldedor.cas.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.print.format.PrintFormatter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * Talks to the paired Bluetooth printer, which also reads cards, over RFCOMM (serial port
 * profile). The device used is the first paired one whose name contains "print" (any case),
 * else the first paired one.
 */
public class PrinterManager {

	public static final String ERROR_BLUETOOH_IS_DISABLED = "Bluetooth is disabled";

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static PrinterManager instance;

	private PrinterManager() {
	}

	public static synchronized PrinterManager getInstance() {
		if (instance == null) {
			instance = new PrinterManager();
		}
		return instance;
	}

	/** Sends the formatter's ESC/POS bytes to the printer. */
	public void print(PrintFormatter formatter) throws TechnicalException {
		byte[] data = formatter.toBytes();
		BluetoothSocket socket = connect();
		try {
			OutputStream out = socket.getOutputStream();
			out.write(data);
			out.flush();
		} catch (IOException e) {
			throw new TechnicalException(e);
		} finally {
			close(socket);
		}
	}

	/**
	 * Waits up to timeout seconds for a card swipe and returns the raw track data, read until the
	 * '?' that ends the track started by "%B". Returns null (after onFailed) on timeout or a read
	 * failure; throws when the reader cannot be reached.
	 */
	public String swipe(int timeout, OnSwipeChanged listener) throws TechnicalException {
		BluetoothSocket socket = connect();
		try {
			InputStream in = socket.getInputStream();
			listener.onReady();
			StringBuilder track = new StringBuilder();
			long end = System.currentTimeMillis() + timeout * 1000L;
			while (System.currentTimeMillis() < end) {
				if (in.available() == 0) {
					Thread.sleep(50);
					continue;
				}
				int c = in.read();
				if (c < 0) {
					break;
				}
				track.append((char) c);
				if (c == '?' && track.indexOf("%B") >= 0) {
					String result = track.toString();
					listener.onSwiped(result);
					return result;
				}
			}
		} catch (IOException e) {
			SLog.e(e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			close(socket);
		}
		listener.onFailed();
		return null;
	}

	private BluetoothSocket connect() throws TechnicalException {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			throw new TechnicalException("No Bluetooth on this device");
		}
		if (!adapter.isEnabled()) {
			throw new TechnicalException(ERROR_BLUETOOH_IS_DISABLED);
		}
		BluetoothDevice device = null;
		for (BluetoothDevice d : adapter.getBondedDevices()) {
			if (device == null) {
				device = d;
			}
			if (d.getName() != null && d.getName().toLowerCase(Locale.US).contains("print")) {
				device = d;
				break;
			}
		}
		if (device == null) {
			throw new TechnicalException("No paired printer");
		}
		BluetoothSocket socket = null;
		try {
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket.connect();
			return socket;
		} catch (IOException e) {
			close(socket);
			throw new TechnicalException(e);
		}
	}

	private static void close(BluetoothSocket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				SLog.e(e);
			}
		}
	}

	public interface OnSwipeChanged {
		void onSwiped(String track);

		void onReady();

		void onFailed();
	}
}
