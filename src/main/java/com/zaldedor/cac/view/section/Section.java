/*
 * Section whose items live in an ArrayList; a null list counts as zero rows, and getItem then
 * returns null. A position outside a non-null list throws, as ArrayList.get does.
 */
package com.zaldedor.cac.view.section;

import android.content.Context;

import java.util.ArrayList;

public class Section<T> extends AbstractSection<ArrayList<T>, T>
{
    public Section(String title)
    {
        super(title);
    }

    public Section(String title, ArrayList<T> items)
    {
        super(title, items);
    }

    public Section(Context context, int titleRes, ArrayList<T> items)
    {
        super(context, titleRes, items);
    }

    @Override
    public int size()
    {
        return items != null ? items.size() : 0;
    }

    @Override
    public T getItem(int position)
    {
        return items == null ? null : items.get(position);
    }
}
