/*
 * Checks the print dialog against a shadowed Bluetooth adapter with one paired printer: the bytes
 * a receipt produces, the dual-receipt countdown, cancelling during it, and the toasts for
 * Bluetooth off or no printer. Printing runs on threads of PrintDialog's nested classes, so tests
 * wait on view state and read the bytes from the shadow socket's output sink. The cancels counter
 * records each call of the overridden onCancel.
 */
package com.zaldedor.cac.utils.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.baseactivities.AppTestCase;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.print.format.PrintFormatter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;
import java.util.Collections;

public class PrintDialogTest extends AppTestCase {

	private Activity host;
	private BluetoothAdapter adapter;
	private BluetoothDevice printer;

	/**
	 * Each test starts with Bluetooth on and a single bonded printer, named and with a fixed
	 * address.
	 */
	@Before
	public void pairPrinter() {
		host = Robolectric.buildActivity(Activity.class).setup().get();
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(printer).setName("Receipt printer");
		shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
	}

	/** How often the dialogs said the print was cancelled. */
	private int cancels;

	private PrintDialog show(PrintFormatter content) {
		// onCancel is overridden so cancellations are counted instead of reaching the base class.
		PrintDialog dialog = new PrintDialog(host) {
			@Override
			public void onCancel() {
				cancels++;
			}
		};
		dialog.initViews(new TextView(host), "Receipt");
		dialog.setPrintFormatter(content);
		dialog.show();
		return dialog;
	}

	private Button button(PrintDialog dialog) {
		return (Button) dialog.findViewById(R.id.print);
	}

	/** The bytes the printer got on its current connection, as ISO-8859-1 text. */
	private String received() throws Exception {
		// The shadow device hands back its socket, whose sink holds all the bytes written on the
		// current connection.
		InputStream in = shadowOf(printer.createRfcommSocketToServiceRecord(null)).getOutputStreamSink();
		byte[] bytes = new byte[in.available()];
		in.read(bytes);
		// ISO-8859-1 maps each byte to one char, so control bytes come through unchanged.
		return new String(bytes, "ISO-8859-1");
	}

	private static String rep(char c, int n) {
		// A new char array is all '\0', so the replace yields n copies; rep('-', 32) is a
		// 32-character rule.
		return new String(new char[n]).replace('\0', c);
	}

	private void waitDismissed(PrintDialog dialog) throws Exception {
		waitFor(() -> !dialog.isShowing());
	}

	/** Waits until the dialog counts down to the second print. */
	private void countingDown(PrintDialog dialog) throws Exception {
		waitFor(() -> {
			String text = button(dialog).getText().toString();
			// Either 4 or 5 is accepted, because the wait may see the button text before or after
			// the first tick.
			return text.equals(host.getString(R.string.cac_print_timing, 4)) || text.equals(host.getString(R.string.cac_print_timing, 5));
		});
	}

	/** Waits until no print thread is left running. */
	private void waitPrintThreadsEnded() throws Exception {
		waitFor(() -> {
			// Any stack frame of a class nested in PrintDialog means a print thread is still
			// running; the test waits for none so no thread outlives it.
			for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
				for (StackTraceElement frame : stack)
					if (frame.getClassName().startsWith(PrintDialog.class.getName() + "$"))
						return false;
			return true;
		});
	}

	@Test
	public void printSendsTheReceiptToThePrinter() throws Exception {
		PrintDialog dialog = show(new ReceiptPrintManager().generateReceipt());
		button(dialog).performClick();
		waitDismissed(dialog);
		String line = rep('-', 32);
		// Each labelled line fills 32 columns: "Key1:" is 5, the padding 20 and "Value 1" 7.
		assertEquals("\033@" + line + "\033a\001Acme Corporation\n" + line + "Some Text 1\nSome Text 2  - Some Text 2\n"
				+ line + "\033a\002\033E\001Key1:\033E\000" + rep(' ', 20) + "Value 1\033E\001Smopa:\033E\000" + rep(' ', 22)
				+ "Good\n\033E\001Google:\033E\000" + rep(' ', 9) + "Not good at all.\n\035k\00112345678\000\n\n\n\n",
				received());
		assertEquals(0, cancels);
		waitPrintThreadsEnded();
	}

	@Test
	public void dualPrintingPrintsTheSecondReceiptWhenTheCountdownEnds() throws Exception {
		SConf.set("DUAL_RECEIPT_PRINTING", true, 3);
		PrintFormatter first = new PrintFormatter(), second = new PrintFormatter();
		first.add("first");
		second.add("second");
		final PrintDialog dialog = show(first);
		dialog.setSecondPrintFormatter(second);
		button(dialog).performClick();
		countingDown(dialog);
		assertTrue(dialog.isShowing());
		assertEquals("\033@first", received());
		// A real printer takes a new RFCOMM socket on each connection; the shadow keeps one.
		ShadowBluetoothDevice.reset();
		// Advances the main looper clock by the whole countdown so the second print starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitDismissed(dialog);
		assertEquals("\033@second", received());
		assertEquals(0, cancels);

		// closed during the countdown: the second receipt is not printed
		ShadowBluetoothDevice.reset();
		final PrintDialog closed = show(first);
		button(closed).performClick();
		countingDown(closed);
		Dialog progress = ShadowDialog.getLatestDialog();
		closed.cancel();
		assertEquals(1, cancels);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// No new dialog appeared after the countdown time passed, so no second print was started.
		assertSame(progress, ShadowDialog.getLatestDialog());
		assertEquals("\033@first", received());
	}

	@Test
	public void bluetoothOffOrNoPrinterShowTheirToasts() throws Exception {
		shadowOf(adapter).setEnabled(false);
		final PrintDialog dialog = show(new ReceiptPrintManager().generateReceipt());
		button(dialog).performClick();
		// The button turns enabled again once the print attempt has given up.
		waitFor(() -> button(dialog).isEnabled());
		assertEquals(host.getString(R.string.cac_receipt_bluetooth_disabled), ShadowToast.getTextOfLatestToast());
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
		button(dialog).performClick();
		waitFor(() -> button(dialog).isEnabled());
		assertEquals(host.getString(R.string.cac_receipt_printer_not_available), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		// Neither failed attempt wrote anything to the printer.
		assertEquals("", received());
	}
}
