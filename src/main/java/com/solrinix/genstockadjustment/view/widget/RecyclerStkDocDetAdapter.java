package com.solrinix.genstockadjustment.view.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.solrinix.genesis_core.control.Utils;
import com.solrinix.genesis_core.model.STKDocDetail;
import com.solrinix.genstockadjustment.R;

import java.util.List;

public class RecyclerStkDocDetAdapter extends RecyclerView.Adapter<RecyclerStkDocDetAdapter.CustomViewHolder> {
    private final List<STKDocDetail> feedItemList;
    private ActionListener actionListener;
    private final Context mContext;

    public RecyclerStkDocDetAdapter(Context context, List<STKDocDetail> feedItemList) {
        this.feedItemList = feedItemList;
        this.mContext =context;
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        // Inflated without a parent, so the root layout params are replaced on the next line to
        // fill the width.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.trolley_item_till, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final CustomViewHolder customViewHolder, final int position) {
        try {
            // Hidden first so a recycled row does not offer edit or delete for its previous item
            // until the posted block has filled it in.
            customViewHolder.btnDelete.setVisibility(View.GONE);
            customViewHolder.btnEdit.setVisibility(View.GONE);

            // The item is read now, at the position being bound; the row is filled with it in a
            // later pass on the main thread.
            final STKDocDetail wItem = feedItemList.get(position);
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            // The try around this call only covers reading the item and posting; an exception
            // inside the block, such as from a null field, is raised later on the main thread and
            // is not caught here.
            mainHandler.post(() -> {
                        String  qtyStr,codeStr;

                        qtyStr = "Unit " + Utils.formatWeight(wItem.Units);

                        // Prefer the link code when one is set
                        codeStr  = wItem.StockCode;
                        // LinkCode must be non-null here; for example StockCode A100 with LinkCode
                        // B7 shows B7, and with an empty LinkCode shows A100.
                        if (!wItem.LinkCode.isEmpty()){
                            codeStr = wItem.LinkCode;
                        }
                        customViewHolder.edtQty.setText(Html.fromHtml(qtyStr));


                        StringBuilder rmk = new StringBuilder();
                        rmk.append("<b>").append(codeStr).append("</b> - ").append(wItem.Description1.trim());

                        rmk.append("<br>OnHand: <b>").append(wItem.Onhand).append("</b>");

                        // S, A and U select their own labels; any other code, including an empty
                        // one, is shown as Replace Onhand. A null AdjustType throws here because a
                        // String switch dereferences it.
                        switch (wItem.AdjustType){
                            case "S" : {
                                rmk.append("<br>Adjust Type: <b>Subtract from Onhand</b>");
                                break;
                            }
                            case "A" : {
                                rmk.append("<br>Adjust Type: <b>Add to Onhand</b>");
                                break;
                            }
                            case "U" : {
                                rmk.append("<br>Adjust Type: <b>Unchanged</b>");
                                break;
                            }
                            default:{
                                rmk.append("<br>Adjust Type: <b>Replace Onhand</b>");
                            }
                        }
                        customViewHolder.edtDesc.setText(Html.fromHtml(rmk.toString()));
                        // Quantity goes into the view with id txtCost, formatted by
                        // Utils.formatDecimal.
                        customViewHolder.edtCost.setText(Html.fromHtml(Utils.formatDecimal(wItem.Quantity)));

                        // Handlers capture the position from this bind, so a click reports that
                        // index even if the list has changed since.
                        customViewHolder.btnDelete.setOnClickListener(view -> actionListener.onDelete(view,position));

                        customViewHolder.btnDelete.setVisibility(View.VISIBLE);
                        customViewHolder.btnEdit.setVisibility(View.VISIBLE);
                        customViewHolder.btnEdit.setOnClickListener(view -> actionListener.onEdit(view,position));

                        // Colors are reset to black on each fill, so a recycled holder shows the
                        // same colors as a new one.
                        customViewHolder.edtDesc.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
                        customViewHolder.edtCost.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
                        customViewHolder.edtQty.setTextColor(mContext.getResources().getColor(R.color.colorBlack));
                    }
            );
        }catch (Exception e){
            e.printStackTrace();
            // Shows the error message to the user as well as printing it.
            Toast.makeText(mContext,"Error:"+e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return feedItemList!=null?feedItemList.size():0;
    }


    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        TextView edtCost;
        TextView edtDesc;
        TextView edtQty;
        ImageButton btnDelete;
        ImageButton btnEdit;

        CustomViewHolder(View view) {
            super(view);
            this.edtCost =  view.findViewById(R.id.txtCost);
            this.edtDesc =  view.findViewById(R.id.txtDesc);
            this.edtQty =  view.findViewById(R.id.txtQty);
            this.btnDelete=view.findViewById(R.id.btnDelete);
            this.btnEdit=view.findViewById(R.id.btnEdit);
        }
    }

    public void setOnActionListener(ActionListener onActionListener) {
        this.actionListener = onActionListener;
    }

    public interface  ActionListener{
        void onDelete(View v, int pos);
        void onEdit(View v, int pos);
        void onItemView(View v, int pos);
    }
}
