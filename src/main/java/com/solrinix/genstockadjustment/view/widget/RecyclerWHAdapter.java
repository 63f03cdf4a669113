package com.solrinix.genstockadjustment.view.widget;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.model.SYSWH;
import com.solrinix.genstockadjustment.R;

import java.util.List;

public class RecyclerWHAdapter extends RecyclerView.Adapter<RecyclerWHAdapter.CustomViewHolder> {
    private final List<SYSWH> feedItemList;
    private ActionListener actionListener;
    private final boolean isSelectable;

    public RecyclerWHAdapter(List<SYSWH> feedItemList,boolean isSelectable) {
        this.feedItemList = feedItemList;
        this.isSelectable =isSelectable;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Without a parent at inflation the root's layout params are lost, so they are set on the
        // next line.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_item_button, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int i) {
        try {
            SYSWH obj = feedItemList.get(i);
            StringBuilder rmk = new StringBuilder();

            // Both fields are checked for null and empty, so either may be missing; with both
            // missing the body is empty text.
            if (obj.TELEPHONE!=null && !obj.TELEPHONE.isEmpty()){
                rmk.append("Telephone <b>").append(obj.TELEPHONE).append("</b><br>");
            }

            if (obj.ADDRESS1!=null && !obj.ADDRESS1.isEmpty()){
                rmk.append("ADDRESS <b>").append(obj.ADDRESS1).append("</b><br>");
            }

            customViewHolder.edtBody.setText(Html.fromHtml(rmk.toString()));

            StringBuilder ptitle = new StringBuilder();
            // WH comes first, then WHNAME in bold; a null value is appended as the word null.
            ptitle.append(obj.WH).append(" - <b>").append(obj.WHNAME).append("<b>");

            customViewHolder.edtTitle.setText( Html.fromHtml(ptitle.toString()));


            // Visibility is set either way since a recycled holder may carry the other state.
            if (isSelectable){
                customViewHolder.btnSelect.setVisibility(View.VISIBLE);
            }else {
                customViewHolder.btnSelect.setVisibility(View.GONE);
            }

            customViewHolder.btnSelect.setOnClickListener(view -> {
                // An exception from the listener, including when none is set, is printed here and
                // goes no further.
                try {
                    actionListener.onItemView(view,i);
                }catch (Exception e){
                    e.printStackTrace();
                }
            });

        }catch (Exception e){
            // Any binding failure is printed, and the rest of this row's binding is skipped.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return feedItemList!=null?feedItemList.size():0;
    }

    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        protected TextView edtTitle;
        protected TextView edtBody;
        protected Button btnSelect;

        public CustomViewHolder(View view) {
            super(view);
            this.edtTitle =  view.findViewById(R.id.txtTitle);
            this.edtBody =  view.findViewById(R.id.txtBody);
            this.btnSelect =view.findViewById(R.id.btnSelect);
            this.btnSelect.setText("Select");
        }
    }

    public void setOnActionListener(ActionListener onActionListener) {
        this.actionListener = onActionListener;
    }

    public interface  ActionListener{
        void onEdit(View v, int pos);
        void onItemView(View v, int pos);
    }
}
