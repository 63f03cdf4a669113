/*
 * Adapts a list of STKAdjReasons for a list widget, rendering each item's DESCRIPTION as HTML on a
 * single button per row. Clicking a row's button passes that button and the row's position to the
 * ManipulateListener given through setOnManipulateListener. The listener is read at click time, so
 * it must be set before any button is clicked.
 */
package com.solrinix.genstockadjustment.view.widget;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.solrinix.genesis_core.model.STKAdjReasons;
import com.solrinix.genstockadjustment.R;

import java.util.List;

public class ListAdjustReasonSelectAdapter extends BaseAdapter {
	private final Context context;
	private final List<STKAdjReasons> MyList;
	private ManipulateListener onManipulateListener;
	public ListAdjustReasonSelectAdapter(Context context,List<STKAdjReasons> myList) {
		this.context=context;
		MyList = myList;
	}

	@Override
	public int getCount() {
		return MyList.size();
	}

	@Override
	public Object getItem(int position) {
		return MyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an item's id changes if items before it are added or removed.
		return position;
	}

	@Override
	public View getView(final int position, View view, final ViewGroup parent) {
		try{
			if (view == null) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflates only when there is no recycled view; a recycled view keeps its button
				// and gets new text and a new click handler below.
				view = inflater.inflate(R.layout.selectable_item, null);
			}
			Button btn =  view.findViewById(R.id.btn);

			STKAdjReasons Item = (STKAdjReasons) getItem(position);
			btn.setText(Html.fromHtml(Item.DESCRIPTION));
			btn.setOnClickListener(v -> onManipulateListener.OnClickListener(v,position));
		}catch (Exception e){
			e.printStackTrace();
		}
		return view;
	}

	public void setOnManipulateListener(ManipulateListener onManipulateListener) {
		this.onManipulateListener = onManipulateListener;
	}

	public interface ManipulateListener{
		void OnClickListener(View v, int position);
	}

}
