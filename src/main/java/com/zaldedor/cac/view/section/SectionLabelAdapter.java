/*
 * Builds the header rows for the section adapter, one per section in the shared list, addressed by
 * section index. A header shows the title alone, or, when useValueTitle was passed, the title plus
 * type and value. In both cases it reveals the empty message when the section has no rows. The
 * details flag chooses both the layout created and the setTitle overload called, which keeps the
 * two in step.
 */
package com.zaldedor.cac.view.section;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public class SectionLabelAdapter<L extends AbstractSectionList<S, D, T>, S extends AbstractSection<D, T>, D, T> extends BaseAdapter
{
    private Context context;
    private L sectionList;
    private int emptyViewRes;
    private boolean details = false;

    public SectionLabelAdapter(Context context, L sectionList, int emptyViewRes)
    {
        this.context = context;
        this.sectionList = sectionList;
        this.emptyViewRes = emptyViewRes;
    }


    public SectionLabelAdapter(Context context, L sectionList, int emptyViewRes, boolean useValueTitle)
    {
        this.context = context;
        this.sectionList = sectionList;
        this.emptyViewRes = emptyViewRes;
        this.details = useValueTitle;
    }

    public int getCount()
    {
        return sectionList.size();
    }

    @Override
    public S getItem(int position)
    {
        return sectionList.get(position);
    }

    /**
     * Every header reports id 0; the outer adapter supplies its own ids by position.
     */
    public long getItemId(int position)
    {
        return 0;
    }

    /**
     * A recycled view is cast to SectionLabelView and reused as it is, so it must have been built
     * by this adapter with the same details setting.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        SectionLabelView sectionLabelView;
        if (convertView != null)
            sectionLabelView = (SectionLabelView) convertView;
        else {
            // Creates a single-title view if details is not set
            if (!details)
                sectionLabelView = new SectionLabelView(context, emptyViewRes);
                // Else the layout has several textViews as title
            else
                sectionLabelView = new SectionLabelView(context, emptyViewRes, details);

        }

        AbstractSection<D, T> section = getItem(position);
        // if the view associated is not the detailed one, define the title
        if(!details)
            sectionLabelView.setTitle(section.getTitle());
        // Else define the titles
        else
            sectionLabelView.setTitle(section.getTitle(),section.getType(),section.getValue());
        // Recomputed on every bind because a recycled view may have shown a non-empty section
        // before.
        sectionLabelView.setEmpty(section.isEmpty());

        return sectionLabelView;
    }
}
