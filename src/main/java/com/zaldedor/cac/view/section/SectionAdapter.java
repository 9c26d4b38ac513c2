/*
 * Section adapter over list-backed sections that turns the position-based click into a call that
 * passes the item itself. It offers only the shorter constructor, so its headers always use the
 * single-title layout.
 */
package com.zaldedor.cac.view.section;

import android.content.Context;

import java.util.ArrayList;

public abstract class SectionAdapter<T> extends AbstractSectionAdapter<SectionList<T>, Section<T>, ArrayList<T>, T>
{
    public SectionAdapter(Context context, int emptyViewRes)
    {
        super(context, emptyViewRes);
    }

    @Override
    public final void onSectionItemClick(int position, Section<T> section)
    {
        onSectionItemClick(section.getItem(position));
    }

    protected abstract void onSectionItemClick(T item);

    @Override
    protected SectionList<T> createSectionList()
    {
        return new SectionList<T>();
    }
}
