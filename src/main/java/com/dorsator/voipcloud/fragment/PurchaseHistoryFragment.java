/*
 * Shows the signed-in user's purchase transactions as a list, one of three product categories at a
 * time, with an optional date-range filter. It also opens a purchased card in a dialog, from which
 * the card can be printed or shared. Category buttons set SELECTED_BUTTON, and the filter dialog
 * sets fromDate, toDate and filtered. loadPurchaseHistory reads all of these to pick its endpoint
 * through getURL and to build its POST parameters, then rebuilds the list from the JSON reply.
 * viewCard fetches one product with getProduct and hands each returned record to showCardDialog,
 * whose buttons lead to handlePrintCard or shareCard. The alertDialog field is shared by the
 * filter dialog and the card dialog, and the context stored in onAttach is used by the requests
 * and most dialogs.
 */
package com.dorsator.voipcloud.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorsator.voipcloud.R;
import com.dorsator.voipcloud.adapter.ButtonAdapter;
import com.dorsator.voipcloud.adapter.PurchaseHistoryAdapter;
import com.dorsator.voipcloud.app.AppController;
import com.dorsator.voipcloud.model.Card;
import com.dorsator.voipcloud.model.CustomButton;
import com.dorsator.voipcloud.model.Transaction_item;
import com.dorsator.voipcloud.utils.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PurchaseHistoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PurchaseHistoryFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private Context context;

    /**
     * Both are found in onCreateView; loadButtons and the response handler of loadPurchaseHistory
     * use them, so they must be assigned before either runs.
     */
    RecyclerView purchaseRecycler, buttonRecycler;
    /**
     * Refers to this same fragment, so the anonymous response listener can hand the fragment to
     * PurchaseHistoryAdapter.
     */
    PurchaseHistoryFragment historyFragment;
    /**
     * Rows of the current list. They are cleared and refilled only when a response reports
     * success, so a rejected load leaves whatever rows were there before.
     */
    private List<Transaction_item> purchaseList = new ArrayList<>();
    private List<CustomButton> buttonList = new ArrayList<>();
    /**
     * Holds whichever of the filter dialog or the card dialog was created last; the close and
     * action buttons of both read it at click time.
     */
    AlertDialog alertDialog = null;
    FloatingActionButton fabFilter;
    private TextView noCards;
    /**
     * True while a date range is applied. It switches the endpoint in getURL, adds the date
     * parameters in getParams and decides what a tap on the filter button does.
     */
    private boolean filtered = false;
    private String[] filter_date = new String[]{};
    /**
     * Stays null until a start date is picked, which keeps the Filter button from applying a range
     * before then.
     */
    private Date fromDate;
    /**
     * Defaults to the moment the fragment was constructed, so a filter with only a start date
     * picked ends at that moment.
     */
    private Date toDate = new Date();
    private AlertDialog dateDialog;
    /**
     * Category name that getURL and getType translate. It starts at "VOIP" to match the button
     * marked selected in loadButtons.
     */
    private String SELECTED_BUTTON = "VOIP";

    public PurchaseHistoryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PurchaseHistoryFragment.
     */
    public static PurchaseHistoryFragment newInstance(String param1, String param2) {
        // The arguments go into a Bundle so they survive the system re-creating the fragment;
        // onCreate reads them back.
        PurchaseHistoryFragment fragment = new PurchaseHistoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment was built with the plain constructor rather than newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_purchase_history, container, false);
        try {
            purchaseRecycler = view.findViewById(R.id.recyclerPurchase);
            buttonRecycler = view.findViewById(R.id.buttonRecycler);
            // Set before loadPurchaseHistory is called, so the adapter built in its response
            // handler receives this fragment.
            historyFragment = this;
            noCards = view.findViewById(R.id.txt_empty_card);
            // Hidden until a load finishes; the response handler shows it when no rows came back.
            noCards.setVisibility(View.GONE);
            // loadButtons needs buttonRecycler from above. The first load then uses the default
            // VOIP category with no filter.
            loadButtons();
            loadPurchaseHistory();
            // Safe to find after the request starts, because the response arrives asynchronously
            // and handleFab only runs on a click.
            fabFilter = view.findViewById(R.id.fab_filter);
            fabFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Check If List is filtered
                    handleFab(filtered);
                }
            });

        } catch (Exception e) {
            // Any failure while wiring the views is only printed, and the partly wired view is
            // still returned.
            e.printStackTrace();
        }
        return view;
    }

    /**
     * With no filter active, opens the date-range dialog; with one active, clears it, greys the
     * button and reloads the unfiltered list. fromDate and toDate keep their values, so pressing
     * Filter again without picking dates reapplies the last range.
     */
    private void handleFab(boolean isFiltered) {

        if (!isFiltered) {

            showFilterDialog();
        } else {
            // Remove Filters
            filtered = false;
            // The grey tint marks an inactive filter; the accent tint set when a range is applied
            // marks an active one.
            fabFilter.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey)));
            loadPurchaseHistory();

        }
    }

    /**
     * Each of the From and To rows opens its own date-picker dialog, which writes fromDate or
     * toDate and shows the choice in that row. Filter applies the range only when it passes the
     * check.
     */
    private void showFilterDialog() {
        alertDialog = new AlertDialog.Builder(context)
                .setCancelable(true)
                .create();
        // Inflated with no parent, since the dialog supplies the container when setView attaches
        // it.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_filter, null);
        alertDialog.setView(view);

        final TextView txtFrom = view.findViewById(R.id.txt_from);
        final TextView txtTo = view.findViewById(R.id.txt_to);
        LinearLayout layoutFrom = view.findViewById(R.id.layout_from);
        LinearLayout layoutTo = view.findViewById(R.id.layout_to);
        Button btnCancel = view.findViewById(R.id.btn_cancel);
        Button btnFilter = view.findViewById(R.id.btn_filter);

        layoutFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Kept in the dateDialog field so the picker's OK and Cancel listeners can
                    // dismiss it.
                    dateDialog = new AlertDialog.Builder(v.getContext())
                            .setCancelable(true)
                            .create();
                    View view = LayoutInflater.from(v.getContext()).inflate(R.layout.dialog_datepicker, null);
                    dateDialog.setView(view);
                    dateDialog.show();
                    final DatePicker datePicker = view.findViewById(R.id.add_MV_date);
                    // Stops days after today from being picked.
                    datePicker.setMaxDate(System.currentTimeMillis());
                    Button btnOk = view.findViewById(R.id.btnOk);
                    Button btnCancel = view.findViewById(R.id.btnCancel);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Date(year, month, day) takes years since 1900 and a zero-based
                                // month, which matches DatePicker's month, and gives local
                                // midnight of that day. As a result, picking today as the start
                                // with the default end still passes the check below.
                                fromDate = new Date(
                                        datePicker.getYear() - 1900,
                                        datePicker.getMonth(),
                                        datePicker.getDayOfMonth()
                                );
                                txtFrom.setText(getDate(fromDate, "-"));
                                dateDialog.dismiss();
                            } catch (Exception e) {
                                Toast.makeText(v.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dateDialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    Toast.makeText(v.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        layoutTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dateDialog = new AlertDialog.Builder(v.getContext())
                            .setCancelable(true)
                            .create();
                    View view = LayoutInflater.from(v.getContext()).inflate(R.layout.dialog_datepicker, null);
                    dateDialog.setView(view);
                    dateDialog.show();
                    final DatePicker datePicker = view.findViewById(R.id.add_MV_date);
                    datePicker.setMaxDate(System.currentTimeMillis());
                    Button btnOk = view.findViewById(R.id.btnOk);
                    Button btnCancel = view.findViewById(R.id.btnCancel);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                // The end date also lands at midnight, so a range ending on a
                                // given day stops at that day's start.
                                toDate = new Date(
                                        datePicker.getYear() - 1900,
                                        datePicker.getMonth(),
                                        datePicker.getDayOfMonth()
                                );
                                txtTo.setText(getDate(toDate, "-"));
                                dateDialog.dismiss();
                            } catch (Exception e) {
                                Toast.makeText(v.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dateDialog.dismiss();
                        }
                    });
                } catch (Exception e) {
                    Toast.makeText(v.getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });


        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                alertDialog.dismiss();
            }
        });
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comparison is strict: picking the same day for both ends gives two equal
                // midnights, which shows "Invalid date range". In either case the dialog closes
                // below, and filtered stays false, because this dialog only opens while
                // unfiltered.
                if (fromDate != null && toDate != null && fromDate.before(toDate)) {
                    filtered = true;
                    loadPurchaseHistory();
                    // Volley calls getParams when the request is sent, after filtered is already
                    // true, so the date parameters are included.
                    fabFilter.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
                } else {
                    Toast.makeText(context, "Invalid date range", Toast.LENGTH_SHORT).show();
                }
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Builds day, month and year with no zero padding. getMonth is zero-based, so one is added,
     * and getYear counts from 1900. For example, day 5 with month index 2 and separator "-" gives
     * "5-3-" followed by the four-digit year.
     */
    private String getDate(Date date, String separator) {
        return date.getMonth() != 12 ?
                String.valueOf(date.getDate())
                        .concat(separator)
                        .concat(String.valueOf(date.getMonth() + 1))
                        .concat(separator)
                        .concat(String.valueOf(date.getYear() + 1900)) :
                String.valueOf(date.getDate()).concat(separator)
                        .concat(String.valueOf(date.getMonth())).
                        concat(separator).concat(String.valueOf(date.getYear() + 1900));
    }

    /**
     * Same parts in year-month-day order, used for the request parameters. Day 5 with month index
     * 2 gives the year followed by "-3-5".
     */
    private String getCalDate(Date date, String separator) {
        return date.getMonth() != 12 ?
                String.valueOf(date.getYear() + 1900)
                        .concat(separator).concat(String.valueOf(date.getMonth() + 1))
                        .concat(separator)
                        .concat(String.valueOf(date.getDate())) :
                String.valueOf(date.getYear() + 1900).concat(separator)
                        .concat(String.valueOf(date.getMonth()))
                        .concat(separator)
                        .concat(String.valueOf(date.getDate()));
    }

    /**
     * Shows a non-cancellable progress dialog, POSTs to api_root plus the endpoint chosen by
     * getURL, and on reply rebuilds the adapter over purchaseList. The progress dialog is
     * dismissed on the success path and on the error path.
     */
    private void loadPurchaseHistory() {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIcon(R.drawable.ic_history_black_24dp);
        progressDialog.setTitle("History");
        progressDialog.setMessage("Loading....");
        progressDialog.setCancelable(false);
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, context.getString(R.string.api_root).concat(getURL(SELECTED_BUTTON, filtered)), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);

                    // When success is false, the server's message is shown and purchaseList is
                    // left as it was; the finally block still redisplays it.
                    if (result.getBoolean("success")) {

                        //Clear List
                        purchaseList.clear();

                        // The list is cleared before this lookup, so a reply without
                        // data.transaction leaves an empty list and shows the empty-state text.
                        JSONArray array = result.getJSONObject("data").getJSONArray("transaction");

                        // Each element becomes one Transaction_item. getString throws on any
                        // missing key, which ends the loop but keeps the rows already added.
                        for (int x = 0; x < array.length(); x++) {
                            JSONObject object = array.getJSONObject(x);

                            //Initialize models
                            Transaction_item item = new Transaction_item();
                            item.setProductID(object.getString("id"));
                            item.setProductName(object.getString("brand"));
                            item.setProductMargin(object.getString("margin"));
                            item.setProductDate(object.getString("date"));
                            item.setProductRate(object.getString("amount"));
                            item.setProductQuantity(object.getString("quantity"));
                            item.setProductConsumer(object.getString("saleduser"));
                            item.setProductReseller(object.getString("role"));
                            item.setType(object.getString("type"));

                            purchaseList.add(item);

                        }
                    } else {
                        showErrorAlert(result.getString("message"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after success, rejection or parse failure alike. A new adapter and
                    // layout manager are installed each time instead of notifying the old adapter.
                    PurchaseHistoryAdapter adapter = new PurchaseHistoryAdapter(purchaseList, historyFragment);
                    purchaseRecycler.setNestedScrollingEnabled(false);
                    purchaseRecycler.setLayoutManager(new LinearLayoutManager(context));
                    purchaseRecycler.setItemAnimator(new DefaultItemAnimator());
                    purchaseRecycler.setAdapter(adapter);
                    // Both branches dismiss the progress dialog; only the visibility of the
                    // empty-state text differs.
                    if (purchaseList.isEmpty()) {
                        noCards.setVisibility(View.VISIBLE);
                        progressDialog.dismiss();
                    } else {
                        noCards.setVisibility(View.GONE);
                        progressDialog.dismiss();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error, the list and adapter are left untouched, and the
                // message comes from Utilities.Extra.getErrorMsg.
                progressDialog.dismiss();
                showErrorAlert(Utilities.Extra.getErrorMsg(error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Credentials are read from preferences each time the request is sent, with ""
                // when absent.
                Map<String, String> params = new HashMap<>();
                params.put("username", Utilities.Prefs.get("username", "", context));
                params.put("password", Utilities.Prefs.get("password", "", context));
                // filtered only becomes true after fromDate was checked for null, so getCalDate
                // always receives a date here.
                if (filtered) {
                    params.put("fromdate", getCalDate(fromDate, "-"));
                    params.put("todate", getCalDate(toDate, "-"));
                    // The category travels as a type value, because the filtered endpoint is the
                    // same for every category.
                    params.put("type", getType(SELECTED_BUTTON));
                    params.put("user", Utilities.Prefs.get("username", "", context));
                }
                return params;
            }
        };

        // Queued on the app-wide Volley queue, which delivers both callbacks on the main thread.
        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * Non-cancellable, so only Close dismisses it. The local alertDialog shadows the field, so an
     * open filter or card dialog reference is not replaced.
     */
    private void showErrorAlert(String message) {
        try {
            final AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .create();
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
            alertDialog.setView(view);

            TextView txtMessage = view.findViewById(R.id.txt_message);
            final Button btnClose = view.findViewById(R.id.btn_close);

            txtMessage.setText(message);

            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            // A failure while building the message dialog is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Clearing first keeps a repeat call from adding a second set of buttons. The three buttons
     * fill one row of the three-column grid, and VOIP starts selected.
     */
    private void loadButtons() {
        //Clear List
        buttonList.clear();
        CustomButton btnVoip = new CustomButton();
        btnVoip.setName("VOIP");
        btnVoip.setSelected(true);

        buttonList.add(btnVoip);

        CustomButton btnDc = new CustomButton();
        btnDc.setName("DATA CARD");

        buttonList.add(btnDc);
        CustomButton btnRc = new CustomButton();
        btnRc.setName("RECHARGE");

        buttonList.add(btnRc);

        buttonRecycler.setVisibility(View.VISIBLE);
        // The adapter receives this fragment; buttonPressed is the public entry that takes a
        // category name.
        ButtonAdapter adapter = new ButtonAdapter(buttonList, context, this);
        buttonRecycler.setItemAnimator(new DefaultItemAnimator());
        buttonRecycler.setLayoutManager(new GridLayoutManager(context, 3));
        buttonRecycler.setAdapter(adapter);

    }

    /**
     * Rows are cleared before the request so the old category's rows are not shown with the new
     * one. filtered is left unchanged, so with a range applied the new category is loaded through
     * the filtered endpoint.
     */
    public void buttonPressed(String name) {
        purchaseList.clear();
        SELECTED_BUTTON = name;
        loadPurchaseHistory();

    }

    /**
     * Public entry that fetches and shows one purchased product's card by its id and type.
     */
    public void viewCard(String id, String type) {
        getProduct(id, type);
    }

    private void loadFragment(Fragment frag) {
        // Does nothing when the fragment has no manager. Otherwise the current content of
        // frame_container is replaced, and the transaction goes on the back stack so Back returns
        // here.
        if (getFragmentManager() != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.frame_container, frag);
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * Lays out the card according to its type and the number of words in its brand name, then
     * shows it with close, print and share actions.
     */
    private void showCardDialog(final Card card) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setCancelable(true);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_card_view, null);
        builder.setView(view);

        TextView txtName = view.findViewById(R.id.txt_brand);
        TextView txtSize = view.findViewById(R.id.txt_size_value);
        TextView txtValidity = view.findViewById(R.id.txt_validity_value);
        TextView txtUnitValidity = view.findViewById(R.id.txt_validity_unit);
        TextView txtUnitSize = view.findViewById(R.id.txt_size_unit);
        TextView txtPassword = view.findViewById(R.id.txt_password);
        TextView txtUsername = view.findViewById(R.id.txt_username);
        final ImageView btnClose = view.findViewById(R.id.btnClose);
        ImageView btnPrint = view.findViewById(R.id.btnPrint);
        ImageView btnShare = view.findViewById(R.id.btnShare);
        final LinearLayout layoutInfo = view.findViewById(R.id.layoutInfo);
        final View share = view.findViewById(R.id.cardDesign);

        // Split on single spaces; names[0] is the first word. The whole brand is shown instead
        // when the word count does not fit the type's layout.
        String[] names = card.getBrand_name().split(" ");
        txtName.setText(names[0]);
        txtUsername.setText(Utilities.Extra.getStructuredCard(card.getUsername()));

        if (card.getType().equals("Vcloud")) {

            txtName.setText(card.getBrand_name());
            txtPassword.setText(card.getPassword());
            txtSize.setVisibility(View.INVISIBLE);
            txtUnitSize.setVisibility(View.INVISIBLE);
            txtValidity.setVisibility(View.INVISIBLE);
            txtUnitValidity.setVisibility(View.INVISIBLE);
            // addRule with 0 clears bottom alignment, and centering moves the info block into the
            // space left by the hidden fields.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutInfo.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            layoutInfo.setLayoutParams(params);
        } else if (card.getType().equals("Rcard")) {
            txtName.setText(names[0]);
            // Exactly three words split into name, size value and size unit; for example, "A 10 B"
            // shows name A, size 10, unit B. Any other count shows the whole brand and hides the
            // size.
            if (names.length == 3) {
                txtSize.setText(names[1]);
                txtUnitSize.setText(names[2]);
            } else {
                txtName.setText(card.getBrand_name());
                txtSize.setVisibility(View.INVISIBLE);
                txtUnitSize.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutInfo.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                layoutInfo.setLayoutParams(params);
            }
            // Types other than Vcloud show the description in the password field.
            txtPassword.setText(card.getDescription());
            txtValidity.setVisibility(View.INVISIBLE);
            txtUnitValidity.setVisibility(View.INVISIBLE);

        } else {

            txtName.setText(names[0]);
            // Five words give name, size, size unit, validity and validity unit; any other count
            // shows the whole brand with all four fields hidden.
            if (names.length == 5) {
                txtSize.setText(names[1]);
                txtUnitSize.setText(names[2]);
                txtValidity.setText(names[3]);
                txtUnitValidity.setText(names[4]);
            } else {
                txtName.setText(card.getBrand_name());
                txtSize.setVisibility(View.INVISIBLE);
                txtUnitSize.setVisibility(View.INVISIBLE);
                txtValidity.setVisibility(View.INVISIBLE);
                txtUnitValidity.setVisibility(View.INVISIBLE);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutInfo.getLayoutParams();
                params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                layoutInfo.setLayoutParams(params);
            }
            txtPassword.setText(card.getDescription());
        }

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is assigned below, before show, so at click time it refers to the most
                // recently created dialog, which is this one while it is the only card open.
                alertDialog.cancel();
            }
        });

        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Printing replaces this fragment through loadFragment before the dialog is
                // cancelled.
                handlePrintCard(card);
                alertDialog.cancel();
            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The card design view is captured as an image while the dialog is still showing,
                // before it is cancelled.
                shareCard(share);
                alertDialog.cancel();
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Vcloud cards pass the password as the third argument; other types pass the description there
     * as well as in the last argument.
     */
    private void handlePrintCard(Card card) {
        if (card.getType().equals("Vcloud")) {
            loadFragment(PrintFragment.newInstance(card.getBrand_name(),
                    card.getUsername(),
                    card.getPassword(),
                    card.getDate(),
                    card.getType(), card.getLogo(),
                    card.getDescription()));
        } else {
            loadFragment(PrintFragment.newInstance(card.getBrand_name(),
                    card.getUsername(),
                    card.getDescription(),
                    card.getDate(),
                    card.getType(), card.getLogo(),
                    card.getDescription()));
        }
    }

    /**
     * Renders the view to cache/images/card.png, replacing any earlier share, and offers it
     * through a chooser. Any failure is printed and nothing is shared.
     */
    private void shareCard(View view) {
        try {
            File imagePath = new File(context.getCacheDir(), "images");
            // The results of mkdirs and createNewFile are false when the directory or file already
            // exists; the output stream then overwrites the file.
            imagePath.mkdirs();
            File newFile = new File(imagePath, "card.png");
            final Bitmap image = Utilities.Extra.getBitmapFromView(view);
            newFile.createNewFile();
            FileOutputStream stream = new FileOutputStream(newFile);
            // PNG is lossless, so the quality argument of 100 is ignored.
            image.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();
            Intent intentShareFile = new Intent();
            // The authority must match a FileProvider declared by the app, and the file must lie
            // under one of its configured paths; otherwise getUriForFile throws and the catch
            // below handles it.
            Uri contentUri = FileProvider.getUriForFile(context, "com.dorsator.voipcloud.oliveMpay.fileprovider", newFile);
            intentShareFile.setAction(Intent.ACTION_SEND);
            intentShareFile.putExtra(Intent.EXTRA_STREAM, contentUri);
            // Lets the app chosen in the chooser read the content URI.
            intentShareFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intentShareFile.setType("image/*");
            context.startActivity(Intent.createChooser(intentShareFile, "Share to"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs id and type to GetPurchasedProductReport and opens one card dialog per returned
     * record.
     */
    public void getProduct(final String id, final String type) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, context.getString(R.string.api_root).concat("GetPurchasedProductReport"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getBoolean("success")) {

                        JSONArray array = result.getJSONArray("data");
                        for (int x = 0; x < array.length(); x++) {
                            JSONObject object = array.getJSONObject(x);
                            Card card = new Card();
                            card.setBrand_name(object.getString("brand"));
                            // The type comes from the caller, not the response, so the dialog
                            // layout follows the requested type.
                            card.setType(type);
                            card.setUsername(object.getString("carduname"));
                            // Only Vcloud records are read for a password key; other types get an
                            // empty password.
                            if (type.equals("Vcloud")) {
                                card.setPassword(object.getString("password"));
                            } else {
                                card.setPassword("");
                            }
                            card.setDescription(object.getString("description"));
                            card.setDate(object.getString("sdate"));
                            // The logo URL is api_root, then "/media/", then the file name from
                            // the record.
                            card.setLogo(context.getString(R.string.api_root) + "/media/" + object.getString("brand_logo"));
                            // Each record opens its own dialog, so several records stack several
                            // dialogs, and alertDialog ends up holding the last one.
                            showCardDialog(card);
                        }
                    } else {
                        Toast.makeText(context, result.getString("message"), Toast.LENGTH_SHORT).show();
                    }
                    // The response carries card credentials, so only its outcome is logged
                    Log.d("Response", "success=" + result.optBoolean("success"));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Dismissed on every path through the listener, including parse failures.
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A fixed message is shown; the error's details are not.
                Toast.makeText(context, "Something unexpected occurred contact Administrator", Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", Utilities.Prefs.get("username", "", context));
                params.put("password", Utilities.Prefs.get("password", "", context));
                params.put("id", id);
                params.put("type", type);
                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(request);
    }

    /**
     * When filtered is true, the filtered report endpoint is used for every category, and the
     * category travels as the type parameter. Otherwise the three names map to their reports, and
     * any other name is used verbatim as the endpoint; for example, "DATA CARD" gives
     * GetDcardPurchaseReport.
     */
    private String getURL(String name, boolean filtered) {
        return !filtered ? (name.equals("VOIP") ? "GetPurchaseReport" :
                (name.equals("DATA CARD") ? "GetDcardPurchaseReport" :
                        (name.equals("RECHARGE") ? "GetRcardPurchaseReport" : name)
                )) : "GetFilteredTransactionReport";
    }

    /**
     * Maps the same three names to Vcloud, Dcard and Rcard, the strings showCardDialog compares
     * with; any other name passes through unchanged.
     */
    private String getType(String name) {
        return name.equals("VOIP") ? "Vcloud" :
                (name.equals("DATA CARD") ? "Dcard" :
                        (name.equals("RECHARGE") ? "Rcard" : name)
                );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored before onCreateView runs, so the loads and dialogs started from there already
        // have a context.
        this.context = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
