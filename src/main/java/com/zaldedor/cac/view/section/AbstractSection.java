/*
 * Holds one titled group of rows for the section adapters. It keeps a title, an optional type and
 * value shown by the detailed header, and a container D from which subclasses read the count and
 * the items of type T. Constructors that take resource ids resolve them through the Context once,
 * so the strings are fixed from then on. Only the items can be replaced later.
 */
package com.zaldedor.cac.view.section;

import android.content.Context;

abstract class AbstractSection<D, T>
{
    private final String title;
    private final String type;
    private final String value;
    /**
     * Null until a constructor or setItems fills it; subclasses treat null as zero rows.
     */
    protected D items;

    public AbstractSection(String title)
    {
        this.title = title;
        this.type="";
        this.value="";
    }

    public AbstractSection(String title, D items)
    {
        this(title);

        this.items = items;
    }

    public AbstractSection(Context context, int titleRes, D items)
    {
        this(context.getString(titleRes), items);
    }

    public AbstractSection(String title, String type, String value){
        this.title=title;
        this.type=type;
        this.value=value;
    }
    public AbstractSection(String title, String type, String value, D items){
        this(title,type,value);
        this.items=items;
    }

    public AbstractSection(Context context, int titleRes,int typeRes, int valueRes, D items){
        this(context.getString(titleRes),context.getString(typeRes), context.getString(valueRes), items);
    }

    public final void setItems(D items)
    {
        this.items = items;
    }

    public final String getTitle()
    {
        return title;
    }

    public final String getType(){
        return type;
    }
    public final String getValue(){
        return value;
    }

    public abstract int size();
    public abstract T getItem(int position);

    /**
     * Relies on the subclass size, so a null container also counts as empty.
     */
    public final boolean isEmpty()
    {
        return size() == 0;
    }
}
