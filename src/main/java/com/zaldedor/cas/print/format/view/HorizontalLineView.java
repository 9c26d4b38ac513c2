package com.zaldedor.cas.print.format.view;

import java.io.ByteArrayOutputStream;

/**
 * A row of '-' as wide as the paper. Written at the start of a line it fills that line, and the
 * printer wraps to the next.
 */
public class HorizontalLineView extends PrintView {

	@Override
	public int write(ByteArrayOutputStream out, int column) {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < WIDTH; i++) {
			line.append('-');
		}
		return text(out, column, line.toString());
	}
}
