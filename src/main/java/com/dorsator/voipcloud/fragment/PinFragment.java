/*
 * Shows a full-screen dialog that locks the app behind a four-digit PIN. The JOB argument picks a
 * mode through handleRequest: LOGIN and RE_LOGIN show one field and a button tagged LOGIN, and
 * SIGN_UP adds a confirmation field and tags the button SIGN_UP. A click is routed by the button's
 * tag, not by JOB. A matching or newly saved PIN calls Login, which posts the stored credentials;
 * on success it stores balance and credit, clears LOCK and dismisses through proceed. Every server
 * reply or error re-applies JOB's mode, so the buttons come back after progressLogin hid them.
 */
package com.dorsator.voipcloud.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dorsator.voipcloud.MainActivity;
import com.dorsator.voipcloud.R;
import com.dorsator.voipcloud.activity.HomeActivity;
import com.dorsator.voipcloud.app.AppController;
import com.dorsator.voipcloud.utils.Utilities;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PinFragment extends DialogFragment {
    TextView txtPin, txtPinConf;
    Button   btnSetPin;
    /**
     * Keeps the activity so dismissed can call showData(true); the empty constructor leaves
     * homeActivity null, and dismissed then skips that call.
     */
    @SuppressLint("ValidFragment")
    public PinFragment(HomeActivity homeActivity){
        this.homeActivity = homeActivity;
    }
    TextView btnResetPin;
    private ProgressBar progressBar;
    /**
     * Read once from the arguments and reused after every login attempt to restore the matching
     * button layout.
     */
    String JOB;
    @SuppressLint("ValidFragment")
    public PinFragment(){

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState)
    {
       View view = inflater.inflate(R.layout.fragment_pin, container, false);
        try {
            txtPin      = view.findViewById(R.id.txt_pin);
            txtPinConf  = view.findViewById(R.id.txt_pin_conf);
            btnSetPin   = view.findViewById(R.id.btn_login);
            btnResetPin = view.findViewById(R.id.btn_reset);
            progressBar = view.findViewById(R.id.progress);
            if (getArguments() != null) {
                Bundle bundle = getArguments();
                // handleRequest runs only when a JOB argument exists, so without one the button
                // keeps the tag given by the layout.
                if (bundle.getString("JOB") != null) {
                    JOB = bundle.getString("JOB", "NULL");
                    handleRequest(JOB);
                }
            }
            btnSetPin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag set by loginTheme, reLoginTheme or createTheme decides whether this
                    // click checks an existing PIN or creates a new one.
                    if(btnSetPin.getTag().toString().equals("LOGIN")){
                        String mPin = Utilities.Prefs.get("M_PIN","NULL", view.getContext());
                        // The entered text is compared with the stored M_PIN; "NULL" is the
                        // fallback passed when none is stored.
                        if (txtPin.getText().toString().equals(mPin))
                        {
                            // Hiding both buttons before the request stops a second login from
                            // starting while one is pending; the Login callbacks bring them back.
                            progressLogin();
                            Login(Utilities.Prefs.get("username","NULL",context), Utilities.Prefs.get("password","NULL",context), btnSetPin.getTag().toString());
                        }else{
                            Toast.makeText(view.getContext(),"Incorrect PIN",Toast.LENGTH_LONG).show();
                        }
                    }else if (btnSetPin.getTag().toString().equals("SIGN_UP")){
                        // Checks run in order: first the two fields must match, then the length
                        // must be exactly 4. "1234"/"1235" fails the first check; "123"/"123"
                        // passes it but fails the length check.
                        if (!txtPin.getText().toString().equals(txtPinConf.getText().toString())){
                            Toast.makeText(view.getContext(),"PINs does not match", Toast.LENGTH_LONG).show();
                        }
                        else if (txtPin.getText().length() != 4){
                            Toast.makeText(view.getContext(),"Enter minimum four digits", Toast.LENGTH_LONG).show();
                        }else if (txtPin.getText().length() == 4){
                            if (txtPin.getText().toString().equals(txtPinConf.getText().toString())){
                                progressLogin();
                                // The trimmed PIN is saved before the server answers, so it stays
                                // stored even if this login fails.
                                Utilities.Prefs.put("M_PIN", txtPin.getText().toString().trim(), view.getContext());
                                Login(Utilities.Prefs.get("username","NULL",context), Utilities.Prefs.get("password","NULL",context), btnSetPin.getTag().toString());
                            }
                        }
                    }
                }
            });
            btnResetPin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reset wipes every stored preference, credentials and M_PIN included, then
                    // starts MainActivity with CLEAR_TOP and NEW_TASK so it comes up in front of
                    // the existing task.
                    Utilities.Prefs.clearAll(view.getContext());
                    Intent intent  = new Intent(context, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
        return view;
    }
    /**
     * Text outside the three known jobs changes nothing. RE_LOGIN, unlike LOGIN, neither
     * re-enables the button nor shows the reset option again.
     */
    private void handleRequest(String text){
        switch (text) {
            case "LOGIN":
                loginTheme();
                break;
            case "RE_LOGIN":
                reLoginTheme();
                break;
            case "SIGN_UP":
                createTheme();
                break;
        }
    }

    private void progressLogin(){
        progressBar.setVisibility(View.VISIBLE);
        btnSetPin.setVisibility(View.GONE);
        btnResetPin.setVisibility(View.GONE);
    }
    private void createTheme(){
        btnResetPin.setVisibility(View.GONE);
        btnSetPin.setVisibility(View.VISIBLE);
        btnSetPin.setText("CREATE");
        btnSetPin.setTag("SIGN_UP");
        btnSetPin.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        txtPinConf.setVisibility(View.VISIBLE);
    }
    private void loginTheme(){
        btnSetPin.setText("LOGIN");
        btnSetPin.setVisibility(View.VISIBLE);
        txtPinConf.setVisibility(View.GONE);
        btnSetPin.setTag("LOGIN");
        btnSetPin.setEnabled(true);
        progressBar.setVisibility(View.GONE);
        btnResetPin.setVisibility(View.VISIBLE);
    }

    private void reLoginTheme(){
        txtPinConf.setVisibility(View.GONE);
        btnSetPin.setText("LOGIN");
        btnSetPin.setVisibility(View.VISIBLE);
        btnSetPin.setTag("LOGIN");
        progressBar.setVisibility(View.GONE);
    }
    /**
     * Only LOGIN and SIGN_UP close the dialog and clear LOCK. A RE_LOGIN screen reaches the LOGIN
     * case because its button tag is LOGIN.
     */
    private void proceed(String JOB){
        switch (JOB){
            case "LOGIN":
                dismissed();
                Utilities.Prefs.put("LOCK",false, context);
                break;
            case "SIGN_UP":
                dismissed();
                Utilities.Prefs.put("LOCK",false, context);
                break;
        }
    }
    private Context context;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Makes the dialog cover the whole screen with no action bar; getTheme in onCreateDialog
        // returns this style.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_NoActionBar_Fullscreen);

    }
    @Override
    public void onPause(){
        super.onPause();
        // Any pause, such as the user leaving the app, closes the dialog.
        dismissAllowingStateLoss();
        dismiss();
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overriding Back to send the whole task to the background means the PIN screen cannot be
        // closed with Back.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                getActivity().moveTaskToBack(true);
            }
        };
        return dialog;
    }
    /**
     * from is the button tag at click time, and proceed uses it to decide whether to unlock.
     */
    private  void Login(final String usernameHolder, final String passwordHolder, final String from){
        StringRequest login = new StringRequest(Request.Method.POST,getString(R.string.api_root)+"login", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try
                {
                    JSONObject jsonObject = new JSONObject(response);
                    // With success false, the server's "message" is shown and the PIN screen stays
                    // open.
                    if (jsonObject.getBoolean("success")) {
                        JSONObject jsSucess = jsonObject.getJSONObject("data");
                        Utilities.Prefs.put("balance",jsSucess.getString("balance"),context);
                        Utilities.Prefs.put("credit",jsSucess.getString("credit"),context);
                        proceed(from);
                    }else{
                        Toast.makeText(context,jsonObject.getString("message"),Toast.LENGTH_LONG).show();
                    }
                }
                catch (Exception er)
                {
                    er.printStackTrace();
                }
                finally
                {
                    // Runs after success, refusal or a parse error, and restores the buttons that
                    // progressLogin hid; after a successful proceed it still runs, on an already
                    // dismissed dialog.
                    handleRequest(JOB);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network or HTTP failure restores the buttons first, so the user can retry or
                // reset.
                handleRequest(JOB);
                Toast.makeText(context,"Login failed ! retry again or reset password.",Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {

                Map<String, String> MyData = new HashMap<String, String>();
                MyData.put("username", usernameHolder); //Add the data you'd like to send to the server.
                MyData.put("password", passwordHolder); //Add the data you'd like to send to the server.
                return MyData;
            }
        };
        // ini untuk menambahkan request ke dalam queue
        AppController.getInstance().addToRequestQueue(login);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }
    HomeActivity homeActivity;
    /**
     * Closes the dialog, then asks HomeActivity to show its data, but only while attached and when
     * the activity was passed to the constructor.
     */
    public void dismissed(){
        dismiss();
        if (getActivity() != null && homeActivity != null){
                homeActivity.showData(true);
            }
    }
}
