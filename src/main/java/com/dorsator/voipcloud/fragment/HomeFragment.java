/*
 * Shows the home screen. On view creation it fills the name, balance and credit labels from values
 * read through Utilities.Prefs, and wires four cards that swap the frame_container content for a
 * CardsFragment (VOIP, DATA, RECHARGE) or a PurchaseHistoryFragment. It then starts two Volley
 * POSTs. The login request refreshes the stored balance and credit and re-renders both labels
 * behind a progress dialog. The GetAds request builds Offer items and, if any arrive, shows them
 * in a flipping AdapterViewFlipper. Every preference, dialog and toast call uses the context field
 * captured in onAttach, which runs before onCreateView.
 */
package com.dorsator.voipcloud.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorsator.voipcloud.R;
import com.dorsator.voipcloud.activity.HomeActivity;
import com.dorsator.voipcloud.adapter.OfferAdapter;
import com.dorsator.voipcloud.app.AppController;
import com.dorsator.voipcloud.model.Offer;
import com.dorsator.voipcloud.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    /**
     * Holds the PurchaseHistoryFragment created by the history card; the other cards pass fresh
     * CardsFragment instances straight to loadFragment.
     */
    Fragment fragment;
    /**
     * Assigned in onAttach and read later inside the network callbacks, so those callbacks use the
     * context the fragment was last attached to.
     */
    Context context;
    AdapterViewFlipper offerFlipper;
    LinearLayout offerLayout;
    /**
     * Bundle keys written by newInstance and read back in onCreate into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private View view;
    TextView myBalance;
    TextView DuePayment;
    TextView user;
    CardView voipCard;
    CardView dataCard;
    CardView rechargeCard;
    CardView historyCard;
    /**
     * Set only by the one-argument constructor; the framework recreates fragments through the
     * empty constructor, so every use is null-checked.
     */
    HomeActivity homeActivity;

    public HomeFragment() {
        // Required empty public constructor
    }
    @SuppressLint("ValidFragment")
    public HomeFragment(HomeActivity homeActivity){
        this.homeActivity = homeActivity;
    }
    /**
     * Putting the values in the arguments Bundle rather than fields lets them survive the
     * framework recreating the fragment.
     */
    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
         view      = inflater.inflate(R.layout.fragment_home, container, false);
        offerLayout = view.findViewById(R.id.layoutOffer);
        user       = view.findViewById(R.id.txt_user);
        DuePayment = view.findViewById(R.id.txt_due_payment);
        myBalance  = view.findViewById(R.id.my_balance);
        // Cached values appear at once and are replaced when loadData's response arrives; "NULL"
        // is the fallback passed to Prefs.get.
        user.setText(Utilities.Prefs.get("name","NULL",context));
        myBalance.setText(Utilities.Prefs.get("balance","NULL",context));
        DuePayment.setText(Utilities.Prefs.get("credit","NULL", context));
        offerFlipper   = view.findViewById(R.id.flipperNotification);
        voipCard       = view.findViewById(R.id.voip);
        dataCard       = view.findViewById(R.id.data);
        rechargeCard   = view.findViewById(R.id.recharge);
        historyCard    = view.findViewById(R.id.history);
        // Each card click pushes a replacement onto the back stack through loadFragment, then lets
        // the activity refresh its home icon if one was supplied.
        voipCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFragment(CardsFragment.newInstance("VOIP"));
                if (homeActivity != null) {
                    homeActivity.refreshHomeIcon();
                }
            }
        });
        dataCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFragment(CardsFragment.newInstance("DATA"));
                if (homeActivity != null) {
                    homeActivity.refreshHomeIcon();
                }
            }
        });
        rechargeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadFragment(CardsFragment.newInstance("RECHARGE"));
                if (homeActivity != null) {
                    homeActivity.refreshHomeIcon();
                }
            }
        });
        historyCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment = new PurchaseHistoryFragment();
                loadFragment(fragment);
                if (homeActivity != null) {
                    homeActivity.refreshHomeIcon();
                }
            }
        });
        // Both requests run each time the view is created, including when Back returns here from a
        // card screen and the view is rebuilt.
        loadData();
        loadTextAds();
        return  view;
    }

    /**
     * Posts the stored username and password to api_root + "login". The dialog is not cancelable,
     * so the user waits until one of the two listeners dismisses it.
     */
    public void loadData(){
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setTitle("Sync");
        progressDialog.setIcon(R.drawable.ic_sync_black_24dp);
        progressDialog.show();
        StringRequest login = new StringRequest(Request.Method.POST,  getString(R.string.api_root)+"login", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try
                {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only success true overwrites the stored balance and credit; success false,
                    // or a parse error caught below, keeps the previous stored values.
                    if (jsonObject.getBoolean("success")) {
                        JSONObject jsSucess = jsonObject.getJSONObject("data");
                        Utilities.Prefs.put("balance",jsSucess.getString("balance"),context);
                        Utilities.Prefs.put("credit",jsSucess.getString("credit"),context);
                    }
                }
                catch (Exception er)
                {
                    er.printStackTrace();
                }
                finally
                {
                    // The finally block runs after success, a false flag or a JSON error alike, so
                    // the labels always re-read prefs and the dialog always closes. For example,
                    // {"success":false} leaves prefs unchanged and the labels show the earlier
                    // cached figures.
                    myBalance.setText(Utilities.Prefs.get("balance","NULL",context));
                    DuePayment.setText(Utilities.Prefs.get("credit","NULL", context));
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error the dialog is closed, and the labels keep the cached
                // values set in onCreateView.
                progressDialog.dismiss();
            }
        })
        {
            @Override
            protected Map<String, String> getParams()
            {

                // Volley calls getParams when it builds the form body; "none" is sent for a
                // credential that has never been stored.
                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("username", Utilities.Prefs.get("username", "none",context)); //Add the data you'd like to send to the server.
                MyData.put("password", Utilities.Prefs.get("password", "none",context)); //Add the data you'd like to send to the server.
                return MyData;
            }
        };

        // ini untuk menambahkan request ke dalam queue
        AppController.getInstance().addToRequestQueue(login);
    }

    /**
     * Replaces whatever is in frame_container and adds the change to the back stack, so Back
     * returns to this screen. If the fragment is detached, nothing happens. Exceptions, such as
     * committing after state was saved, are shown as a toast instead of crashing.
     */
    private void loadFragment(Fragment fragment) {
        try {
            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.frame_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }catch (Exception e){
            Toast.makeText(context,e.getMessage(),Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    /**
     * Expects the response to be a JSON array of objects, each carrying "type" and "content"
     * strings.
     */
    private void loadTextAds() {
        final List< Offer > adList = new ArrayList< Offer >();
        StringRequest accountRequest = new StringRequest(Request.Method.POST, getResources().getString(R.string.api_root)+"GetAds",
                new Response.Listener< String >() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONArray responseArray = new JSONArray(response);
                            // If an element lacks a field, getString throws and the loop stops,
                            // but the offers already added are kept. With three elements and the
                            // third missing "content", two offers are shown.
                            for (int i = 0; i < responseArray.length(); i++) {
                                JSONObject responseObject = responseArray.getJSONObject(i);
                                Offer textAds      = new Offer();
                                textAds.setType(responseObject.getString("type"));
                                textAds.setContent(responseObject.getString("content"));
                                adList.add(textAds);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // An empty list, from an empty array or a parse failure on the first
                            // element, leaves offerLayout and the flipper untouched.
                            if (adList.size()>0){
                                OfferAdapter adapter = new OfferAdapter(context, adList);
                                offerFlipper.setAdapter(adapter);

                                offerLayout.setVisibility(View.VISIBLE);
                                // The flipper advances every 6000 ms (6 s). The animations are set
                                // right after startFlipping, before the first flip is due, so each
                                // flip uses them.
                                offerFlipper.setFlipInterval(6000);
                                offerFlipper.isAutoStart();
                                offerFlipper.startFlipping();
                                offerFlipper.setInAnimation(context, R.animator.right_in);
                                offerFlipper.setOutAnimation(context, R.animator.left_out);
                            }
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed ad request is only logged; the offer area keeps whatever state the
                // layout gives it.
                error.printStackTrace();
            }
        }) {
            @Override
            protected Map< String, String > getParams() {
                // Missing credentials are sent as empty strings here, unlike the "none" fallback
                // in loadData.
                Map< String, String > params = new HashMap< String, String >();
                params.put("username", Utilities.Prefs.get("username","",context));
                params.put("password",Utilities.Prefs.get("password","",context));
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(accountRequest);
    }
}
