/*
 * Hosts the signed-in home screen: a toolbar, a navigation drawer whose items swap fragments into
 * one frame container, and an options menu for home, share, password change, logout and exit. A
 * session lock flag guards the content. onCreate and onPause set the flag, and onPause also hides
 * the container. When the flag is set, onResume shows a PIN screen: either a PinFragment dialog
 * or, when Utilities.Extra's device check is true, an inline PIN dialog that logs in against the
 * API again before showing the container. Network calls are Volley string requests queued on
 * AppController, whose JSON replies carry a success flag plus data or message.
 */
package com.dorsator.voipcloud.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorsator.voipcloud.MainActivity;
import com.dorsator.voipcloud.R;
import com.dorsator.voipcloud.app.AppController;
import com.dorsator.voipcloud.fragment.CardsFragment;
import com.dorsator.voipcloud.fragment.HomeFragment;
import com.dorsator.voipcloud.fragment.PinFragment;
import com.dorsator.voipcloud.fragment.PurchaseHistoryFragment;
import com.dorsator.voipcloud.fragment.UsersFragment;
import com.dorsator.voipcloud.fragment.transactionFragment;
import com.dorsator.voipcloud.utils.Utilities;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements the drawer's item listener itself, so the NavigationView registered in onCreate
 * delivers taps to onNavigationItemSelected.
 */
public class HomeActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Its title is rewritten for each drawer or menu choice.
     */
    Toolbar toolbar;
    /**
     * Captured in onCreateOptionsMenu; handleHome reads its first item, so handleHome must not run
     * before that callback has stored it.
     */
    private Menu menu;
    /**
     * The fragment container; showData toggles it so content stays hidden while the lock screen is
     * up.
     */
    FrameLayout UserUI;
    PinFragment newFragment;
    /**
     * Holds the change-password dialog so its button listeners can dismiss it; it is replaced each
     * time ChangePassword runs.
     */
    android.app.AlertDialog alertDialog = null;
    /**
     * Application context, used for prefs and toasts inside the network callbacks and PIN
     * listeners.
     */
    private Context context;
    /**
     * Set only on the inline PIN path; onPause dismisses it when non-null.
     */
    private AlertDialog pinDialog;
    /**
     * These PIN dialog views are bound again by each pinDialog call; loginTheme, createTheme and
     * progressLogin assume they are already bound.
     */
    Button btnLogin, btnReset, btnExit;
    EditText txtPin, txtConfirmPin;
    ProgressBar progressLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            context = getApplicationContext();
            setContentView(R.layout.activity_home);
            newFragment = new PinFragment(this);
            UserUI = findViewById(R.id.frame_container);
            // Marks the session locked from the start, so the first onResume shows the PIN screen
            // before any content is revealed.
            Utilities.Session.setLockStatus(true, getApplicationContext());
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = findViewById(R.id.nav_view);
            Menu menu = navigationView.getMenu();
            // Runs before the listener is set, so role-restricted items are hidden before the user
            // can tap them.
            handleRole(menu);
            navigationView.setNavigationItemSelectedListener(this);

            // Loads HomeFragment only when the container does not already hold one, for example
            // when the fragment manager has restored it.
            if (!checkHome()) {
                loadFragment(new HomeFragment(this));
                toolbar.setTitle(getResources().getString(R.string.app_name));
            }
            // Index 0 is the drawer's single header layout, which holds the name, username and
            // version labels.
            View hView = navigationView.getHeaderView(0);
            TextView txtName = hView.findViewById(R.id.nav_txt_name);
            TextView txtUsername = hView.findViewById(R.id.nav_txt_username);
            TextView txtVersion = hView.findViewById(R.id.nav_txt_version);
            // Both prefs fall back to an empty string, so a missing value leaves the header label
            // blank.
            txtName.setText(Utilities.Prefs.get("name", "", getApplicationContext()));
            txtUsername.setText(Utilities.Prefs.get("username", "", getApplicationContext()));
            txtVersion.setText("v 2.0.12");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows user management for any stored "post" value other than "User". A missing value falls
     * back to "User" and hides it, while a value such as "Admin" shows it.
     */
    private void handleRole(Menu menu) {
        if (!Utilities.Prefs.get("post", "User", getApplicationContext()).equals("User")) {
            setVisible(menu.findItem(R.id.nav_user_management), true);
        } else {
            setVisible(menu.findItem(R.id.nav_user_management), false);
        }
    }

    private void setVisible(MenuItem item, boolean visibility) {
        item.setVisible(visibility);
    }

    private void setName(MenuItem item, String name) {
        item.setTitle(name);
    }

    /**
     * Back closes an open drawer first. Otherwise it asks to exit and never calls super, so the
     * entries loadFragment adds to the back stack are not popped by the back key.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            exitApp();
        }
    }

    /**
     * Checks the input locally in this order: the current password against the stored pref, a new
     * password of at least 5 characters, then new equals confirm. For example, a new password
     * "abcd" fails on length even when both fields match.
     */
    private void ChangePassword() {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
                .setCancelable(true);
        LayoutInflater inflater = LayoutInflater.from(HomeActivity.this);
        View dialogView = inflater.inflate(R.layout.dialog_change_password, null);
        builder.setView(dialogView);
        final EditText txtPassword = dialogView.findViewById(R.id.txt_password_current);
        final EditText txtPasswordNew = dialogView.findViewById(R.id.txt_password_new);
        final EditText txtPasswordConfirm = dialogView.findViewById(R.id.txt_password_new_conf);
        Button btnChange = dialogView.findViewById(R.id.btn_change);
        Button btnCancel = dialogView.findViewById(R.id.btn_cancel);
        btnChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current password is compared with the copy in prefs, with no server round
                // trip; an absent pref falls back to "****".
                String storedPassword = Utilities.Prefs.get("password", "****", getApplicationContext());
                String enteredPassword = txtPassword.getText().toString();
                if (!enteredPassword.equals(storedPassword)) {
                    Toast.makeText(HomeActivity.this, "Incorrect password..", Toast.LENGTH_SHORT).show();
                } else if (txtPasswordNew.getText().length() < 5) {
                    Toast.makeText(HomeActivity.this, "Minimum password length is 5", Toast.LENGTH_SHORT).show();
                } else if (!txtPasswordNew.getText().toString().equals(txtPasswordConfirm.getText().toString())) {
                    Toast.makeText(HomeActivity.this, "Passwords does not match..", Toast.LENGTH_SHORT).show();
                } else {
                    // Dismisses at once; the outcome comes later as a toast from changePassword's
                    // callbacks.
                    changePassword(txtPasswordNew.getText().toString(), txtPasswordConfirm.getText().toString());
                    alertDialog.dismiss();
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // The listeners read the alertDialog field when clicked, so they dismiss the instance
        // created here.
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * POSTs to api_root + "ChangePassword" with the username, the stored current password, the
     * confirmation and the new password. When success is true it stores the new password locally,
     * so later PIN logins send it.
     */
    private void changePassword(final String npassword, final String cpassword) {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Change password");
        progressDialog.setMessage("Changing password....");
        // The progress dialog cannot be cancelled, so every path closes it: the finally block on a
        // response and an explicit call on a network error.
        progressDialog.setCancelable(false);
        progressDialog.show();

        String strRequest = getResources().getString(R.string.api_root) + "ChangePassword";
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                strRequest,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // getBoolean throws when "success" is missing or not boolean, and that
                            // path ends in the generic failure toast below.
                            if (jsonObject.getBoolean("success")) {
                                // Stored only after the server confirms, so the local check in
                                // ChangePassword stays in step with the server.
                                Utilities.Prefs.put("password", npassword, getApplicationContext());
                                Toast.makeText(getApplicationContext(), jsonObject.getString("data"), Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), "Password change failed..!", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        } finally {
                            progressDialog.dismiss();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "Password change failed !", Toast.LENGTH_LONG).show();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", Utilities.Prefs.get("username", "", getApplicationContext()));
                params.put("password", Utilities.Prefs.get("password", "", getApplicationContext()));
                params.put("cpassword", cpassword);
                params.put("npassword", npassword);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * Each call replaces the container's fragment and adds a back stack entry. Any exception is
     * reported as a long toast of its message instead of being thrown.
     */
    private void loadFragment(Fragment fragment) {
        try {
            if (getSupportFragmentManager() != null) {
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.frame_container, fragment);
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        // Kept so handleHome and refreshHomeIcon can change the first item's icon later.
        this.menu = menu;
        handleHome();
        return true;
    }

    /**
     * Every branch, including unknown items, ends with refreshHomeIcon, so the first icon follows
     * whichever fragment ends up in the container.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.exit:
                exitApp();
                break;
            case R.id.logout:
                LogOut();
                break;
            case R.id.home:
                loadFragment(new HomeFragment(this));
                toolbar.setTitle(getResources().getString(R.string.app_name));
                break;
            case R.id.share:
                Share();
                break;
            case R.id.settings:
                ChangePassword();
                break;
            default:
                break;
        }
        // commit is asynchronous, so the icon is refreshed after a delay rather than checked
        // straight away.
        refreshHomeIcon();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each drawer item sets the toolbar title and loads its fragment. Four history entries share
     * transactionFragment and differ only in the string passed to newInstance. Returning true
     * marks the item as selected, and the drawer is closed afterwards.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_balance_transation_out_history:
                toolbar.setTitle("Balance Transfer History");
                loadFragment(transactionFragment.newInstance("TO_USER"));
                break;
            case R.id.nav_data_card:
                toolbar.setTitle("Data Card");
                loadFragment(CardsFragment.newInstance("DATA"));
                break;

            case R.id.nav_home:
                loadFragment(new HomeFragment(this));
                toolbar.setTitle(getResources().getString(R.string.app_name));
                break;
            case R.id.nav_purchase_history:
                toolbar.setTitle("Purchase History");
                loadFragment(new PurchaseHistoryFragment());
                break;
            case R.id.nav_recharge_card:
                toolbar.setTitle("Recharge Card");
                loadFragment(CardsFragment.newInstance("RECHARGE"));
                break;
            case R.id.nav_voip:
                toolbar.setTitle("VOIP");
                loadFragment(CardsFragment.newInstance("VOIP"));
                break;
            case R.id.nav_users:
                toolbar.setTitle("Users");
                loadFragment(new UsersFragment());
                break;
            case R.id.nav_balance_transaction_inflow_history:
                toolbar.setTitle("Balance Transfer History");
                loadFragment(transactionFragment.newInstance("FROM_ADMIN"));
                break;
            case R.id.nav_balance_fund_collected_history:
                toolbar.setTitle("Payment History");
                loadFragment(transactionFragment.newInstance("FROM_USER"));
                break;
            case R.id.nav_balance_fund_payed_history:
                toolbar.setTitle("Balance Payment History");
                loadFragment(transactionFragment.newInstance("TO_ADMIN"));
                break;
            default:
                break;
        }
        refreshHomeIcon();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Waits 400 ms so a just-committed fragment transaction has applied before checkHome runs,
     * then updates the icon. The timer cancels itself on first run to release its thread, and
     * handleHome is posted to the UI thread because the menu cannot be changed from the timer
     * thread.
     */
    public void refreshHomeIcon() {
        try {
            final Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleHome();
                        }
                    });
                }
            };
            timer.schedule(timerTask, 400);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a chooser for a plain-text send intent with the app name as subject and a message
     * naming the app followed by its store page address. Failures are only printed.
     */
    private void Share() {
        try {
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = getResources().getString(R.string.app_name);
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareBody);
            String message = "Get "
                    + getResources().getString(R.string.app_name)
                    + " here \n";
            message = message.concat("https://play.google.com/store/apps/details?id=com.dorsator.voipcloud.oliveMpay");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
            startActivity(Intent.createChooser(sharingIntent, "Share"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On Yes, clears every pref, including credentials and PIN, and starts MainActivity with
     * CLEAR_TOP plus NEW_TASK. The later setCancelable(true) overrides the earlier false, so
     * tapping outside dismisses the dialog.
     */
    private void LogOut() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_lock_black_48dp);
        builder.setCancelable(false);
        builder
                .setMessage("Do you want to logout ?")
                .setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Utilities.Prefs.clearAll(getApplicationContext());
                        Intent i = new Intent(HomeActivity.this, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Yes only moves the task to the back and keeps the activity alive. onPause then relocks it,
     * so returning shows the PIN screen again.
     */
    private void exitApp() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setIcon(R.drawable.ic_exit);
        builder.setCancelable(false);
        builder
                .setMessage("Do you want to exit ?")
                .setCancelable(true)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        moveTaskToBack(true);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.create().show();
    }

    /**
     * Item 0 of the home menu shows a sync icon while HomeFragment is current and a home icon
     * otherwise; the menu must already be stored.
     */
    private void handleHome() {
        if (checkHome()) {
            menu.getItem(0).setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_sync_white_24dp));
        } else {
            menu.getItem(0).setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_home_black_24dp));
        }
    }

    /**
     * An empty container returns false, the same as any other fragment.
     */
    private boolean checkHome() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        return fragment instanceof HomeFragment;
    }

    /**
     * Relocks and hides the content whenever the activity leaves the foreground. It also dismisses
     * the inline PIN dialog so onResume builds a fresh one.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Utilities.Session.setLockStatus(true, getApplicationContext());
        showData(false);
        if (pinDialog != null) {
            pinDialog.dismiss();
        }
    }

    /**
     * When Session.checkPin is true the lock screen opens in LOGIN mode; otherwise it opens in
     * SIGN_UP mode, where pinDialog lets the user create a PIN.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Utilities.Session.getLockStatus(getApplicationContext())) {
            if (Utilities.Session.checkPin(getApplicationContext())) {
                showLockScreen("LOGIN");
            } else {
                showLockScreen("SIGN_UP");
            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the container's layout space while its content is hidden.
     */
    public void showData(boolean status) {
        if (status)
            UserUI.setVisibility(View.VISIBLE);
        else
            UserUI.setVisibility(View.INVISIBLE);
    }

    /**
     * The tag, "LOGIN" or "SIGN_UP", picks the mode. On the inline path it goes straight to
     * pinDialog; otherwise it goes to the PinFragment as its "JOB" argument.
     * executePendingTransactions flushes queued fragment work before the dialog fragment is shown.
     */
    private void showLockScreen(String tag) {
        try {
            if (Utilities.Extra.isBrokenSamsungDevice()) {
                showData(false);
                pinDialog(tag);
            } else {
                if (getSupportFragmentManager() != null) {
                    PinFragment newFragment = new PinFragment(this);
                    getSupportFragmentManager().executePendingTransactions();
                    Bundle args = new Bundle();
                    args.putString("JOB", tag);
                    newFragment.setArguments(args);
                    newFragment.show(getSupportFragmentManager(), "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new dialog that cannot be cancelled and binds the fields to its views.
     * handleRequest applies the mode's layout before the listeners are attached and the dialog is
     * shown.
     */
    private void pinDialog(String tag) {
        try {
            pinDialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(false).create();
            LayoutInflater inflater = LayoutInflater.from(this);
            View v = inflater.inflate(R.layout.dialog_pin, null);
            pinDialog.setView(v);
            txtPin = v.findViewById(R.id.txt_pin);
            txtConfirmPin = v.findViewById(R.id.txt_pin_conf);
            btnLogin = v.findViewById(R.id.btn_login);
            btnReset = v.findViewById(R.id.btn_reset);
            btnExit = v.findViewById(R.id.btn_exit);
            progressLoading = v.findViewById(R.id.progress);
            handleRequest(tag);
            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's tag holds the current mode, set by loginTheme or createTheme,
                    // so one button serves both login and PIN creation.
                    if (btnLogin.getTag().toString().equals("LOGIN")) {
                        // Compares the entry with the stored M_PIN, falling back to "NULL" when
                        // absent. On a match it hides the buttons and logs in again with the
                        // stored credentials.
                        if (txtPin.getText().toString().equals(Utilities.Prefs.get("M_PIN", "NULL", v.getContext()))) {
                            progressLogin();
                            Login(Utilities.Prefs.get("username", "NULL", context), Utilities.Prefs.get("password", "NULL", context), btnLogin.getTag().toString(), pinDialog);
                        } else {
                            Toast.makeText(v.getContext(), "Incorrect PIN", Toast.LENGTH_LONG).show();
                        }
                    } else if (btnLogin.getTag().toString().equals("SIGN_UP")) {
                        // Checks match first, then length: "123" and "123" match but fail with
                        // length 3, and only exactly four characters pass. The trimmed PIN is
                        // saved before the login request is sent.
                        if (!txtPin.getText().toString().equals(txtConfirmPin.getText().toString())) {
                            Toast.makeText(v.getContext(), "PINs does not match", Toast.LENGTH_LONG).show();
                        } else if (txtPin.getText().length() != 4) {
                            Toast.makeText(v.getContext(), "Enter minimum four digits", Toast.LENGTH_LONG).show();
                        } else if (txtPin.getText().length() == 4) {
                            if (txtPin.getText().toString().equals(txtConfirmPin.getText().toString())) {
                                progressLogin();
                                Utilities.Prefs.put("M_PIN", txtPin.getText().toString().trim(), v.getContext());
                                Login(Utilities.Prefs.get("username", "NULL", context), Utilities.Prefs.get("password", "NULL", context), btnLogin.getTag().toString(), pinDialog);
                            }
                        }
                    }
                }
            });
            btnReset.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reset wipes all prefs and returns to MainActivity in a fresh task, dropping
                    // the stored session and PIN.
                    Utilities.Prefs.clearAll(v.getContext());
                    Intent i = new Intent(context, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            });
            // Exit reuses the confirm dialog, whose Yes only moves the task to the back.
            btnExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exitApp();
                }
            });
            pinDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs the stored username and password to api_root + "login". On success it stores balance
     * and credit, reveals the container and dismisses the given dialog. Any other result shows the
     * server message.
     */
    private void Login(final String usernameHolder, final String passwordHolder, final String tag, final AlertDialog alertDialog) {
        String strRequest = getString(R.string.api_root) + "login";
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                strRequest,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing "success", "data", "balance" or "credit" key throws into
                            // the catch, which only prints, so the dialog stays open.
                            if (jsonObject.getBoolean("success")) {
                                JSONObject jsonData = jsonObject.getJSONObject("data");
                                Utilities.Prefs.put("balance", jsonData.getString("balance"), context);
                                Utilities.Prefs.put("credit", jsonData.getString("credit"), context);
                                Utilities.Session.setLockStatus(true, context);
                                showData(true);
                                alertDialog.dismiss();
                            } else {
                                Toast.makeText(context, jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs on success, rejection and parse failure alike, restoring the
                            // buttons that progressLogin hid so the user can retry.
                            handleRequest(tag);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error also restores the mode's buttons before the retry hint
                        // toast.
                        handleRequest(tag);
                        Toast.makeText(context, "Login failed ! retry again or reset password.", Toast.LENGTH_SHORT).show();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", usernameHolder);
                params.put("password", passwordHolder);
                return params;
            }
        };
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    /**
     * An unrecognised tag matches no case, so the dialog keeps its inflated layout.
     */
    private void handleRequest(String tag) {
        switch (tag) {
            case "LOGIN":
                loginTheme();
                break;
            case "SIGN_UP":
                createTheme();
                break;
        }
    }

    /**
     * Hides login and reset while a request is in flight, so they cannot be tapped again until
     * handleRequest restores them; the exit button is left untouched.
     */
    private void progressLogin() {
        progressLoading.setVisibility(View.VISIBLE);
        btnLogin.setVisibility(View.GONE);
        btnReset.setVisibility(View.GONE);
    }

    /**
     * SIGN_UP mode hides reset and exit, so the user must create a PIN, and shows the confirm
     * field for the matching check.
     */
    private void createTheme() {
        btnReset.setVisibility(View.GONE);
        btnExit.setVisibility(View.GONE);
        btnLogin.setVisibility(View.VISIBLE);
        btnLogin.setText("CREATE");
        btnLogin.setTag("SIGN_UP");
        btnLogin.setEnabled(true);
        progressLoading.setVisibility(View.GONE);
        txtConfirmPin.setVisibility(View.VISIBLE);
    }

    /**
     * LOGIN mode hides the confirm field and offers reset; it does not change the exit button's
     * visibility.
     */
    private void loginTheme() {
        btnLogin.setText("LOGIN");
        btnLogin.setVisibility(View.VISIBLE);
        txtConfirmPin.setVisibility(View.GONE);
        btnLogin.setTag("LOGIN");
        btnLogin.setEnabled(true);
        progressLoading.setVisibility(View.GONE);
        btnReset.setVisibility(View.VISIBLE);
    }
}
