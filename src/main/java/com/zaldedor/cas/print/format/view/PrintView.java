package com.zaldedor.cas.print.format.view;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * A piece of a receipt that writes itself as ESC/POS bytes. The column is the text position on
 * the current line (0 at its start): a view gets it and returns the column it leaves.
 */
public abstract class PrintView {

	/** Characters per line of a 58 mm printer (font A). */
	public static final int WIDTH = 32;

	public static final byte ESC = 0x1B, GS = 0x1D, LF = 0x0A;

	/** Text goes to the printer as ISO-8859-1; other characters print as '?'. */
	public static final Charset CHARSET = Charset.forName("ISO-8859-1");

	public abstract int write(ByteArrayOutputStream out, int column);

	/**
	 * Writes plain text and returns the new column. A full line wraps on the printer, so the
	 * column starts again at 0; '\n' starts a new line too.
	 */
	public static int text(ByteArrayOutputStream out, int column, String text) {
		byte[] bytes = text.getBytes(CHARSET);
		out.write(bytes, 0, bytes.length);
		for (int i = 0; i < bytes.length; i++) {
			column = bytes[i] == LF ? 0 : (column + 1) % WIDTH;
		}
		return column;
	}
}
