/*
 * Section backed by a database Cursor. Its size is the cursor's row count, and each item is the
 * same cursor moved to the requested row. Callers must read the returned cursor before asking for
 * another position, because the next getItem moves it again.
 */
package com.zaldedor.cac.view.section;

import android.content.Context;
import android.database.Cursor;

public class CursorSection extends AbstractSection<Cursor, Cursor>{
    public CursorSection(String title)
    {
        super(title);
    }

    public CursorSection(String title, Cursor items)
    {
        super(title, items);
    }

    public CursorSection(Context context, int titleRes, Cursor items)
    {
        super(context, titleRes, items);
    }

    public CursorSection(Context context, int titleRes,int typeRes, int valueRes, Cursor items){
        super(context, titleRes,typeRes,valueRes, items);
    }

    @Override
    public int size()
    {
        return items != null ? items.getCount() : 0;
    }

    /**
     * Returns the single shared cursor object rather than a per-row value.
     */
    @Override
    public Cursor getItem(int position)
    {
        if(items!=null) {
            this.items.moveToPosition(position);
            return items;
        }

        return null;
    }

    /**
     * Does nothing when no cursor is set.
     */
    public void closeCursor()
    {
        if (items != null)
            this.items.close();
    }


}
