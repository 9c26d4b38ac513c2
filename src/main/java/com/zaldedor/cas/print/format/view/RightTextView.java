package com.zaldedor.cas.print.format.view;

import java.io.ByteArrayOutputStream;

/**
 * Text at the right end of the current line: the rest of the line before it is filled with the
 * fill character, so the line ends full and the printer wraps to the next.
 */
public class RightTextView extends PrintView {

	private final char fill;
	private final String text;

	public RightTextView(char fill, String text) {
		this.fill = fill;
		this.text = text;
	}

	@Override
	public int write(ByteArrayOutputStream out, int column) {
		int pad = (WIDTH - (column + text.length()) % WIDTH) % WIDTH;
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < pad; i++) {
			line.append(fill);
		}
		return text(out, column, line.append(text).toString());
	}
}
