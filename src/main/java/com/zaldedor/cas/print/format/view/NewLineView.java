/*
 * Writes one LF byte to end the line, so the column returns to 0.
 */
package com.zaldedor.cas.print.format.view;

import java.io.ByteArrayOutputStream;

/** Ends the line (LF). */
public class NewLineView extends PrintView {

	@Override
	public int write(ByteArrayOutputStream out, int column) {
		out.write(LF);
		return 0;
	}
}
