/*
 * List of cursor sections that closes all their cursors in one pass; closeCursor itself skips
 * sections that have no cursor.
 */
package com.zaldedor.cac.view.section;

import android.database.Cursor;

public class CursorSectionList extends AbstractSectionList<CursorSection, Cursor, Cursor>
{
    private static final long serialVersionUID = -1239572212946228403L;

    public void closeCursors()
    {
        for (CursorSection cursorSection : this)
            cursorSection.closeCursor();
    }
}
