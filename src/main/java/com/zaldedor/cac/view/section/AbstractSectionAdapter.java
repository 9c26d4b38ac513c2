/*
 * Flattens a list of sections into one list view, with each section taking a header row followed
 * by its items. Positions are mapped by walking the sections in order and subtracting each
 * section's size plus one; getItem, getItemViewType and getView repeat the same walk. Headers are
 * drawn by a SectionLabelAdapter that shares the same section list, so the add and clear methods
 * notify both adapters. Subclasses supply the list type, the item views and the click handling.
 */
package com.zaldedor.cac.view.section;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

abstract class AbstractSectionAdapter<L extends AbstractSectionList<S, D, T>, S extends AbstractSection<D, T>, D, T> extends BaseAdapter
{
    private Context context;
    protected L sectionList;
    private SectionLabelAdapter<L, S, D, T> sectionLabelAdapter;

    public AbstractSectionAdapter(Context context, int emptyViewRes)
    {
        this.context = context;

        // createSectionList runs inside this constructor, before subclass field initializers have
        // run, so implementations must not depend on subclass fields.
        sectionList = createSectionList();
        sectionLabelAdapter = new SectionLabelAdapter<L, S, D, T>(context, sectionList, emptyViewRes);
    }

    public AbstractSectionAdapter(Context context, int emptyViewRes, boolean useValueTitle)
    {
        this.context = context;

        sectionList = createSectionList();
        sectionLabelAdapter = new SectionLabelAdapter<L, S, D, T>(context, sectionList, emptyViewRes,useValueTitle);
    }


    protected abstract L createSectionList();

    /**
     * Each section adds one header row plus its items, so sections of sizes 2 and 0 give 3 + 1 = 4
     * rows.
     */
    public int getCount()
    {
        int count = 0;

        for (S section : sectionList)
            count += section.size() + 1;

        return count;
    }

    /**
     * With sizes 2 and 0, position 0 is the first title, 1 and 2 are its items 0 and 1, 3 is the
     * second title, and any later position returns null.
     */
    @Override
    public Object getItem(int position)
    {
        for (S section : sectionList)
        {
            int size = section.size() + 1;

            if (position == 0)
                return section.getTitle();

            if (position < size)
                return section.getItem(position - 1);

            position -= size;
        }

        return null;
    }

    /**
     * Headers report type 1 and items type 0, the two types declared by getViewTypeCount, so
     * recycled views go back only to rows of the same kind.
     */
    @Override
    public int getItemViewType(int position)
    {
        for (S section : sectionList)
        {
            int size = section.size() + 1;
            if (position == 0)
                return 1;

            if (position < size)
                return 0;

            position -= size;
        }

        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount()
    {
        // BaseAdapter's default of one type, plus the header type, gives two.
        return super.getViewTypeCount() + 1;
    }

    public long getItemId(int position)
    {
        return position;
    }

    /**
     * An index loop is used because the header adapter is addressed by section index.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        for (int i = 0; i < sectionList.size(); ++i)
        {
            final S section = sectionList.get(i);
            int size = section.size() + 1;

            if (position == 0)
                return sectionLabelAdapter.getView(i, convertView, parent);

            if (position < size)
                return getItemViewWithListener(position,section, convertView);

            position -= size;
        }

        return null;
    }

    /**
     * position is still relative to the section, with its header at 0, hence the minus one. The
     * click listener captures this position and section and is replaced each time the view is
     * rebound.
     */
    private View getItemViewWithListener(final int position,final S section, View convertView)
    {
        View view;
        if (convertView != null)
            view = convertView;
        else
            view = createNewItemView(context);

        setItemView(view, section.getItem(position - 1));
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onSectionItemClick(position - 1, section);
            }
        });

        return view;
    }

    protected abstract void setItemView(View view, T item);
    protected abstract View createNewItemView(Context context);
    public abstract void onSectionItemClick(int position, S section);

    public void addSection(S section)
    {
        sectionList.add(section);

        sectionLabelAdapter.notifyDataSetChanged();
        notifyDataSetChanged();
    }

    public void addSections(L sections)
    {
        sectionList.addAll(sections);

        sectionLabelAdapter.notifyDataSetChanged();
        notifyDataSetChanged();
    }

    /**
     * Empties the list and notifies both adapters, as adding does.
     */
    public void clear()
    {
        sectionList.clear();

        sectionLabelAdapter.notifyDataSetChanged();
        notifyDataSetChanged();
    }

    public Context getContext()
    {
        return context;
    }
}
