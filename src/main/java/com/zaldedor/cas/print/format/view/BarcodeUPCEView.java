package com.zaldedor.cas.print.format.view;

import java.io.ByteArrayOutputStream;

/**
 * Prints a UPC-E barcode (GS k 1 digits NUL). The printer prints it on its own lines, so the
 * column afterwards is 0.
 */
public class BarcodeUPCEView extends PrintView {

	private final String code;

	public BarcodeUPCEView(String code) {
		this.code = code;
	}

	@Override
	public int write(ByteArrayOutputStream out, int column) {
		out.write(GS);
		out.write('k');
		out.write(1);
		text(out, 0, code);
		out.write(0);
		return 0;
	}
}
