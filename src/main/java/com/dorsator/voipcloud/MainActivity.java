/*
 * Signs the user in and remembers the session. onCreate first checks the stored session flag and,
 * when it is set, jumps to the home screen before any layout is inflated. Otherwise it wires the
 * login button to Login, which posts the credentials through the shared Volley queue. A successful
 * reply writes the account fields to preferences, sets the session flag and opens the home screen.
 * showProgress swaps the button for a spinner while the request is in flight.
 */
package com.dorsator.voipcloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorsator.voipcloud.activity.HomeActivity;
import com.dorsator.voipcloud.app.AppController;
import com.dorsator.voipcloud.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The sign-in screen and the app's launcher. A signed-in app goes straight on to HomeActivity.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Bound in onCreate only on the signed-out path; with a stored session they stay null, because
     * the early return also skips every listener that reads them.
     */
    EditText txtUsername, txtPassword;
    Button btnLogin;
    ProgressBar progressLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before setContentView so a signed-in user never sees the login layout; the
        // return keeps the rest of onCreate from binding views of a layout that was never set.
        if (Utilities.Session.getAppStatus(getApplicationContext())) {
            openHome();
            return;
        }
        setContentView(R.layout.activity_main);
        txtUsername = findViewById(R.id.txt_username);
        txtPassword = findViewById(R.id.txt_password);
        btnLogin = findViewById(R.id.btn_login);
        progressLoading = findViewById(R.id.progress);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username is trimmed but the password is not, so spaces in a password are
                // sent as typed.
                String username = txtUsername.getText().toString().trim();
                String password = txtPassword.getText().toString();
                // An empty field stops here with a toast and no request; a username of only spaces
                // counts as empty after the trim.
                if (username.isEmpty() || password.isEmpty()) {
                    Toast.makeText(MainActivity.this, "Enter username and password", Toast.LENGTH_SHORT).show();
                } else {
                    Login(username, password);
                }
            }
        });
    }

    /**
     * The parameters are final so the listener and getParams can still read them after this method
     * has returned.
     */
    private void Login(final String usernameHolder, final String passwordHolder) {
        // The button is hidden first, so it cannot be tapped again until a reply or an error
        // restores it.
        showProgress(true);
        String strRequest = getString(R.string.api_root) + "login";
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                strRequest,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // The reply must be JSON with a boolean success; a non-JSON body or a
                            // missing key throws into the catch, which only logs, and the finally
                            // still restores the button.
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getBoolean("success")) {
                                JSONObject jsonData = jsonObject.getJSONObject("data");
                                // The credentials are stored as entered so that other screens can
                                // send them with their own requests.
                                Utilities.Prefs.put("username", usernameHolder, getApplicationContext());
                                Utilities.Prefs.put("password", passwordHolder, getApplicationContext());
                                Utilities.Prefs.put("name", jsonData.getString("name"), getApplicationContext());
                                Utilities.Prefs.put("post", jsonData.getString("post"), getApplicationContext());
                                Utilities.Prefs.put("balance", jsonData.getString("balance"), getApplicationContext());
                                Utilities.Prefs.put("credit", jsonData.getString("credit"), getApplicationContext());
                                // Set only after every field above was read and stored; if any
                                // getString throws, the flag stays false and the next launch shows
                                // this screen again.
                                Utilities.Session.setAppStatus(true, getApplicationContext());
                                openHome();
                            } else {
                                Toast.makeText(getApplicationContext(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs on success, on a refusal and on a parse failure, so the spinner
                            // never stays up after a reply.
                            showProgress(false);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgress(false);
                        // Network and HTTP failures never reach onResponse, so this path restores
                        // the button itself and shows the text from Utilities.Extra.getErrorMsg.
                        Toast.makeText(getApplicationContext(), Utilities.Extra.getErrorMsg(error), Toast.LENGTH_LONG).show();
                    }
                }) {

            // Volley reads getParams when it builds the POST body, so username and password go as
            // form fields.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", usernameHolder);
                params.put("password", passwordHolder);
                return params;
            }
        };
        // The request runs asynchronously on the app-wide queue, and Volley delivers both
        // listeners on the main thread, so they can touch views directly.
        AppController.getInstance().addToRequestQueue(stringRequest);
    }

    private void showProgress(boolean status) {
        progressLoading.setVisibility(status ? View.VISIBLE : View.GONE);
        btnLogin.setVisibility(status ? View.GONE : View.VISIBLE);
    }

    private void openHome() {
        // finish removes this screen from the back stack, so Back from the home screen does not
        // return to the login form.
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }
}
