/*
 * Lists cards with brand, price, currency and a logo loaded by Glide, supports a case-insensitive
 * brand-name search, and forwards a tapped card to CardsFragment. cardList holds the full set and
 * list holds what is shown. The constructor copies cardList into list, filter rebuilds list from
 * cardList, and binding, counting and clicks all read list.
 */
package com.dorsator.voipcloud.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorsator.voipcloud.R;
import com.dorsator.voipcloud.fragment.CardsFragment;
import com.dorsator.voipcloud.model.Card;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CardsAdapter extends RecyclerView.Adapter {

    private List<Card> cardList;
    private Context context;
    /**
     * This adapter does not read it; it is only handed back to cardsFragment.ItemClicked with each
     * tapped card.
     */
    private String type;
    /**
     * The displayed subset, which starts as a copy of cardList's references so filter can clear it
     * without emptying cardList.
     */
    private List<Card> list = new ArrayList<>();
    private CardsFragment cardsFragment;

    public CardsAdapter(List<Card> cardList, Context context, String type, CardsFragment cardsFragment) {
        this.cardList = cardList;
        this.list.addAll(cardList);
        this.context = context;
        this.type = type;
        this.cardsFragment = cardsFragment;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item, parent, false);
        return new CardHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Card card = list.get(position);
        CardHolder cardHolder = (CardHolder)holder;

        cardHolder.txtBrand.setText(card.getBrand_name());
        cardHolder.txtPrice.setText(card.getPrice());
        cardHolder.txtCurrency.setText(card.getCurrency());

        Glide.with(context)
                .load(card.getLogo())
                .into(cardHolder.imgLogo);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Lowercases the query with the default locale and keeps cards whose lowercased brand name
     * contains it; an empty query restores the full list. Example: "AB" becomes "ab" and matches a
     * brand "Fab Cards". The whole list is redrawn afterwards.
     */
    public void filter(String txt) {
        txt = txt.toLowerCase(Locale.getDefault());
        list.clear();
        if (txt.length() == 0) {
            list.addAll(cardList);
        } else {
            for (Card card : cardList) {
                String name = card.getBrand_name();
                if (name.toLowerCase(Locale.getDefault()).contains(txt)) {
                    list.add(card);
                }
            }
        }
        notifyDataSetChanged();
    }

    private class CardHolder extends RecyclerView.ViewHolder {

        private ImageView imgLogo;
        private TextView txtBrand, txtCurrency, txtPrice;

        private CardHolder(View itemView) {
            super(itemView);

            imgLogo = itemView.findViewById(R.id.img_brand_logo);
            txtBrand = itemView.findViewById(R.id.txt_brand);
            txtCurrency = itemView.findViewById(R.id.txt_currency);
            txtPrice = itemView.findViewById(R.id.txt_price);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The card comes from the filtered list, so the position matches what the user
                    // sees; it is the same object held in cardList, so the quantity set here is
                    // visible there as well.
                    Card card = list.get(getAdapterPosition());
                    card.setQuantity("1");

                    cardsFragment.ItemClicked(card, type);
                }
            });
        }
    }
}
