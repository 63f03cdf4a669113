package com.solrinix.genstockadjustment.view.widget;

import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.model.STKDocHead;
import com.solrinix.genstockadjustment.R;

import java.util.List;

public class RecyclerStkDocHdrAdapter extends RecyclerView.Adapter<RecyclerStkDocHdrAdapter.CustomViewHolder> {
    private final List<STKDocHead> feedItemList;
    private ActionListener actionListener;
    private final boolean isSelectable;

    public RecyclerStkDocHdrAdapter(List<STKDocHead> feedItemList,boolean isSelectable) {
        this.feedItemList = feedItemList;
        this.isSelectable =isSelectable;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflating without a parent loses the root's layout params, so full width and wrapped
        // height are set next.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.select_item_button, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int i) {
        try {
            STKDocHead obj = feedItemList.get(i);
            StringBuilder rmk = new StringBuilder();

            // Each line is added only when non-empty; a null field counts as empty.
            if (!TextUtils.isEmpty(obj.Reference)){
                rmk.append("Reference <b>").append(obj.Reference).append("</b><br>");
            }

            if (!TextUtils.isEmpty(obj.Notes)){
                rmk.append("Notes <b>").append(obj.Notes).append("</b><br>");
            }

            // With neither field set the body is set to empty text, clearing any text a recycled
            // holder kept.
            customViewHolder.edtBody.setText(Html.fromHtml(rmk.toString()));

            StringBuilder ptitle = new StringBuilder();
            // DocNo comes first, then Details in bold; a null field is appended as the word null.
            ptitle.append(obj.DocNo).append(" - <b>").append(obj.Details).append("<b>");

            customViewHolder.edtTitle.setText( Html.fromHtml(ptitle.toString()));


            // Both branches set visibility because holders are reused across rows.
            if (isSelectable){
                customViewHolder.btnSelect.setVisibility(View.VISIBLE);
            }else {
                customViewHolder.btnSelect.setVisibility(View.GONE);
            }

            customViewHolder.btnSelect.setOnClickListener(view -> {
                // Listener exceptions, including a missing listener, are printed, not propagated.
                try {
                    actionListener.onItemView(view,i);
                }catch (Exception e){
                    e.printStackTrace();
                }
            });

        }catch (Exception e){
            // Any failure in binding is printed, and the remaining steps for this row are skipped.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Returns zero for a null list.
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
            // Set once at creation since every row uses the same label.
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
