/*
 * Section adapter over cursor sections that closes every section's cursor before clearing, so
 * cursors are released when the list is emptied. Subclasses still supply the item views and click
 * handling.
 */
package com.zaldedor.cac.view.section;

import android.content.Context;
import android.database.Cursor;

public abstract class CursorSectionAdapter extends AbstractSectionAdapter<CursorSectionList, CursorSection, Cursor, Cursor>
{
    public CursorSectionAdapter(Context context, int emptyViewRes)
    {
        super(context, emptyViewRes);
    }

    public CursorSectionAdapter(Context context, int emptyViewRes, boolean useValueTitle)
    {
        super(context, emptyViewRes,useValueTitle);
    }

    @Override
    protected CursorSectionList createSectionList()
    {
        return new CursorSectionList();
    }

    /**
     * Cursors are closed while the sections are still in the list, because super.clear removes the
     * references needed to reach them.
     */
    @Override
    public void clear()
    {
        closeCursors();
        super.clear();
    }

    public void closeCursors()
    {
        sectionList.closeCursors();
    }
}
