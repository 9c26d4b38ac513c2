/*
 * A receipt dialog with a print button; initViews must run before show, or onStart throws.
 * Pressing print sends printContent through the static printReceipt, which prints on a worker
 * thread and reports back on the main thread through IPrintFinished. When DUAL_RECEIPT_PRINTING is
 * on, a successful first print swaps in the second view, points the button at onSecondPrint and
 * starts a countdown that prints the second receipt on its own when it expires. Any stop without a
 * successful print calls the onCancel hook.
 */
package com.zaldedor.cac.utils.print;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldedor.cac.R;
import com.zaldedor.cac.utils.alert.SmopaSimpleAlert;
import com.zaldedor.cas.configuration.SConf;
import com.zaldedor.cas.log.app.SLog;
import com.zaldedor.cas.log.app.exception.TechnicalException;
import com.zaldedor.cas.print.PrinterManager;
import com.zaldedor.cas.print.format.PrintFormatter;

public class PrintDialog extends Dialog {

    private View secondView;
    private String secondTitle;
    private PrintFormatter printContent, printSecondContent;
    /**
     * Holds the receipt view currently added to the content layout, so that the next initViews
     * replaces it instead of stacking a second one.
     */
    private View oldView;

    /**
     * Checked in onStart to enforce that initViews ran before the dialog was shown.
     */
    private boolean initViewsCalled = false;

    /**
     * Result codes handed from the printing thread to the main-thread callback.
     */
    private static final int STATUS_PRINTED = 0;
    private static final int STATUS_ERROR = 1;
    private static final int STATUS_BLUETOOTH_DISABLED = 2;


    private Button printButton;


    /**
     * Read once from configuration in the constructor.
     */
    private boolean dualPrint = false;

    /**
     * Tells onStop whether the dialog is closing after a successful print or should report a
     * cancel.
     */
    private boolean printed = false;

    public PrintDialog(Context windowContext) {
        super(windowContext);
        dualPrint = SConf.getBoolean("DUAL_RECEIPT_PRINTING");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.cac_receipt_dialog);
    }


    /**
     * A null title keeps the current title text and a null receiptView keeps the current content.
     * Every call also resets the print button to onPrint, so the dual-print path has to rewire the
     * button after calling this.
     */
    public void initViews(View receiptView, String title) {
        TextView titleView = (TextView) findViewById(R.id.title);
        final LinearLayout contentView = (LinearLayout) findViewById(R.id.content);
        printButton = (Button) findViewById(R.id.print);

        if (title != null) {
            titleView.setText(title);
        }

        if (receiptView != null) {
            if (oldView != null) {
                contentView.removeView(oldView);
            }
            oldView = receiptView;
            contentView.addView(receiptView);
        }

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrint(v);
            }
        });

        initViewsCalled = true;
    }


    public void setSecondView(View secondReceiptView, String title) {
        this.secondView = secondReceiptView;
        this.secondTitle = title;
    }


    @Override
    protected void onStart() {
        // Fails as soon as show() starts the dialog, so a receipt dialog is never displayed empty.
        if (initViewsCalled == false) {
            throw new IllegalStateException("You have to initViews() before show().");
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // A closed dialog prints no second receipt.
        countDownTimer.cancel();
        // Stopping without a successful print, whether by back press, dismiss or a failed print,
        // ends in onCancel.
        if (printed == false) {
            onCancel();
        }
        super.onStop();
    }

    public void setPrintFormatter(PrintFormatter printFormatter) {
        this.printContent = printFormatter;
    }

    public void setSecondPrintFormatter(PrintFormatter printFormatter) {
        this.printSecondContent = printFormatter;
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }


    /**
     * Empty hook for subclasses, called from onStop when nothing was printed.
     */
    public void onCancel() {
    }

    /*
     * Clients should override this if it is needed
     **/
    public void onPrint(View v) {
        if (printContent == null) {
            throw new IllegalStateException("You have to set up PrintFormatter.");
        }
        // Disabled while printing to block repeat presses; the callback enables it again whatever
        // the outcome, so after a failure the dialog stays open for a retry.
        printButton.setEnabled(false);
        printReceipt(getContext(), printContent, new IPrintFinished() {
            @Override
            public void onPrintFinished(boolean success) {
                printButton.setEnabled(true);
                if (dualPrint && success) {
                    // This call resets the button's listener to onPrint, which the next statement
                    // replaces with onSecondPrint.
                    initViews(secondView, secondTitle);
                    printButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onSecondPrint(v);
                        }
                    });
                    // The countdown labels the button with the seconds left and calls
                    // onSecondPrint when it finishes.
                    countDownTimer.start();
                } else {
                    if (success) {
                        // Set before dismiss, whose onStop would otherwise call onCancel.
                        printed = true;
                        dismiss();
                    }
                }
            }
        });
    }

    /*
     * Clients should override this if it is needed
     **/
    public void onSecondPrint(View v) {
        // Stops the countdown so a manual press is not followed by an automatic second print.
        countDownTimer.cancel();
        printButton.setEnabled(false);
        printButton.setText(R.string.cac_print_printing);
        // With no second formatter set, the first receipt's content is printed again.
        printReceipt(getContext(), printSecondContent == null ? printContent : printSecondContent, new IPrintFinished() {
            @Override
            public void onPrintFinished(boolean success) {
                printButton.setEnabled(true);
                // On failure the button stays wired to onSecondPrint with the print-again label,
                // and the countdown is not restarted.
                printButton.setText(R.string.cac_print_again);
                if (success) {
                    printed = true;
                    try {
                        // Any exception thrown while dismissing is swallowed, so the callback
                        // always finishes.
                        dismiss();
                    } catch (Exception e) {
                    }
                }
            }
        });
    }


    /**
     * Created along with the dialog, so the delay is read once per instance; a configured delay of
     * 10 gives a 10000 ms run ticking every 1000 ms, and at 7400 ms left the label shows 7.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(SConf.getInteger("DUAL_RECEIPT_PRINT_DELAY") * 1000, 1000) {
        public void onTick(long millisUntilFinished) {
            printButton.setText(getContext().getString(R.string.cac_print_timing, (int) millisUntilFinished / 1000));
        }

        public void onFinish() {
            // Passes a null view, which onSecondPrint does not use.
            onSecondPrint(null);
        }
    };


    /**
     * Called on the main thread with true only when the printer call returned without a
     * TechnicalException.
     */
    public interface IPrintFinished {
        public void onPrintFinished(boolean success);
    }


    /**
     * Sending data to printer.
     */
    public static void printReceipt(final Context context, final PrintFormatter printFormatter, final IPrintFinished listener) {

        // The progress dialog cannot be cancelled, so it covers the UI until the worker posts its
        // result; if showing it fails, the error is ignored and printing goes ahead.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.cac_receipt_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        try {
            progressDialog.show();
        } catch (Throwable e) {
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread its own looper, which the quit and loop steps at the end
                // of run() act on.
                Looper.prepare();
                int result = 0;
                try {
                    PrinterManager.getInstance().print(printFormatter);
                    try {
                        // Success is reported at least two seconds after the print call returns;
                        // an interrupted sleep is logged and still counts as printed.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        SLog.e(e);
                    }
                    result = STATUS_PRINTED;
                } catch (TechnicalException e) {
                    SLog.e(e);
                    // Only a message exactly equal to the Bluetooth-disabled constant is reported
                    // as such; every other TechnicalException becomes STATUS_ERROR.
                    if (e.getMessage() != null && PrinterManager.ERROR_BLUETOOH_IS_DISABLED.equals(e.getMessage())) {
                        result = STATUS_BLUETOOTH_DISABLED;
                    } else {
                        result = STATUS_ERROR;
                    }
                }
                // The anonymous Runnable below needs a final copy of the result.
                final int tmpResult = result;
                // Dismissing the progress dialog, showing toasts and calling the listener all
                // happen on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            progressDialog.dismiss();
                        } catch (Throwable t) {
                        }

                        if (tmpResult == STATUS_PRINTED) {
                            // A null listener is allowed; in that case only the toasts report the
                            // outcome.
                            if (listener != null) {
                                listener.onPrintFinished(true);
                            }
                        } else if (tmpResult == STATUS_BLUETOOTH_DISABLED) {
                            SmopaSimpleAlert.showToast(context, R.string.cac_receipt_bluetooth_disabled);
                            if (listener != null) {
                                listener.onPrintFinished(false);
                            }
                        } else {
                            SmopaSimpleAlert.showToast(context, R.string.cac_receipt_printer_not_available);
                            if (listener != null) {
                                listener.onPrintFinished(false);
                            }
                        }
                    }
                });
                // Nothing else comes to this thread's looper: loop() runs what is queued, then
                // returns and the thread ends.
                Looper.myLooper().quitSafely();
                Looper.loop();
            }
        });
        thread.start();


    }


}
