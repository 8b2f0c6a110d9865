/*
 * Fills the rows of an order list from a database cursor and keeps each row's checkbox in step
 * with the checked state held by the hosting ListActivity's ListView. getView reuses recycled rows
 * through an OrderRowWrapper stored in the view's tag, so each child view is looked up only once.
 * It then moves the shared cursor to the row's position and copies five named columns into the
 * row's text views. Finally it attaches a click listener that toggles the ListView's checked state
 * for that position.
 */
package com.jaldedor.ccmobile;

import android.app.ListActivity;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

public class OrderListViewAdapter extends SimpleCursorAdapter {
	
	private static final String LogTAG = "ccMobile";
	ListActivity context; 
	/**
	 * getView reads only from this field, so it must point at the same rows the list shows.
	 */
	Cursor cursor;
	
	public OrderListViewAdapter(ListActivity context ,int layout , Cursor c , String[] from , int[] to) {
		super(context, layout, c, from, to);
		
		this.context=context;
		cursor=c;
	}

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
         View row = convertView;
         final OrderRowWrapper wrapper;
         // A null convertView means no recycled row is available. A new row is inflated and its
         // wrapper is stored with setTag, so later reuse of this view skips the findViewById
         // lookups.
         if (row == null) {
             LayoutInflater inflater = context.getLayoutInflater();
             row = inflater.inflate(R.layout.activity_ccmobileorderrow , null);
             wrapper = new OrderRowWrapper(row);
             row.setTag(wrapper);
         } else {
             wrapper = (OrderRowWrapper) row.getTag();
         }
         // One cursor serves every row, so it must be moved before each read. Each column index is
         // looked up by name on every call.
         cursor.moveToPosition(position);
         
         wrapper.getOrderNo().setText(cursor.getString(cursor.getColumnIndex("OrderNo")));
         wrapper.getServiceType().setText(cursor.getString(cursor.getColumnIndex("Service")));
         wrapper.getPickupCo().setText(cursor.getString(cursor.getColumnIndex("PickupCompanyName")));
         wrapper.getStreet().setText(cursor.getString(cursor.getColumnIndex("PickupStreet")));
         wrapper.getPackageCount().setText(cursor.getString(cursor.getColumnIndex("PackageCount")));
         // Checked state comes from the ListView's checked positions, not from the cursor. A
         // recycled row therefore shows the state of its new position rather than its old one.
         wrapper.getCheckbox().setChecked(context.getListView().isItemChecked(position));
         wrapper.getCheckbox().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Log.i(LogTAG,"check - pos "+position);
            	boolean checkedStatus=false;
            	context.getListView().isItemChecked(position);
            	checkedStatus=wrapper.getCheckbox().isChecked();
            	
            	// The toggle is decided by the ListView's recorded state for this position, not by
            	// the state the click just gave the checkbox. The new checkbox value is then
            	// written back to the ListView, so the two agree after every click.
            	if (context.getListView().isItemChecked(position)) {
            		Log.i(LogTAG,"checked - pos "+position);
            		wrapper.getCheckbox().setChecked(false);
            	}else{
            		Log.i(LogTAG,"not checked - pos "+position);
            		wrapper.getCheckbox().setChecked(true);
            	}            	          	
            	context.getListView().setItemChecked(position, wrapper.getCheckbox().isChecked());
            	
            	checkedStatus=wrapper.getCheckbox().isChecked();
            	checkedStatus=context.getListView().isItemChecked(position);
            }
          });
         return row;
    }
}
