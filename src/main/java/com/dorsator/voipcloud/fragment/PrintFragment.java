/*
 * Shows one bought card and prints it as an image. newInstance packs the card fields into the
 * arguments bundle, and onCreateView copies them into the card layout, loading the logo with
 * Glide. The print button turns the filled card view into a bitmap for PrintHelper. The context
 * comes from onAttach, which runs before onCreateView.
 */
package com.dorsator.voipcloud.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.print.PrintHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dorsator.voipcloud.R;
import com.dorsator.voipcloud.utils.Utilities;

/**
 * Shows a bought card and prints it. The callers pass its type (Vcloud, Dcard or Rcard); for Dcard
 * and Rcard the password argument carries the card's description.
 */
public class PrintFragment extends Fragment {
    /**
     * Bundle keys: newInstance writes and onCreateView reads the same keys, so a renamed key must
     * change in both places.
     */
    private static final String ARG_BRAND = "brand";
    private static final String ARG_USERNAME = "username";
    private static final String ARG_PASSWORD = "password";
    private static final String ARG_DATE = "date";
    private static final String ARG_LOGO = "logo";
    private static final String ARG_DESCRIPTION = "description";

    private Context context;

    public PrintFragment() {
        // Required empty public constructor
    }

    public static PrintFragment newInstance(String brand, String username, String password, String date,
                                            String type, String logo, String description) {
        PrintFragment fragment = new PrintFragment();
        Bundle args = new Bundle();
        args.putString(ARG_BRAND, brand);
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_PASSWORD, password);
        args.putString(ARG_DATE, date);
        args.putString(ARG_LOGO, logo);
        args.putString(ARG_DESCRIPTION, description);
        // Values kept in the arguments bundle survive the system recreating the fragment, unlike
        // plain fields.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_print, container, false);
        // Final so the print listener can capture it; this container, not the whole fragment view,
        // is what gets printed.
        final View layoutCard = view.findViewById(R.id.layoutCard);
        // Any failure while filling, such as missing arguments, is only logged; the view is still
        // returned and its print button still wired.
        try {
            Bundle args = getArguments();
            ImageView imgLogo = view.findViewById(R.id.img_logo);
            TextView txtBrand = view.findViewById(R.id.txt_brand);
            TextView txtCardNumber = view.findViewById(R.id.txt_card_number);
            TextView txtPassword = view.findViewById(R.id.txt_password);
            TextView txtDate = view.findViewById(R.id.txt_date);
            TextView txtDescription = view.findViewById(R.id.txt_description);

            Glide.with(context)
                    .load(args.getString(ARG_LOGO))
                    .into(imgLogo);
            txtBrand.setText(args.getString(ARG_BRAND));
            // The card number and the date go through Utilities.Extra helpers, while the password
            // and description are shown as passed.
            txtCardNumber.setText(Utilities.Extra.getStructuredCard(args.getString(ARG_USERNAME)));
            txtPassword.setText(args.getString(ARG_PASSWORD));
            txtDate.setText(Utilities.Extra.getStructuredDate(args.getString(ARG_DATE)));
            txtDescription.setText(args.getString(ARG_DESCRIPTION));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Button btnPrint = view.findViewById(R.id.btn_print);
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Built on each tap with the attached context.
                    PrintHelper printHelper = new PrintHelper(context);
                    // SCALE_MODE_FIT fits the whole bitmap on the page and keeps its aspect ratio
                    // instead of cropping it to fill.
                    printHelper.setScaleMode(PrintHelper.SCALE_MODE_FIT);
                    // The brand string names the print job; the bitmap is taken from layoutCard as
                    // it is drawn at the moment of the tap.
                    printHelper.printBitmap(getArguments().getString(ARG_BRAND),
                            Utilities.Extra.getBitmapFromView(layoutCard));
                } catch (Exception e) {
                    // Any failure while capturing or printing is shown as a toast with the
                    // exception message.
                    Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
