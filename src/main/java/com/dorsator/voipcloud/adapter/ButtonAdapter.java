/*
 * Shows a row of selectable text buttons in a RecyclerView and reports a tap on an unselected
 * button to the fragment the adapter was built with. Each constructor stores the caller's list by
 * reference and sets one of the three fragment fields. On a tap, the click handler checks cards,
 * then history, then users, and calls buttonPressed with the button's name. It then rebuilds the
 * selection so only the tapped position is selected, and redraws the list. Tapping the button that
 * is already selected does nothing.
 */
package com.dorsator.voipcloud.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorsator.voipcloud.R;
import com.dorsator.voipcloud.fragment.CardsFragment;
import com.dorsator.voipcloud.fragment.PurchaseHistoryFragment;
import com.dorsator.voipcloud.fragment.UsersFragment;
import com.dorsator.voipcloud.model.CustomButton;

import java.util.ArrayList;
import java.util.List;

public class ButtonAdapter extends RecyclerView.Adapter {

    /**
     * Shared with the caller: syncSelectionChange clears and refills this same list object, so the
     * caller's list sees the new selection too.
     */
    private List<CustomButton> buttonList;
    private Context context;
    /**
     * Each constructor sets only one of these three fragment fields and the others stay null,
     * which is how the click handler picks the receiver.
     */
    private CardsFragment cardsFragment = null;
    private PurchaseHistoryFragment historyFragment = null;
    private UsersFragment usersFragment = null;

    public ButtonAdapter(List<CustomButton> buttonList, Context context, CardsFragment fragment) {
        this.buttonList = buttonList;
        this.context = context;
        this.cardsFragment = fragment;
    }

    public ButtonAdapter(List<CustomButton> buttonList, Context context, PurchaseHistoryFragment fragment) {
        this.buttonList = buttonList;
        this.context = context;
        this.historyFragment = fragment;
    }

    public ButtonAdapter(List<CustomButton> buttonList, Context context, UsersFragment fragment) {
        this.buttonList = buttonList;
        this.context = context;
        this.usersFragment = fragment;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.button_item, parent, false);
        return new ButtonHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ButtonHolder button = (ButtonHolder) holder;
        CustomButton customButton = buttonList.get(position);
        // Selected buttons draw white text on a colorPrimary card and unselected ones invert that;
        // both colors are set on every bind because recycled holders keep their last colors.
        if (customButton.isSelected()) {
            button.buttonText.setTextColor(context.getResources().getColor(R.color.white));
            button.cardParent.setCardBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
        } else {
            button.buttonText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            button.cardParent.setCardBackgroundColor(context.getResources().getColor(R.color.white));
        }
        button.buttonText.setText(customButton.getName());
    }

    /**
     * Builds fresh CustomButton objects carrying only the name, marks the one at position as
     * selected and leaves the rest at the CustomButton default, then swaps them into buttonList
     * and redraws everything. Example: with A selected, tapping C at position 2 leaves A and B
     * unmarked and C selected. No field other than the name and the selection is carried over.
     */
    private void syncSelectionChange(int position) {
        List<CustomButton> btnList = new ArrayList<>();
        for (int i = 0; i < buttonList.size(); i++) {
            CustomButton customButton = new CustomButton();
            customButton.setName(buttonList.get(i).getName());
            if (i == position) {
                customButton.setSelected(true);
            }
            btnList.add(customButton);
        }
        buttonList.clear();
        buttonList.addAll(btnList);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return buttonList.size();
    }

    private class ButtonHolder extends RecyclerView.ViewHolder {
        TextView buttonText;
        CardView cardParent;

        private ButtonHolder(View itemView) {
            super(itemView);
            buttonText = itemView.findViewById(R.id.txtButton);
            cardParent = itemView.findViewById(R.id.cardParent);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION (-1) when the item was removed, or
                    // the data changed and layout has not run yet; returning here avoids reading
                    // index -1.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }
                    CustomButton button = buttonList.get(getAdapterPosition());
                    if (!button.isSelected()) {
                        if (cardsFragment != null) {
                            cardsFragment.buttonPressed(button.getName());
                        } else if (historyFragment != null) {
                            historyFragment.buttonPressed(button.getName());
                        } else if (usersFragment != null) {
                            usersFragment.buttonPressed(button.getName());
                        }
                        // Runs after the fragment callback, so the fragment receives the newly
                        // chosen name before the selection is redrawn.
                        syncSelectionChange(getAdapterPosition());
                    }
                }
            });
        }
    }
}
