package com.zaldedor.cas.print.format;

import com.zaldedor.cas.print.format.view.PrintView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The content of a receipt: views, Strings (plain text), and Object[] or Lists whose elements
 * are written in order. toBytes renders it for an ESC/POS printer.
 */
public class PrintFormatter {

	private final List<Object> views = new ArrayList<Object>();

	public PrintFormatter() {
	}

	public void add(Object view) {
		views.add(view);
	}

	public List<Object> getViews() {
		return views;
	}

	/** The printer's bytes: ESC @ (reset the printer), then every element in order. */
	public byte[] toBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(PrintView.ESC);
		out.write('@');
		write(out, 0, views);
		return out.toByteArray();
	}

	private static int write(ByteArrayOutputStream out, int column, Object view) {
		if (view instanceof PrintView) {
			return ((PrintView) view).write(out, column);
		}
		if (view instanceof Object[]) {
			view = Arrays.asList((Object[]) view);
		}
		if (view instanceof List) {
			for (Object o : (List<?>) view) {
				column = write(out, column, o);
			}
			return column;
		}
		return PrintView.text(out, column, String.valueOf(view));
	}
}
