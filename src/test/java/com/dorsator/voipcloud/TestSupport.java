package com.dorsator.voipcloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dorsator.voipcloud.activity.HomeActivity;
import com.dorsator.voipcloud.utils.Utilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import stubs.ApiServer;

/** Shared by the tests: the API stand-in, a signed-in account and waits for the server's answers. */
public class TestSupport {
    private static ApiServer api;

    /** Starts the stand-in where api_root points, once a JVM, and lays its seed anew. */
    public static void freshServer() throws IOException {
        if (api == null) {
            api = ApiServer.start(8765);
        }
        api.seed();
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the account as MainActivity's sign-in stores it. */
    public static void signedIn(String username, String password, String post) {
        Utilities.Prefs.put("username", username, app());
        Utilities.Prefs.put("password", password, app());
        Utilities.Prefs.put("name", username, app());
        Utilities.Prefs.put("post", post, app());
        Utilities.Prefs.put("balance", "0.00", app());
        Utilities.Prefs.put("credit", "0.00", app());
        Utilities.Session.setAppStatus(true, app());
    }

    /** Idles the main looper, where Volley delivers, until the supplier gives a value other than null or false. */
    public static <T> T await(Supplier<T> condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the server's answer");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** HomeActivity as the app opens it, with a PIN created (1234) or entered on the PIN screen. */
    public static ActivityController<HomeActivity> unlockedHome() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        enterPin(controller.get(), "1234", "1234");
        await(() -> !Utilities.Session.getLockStatus(app()));
        return controller;
    }

    /** Types into the PIN screen and taps its button. */
    public static void enterPin(HomeActivity activity, String pin, String confirmation) {
        shadowOf(Looper.getMainLooper()).idle();
        View pinView = activity.getSupportFragmentManager().findFragmentByTag("").getView();
        type(pinView, R.id.txt_pin, pin);
        type(pinView, R.id.txt_pin_conf, confirmation);
        pinView.findViewById(R.id.btn_login).performClick();
    }

    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    public static void type(Activity activity, int id, String text) {
        type(activity.getWindow().getDecorView(), id, text);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the dialog_message alert when it is the latest dialog, else null. */
    public static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View message = dialog == null ? null : dialog.findViewById(R.id.txt_message);
        return message == null ? null : ((TextView) message).getText().toString();
    }

    /** The row at the position, laid out in the list as a screen would show it. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of the view with that id in each row of the list. */
    public static List<String> rows(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            texts.add(text(row(list, i), id));
        }
        return texts;
    }

    /** Opens a drawer item as a tap on it does. */
    public static Fragment open(HomeActivity activity, int item) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return shown(activity);
    }

    /** The fragment that frame_container shows once pending work is done. */
    public static Fragment shown(HomeActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }
}
