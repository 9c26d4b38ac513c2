/*
 * Header view that inflates one of two layouts: a single label, or a label with type and value
 * rows. Both layouts hold an empty message, loaded from the given string resource and hidden until
 * setEmpty shows it. The three-argument setTitle writes to views found only in the detailed
 * layout, so it must only be called on a view built with the useValueTitle constructor.
 */
package com.zaldedor.cac.view.section;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaldedor.cac.R;

public class SectionLabelView extends LinearLayout
{
    private TextView labelView;
    private TextView emptyView;
    private LinearLayout labelDetails;
    private TextView rowType;
    private TextView rowValue;
    private boolean details = false;

    /**
     * Constructor
     */
    public SectionLabelView(Context context, int emptyViewRes)
    {
        super(context);

        // The layout is inflated into this view itself before the lookups, since findViewById
        // searches this view's children.
        LayoutInflater.from(getContext()).inflate(R.layout.cac_section_label_item, this, true);

        setOrientation(LinearLayout.VERTICAL);

        labelView = (TextView) findViewById(R.id.label);
        emptyView = (TextView) findViewById(R.id.empty);

        // emptyViewRes is read as a string resource id by setText.
        emptyView.setText(emptyViewRes);
        emptyView.setVisibility(GONE);

    }

    /**
     * Constructor
     */
    public SectionLabelView(Context context, int emptyViewRes, boolean useValueTitle)
    {
        super(context);

        LayoutInflater.from(getContext()).inflate(R.layout.cac_section_label_tem2, this, true);

        setOrientation(LinearLayout.VERTICAL);

        labelDetails = (LinearLayout) findViewById(R.id.secondLabel);
        labelView = (TextView) findViewById(R.id.label);
        rowType = (TextView) findViewById(R.id.rowType);
        rowValue = (TextView) findViewById(R.id.rowValue);
        emptyView = (TextView) findViewById(R.id.empty);

        emptyView.setText(emptyViewRes);
        emptyView.setVisibility(GONE);
        details = useValueTitle;

    }

    /**
     * Set label title
     */
    public void setTitle(String title)
    {
        labelView.setText(title);
    }

    /**
     * set special title with type and value
     */
    public void setTitle(String title, String type, String value){
        labelView.setText(title);
        rowType.setText(type);
        rowValue.setText(value);
    }
    /**
     * GONE rather than INVISIBLE, so a header for a non-empty section takes no space for the
     * message.
     */
    public void setEmpty(boolean empty)
    {
        emptyView.setVisibility(empty ? VISIBLE : GONE);
    }
}
