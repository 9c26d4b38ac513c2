/*
 * Builds a receipt as a PrintFormatter by appending views and strings in order: header, content,
 * then footer. The three section methods hold sample output for subclasses to override, and the
 * protected helpers all append to the formatter that generateReceipt creates. Because of that, the
 * helpers only work during or after generateReceipt.
 */
package com.zaldedor.cac.utils.print;

import com.zaldedor.cas.print.format.PrintFormatter;
import com.zaldedor.cas.print.format.view.AlignView;
import com.zaldedor.cas.print.format.view.BarcodeUPCEView;
import com.zaldedor.cas.print.format.view.FontView;
import com.zaldedor.cas.print.format.view.HorizontalLineView;
import com.zaldedor.cas.print.format.view.NewLineView;
import com.zaldedor.cas.print.format.view.RightTextView;

public class ReceiptPrintManager {
	
	/**
	 * Replaced by each generateReceipt call; null until the first one.
	 */
	private PrintFormatter content;
	
	protected void addHeader() {
		addViews(new HorizontalLineView());
		addViews(new AlignView(1), "Acme Corporation", new NewLineView());
		addViews(new HorizontalLineView());
		addViews("Some Text 1", new NewLineView());
		addViews("Some Text 2  - Some Text 2", new NewLineView());
		// Sets the alignment again at the end of the header, so the content section starts under
		// it.
		addViews(new HorizontalLineView(), new AlignView(2));
	}
	
	protected void addContent() {
		addRow("Key1:","Value 1");
		addRow("Smopa:","Good");
		addViews(new NewLineView());
		addRow("Google:","Not good at all.");
		addViews(new NewLineView(), new BarcodeUPCEView("12345678"));
	}
	
	protected void addFooter() {
		addViews(new NewLineView(), new NewLineView(), new NewLineView(), new NewLineView());
	}

	/**
	 * Each call starts a fresh formatter, so getLastReceipt returns only the latest receipt.
	 */
	public PrintFormatter generateReceipt() {
		content = new PrintFormatter();
		addHeader();
		addContent();
		addFooter();
		return content;
	}
	
	public PrintFormatter getLastReceipt(){
		// Throws if called before any generateReceipt.
		if(content==null){
			throw new IllegalStateException("Recipt wasn't generated.");
		}
		return content;
	}
	
	//------------ Helping methods ----------------
	
	protected void addPrintFormatter(PrintFormatter print) {
		if(print!=null){
			// Adds the other formatter's views wrapped in a one-element Object array as a single
			// item, not as separate entries; a null formatter adds nothing.
			content.add(new Object[]{print.getViews()});
		}
	}

	/**
	 * A null array is ignored, but null elements inside it are passed to the formatter as they
	 * are.
	 */
	protected void addViews(Object... views) {
		if(views!=null){
			for(Object v : views){
				content.add(v);
			}
		}
	}
	
	protected void addRow(String key, String value) {
		// The key is made bold by surrounding it with bold-on and bold-off FontViews; a null key
		// or value is written as an empty string, and the value goes into a RightTextView with a
		// space as its first argument.
		addViews(new FontView(null, true, null, null), key!=null?key:"", new FontView(null, false, null, null));
		addViews(new RightTextView(' ', value!=null?value:""));
	}
	
	protected void addRow(String key, String value, boolean isBoldKey) {
		// With isBoldKey false the key is written without font views; with true this delegates to
		// the two-argument addRow.
		if(!isBoldKey){
			addViews(key!=null?key:"");
			addViews(new RightTextView(' ', value!=null?value:""));
		} else {
			addRow(key, value);
		}
	}
	
	protected void addStroke() {
		addViews(new HorizontalLineView());
	}
	
}
