/*
 * Tests the sign-in screen against the reseeded server. A valid sign-in stores the account and
 * opens HomeActivity; empty fields or a wrong password keep the user on the screen. Nothing is
 * signed in beforehand, so each test starts signed out.
 */
package com.dorsator.voipcloud;

import static com.dorsator.voipcloud.TestSupport.await;
import static com.dorsator.voipcloud.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorsator.voipcloud.activity.HomeActivity;
import com.dorsator.voipcloud.utils.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
    }

    @Test
    public void signInStoresTheAccountAndOpensHome() {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // type writes into views found through the activity's decor view.
        type(activity, R.id.txt_username, "reseller1");
        type(activity, R.id.txt_password, "reseller1");
        activity.findViewById(R.id.btn_login).performClick();

        // await returns the started intent as soon as it is not null, which happens once the
        // server's answer is handled.
        Intent next = await(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity finishes once it has started home.
        assertTrue(activity.isFinishing());
        // Name, post, balance and credit are the values the server returned for reseller1, now
        // kept in prefs.
        assertEquals("City Telecom", Utilities.Prefs.get("name", "", activity));
        assertEquals("Reseller", Utilities.Prefs.get("post", "", activity));
        assertEquals("5000.00", Utilities.Prefs.get("balance", "", activity));
        assertEquals("250.00", Utilities.Prefs.get("credit", "", activity));
        assertTrue(Utilities.Session.getAppStatus(activity));

        // With the app status set to signed in, a new MainActivity goes straight to HomeActivity
        // without asking for credentials.
        MainActivity again = Robolectric.setupActivity(MainActivity.class);
        assertEquals(HomeActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void emptyFieldsAndAWrongPasswordStayOnTheScreen() {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        type(activity, R.id.txt_username, "reseller1");
        // Only the username is typed; the empty password is caught locally, so the toast appears
        // without any wait.
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals("Enter username and password", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.txt_password, "wrong");
        activity.findViewById(R.id.btn_login).performClick();
        // The wrong password does reach the server, so the refusal toast is awaited.
        await(() -> "Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        // Nothing is started and the app status stays false after the refusal.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(Utilities.Session.getAppStatus(activity));
    }
}
