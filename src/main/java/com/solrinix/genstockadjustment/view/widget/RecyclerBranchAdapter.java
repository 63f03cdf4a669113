package com.solrinix.genstockadjustment.view.widget;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.model.SysBranch;
import com.solrinix.genstockadjustment.R;

import java.util.List;

public class RecyclerBranchAdapter extends RecyclerView.Adapter<RecyclerBranchAdapter.CustomViewHolder> {
    private final List<SysBranch> feedItemList;
    private ActionListener actionListener;
    private final boolean isSelectable;

    public RecyclerBranchAdapter(List<SysBranch> feedItemList,boolean isSelectable) {
        this.feedItemList = feedItemList;
        this.isSelectable =isSelectable;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating without a parent drops the layout's root params, so full width and wrapped
        // height are set explicitly on the next line.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_item_button, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int i) {
        try {
            SysBranch obj = feedItemList.get(i);
            StringBuilder rmk = new StringBuilder();

            // BRTel and BREmail are used without a null check; an exception here goes to the outer
            // catch, which prints it and skips the rest of this row's binding.
            if (!obj.BRTel.isEmpty()){
                rmk.append("Telephone <b>").append(obj.BRTel).append("</b><br>");
            }

            if (!obj.BREmail.isEmpty()){
                rmk.append("Email <b>").append(obj.BREmail).append("</b><br>");
            }

            // With both fields empty the body is set to empty text, clearing what a recycled
            // holder showed.
            customViewHolder.edtBody.setText(Html.fromHtml(rmk.toString()));

            StringBuilder ptitle = new StringBuilder();
            ptitle.append(obj.Branch).append(" - <b>").append(obj.BRName).append("<b>");

            customViewHolder.edtTitle.setText( Html.fromHtml(ptitle.toString()));

            // Visibility is set in both branches because holders are recycled between rows.
            if (isSelectable){
                customViewHolder.btnSelect.setVisibility(View.VISIBLE);
            }else {
                customViewHolder.btnSelect.setVisibility(View.GONE);
            }

            customViewHolder.btnSelect.setOnClickListener(view -> {
                // Exceptions from the listener call, including when no listener is set, are
                // printed rather than propagated.
                try {
                    actionListener.onItemView(view,i);
                }catch (Exception e){
                    e.printStackTrace();
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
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
            // The label is the same for every row, so it is set once here instead of on each bind.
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
