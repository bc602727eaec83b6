/*
 * Shows saved heart-rate history rows. Parsing turns cursor rows into containers, SetListItem
 * inflates one row per container, and setFirst reports the first row to the owning History
 * activity. Two pieces of state follow the user: m_prevView is the single highlighted row, and
 * m_arrSelectList holds the checked containers. deleteSelectItem removes those containers from the
 * database by primary key. Parsing and SetListItem append rather than replace, so ItemClear must
 * run before each reload.
 */
package com.elbemex.pro.itemAdp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elbemex.pro.R;
import com.elbemex.pro.activity.History;
import com.elbemex.pro.container.BaseContainer;
import com.elbemex.pro.container.History_Container;
import com.elbemex.pro.db.DB;
import com.elbemex.pro.db.TABLE_NAME;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter
{
    /**
     * Holds the row currently painted gray, or null when there are no rows. A click repaints it
     * black before the new row is highlighted.
     */
    private View m_prevView = null;
    /**
     * Holds the same container objects that are stored as checkbox and row tags, so remove finds
     * them by reference.
     */
    private ArrayList<BaseContainer> m_arrSelectList = new ArrayList<BaseContainer>();
    public HistoryAdapter(Context context, int textViewResourceId, ArrayList<BaseContainer> objects)
    {
        super(context, textViewResourceId, objects);
    }
    
    private View.OnClickListener onDetail = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The tag is set in SetListItem. The context is cast to History, so this adapter must
            // be built with a History activity.
            History_Container data = (History_Container)v.getTag();
            if( data != null )
            {
                if( m_prevView != null )
                    m_prevView.setBackgroundColor(Color.BLACK);
                v.setBackgroundColor(Color.GRAY);

                m_prevView = v;
                ((History)m_Context).setSelectItem(data);
            }
        }        
    };
    
    private CompoundButton.OnCheckedChangeListener onSelect = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked)
        {
            if( isChecked )
            {
                m_arrSelectList.add( (BaseContainer)buttonView.getTag() );
            }
            else
            {
                m_arrSelectList.remove(buttonView.getTag() );
            }
        }
    };
    @Override
    public void SetListItem()
    {        
        LayoutInflater vi = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        History_Container data = null;
        
        View v;
        for( int idx = 0; idx < m_Items.size(); ++idx )
        {
            data = (History_Container)m_Items.get(idx);
            // Each row is inflated and kept for the adapter's lifetime, so memory grows with the
            // item count. No views are recycled.
            v = vi.inflate(R.layout.history_list, null);
            v.setTag(data);
            
            TextView pk = (TextView)v.findViewById(R.id.list_pk);
            TextView hr = (TextView)v.findViewById(R.id.list_hr);
            TextView date = (TextView)v.findViewById(R.id.list_date);
            
            pk.setText(Integer.toString(data.pk) );
            hr.setText( String.format("%s : %d", m_Context.getString(R.string.list_heart_rate_title), data.avg_hr ) );
            date.setText(data.date);
            
            v.setOnClickListener(onDetail);
            m_ListView.add(v);
            
            CheckBox check = (CheckBox)v.findViewById(R.id.list_check);
            check.setTag(data);
            check.setOnCheckedChangeListener(onSelect);
            
        }
        // The first row starts highlighted, matching the item setFirst selects; with no rows,
        // none is.
        m_prevView = null;
        if( m_Items.size() > 0 )
        {
            v = m_ListView.get( 0 );
            v.setBackgroundColor(Color.GRAY);
            m_prevView = v;
        }
    }

    @Override
    public void Parsing(Cursor c)
    {        
        // A null or empty cursor leaves m_Items unchanged. Each value is read by column position
        // and parsed from its string form, so the cursor must return all history columns in table
        // order.
        if( c != null && c.getCount() > 0 )
        {
            History_Container container = null;
            c.moveToFirst();
            do
            {
                container = new History_Container();
                container.pk = Integer.parseInt( c.getString(TABLE_NAME.d_PK) );
                container.date = c.getString(TABLE_NAME.d_DATE);                
                container.max_hr = Integer.parseInt( c.getString(TABLE_NAME.d_MAX_HR) );
                container.min_hr = Integer.parseInt( c.getString(TABLE_NAME.d_MIN_HR) );               
                container.avg_hr = Integer.parseInt( c.getString(TABLE_NAME.d_AVG_HR) );

                m_Items.add( container );
            } while( c.moveToNext() == true );
        }
    }

    public int getSelectItemCount()
    {
        return this.m_arrSelectList.size();
    }
    public void clearSelectItem()
    {
        this.m_arrSelectList.clear();
    }
    public View getSelectItemView()
    {
        return this.m_prevView;
    }

    /**
     * 선택된 아이템들을 삭제한다.
     */
    public void deleteSelectItem()
    {
        History_Container data = null;
        // The database is reopened here because an earlier delete closes it when it finishes.
        DB.GetInstance().open();
        for( int idx = 0; idx < m_arrSelectList.size(); ++idx )
        {
            try
            {
                data = (History_Container)m_arrSelectList.get(idx);                
                
                // The key goes straight into the where string, for example pk=7, because the
                // adapter passes no where arguments.
                String where = TABLE_NAME.f_PK + "=" + data.pk;
                DB.GetInstance().Delete(TABLE_NAME.HISTORY_TABLE, where );
            }
            catch( Exception e )
            {
            }
        }
        // Only the selection is cleared. The rows stay in m_Items and m_ListView until the caller
        // reloads the list.
        m_arrSelectList.clear();
        
        DB.GetInstance().close();

    }
    
    public void setCheckAll(boolean bSelect)
    {
        m_arrSelectList.clear();
        
        View v;
        for( int idx = 0; idx < m_ListView.size(); ++idx )
        {
            v = m_ListView.get(idx);
            CheckBox check = (CheckBox)v.findViewById(R.id.list_check);
            // setChecked may already add the item through onSelect
            check.setChecked( bSelect );
            // The list was cleared above, but setChecked fires onSelect only when the state
            // actually changes. Example: if row 0 was already checked, no callback runs, so it is
            // added here. An unchecked row 1 is added by onSelect, and contains stops it being
            // added twice.
            if( bSelect == true && !m_arrSelectList.contains( v.getTag() ) )
                m_arrSelectList.add( (BaseContainer)v.getTag() );
        }
    }

    @Override
    public void setFirst()
    {
        // Reports the first row to the activity, the same row SetListItem highlighted. With no
        // rows, nothing is reported.
        if( m_ListView.size() > 0 )
        {
            View v = m_ListView.get(0);
            History_Container data = (History_Container)v.getTag();
            if( data != null )
            {
                ((History)m_Context).setSelectItem(data);
            }
        }        
    }

}
