/*
 * Shows a catalogue of purchasable cards for one store type ("VOIP", "RECHARGE" or "DATA") given
 * through the fragment arguments. It fetches the catalogue by Volley POST and shows it in a list,
 * with category filter buttons above it. onCreateView wires the views and starts the first
 * loadCards, and each successful load rebuilds cardList and buttonList from the JSON reply and
 * installs fresh adapters. The adapters receive this fragment, whose public buttonPressed reloads
 * by category and ItemClicked opens a confirm dialog leading to purchaseCard. A successful
 * purchase swaps in a PrintFragment on the back stack; context is set in onAttach and every
 * network, dialog and adapter step reads it.
 */
package com.dorsator.voipcloud.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorsator.voipcloud.R;
import com.dorsator.voipcloud.adapter.ButtonAdapter;
import com.dorsator.voipcloud.adapter.CardsAdapter;
import com.dorsator.voipcloud.app.AppController;
import com.dorsator.voipcloud.model.Card;
import com.dorsator.voipcloud.model.CustomButton;
import com.dorsator.voipcloud.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardsFragment extends Fragment {
    /**
     * Bundle key under which newInstance stores the store type and onCreate reads it back.
     */
    private static final String ARG_PARAM1 = "type";

    private CardsAdapter cardsAdapter;
    /**
     * Set to this in onCreateView and handed to every CardsAdapter built here.
     */
    private CardsFragment cardsFragment;

    /**
     * Store type from the arguments. If no arguments were set it stays null, the first TYPE.equals
     * in onCreateView throws, and the catch there returns the view without loading anything.
     */
    private String TYPE;

    /**
     * Refilled in place by getCardList on each successful load; the CardsAdapter built from it
     * shares the same list object.
     */
    private List<Card> cardList = new ArrayList<>();
    private List<CustomButton> buttonList = new ArrayList<>();

    private Context context;

    private RecyclerView recyclerCard, recyclerButton;

    /**
     * Used only by purchaseCard; loadCards shows its own local dialog instead.
     */
    private ProgressDialog progressDialog;

    private SearchView searchCard;

    private TextView noCards;

    /**
     * Use this rather than the constructor so the type survives fragment re-creation through the
     * arguments Bundle.
     */
    public static CardsFragment newInstance(String type) {
        CardsFragment fragment = new CardsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, type);
        fragment.setArguments(args);
        return fragment;
    }

    public CardsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            TYPE = getArguments().getString(ARG_PARAM1);
        }
    }

    /**
     * Root view kept so the Snackbars raised in loadCards callbacks have a view to anchor to.
     */
    View view;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        view = inflater.inflate(R.layout.fragment_cards, container, false);

        try {
            noCards = view.findViewById(R.id.txt_empty_card);
            noCards.setVisibility(View.GONE);

            // Needs context, which onAttach has already set because attachment precedes view
            // creation.
            progressDialog = new ProgressDialog(context);
            cardsFragment = this;
            recyclerCard = view.findViewById(R.id.cardRecycler);
            recyclerButton = view.findViewById(R.id.buttonRecycler);
            searchCard = view.findViewById(R.id.searchCards);
            // Search is shown only for VOIP, though the listener below is attached for every type.
            if (!TYPE.equals("VOIP"))
                searchCard.setVisibility(View.GONE);

            // Built now so the search listener has an adapter before the first response arrives;
            // loadCards later replaces it. The listener reads the field on each change, so it
            // always filters the newest adapter.
            cardsAdapter = new CardsAdapter(cardList, context, TYPE, cardsFragment);

            searchCard.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Returning false leaves SearchView to perform its own default handling as
                    // well.
                    cardsAdapter.filter(s);
                    return false;
                }
            });

            // VOIP starts filtered on "Cutting", which equals the first fixed button name, so that
            // button shows selected. Other types load unfiltered with an empty filterValue, which
            // makes the first server-sent button selected.
            if (TYPE.equals("VOIP"))
                loadCards(TYPE, true, "Cutting");
            else
                loadCards(TYPE, false, "");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    public void ItemClicked(final Card card, final String type) {
        // Not cancelable, so only the Cancel or OK button closes it.
        final AlertDialog alert = new AlertDialog.Builder(context).setCancelable(false).create();
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_card, null);
        alert.setView(dialogView);

        TextView txtBrand = dialogView.findViewById(R.id.txt_brand);
        TextView txtCurrency = dialogView.findViewById(R.id.txt_currency);
        TextView txtPrice = dialogView.findViewById(R.id.txt_price);

        txtBrand.setText(card.getBrand_name());
        txtCurrency.setText(card.getCurrency());
        txtPrice.setText(card.getPrice());

        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        Button btnOk = dialogView.findViewById(R.id.btn_ok);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // purchaseCard only queues a request, so the dialog closes at once while the
                // purchase continues asynchronously.
                purchaseCard(type, card);
                alert.dismiss();

            }
        });

        alert.show();
    }

    /**
     * Loads the catalogue for type. filterValue is sent as "category" only when fetchFiltered is
     * true, and in both modes it decides which filter button is marked selected.
     */
    private void loadCards(final String type, final Boolean fetchFiltered, final String filterValue) {

        // Local dialog, so this request's callbacks dismiss exactly the one shown here.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Cards");
        progressDialog.setMessage("Loading...");
        progressDialog.show();

        // Endpoint is api_root plus getUrl's name; for an unrecognised type getUrl returns "", so
        // the request goes to api_root alone.
        StringRequest postRequest = new StringRequest(Request.Method.POST,
                getResources().getString(R.string.api_root) + getUrl(type, fetchFiltered),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            JSONObject jObj = new JSONObject(response);

                            // When success is false nothing is rebuilt, and the empty-list check
                            // below runs against the previous cards.
                            if (jObj.getBoolean("success")) {

                                // getCardList clears and refills the existing list and returns it,
                                // so this assignment keeps the same list object.
                                cardList = getCardList(jObj.getJSONArray("data"));

                                // VOIP buttons are the two fixed names below, laid out two per
                                // row; e.g. filterValue "Mini cards" marks only the second one
                                // selected.
                                if (type.equals("VOIP")) {
                                    buttonList.clear();
                                    CustomButton internal = new CustomButton();
                                    internal.setName("Cutting");

                                    if (internal.getName().equals(filterValue))
                                        internal.setSelected(true);

                                    buttonList.add(internal);

                                    CustomButton external = new CustomButton();
                                    external.setName("Mini cards");

                                    if (external.getName().equals(filterValue))
                                        external.setSelected(true);

                                    buttonList.add(external);

                                    loadButtons(2);
                                } else if (jObj.has("fbuttons")) {
                                    buttonList.clear();
                                    JSONArray array = jObj.getJSONArray("fbuttons");
                                    for (int index = 0; index < array.length(); index++) {

                                        CustomButton button = new CustomButton();
                                        button.setName(array.getString(index));

                                        // An empty filterValue selects the first button; otherwise
                                        // a name match does. E.g. fbuttons ["A","B"] with ""
                                        // selects A, and with "B" selects B.
                                        if (filterValue.equals("") && index == 0)
                                            button.setSelected(true);
                                        else {
                                            if (button.getName().equals(filterValue))
                                                button.setSelected(true);
                                        }
                                        buttonList.add(button);
                                    }

                                    loadButtons(3);

                                }

                                // A fresh adapter and layout manager on every successful load;
                                // this is the adapter the search listener filters from now on.
                                cardsAdapter = new CardsAdapter(cardList, context, TYPE, cardsFragment);

                                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context);
                                recyclerCard.setLayoutManager(layoutManager);
                                recyclerCard.setNestedScrollingEnabled(false);
                                recyclerCard.setAdapter(cardsAdapter);
                                recyclerCard.setItemAnimator(new DefaultItemAnimator());

                            }

                            // Runs for both success and failure replies, so the empty notice
                            // follows whatever cardList holds.
                            if (cardList.isEmpty()) {
                                noCards.setVisibility(View.VISIBLE);
                            } else {
                                noCards.setVisibility(View.GONE);
                            }

                        } catch (Exception e) {
                            // Parse or view errors show an indefinite Snackbar whose RETRY repeats
                            // the same load; the finally block dismisses the dialog on both paths.
                            e.printStackTrace();
                            Snackbar snackbar = Snackbar.make
                                    (view, "Something unexpected occurred", Snackbar.LENGTH_INDEFINITE)
                                    .setAction("RETRY", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            loadCards(TYPE, fetchFiltered, filterValue);
                                        }
                                    });

                            snackbar.show();
                        } finally {
                            progressDialog.dismiss();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();
                        // Network or HTTP failure: dismiss the dialog and offer the same RETRY as
                        // the parse-error path.
                        progressDialog.dismiss();
                        Snackbar snackbar = Snackbar.make
                                (view, "Something unexpected occurred", Snackbar.LENGTH_INDEFINITE)
                                .setAction("RETRY", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        loadCards(TYPE, fetchFiltered, filterValue);
                                    }
                                });

                        snackbar.show();
                    }
                }) {

            // Form fields for the POST: stored username and password from Prefs, defaulting to ""
            // when absent, plus "category" only for filtered loads.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("username", Utilities.Prefs.get("username", "", context));
                params.put("password", Utilities.Prefs.get("password", "", context));
                if (fetchFiltered)
                    params.put("category", filterValue);

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(postRequest);

    }

    /**
     * Both branches make the same call: a filtered reload with the pressed name as category.
     */
    public void buttonPressed(String name) {

        if (!TYPE.equals("VOIP")) {
            loadCards(TYPE, true, name);
        } else {
            loadCards(TYPE, true, name);
        }

        // Clearing the query without submitting also fires onQueryTextChange with "", so the
        // current adapter is filtered with an empty string.
        searchCard.setQuery("", false);
    }

    /**
     * span is the grid column count. An empty buttonList leaves the button grid as it was, neither
     * hidden nor cleared.
     */
    private void loadButtons(int span) {
        if (!buttonList.isEmpty()) {
            recyclerButton.setVisibility(View.VISIBLE);
            ButtonAdapter buttonAdapter = new ButtonAdapter(buttonList, context, this);
            recyclerButton.setItemAnimator(new DefaultItemAnimator());
            recyclerButton.setLayoutManager(new GridLayoutManager(context, span));
            recyclerButton.setAdapter(buttonAdapter);
        }
    }

    /**
     * Maps type and mode to an endpoint name. VOIP uses the filtered endpoint in both modes, while
     * the other two switch between filtered and plain stores; an unknown type yields "".
     */
    private String getUrl(String type, Boolean fetchFiltered) {

        String url = "";

        if (fetchFiltered) {
            switch (type) {

                case "VOIP":

                    url = "GetFilteredVoipStore";

                    break;

                case "RECHARGE":

                    url = "GetFilteredRcardStore";

                    break;

                case "DATA":

                    url = "GetFilteredDcardStore";

                    break;
            }

        } else {
            switch (type) {

                case "VOIP":

                    url = "GetFilteredVoipStore";

                    break;

                case "RECHARGE":

                    url = "GetRcardStore";

                    break;

                case "DATA":

                    url = "GetDcardStore";

                    break;
            }
        }
        return url;

    }

    /**
     * Stores the Context used for dialogs, Prefs lookups, adapters and toasts throughout the
     * fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Each element must have every listed key; a missing key throws JSONException, leaving
     * cardList partly filled and sending onResponse to its catch. The logo becomes media_root
     * followed by the returned path.
     */
    private List<Card> getCardList(JSONArray array) throws JSONException {

        cardList.clear();

        for (int index = 0; index < array.length(); index++) {

            JSONObject jObj = array.getJSONObject(index);

            Card card = new Card();
            card.setBrand_id(jObj.getString("brand__id"));
            card.setBrand_name(jObj.getString("brand__brand"));
            card.setPrice(jObj.getString("cost"));
            card.setCurrency(jObj.getString("brand__currency"));
            card.setQuantity(jObj.getString("count"));
            card.setDescription(jObj.getString("brand__description"));
            card.setLogo(getResources().getString(R.string.media_root) + jObj.getString("brand__logo"));

            cardList.add(card);
        }

        return cardList;
    }

    /**
     * Shows a non-cancelable message dialog closed only by its button; any inflation or display
     * error is only printed.
     */
    private void showErrorAlert(String text) {
        try {

            final AlertDialog alert = new AlertDialog.Builder(context).setCancelable(false).create();
            View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
            alert.setView(dialogView);

            TextView message = dialogView.findViewById(R.id.txt_message);
            Button close = dialogView.findViewById(R.id.btn_close);

            message.setText(text);

            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alert.dismiss();
                }
            });

            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Buys one card by posting its brand name, quantity and price. It reuses the shared
     * progressDialog, so onCreateView must already have created it.
     */
    public void purchaseCard(final String type, final Card card) {

        progressDialog.setTitle("Purchase");
        progressDialog.setMessage("Fetching card info....");
        progressDialog.setCancelable(false);
        progressDialog.show();

        StringRequest postRequest = new StringRequest(Request.Method.POST,
                getResources().getString(R.string.api_root) + getPurchaseUrl(type),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            JSONObject jObj = new JSONObject(response);

                            // Each element of "data" triggers loadFragment; with several elements,
                            // each PrintFragment replaces the previous one and all of them go onto
                            // the back stack.
                            if (jObj.getBoolean("success")) {

                                JSONArray array = jObj.getJSONArray("data");

                                for (int index = 0; index < array.length(); index++) {

                                    JSONObject printInfo = array.getJSONObject(index);

                                    // For VOIP the third PrintFragment argument is the card
                                    // password; other types pass the description there. The logo
                                    // URL is built from api_root plus "/media/", unlike the
                                    // listing, which uses media_root.
                                    if (type.equals("VOIP")) {
                                        progressDialog.dismiss();
                                        loadFragment(PrintFragment.newInstance(printInfo.getString("brand"),
                                                printInfo.getString("carduname"), printInfo.getString("password"),
                                                printInfo.getString("sdate"), "Vcloud",
                                                context.getString(R.string.api_root) + "/media/" + printInfo.getString("brand_logo"),
                                                printInfo.getString("description")));

                                    } else {
                                        progressDialog.dismiss();
                                        // "DATA" maps to "Dcard"; any other non-VOIP type maps to
                                        // "Rcard".
                                        String cardType = type.equals("DATA") ? "Dcard" : "Rcard";

                                        loadFragment(PrintFragment.newInstance(printInfo.getString("brand"),
                                                printInfo.getString("carduname"), printInfo.getString("description"),
                                                printInfo.getString("sdate"), cardType,
                                                context.getString(R.string.api_root) + "/media/" + printInfo.getString("brand_logo"),
                                                printInfo.getString("description")));
                                    }
                                }

                            } else {

                                // A refused purchase shows the server's "message" text in the
                                // error dialog.
                                progressDialog.dismiss();

                                showErrorAlert(jObj.getString("message"));

                            }

                        } catch (Exception e) {

                            // A malformed reply or a missing key ends in a generic failure toast,
                            // the same as the network error path below.
                            progressDialog.dismiss();
                            Toast.makeText(context, "Transaction failed..!", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }

                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(context, "Transaction failed..!", Toast.LENGTH_LONG).show();

                    }
                }) {

            // Purchase form fields come from the stored credentials and the chosen card's getters,
            // sent as the strings they return.
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("username", Utilities.Prefs.get("username", "", context));
                params.put("password", Utilities.Prefs.get("password", "", context));
                params.put("brand", card.getBrand_name());
                params.put("quantity", card.getQuantity());
                params.put("amount", card.getPrice());

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(postRequest);
    }

    /**
     * Maps the store type to its purchase endpoint; an unknown type yields "", so the request goes
     * to api_root alone.
     */
    private String getPurchaseUrl(String type) {

        String url = "";

        switch (type) {

            case "VOIP":

                url = "GetPurchase";

                break;

            case "RECHARGE":

                url = "GetRcardPurchase";

                break;

            case "DATA":

                url = "GetDcardPurchase";

                break;

        }

        return url;
    }

    /**
     * Replaces the frame_container content and adds the change to the back stack, so Back returns
     * to the catalogue. Nothing happens once the fragment has no activity, and any exception, such
     * as committing after state was saved, is shown as a toast.
     */
    private void loadFragment(Fragment fragment) {
        try {
            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {

                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

                ft.replace(R.id.frame_container, fragment);
                ft.addToBackStack(null);
                ft.commit();
            }
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only delegates, so the context field keeps referring to the last attached Context.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }
}
