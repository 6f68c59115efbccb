/*
 * Feeds a list-style widget with offers that are either an image loaded by Glide or plain text,
 * choosing per item from the offer's type.
 */
package com.dorsator.voipcloud.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorsator.voipcloud.R;
import com.dorsator.voipcloud.model.Offer;

import java.util.ArrayList;
import java.util.List;

public class OfferAdapter extends BaseAdapter {

    private List<Offer> offerList = new ArrayList<>();
    private Context context;

    public OfferAdapter(Context context, List<Offer> offerList) {
        this.context = context;
        this.offerList = offerList;
    }

    @Override
    public int getCount() {
        return offerList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Offer offer = offerList.get(position);

        // A fresh view is inflated on every call and convertView is not reused, so each offer's
        // visibility settings start from the layout defaults.
        View view = LayoutInflater.from(context).inflate(R.layout.offer_item, null);

        ImageView imageView = view.findViewById(R.id.img_offer);
        TextView textView = view.findViewById(R.id.txt_offer);

        // Only the exact, case-sensitive type "Image" shows a picture; any other type is treated
        // as text and hides the image view.
        if (offer.getType().equals("Image")) {

            textView.setVisibility(View.GONE);

            // Builds the full URL by removing every "/media/" from the content path and appending
            // the rest to the media_root string resource. Example: "/media/offers/a.png" becomes
            // "offers/a.png", which is placed after media_root.
            String url = context.getResources().getString(R.string.media_root);
            String imgUrl = offer.getContent();
            imgUrl = imgUrl.replace("/media/", "");

            Glide.with(context)
                    .load(url + imgUrl)
                    .into(imageView);

        } else {
            imageView.setVisibility(View.GONE);
            textView.setText(offer.getContent());
        }

        return view;
    }
}
