package com.zaldedor.cas.print.format.view;

import java.io.ByteArrayOutputStream;

/**
 * Sets the justification of the following lines (ESC a n): 0 left, 1 centre, 2 right.
 */
public class AlignView extends PrintView {

	private final int align;

	public AlignView(int align) {
		this.align = align;
	}

	@Override
	public int write(ByteArrayOutputStream out, int column) {
		out.write(ESC);
		out.write('a');
		out.write(align);
		return column;
	}
}
