/*
 * Inflates the place_info_view layout into itself and shows the given name in its textName view.
 * Its only constructor takes the name, so it is built from code.
 */
package com.pridelia.choblet;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PlaceInfoView extends RelativeLayout {

	public PlaceInfoView(Context _context, String name) {
		super(_context);
	    LayoutInflater inflater = (LayoutInflater)_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.place_info_view, this); 
	    TextView textName = (TextView)findViewById(R.id.textName);
	    textName.setText(name);
	}

}
