/*
 * Lists the accounts under the signed-in one, lets the user narrow them by type and by username
 * text, and opens one for details and a password reset. onCreateView builds the list, the type
 * buttons and the search box, then starts loadUsers. The search text and the selected type both
 * feed UserAdapter.filter, so each change reapplies both. Every server call goes through post,
 * which shows a blocking dialog, sends the stored credentials and passes only successful replies
 * on to its caller. userClick and buttonPressed are public, and both adapters are handed this
 * fragment.
 */
package com.dorsator.voipcloud.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorsator.voipcloud.R;
import com.dorsator.voipcloud.adapter.ButtonAdapter;
import com.dorsator.voipcloud.adapter.UserAdapter;
import com.dorsator.voipcloud.app.AppController;
import com.dorsator.voipcloud.model.Config;
import com.dorsator.voipcloud.model.CustomButton;
import com.dorsator.voipcloud.model.User;
import com.dorsator.voipcloud.utils.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The users under the signed-in account, filtered by type and username; a tapped user's details,
 * with a reset of that user's password.
 */
public class UsersFragment extends Fragment {

    private Context context;
    private UserAdapter userAdapter;
    /**
     * Created with the fragment and kept across view recreation; loadUsers clears and refills this
     * same instance, the one handed to UserAdapter, rather than replacing it.
     */
    private List<User> userList = new ArrayList<>();
    private List<CustomButton> buttonList = new ArrayList<>();
    private RecyclerView recyclerUser, recyclerButton;
    private SearchView searchUser;
    private TextView noUsers;
    /**
     * Starts as All, the name of the first button; the buttons, the search listener and loadUsers
     * all read it, so a chosen type survives new search text and reloads.
     */
    private String selectedType = "All";

    public UsersFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_users, container, false);
        // Any setup failure is only logged, and the inflated view is still returned.
        try {
            noUsers = view.findViewById(R.id.txt_empty);
            recyclerUser = view.findViewById(R.id.userRecycler);
            recyclerButton = view.findViewById(R.id.buttonRecycler);
            searchUser = view.findViewById(R.id.searchUsers);
            // The adapter is created before the search listener and loadUsers, because both call
            // filter on it.
            userAdapter = new UserAdapter(userList, this);
            recyclerUser.setLayoutManager(new LinearLayoutManager(context));
            recyclerUser.setItemAnimator(new DefaultItemAnimator());
            recyclerUser.setAdapter(userAdapter);
            searchUser.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Returning false leaves submission to the SearchView's default handling,
                    // since filtering already happens as the text changes.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Each keystroke refilters with the current type; for example, "ann" with User
                    // selected keeps only users of type User whose username contains "ann".
                    userAdapter.filter(s, selectedType);
                    return false;
                }
            });
            loadButtons();
            loadUsers();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    private void loadButtons() {
        // buttonList outlives the view, so it is emptied first; otherwise a recreated view would
        // add a second set of three buttons.
        buttonList.clear();
        for (String name : new String[]{"All", "User", "Reseller"}) {
            CustomButton button = new CustomButton();
            button.setName(name);
            // Marks the button that matches selectedType, so after recreation the highlighted
            // button agrees with the filter that was kept.
            button.setSelected(name.equals(selectedType));
            buttonList.add(button);
        }
        recyclerButton.setItemAnimator(new DefaultItemAnimator());
        // Three columns for three buttons puts them in a single row.
        recyclerButton.setLayoutManager(new GridLayoutManager(context, 3));
        recyclerButton.setAdapter(new ButtonAdapter(buttonList, context, this));
    }

    private void loadUsers() {
        // No user argument is given, so post sends only the stored credentials.
        post(Config.URL_USERS, null, "Users", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getBoolean("success")) {
                        // Cleared only on a successful reply, so a refused request keeps the users
                        // already shown.
                        userList.clear();
                        JSONArray array = result.getJSONArray("data");
                        // Each item must carry name, username and type; a missing key throws into
                        // the catch and ends the loop.
                        for (int x = 0; x < array.length(); x++) {
                            JSONObject object = array.getJSONObject(x);
                            User user = new User();
                            user.setName(object.getString("name"));
                            user.setUsername(object.getString("username"));
                            user.setType(object.getString("type"));
                            userList.add(user);
                        }
                        // Refiltering, rather than only notifying, applies the current search text
                        // and type to the fresh list.
                        userAdapter.filter(searchUser.getQuery().toString(), selectedType);
                    } else {
                        Utilities.Extra.showMessage(context, result.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Checks the full loaded list and not the filtered rows, so the label tells
                    // whether any users were loaded, not whether the search matched any.
                    noUsers.setVisibility(userList.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    public void buttonPressed(String name) {
        // The new type is stored before refiltering, so later search text keeps using it.
        selectedType = name;
        userAdapter.filter(searchUser.getQuery().toString(), selectedType);
    }

    public void userClick(final User user) {
        // The tapped user's username is sent as the user parameter; the dialog is built from the
        // reply, not from the list item.
        post(Config.URL_SINGLE_USER, user.getUsername(), "User", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    if (result.getBoolean("success")) {
                        JSONObject data = result.getJSONObject("data");
                        new AlertDialog.Builder(context)
                                .setTitle(data.getString("name"))
                                .setMessage("Username: " + data.getString("username")
                                        + "\nType: " + data.getString("type")
                                        + "\nBalance: " + data.getString("balance")
                                        + "\nCredit: " + data.getString("credit"))
                                .setPositiveButton("Reset password", new DialogInterface.OnClickListener() {
                                    // The reset uses the username of the tapped list item held by
                                    // this closure.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        resetPassword(user.getUsername());
                                    }
                                })
                                .setNegativeButton("Close", null)
                                .show();
                    } else {
                        Utilities.Extra.showMessage(context, result.getString("message"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void resetPassword(String username) {
        post(Config.URL_RESET_PASSWORD, username, "Reset password", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    // On success the reply's data field is shown, otherwise its message; a reply
                    // without the chosen key throws and nothing is shown.
                    Utilities.Extra.showMessage(context, result.getString(result.getBoolean("success") ? "data" : "message"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts the signed-in account, and the user when one is given, to the endpoint behind a
     * progress dialog; a failed call shows its error code.
     */
    private void post(String endpoint, final String user, String title, final Response.Listener<String> listener) {
        // Created for each call with the attached context; it cannot be cancelled, so the user
        // waits until one of the two listeners dismisses it.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        StringRequest request = new StringRequest(Request.Method.POST, context.getString(R.string.api_root) + endpoint,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed before forwarding, so the dialog is gone even if the caller's
                        // listener throws.
                        progressDialog.dismiss();
                        listener.onResponse(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // Errors are handled here and never reach the caller's listener.
                Utilities.Extra.showMessage(context, Utilities.Extra.getErrorMsg(error));
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Read when Volley builds the request body, so the credentials saved at login are
                // used; a missing preference sends an empty string.
                params.put("username", Utilities.Prefs.get("username", "", context));
                params.put("password", Utilities.Prefs.get("password", "", context));
                // loadUsers passes null and so sends no user key, while userClick and
                // resetPassword add the chosen username.
                if (user != null) {
                    params.put("user", user);
                }
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach sets the context before onCreateView, and every later call relies on it.
        this.context = context;
    }
}
