package com.zaldedor.cas.print.format.view;

import java.io.ByteArrayOutputStream;

/**
 * Changes the font of the following text. Bold is always set (ESC E n); a null
 * double height (GS ! n), underline (ESC - n) or reverse (GS B n) is left as it is.
 * None of them changes the number of characters on a line.
 */
public class FontView extends PrintView {

	private final Boolean doubleHeight, underline, reverse;
	private final boolean bold;

	public FontView(Boolean doubleHeight, boolean bold, Boolean underline, Boolean reverse) {
		this.doubleHeight = doubleHeight;
		this.bold = bold;
		this.underline = underline;
		this.reverse = reverse;
	}

	@Override
	public int write(ByteArrayOutputStream out, int column) {
		command(out, GS, '!', doubleHeight);
		command(out, ESC, 'E', bold);
		command(out, ESC, '-', underline);
		command(out, GS, 'B', reverse);
		return column;
	}

	private static void command(ByteArrayOutputStream out, byte prefix, char command, Boolean on) {
		if (on != null) {
			out.write(prefix);
			out.write(command);
			out.write(on ? 1 : 0);
		}
	}
}
