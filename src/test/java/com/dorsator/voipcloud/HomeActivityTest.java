/*
 * Tests HomeActivity's PIN lock, dashboard, drawer, toolbar and options menu against the reseeded
 * server, with reseller1 signed in before each test. The PIN screen is the fragment tagged with
 * the empty tag and is driven through enterPin. Unlocking is detected by Session's lock status
 * turning false, which may need a server answer first. ActivityController drives the lifecycle,
 * and a pause followed by a resume brings the PIN screen back. Sign-out paths are checked through
 * cleared prefs or app status, and through MainActivity being the next activity started.
 */
package com.dorsator.voipcloud;

import static com.dorsator.voipcloud.TestSupport.app;
import static com.dorsator.voipcloud.TestSupport.await;
import static com.dorsator.voipcloud.TestSupport.enterPin;
import static com.dorsator.voipcloud.TestSupport.shown;
import static com.dorsator.voipcloud.TestSupport.signedIn;
import static com.dorsator.voipcloud.TestSupport.text;
import static com.dorsator.voipcloud.TestSupport.type;
import static com.dorsator.voipcloud.TestSupport.unlockedHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterViewFlipper;

import com.dorsator.voipcloud.activity.HomeActivity;
import com.dorsator.voipcloud.fragment.CardsFragment;
import com.dorsator.voipcloud.fragment.HomeFragment;
import com.dorsator.voipcloud.fragment.PinFragment;
import com.dorsator.voipcloud.fragment.PurchaseHistoryFragment;
import com.dorsator.voipcloud.utils.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void setUp() throws Exception {
        // Reseeding before every test keeps one test's purchases or password change from leaking
        // into the next.
        TestSupport.freshServer();
        signedIn("reseller1", "reseller1", "Reseller");
    }

    @Test
    public void pinIsCreatedThenUnlocksAndResetSignsOut() {
        // setup runs create, start and resume; with no PIN stored yet, the screen asks for a PIN
        // and a confirmation.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity activity = controller.get();
        // A mismatch is rejected before the length rule; the pair 123 then checks the four-digit
        // minimum.
        enterPin(activity, "1234", "4321");
        assertEquals("PINs does not match", ShadowToast.getTextOfLatestToast());
        enterPin(activity, "123", "123");
        assertEquals("Enter minimum four digits", ShadowToast.getTextOfLatestToast());
        // A matching four-digit pair is saved under M_PIN and unlocks the app.
        enterPin(activity, "1234", "1234");
        await(() -> !Utilities.Session.getLockStatus(app()));
        assertEquals("1234", Utilities.Prefs.get("M_PIN", "", app()));

        // Pausing and resuming locks the app again; the second field stays empty because an
        // existing PIN needs only one entry.
        controller.pause().resume();
        enterPin(activity, "9999", "");
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        enterPin(activity, "1234", "");
        await(() -> !Utilities.Session.getLockStatus(app()));

        controller.pause().resume();
        shown(activity);
        // btn_reset on the PIN screen clears both the sign-in and the stored PIN, then starts
        // MainActivity.
        activity.getSupportFragmentManager().findFragmentByTag("").getView().findViewById(R.id.btn_reset).performClick();
        assertFalse(Utilities.Session.getAppStatus(app()));
        assertFalse(Utilities.Session.checkPin(app()));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reLoginPinUnlocksAndOffersTheButtonAgainAfterARefusal() {
        HomeActivity activity = unlockedHome().get();
        // Built directly with the RE_LOGIN job, which makes the unlock sign in with the stored
        // password as well as checking the PIN.
        PinFragment pin = new PinFragment(activity);
        Bundle args = new Bundle();
        args.putString("JOB", "RE_LOGIN");
        pin.setArguments(args);
        // Locked first, so the await below only passes once the re-login has unlocked it.
        Utilities.Session.setLockStatus(true, app());
        pin.show(activity.getSupportFragmentManager(), "");
        // A stale password makes the server refuse the sign-in made after the correct PIN is
        // entered.
        Utilities.Prefs.put("password", "stale", app());
        enterPin(activity, "1234", "");
        await(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        View login = pin.getView().findViewById(R.id.btn_login);
        // After the refusal the login button is visible again, so the user can retry.
        assertEquals(View.VISIBLE, login.getVisibility());

        // With the right password restored, a second tap signs in and unlocks the app.
        Utilities.Prefs.put("password", "reseller1", app());
        login.performClick();
        await(() -> !Utilities.Session.getLockStatus(app()));
    }

    @Test
    public void samsungPinDialogShowsOnceAcrossResumesAndResetSignsOutOnTop() {
        ActivityController<HomeActivity> controller = unlockedHome();
        // The real SDK level is saved so the finally block can restore it; the changed static
        // field would otherwise carry over into later tests in the same JVM.
        int sdk = Build.VERSION.SDK_INT;
        ShadowBuild.setManufacturer("samsung");
        // The Samsung manufacturer and the KitKat level together select the PIN dialog that this
        // test checks.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            // Two rounds of pause and resume; the dialog must be shown once, not once per resume.
            controller.pause().resume();
            controller.pause().resume();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        List<Dialog> pins = new ArrayList<>();
        // PIN dialogs are told apart by having btn_exit, and only those still showing are counted.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(R.id.btn_exit) != null) {
                pins.add(dialog);
            }
        }
        assertEquals(1, pins.size());
        pins.get(0).findViewById(R.id.btn_reset).performClick();
        assertSignInOnTop(controller.get());
    }

    /** Sign-in opens in a new task with the activities above it cleared. */
    private static void assertSignInOnTop(HomeActivity activity) {
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), signIn.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Masking keeps other flags allowed; only CLEAR_TOP and NEW_TASK must both be set.
        assertEquals(flags, signIn.getFlags() & flags);
    }

    @Test
    public void dashboardRefreshesTheAccountShowsAdsAndOpensScreens() {
        HomeActivity activity = unlockedHome().get();
        final View home = shown(activity).getView();
        // signedIn stored a balance of 0.00, so seeing 5000.00 proves the dashboard refreshed the
        // account from the server.
        await(() -> "5000.00".equals(text(home, R.id.my_balance)));
        assertEquals("250.00", text(home, R.id.txt_due_payment));
        final AdapterViewFlipper flipper = home.findViewById(R.id.flipperNotification);
        // The flipper's adapter is set only once the offers arrive, so its count can be read only
        // after this wait.
        await(() -> flipper.getAdapter() != null);
        assertEquals(2, flipper.getAdapter().getCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutOffer).getVisibility());
        assertEquals("New Zong data cards are here", text(flipper.getAdapter().getView(0, null, flipper), R.id.txt_offer));
        // Unlike the first offer, the second one hides its txt_offer view.
        assertEquals(View.GONE, flipper.getAdapter().getView(1, null, flipper).findViewById(R.id.txt_offer).getVisibility());

        // The dashboard's data tile opens the card store with type DATA in its arguments.
        home.findViewById(R.id.data).performClick();
        assertEquals("DATA", shown(activity).getArguments().getString("type"));
        activity.getSupportFragmentManager().popBackStackImmediate();
        // After popping back to the dashboard, the history tile opens the purchase history.
        shown(activity).getView().findViewById(R.id.history).performClick();
        assertTrue(shown(activity) instanceof PurchaseHistoryFragment);
    }

    @Test
    public void changedPasswordIsCheckedSentAndKeptForTheNextUnlock() {
        ActivityController<HomeActivity> controller = unlockedHome();
        HomeActivity activity = controller.get();
        // The settings item opens the change-password dialog, and the same dialog object is reused
        // for every attempt below.
        shadowOf(activity).clickMenuItem(R.id.settings);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each attempt breaks exactly one rule: first the current password, then the minimum
        // length of 5 (abcd has 4 characters), then the confirmation.
        changePassword(dialog, "wrong", "newpass1", "newpass1");
        assertEquals("Incorrect password..", ShadowToast.getTextOfLatestToast());
        changePassword(dialog, "reseller1", "abcd", "abcd");
        assertEquals("Minimum password length is 5", ShadowToast.getTextOfLatestToast());
        changePassword(dialog, "reseller1", "newpass1", "newpass2");
        assertEquals("Passwords does not match..", ShadowToast.getTextOfLatestToast());
        // Only input that passes the local checks reaches the server; success stores newpass1 as
        // the password pref.
        changePassword(dialog, "reseller1", "newpass1", "newpass1");
        await(() -> "Password changed successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("newpass1", Utilities.Prefs.get("password", "", app()));

        // The app locks again and unlocks with PIN 1234 while the new password is stored.
        controller.pause().resume();
        enterPin(activity, "1234", "");
        await(() -> !Utilities.Session.getLockStatus(app()));
    }

    /**
     * Types the three fields into the dialog's decor view and taps change; a refused attempt
     * leaves the dialog open, so the caller can reuse it.
     */
    private void changePassword(AlertDialog dialog, String current, String password, String confirmation) {
        type(dialog.getWindow().getDecorView(), R.id.txt_password_current, current);
        type(dialog.getWindow().getDecorView(), R.id.txt_password_new, password);
        type(dialog.getWindow().getDecorView(), R.id.txt_password_new_conf, confirmation);
        dialog.findViewById(R.id.btn_change).performClick();
    }

    @Test
    public void logOutClearsPrefsAndOpensSignIn() {
        HomeActivity activity = unlockedHome().get();
        // Log out asks for confirmation first, and confirm accepts it.
        shadowOf(activity).clickMenuItem(R.id.logout);
        confirm();
        // The stored username is gone and the app status is false, so the next launch asks to sign
        // in.
        assertEquals("", Utilities.Prefs.get("username", "", app()));
        assertFalse(Utilities.Session.getAppStatus(app()));
        assertSignInOnTop(activity);
    }

    @Test
    public void exitFromMenuOrBackMovesTheTaskBack() {
        HomeActivity activity = unlockedHome().get();
        shadowOf(activity).clickMenuItem(R.id.exit);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // Back on the home screen asks the same exit question, and confirming it moves the task
        // back.
        activity.onBackPressed();
        confirm();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    /**
     * Taps the positive button of the latest support-library AlertDialog, then idles so the work
     * its handler posts is done.
     */
    private void confirm() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shareOffersTheAppsNameAndLink() {
        HomeActivity activity = unlockedHome().get();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Share starts a chooser that wraps the actual send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String appName = activity.getString(R.string.app_name);
        assertEquals(appName, share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is a line with the app name, a newline, then an https link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Get " + appName + " here \nhttps://"));
    }

    @Test
    public void drawerShowsTheAccountOpensScreensAndTheToolbarIconFollows() {
        HomeActivity activity = unlockedHome().get();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        assertEquals("reseller1", text(header, R.id.nav_txt_username));
        assertEquals("v 2.0.12", text(header, R.id.nav_txt_version));
        // User management is visible for the Reseller post; the end of the test checks that it is
        // hidden for the User post.
        assertTrue(nav.getMenu().findItem(R.id.nav_user_management).isVisible());
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // toolbarIcon reads the resource that the first toolbar icon was created from: a sync icon
        // on the dashboard, a home icon on other screens.
        await(() -> toolbarIcon(toolbar) == R.drawable.ic_sync_white_24dp);

        // Opening VOIP from the drawer sets the toolbar title and switches the icon.
        nav.getMenu().performIdentifierAction(R.id.nav_voip, 0);
        assertEquals("VOIP", toolbar.getTitle().toString());
        assertTrue(shown(activity) instanceof CardsFragment);
        await(() -> toolbarIcon(toolbar) == R.drawable.ic_home_black_24dp);

        // The toolbar's home item returns to the dashboard and the app-name title.
        shadowOf(activity).clickMenuItem(R.id.home);
        assertEquals(activity.getString(R.string.app_name), toolbar.getTitle().toString());
        assertTrue(shown(activity) instanceof HomeFragment);
        await(() -> toolbarIcon(toolbar) == R.drawable.ic_sync_white_24dp);

        signedIn("user1", "user1pass", "User");
        // A second HomeActivity for a User account; it is never unlocked, because only its drawer
        // menu is read.
        Menu userMenu = ((NavigationView) Robolectric.setupActivity(HomeActivity.class).findViewById(R.id.nav_view)).getMenu();
        assertFalse(userMenu.findItem(R.id.nav_user_management).isVisible());
    }

    /**
     * Returns 0 while the toolbar menu is still empty, so await keeps waiting until it has been
     * inflated.
     */
    private static int toolbarIcon(Toolbar toolbar) {
        Menu menu = toolbar.getMenu();
        return menu.size() == 0 ? 0 : shadowOf(menu.getItem(0).getIcon()).getCreatedFromResId();
    }
}
