/*
 * Loads one kind of balance-transfer history and lists it. newInstance stores the kind in the
 * arguments, onCreate copies it into TYPE, and onCreateView binds the list to transactionList and
 * starts loadTransactions. That method posts the stored credentials and the kind to
 * GetTransferHistory behind a blocking dialog. It then refills transactionList from the reply's
 * data array and tells the adapter to redraw.
 */
package com.dorsator.voipcloud.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorsator.voipcloud.R;
import com.dorsator.voipcloud.adapter.TransactionAdapter;
import com.dorsator.voipcloud.app.AppController;
import com.dorsator.voipcloud.model.Transaction;
import com.dorsator.voipcloud.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The balance transfers of one kind: TO_USER, FROM_ADMIN, FROM_USER or TO_ADMIN.
 */
public class transactionFragment extends Fragment {
    private static final String ARG_PARAM1 = "type";

    /**
     * Stays null when the fragment is created without arguments; it is sent as the type parameter.
     */
    private String TYPE;
    private Context context;
    /**
     * A field, so it outlives the view; each new TransactionAdapter wraps this same list, and
     * loadTransactions refills it in place.
     */
    private List<Transaction> transactionList = new ArrayList<>();
    private RecyclerView recyclerTransaction;
    private TextView noTransactions;

    public transactionFragment() {
        // Required empty public constructor
    }

    public static transactionFragment newInstance(String type) {
        transactionFragment fragment = new transactionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard covers the framework creating the fragment through the empty constructor with
        // no arguments.
        if (getArguments() != null) {
            TYPE = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transaction, container, false);
        noTransactions = view.findViewById(R.id.txt_empty);
        recyclerTransaction = view.findViewById(R.id.transactionRecycler);
        recyclerTransaction.setLayoutManager(new LinearLayoutManager(context));
        recyclerTransaction.setItemAnimator(new DefaultItemAnimator());
        recyclerTransaction.setAdapter(new TransactionAdapter(transactionList));
        // Runs each time the view is created, so returning to the fragment reloads the history.
        loadTransactions();
        return view;
    }

    private void loadTransactions() {
        // The dialog cannot be cancelled, so the screen stays blocked until a reply or an error;
        // the finally block and the error listener both dismiss it.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIcon(R.drawable.ic_history_black_24dp);
        progressDialog.setTitle("History");
        progressDialog.setMessage("Loading....");
        progressDialog.setCancelable(false);
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, context.getString(R.string.api_root).concat("GetTransferHistory"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getBoolean("success")) {
                        // Cleared only when success is true; a refused request keeps the earlier
                        // entries and shows the server's message.
                        transactionList.clear();
                        JSONArray array = result.getJSONArray("data");
                        // Every item needs source, destination, amount, date and remarks;
                        // getString throws on a missing key, which ends the loop in the catch.
                        for (int x = 0; x < array.length(); x++) {
                            JSONObject object = array.getJSONObject(x);
                            Transaction transaction = new Transaction();
                            transaction.setSource(object.getString("source"));
                            transaction.setDestination(object.getString("destination"));
                            transaction.setAmount(object.getString("amount"));
                            transaction.setDate(object.getString("date"));
                            transaction.setRemarks(object.getString("remarks"));
                            transactionList.add(transaction);
                        }
                        // A full redraw suits a list that was cleared and rebuilt.
                        recyclerTransaction.getAdapter().notifyDataSetChanged();
                    } else {
                        Utilities.Extra.showMessage(context, result.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after a success, a refusal or a parse failure, so the dialog always
                    // closes once a reply arrives and the empty label matches the list.
                    noTransactions.setVisibility(transactionList.isEmpty() ? View.VISIBLE : View.GONE);
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached only on a network or HTTP failure; this path leaves the list and the
                // empty label as they were.
                progressDialog.dismiss();
                Utilities.Extra.showMessage(context, Utilities.Extra.getErrorMsg(error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Read when Volley builds the request body; a missing preference sends an empty
                // string.
                params.put("username", Utilities.Prefs.get("username", "", context));
                params.put("password", Utilities.Prefs.get("password", "", context));
                // The kind chosen in newInstance goes to the server as the type field.
                params.put("type", TYPE);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set before onCreateView, which uses it for the layout manager and the dialog.
        this.context = context;
    }
}
