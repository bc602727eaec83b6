/*
 * Serves list rows from views built in advance rather than inflating them on demand. getView
 * ignores convertView and returns m_ListView at the same position. Subclasses fill m_Items from a
 * cursor in Parsing, then build one view per item in SetListItem, so both lists stay
 * index-aligned. ItemClear empties both before a reload.
 */
package com.elbemex.pro.itemAdp;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.elbemex.pro.container.BaseContainer;

import java.util.ArrayList;

public abstract class BaseAdapter extends ArrayAdapter<BaseContainer>
{
    protected Context m_Context;
    protected ArrayList<BaseContainer> m_Items;
    protected ArrayList<View> m_ListView;
    
    public BaseAdapter(Context context, int textViewResourceId, ArrayList<BaseContainer> objects)
    {
        super(context, textViewResourceId, objects);
        
        this.m_Context = context;
        this.m_Items = objects;
        m_ListView = new ArrayList<View>();
    }
    
    public void ItemClear()
    {
        m_Items.clear();
        m_ListView.clear();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Throws IndexOutOfBoundsException if the list asks for a position before SetListItem has
        // built that row.
        return m_ListView.get(position);
    }
    
    abstract public void Parsing( Cursor c );
    abstract public void SetListItem();
    abstract public void setFirst();
}
