/*
 * Gathers static helpers for a Volley-based Android app in three nested classes. Extra formats
 * strings for display, maps Volley errors to short codes, renders a view to a bitmap and shows a
 * one-button message dialog. Prefs reads and writes booleans and strings in the one private
 * SharedPreferences file named by Config.SHARED_PREFS, committing each write synchronously.
 * Session builds lock, app-status and PIN checks on top of Prefs with fixed keys and defaults.
 */
package com.dorsator.voipcloud.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dorsator.voipcloud.R;
import com.dorsator.voipcloud.model.Config;

public class Utilities {
    public static class Extra {

        /**
         * Checks run in order and the first match wins; in Volley NoConnectionError is a subclass
         * of NetworkError, so it must be tested first or it would get the 555 code. Any other
         * error type, and null, falls through to an empty string.
         */
        public static String getErrorMsg(VolleyError error) {
            String errorMsg = "";
            if (error instanceof NoConnectionError) {
                errorMsg = "Error code 111";
            } else if (error instanceof TimeoutError) {
                errorMsg = "Error code 222";
            } else if (error instanceof AuthFailureError) {
                errorMsg = "Error code 333";
            } else if (error instanceof ServerError) {
                errorMsg = "Error code 444";

            } else if (error instanceof NetworkError) {
                errorMsg = "Error code 555";

            } else if (error instanceof ParseError) {
                errorMsg = "Error code 666";
            }
            return errorMsg;
        }

        /**
         * True only when the manufacturer equals samsung ignoring case and the API level is below
         * Lollipop (21).
         */
        public static boolean isBrokenSamsungDevice() {
            return (Build.MANUFACTURER.equalsIgnoreCase("samsung")
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
        }

        /**
         * Expects text like dateTtime.fraction; for "aTb.c" the result is "a b". Input with no T
         * throws ArrayIndexOutOfBoundsException at arrSplt[1], text after a second T is lost, and
         * input with no dot keeps its whole time part. The dot is escaped because split takes a
         * regular expression.
         */
        public static String getStructuredDate(String date) {
            String[] arrSplt = date.split("T");
            String full =  arrSplt[0]+ ' '+ arrSplt[1];
            String[] arrSplt1 =  full.split("\\.");
            return arrSplt1[0];
        }

        /**
         * Removes spaces, uppercases, then puts a space before every remaining character, so "ab
         * c" becomes " A B C" with a leading space; empty input returns an empty string.
         */
        public static String getSpacedText(String text) {
            String spaced = "";
            char[] ch = text.replace(" ", "").toUpperCase().toCharArray();
            for (Character c : ch) {
                if (String.valueOf(c).equals("")) {
                    spaced = String.valueOf(c);
                } else {
                    spaced = spaced.concat(" ").concat(String.valueOf(c));
                }
            }
            return spaced;
        }


        /**
         * Removes spaces and puts a space after every fourth character: "12345678" becomes "1234
         * 5678 " with a trailing space, and "12345" becomes "1234 5".
         */
        public static String getStructuredCard(String code) {
            String structured = "";
            char[] ch = code.replace(" ", "").toCharArray();
            for (int i = 1; i <= ch.length; i++) {
                // Only the first character reaches this branch, because structured is never empty
                // afterwards.
                if (structured.equals("")) {
                    structured = String.valueOf(ch[i - 1]);
                } else if (i%4 == 0) {
                    structured = structured.concat(String.valueOf(ch[i - 1])).concat(" ");
                } else {
                    structured = structured.concat(String.valueOf(ch[i - 1]));
                }
            }
            return structured;
        }

        /**
         * The view must already be laid out, because Bitmap.createBitmap throws
         * IllegalArgumentException when width or height is zero.
         */
        public static Bitmap getBitmapFromView(View view) {

            //Define a bitmap with the same size as the view
            Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            //Bind a canvas to it
            Canvas canvas = new Canvas(returnedBitmap);
            //Get the view's background
            Drawable bgDrawable =view.getBackground();
            if (bgDrawable!=null) {
                //has background drawable, then draw it on the canvas
                bgDrawable.draw(canvas);
            }   else{
                //does not have background drawable, then draw white background on the canvas
                canvas.drawColor(Color.WHITE);
            }
            // draw the view on the canvas
            view.draw(canvas);
            //return the bitmap
            return returnedBitmap;
        }

        /**
         * Shows the message in the dialog_message alert, closed by its button.
         */
        public static void showMessage(Context context, String message) {
            // Not cancelable, so the back key and outside touches do not close the dialog; only
            // the close button in the inflated layout does.
            final AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .create();
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
            alertDialog.setView(view);
            ((TextView) view.findViewById(R.id.txt_message)).setText(message);
            view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    public static class Session {

        public static boolean setLockStatus(boolean status, Context context) {
            return Prefs.put(Config.SP_LOCK, status, context);
        }

        /**
         * Defaults to true when the key has never been written; like every setter here,
         * setLockStatus returns whether the commit succeeded, not the stored value.
         */
        public static boolean getLockStatus(Context context) {
            return Prefs.get(Config.SP_LOCK, true, context);
        }

        public static boolean setAppStatus(boolean status, Context context) {
            return Prefs.put(Config.SP_APP_STATUS, status, context);
        }

        public static boolean getAppStatus(Context context) {
            return Prefs.get(Config.SP_APP_STATUS, false, context);
        }

        /**
         * A missing PIN and a PIN stored as the literal text none both return false, since none is
         * the sentinel default.
         */
        public static boolean checkPin(Context context) {
            String pin = Prefs.get(Config.SP_PIN, "none", context);
            return !pin.equals("none");
        }
    }

    /**
     * Every method opens the same file, Config.SHARED_PREFS, in MODE_PRIVATE, so all keys share
     * one namespace.
     */
    public static class Prefs {

        public  static boolean put(String title,  boolean data,Context context){
            SharedPreferences preferences = context.getSharedPreferences(Config.SHARED_PREFS, context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(title, data);
            return editor.commit();
        }

        /**
         * Returns the default only when the key is absent; if the key holds a value of another
         * type, getBoolean throws ClassCastException.
         */
        public  static  boolean get(String title, boolean value, Context context){
            SharedPreferences preferences = context.getSharedPreferences(Config.SHARED_PREFS, context.MODE_PRIVATE);
            return preferences.getBoolean(title, value);
        }

        public static boolean put(String title,  String data,Context context){
            SharedPreferences preferences = context.getSharedPreferences(Config.SHARED_PREFS, context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(title, data);
            return editor.commit();
        }

        public  static  String get(String title, String value, Context context) {
            SharedPreferences preferences = context.getSharedPreferences(Config.SHARED_PREFS, context.MODE_PRIVATE);
            return preferences.getString(title, value);
        }

        public  static  boolean remove(String title, Context context){
            SharedPreferences preferences = context.getSharedPreferences(Config.SHARED_PREFS, context.MODE_PRIVATE);
            return preferences.edit().remove(title).commit();
        }

        /**
         * Deletes every key in the file, including the lock, app-status and PIN entries that
         * Session reads, so getLockStatus goes back to true and checkPin to false.
         */
        public static boolean clearAll(Context context){
            SharedPreferences preferences = context.getSharedPreferences(Config.SHARED_PREFS, context.MODE_PRIVATE);
            return preferences.edit().clear().commit();
        }
    }
}
