/*
 * Binds a caller-owned list of StkMaster results to rows of the select_item_button layout, showing
 * code, description and formatted on-hand. The list is kept by reference, not copied, so each
 * count and row reads it as it stands at that call. Row clicks go through a listener that the
 * caller sets separately.
 */
package com.solrinix.genesis_core.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solrinix.genesis_core.R;
import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.StkMaster;

import java.util.List;

/**
 * Lists stock items with their on-hand; each row's button reports the row position to the listener
 * set through setOnBtnClickListener.
 */
public class StockItemOnHandAdapter extends BaseAdapter {
    private final Context context;
    private final List<StkMaster> list;
    /**
     * Must be set before any row button is clicked, since the click handler calls it without a
     * null check.
     */
    private OnBtnClickListener onBtnClickListener;

    public StockItemOnHandAdapter(Context context, List<StkMaster> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as given; only a null view is inflated.
        if (view == null) view = LayoutInflater.from(context).inflate(R.layout.select_item_button, parent, false);
        StkMaster item = list.get(position);
        // Shows the link code when present and falls back to the stock code only when the link
        // code is empty, e.g. an empty LinkCode with StockCode "PEN001" shows PEN001.
        String code = item.LinkCode.isEmpty() ? item.StockCode : item.LinkCode;
        ((TextView) view.findViewById(R.id.txtTitle)).setText(Utils.fromHtml("<b>" + code + "</b> - " + item.Description1));
        ((TextView) view.findViewById(R.id.txtBody)).setText(Utils.fromHtml("OnHand: <b>" + Utils.formatWeight(item.OnHand) + "</b>"));
        // The listener is attached on every bind, so a recycled row reports its current position
        // and not the one it was first built for.
        view.findViewById(R.id.btnSelect).setOnClickListener(v -> onBtnClickListener.onBtnClick(v, position));
        return view;
    }

    public void setOnBtnClickListener(OnBtnClickListener listener) {
        onBtnClickListener = listener;
    }

    public interface OnBtnClickListener {
        void onBtnClick(View v, int position);
    }
}
