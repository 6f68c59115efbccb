/*
 * Displays a read-only list of transactions, each row showing source, destination, amount, date
 * and remarks, with no click handling or filtering.
 */
package com.dorsator.voipcloud.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsator.voipcloud.R;
import com.dorsator.voipcloud.model.Transaction;

import java.util.List;

public class TransactionAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference; changes the caller makes show up only after the caller notifies the
     * adapter.
     */
    private List<Transaction> transactionList;

    public TransactionAdapter(List<Transaction> transactionList) {
        this.transactionList = transactionList;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_content, parent, false);
        return new TransactionHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // All five fields are overwritten on every bind, so a recycled holder shows no leftover
        // values from its previous row.
        Transaction transaction = transactionList.get(position);
        TransactionHolder transactionHolder = (TransactionHolder)holder;

        transactionHolder.TxtSource.setText(transaction.getSource());
        transactionHolder.TxtDestination.setText(transaction.getDestination());
        transactionHolder.TxtAmount.setText(transaction.getAmount());
        transactionHolder.TxtDate.setText(transaction.getDate());
        transactionHolder.TxtRemark.setText(transaction.getRemarks());
    }

    @Override
    public int getItemCount() {
        return transactionList.size();
    }

    /**
     * Looks up the five text views once when a row is inflated, so binding only has to set text.
     */
    private class TransactionHolder extends RecyclerView.ViewHolder {
        private TextView TxtSource, TxtDestination, TxtAmount, TxtDate, TxtRemark;

        private TransactionHolder(View itemView) {
            super(itemView);
            TxtSource = itemView.findViewById(R.id.txt_source);
            TxtDestination = itemView.findViewById(R.id.txt_destination);
            TxtAmount = itemView.findViewById(R.id.txt_amount);
            TxtDate = itemView.findViewById(R.id.txt_date);
            TxtRemark = itemView.findViewById(R.id.txt_remark);
        }
    }
}
