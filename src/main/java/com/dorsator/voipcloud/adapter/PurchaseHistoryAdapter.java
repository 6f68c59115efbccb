/*
 * Lists past purchases with name, rate, date, quantity and type, and lets the user open a purchase
 * through PurchaseHistoryFragment. Each row's view button looks up the item at the row's current
 * position and hands its product ID and type to viewCard. The rest of the row does not react to
 * taps. Values are shown as Transaction_item returns them, with no formatting here.
 */
package com.dorsator.voipcloud.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorsator.voipcloud.R;
import com.dorsator.voipcloud.fragment.PurchaseHistoryFragment;
import com.dorsator.voipcloud.model.Transaction_item;

import java.util.List;

public class PurchaseHistoryAdapter extends RecyclerView.Adapter {

    /**
     * Read by binding, counting and clicks but never changed here, so updates come from the caller
     * editing this list and notifying the adapter.
     */
    private List<Transaction_item> purchaseList;
    private PurchaseHistoryFragment historyFragment;

    public PurchaseHistoryAdapter(List<Transaction_item> purchaseList, PurchaseHistoryFragment historyFragment) {
        this.purchaseList = purchaseList;
        this.historyFragment = historyFragment;
    }

    public PurchaseHistoryAdapter() {
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_history_item, parent, false);
        return new HistoryHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Every text is set on each bind because a recycled holder still shows its previous row's
        // values.
        Transaction_item transaction_item = purchaseList.get(position);
        HistoryHolder historyHolder = (HistoryHolder)holder;

        historyHolder.txtName.setText(transaction_item.getProductName());
        historyHolder.txtPrice.setText(transaction_item.getProductRate());
        historyHolder.txtDate.setText(transaction_item.getProductDate());
        historyHolder.txtQuantity.setText(transaction_item.getProductQuantity());
        historyHolder.txtType.setText(transaction_item.getType());
    }

    @Override
    public int getItemCount() {
        return purchaseList.size();
    }

    private class HistoryHolder extends RecyclerView.ViewHolder {

        private TextView txtName, txtPrice, txtDate, txtType, txtQuantity;
        private Button btnView;

        private HistoryHolder(View itemView) {
            super(itemView);

            txtName = itemView.findViewById(R.id.txt_name);
            txtPrice = itemView.findViewById(R.id.txt_price);
            txtDate = itemView.findViewById(R.id.txt_date);
            txtType = itemView.findViewById(R.id.txt_type);
            txtQuantity = itemView.findViewById(R.id.txt_quantity);
            btnView = itemView.findViewById(R.id.btn_view);

            btnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The position is read at click time rather than captured at bind time, so it
                    // follows items that have moved since the row was bound.
                    Transaction_item transaction_item = purchaseList.get(getAdapterPosition());

                    // Passes only the ID and the type; what viewing a card involves is decided by
                    // the fragment.
                    historyFragment.viewCard(transaction_item.getProductID(), transaction_item.getType());
                }
            });
        }
    }
}
