/*
 * ListView adapter over CompanionUtilServerData that finds every layout, view id and string by
 * resource name at run time through ResourceUtil. getView reuses a recycled row when given one,
 * otherwise inflates companionutil_layout_column. It then fills the name column and, for status 1
 * or 2, the matching status message.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ServerDataAdapter extends ArrayAdapter<CompanionUtilServerData> {
	
	private static final String TAG = "bp";
	
	private LayoutInflater	inflater;
	private Context			context;
	
	/**
	 * The same list handed to ArrayAdapter; getView reads entries from it directly by position.
	 */
	private ArrayList<CompanionUtilServerData>	items;
	
	ServerDataAdapter(	Context context,
						int layout_id,
						ArrayList<CompanionUtilServerData> array )
	{
		super( context, layout_id, array );
		this.items	= array;
		inflater	= (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		this.context	= context;
	}
	

	/*******************************************************************************************************************
	 * ＜使い方＞
	 * 1P. resource id
	 */
	private int getIdResource( String target ) {
		return ResourceUtil.getResourceId( context, "id", target );
	}
	private int getLayoutResource( String target ) {
		return ResourceUtil.getResourceId( context, "layout", target );
	}
	private int getStringResource( String target ) {
		return ResourceUtil.getResourceId( context, "string", target );
	}


	@Override
	public View getView(int position, View convertView_pc, ViewGroup parent) {
		View convert_view = convertView_pc;
		// Inflated with attachToRoot false so the parent's layout params apply and the ListView
		// attaches the row itself.
		if ( convert_view == null ) {
			int id_layout = getLayoutResource( "companionutil_layout_column" );
			convert_view = inflater.inflate( id_layout, parent, false );
		}

		CompanionUtilServerData item_data = items.get(position);
		// A null entry leaves whatever text the recycled row already showed.
		if ( item_data	!= null ) {
			CompanionLog.debug( TAG, "getView pos=" + position + " item.getName=" + item_data.getName() );
			TextView text_column;
			// Name
			int id_name		= getIdResource( "com_ralverio_companionutil_id_column_name" );
			text_column		= (TextView)convert_view.findViewById( id_name );
            text_column.setText(item_data.getName());
			// Status
			int id_status	= getIdResource( "com_ralverio_companionutil_id_column_status" );
			text_column		= (TextView)convert_view.findViewById( id_status );
			Resources resources	= null;
			int id_strings;
			// Any status other than 1 or 2 leaves the status TextView untouched, so a reused row
			// can still show the previous row's status.
			switch ( item_data.getStatus() ) {
			case 1:	// running
				resources	= context.getResources();
				id_strings	= getStringResource( "com_ralverio_companionutil_msg_comp_running" );
                text_column.setText( resources.getString(id_strings) );
				break;
			case 2:	// rest
				resources	= context.getResources();
				id_strings	= getStringResource( "com_ralverio_companionutil_msg_comp_rest" );
                text_column.setText( resources.getString(id_strings) );
				break;
			}
		}
		return convert_view;
	}
}
