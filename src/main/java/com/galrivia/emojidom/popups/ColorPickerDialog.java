/*
 * Shows a dialog with a grid of text colours, reports the tapped colour to a registered listener
 * and then closes. The constructor sets the window pixel format, inflates the layout and wires the
 * grid to a ColorAdapter seeded with the caller's colour. The listener comes later, through
 * setOnColorChangedListener, and is read only when a cell is tapped.
 */
package com.galrivia.emojidom.popups;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;

import com.galrivia.emojidom.R;
import com.galrivia.emojidom.adapters.ColorAdapter;
import com.galrivia.emojidom.preferences.AppSettings;

public class ColorPickerDialog extends Dialog{

	
	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	
	private Context mContext;
	private OnColorChangedListener mListener;	
	/**
	 * Colour passed in by the caller and handed to ColorAdapter in setUp.
	 */
	private int mColor;
	

	
	public ColorPickerDialog(Context context, int color) {
		super(context);
		mContext = context;
		mColor = color;
		init();
	}
	
	
	private void init(){
		
		Window window = getWindow();
		if(window != null){
			window.setFormat(PixelFormat.RGBA_8888);
		}
		
		setUp();
	}
	
	
	
	private void setUp(){
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_color_picker, null);
        setContentView(view);
        
        setTitle(R.string.text_color);

		GridView gvColors = (GridView) view.findViewById(R.id.gridColors);
		final ColorAdapter colorAdapter = new ColorAdapter(mContext, mColor);
		gvColors.setAdapter(colorAdapter);
		gvColors.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				View markView = view.findViewById(R.id.imageCheckmark);
				
				colorAdapter.uncheckCheckmark();
				markView.setVisibility(View.VISIBLE);
				
				// The tapped position indexes TextColor.values(), so grid cells must follow the
				// enum's declaration order: position 0 reports BLUE's colour resource id.
				// mListener is used here unchecked, so it must be set before the first tap.
				mListener.onColorChanged(AppSettings.TextColor.values()[position].getColor());
				dismiss();
			}
		});
		
	}
	
	
	public void setOnColorChangedListener(OnColorChangedListener listener){
		mListener = listener;
	}

	
}
