package com.dorsator.voipcloud;

import static com.dorsator.voipcloud.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.dorsator.voipcloud.utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void cardNumbersAreGroupedByFourAndSaleDatesLoseTheirMilliseconds() {
        assertEquals("1234 5678 9012 3", Utilities.Extra.getStructuredCard("1234567890123"));
        assertEquals("1234 5678 ", Utilities.Extra.getStructuredCard("12 34 5678"));
        assertEquals("", Utilities.Extra.getStructuredCard(""));
        assertEquals("2026-12-17 10:33:02", Utilities.Extra.getStructuredDate("2026-12-17T10:33:02.801"));
        assertEquals("2026-12-17 10:33", Utilities.Extra.getStructuredDate("2026-12-17T10:33"));
    }

    @Test
    public void eachVolleyErrorHasItsOwnCode() {
        assertEquals("Error code 111", Utilities.Extra.getErrorMsg(new NoConnectionError()));
        assertEquals("Error code 222", Utilities.Extra.getErrorMsg(new TimeoutError()));
        assertEquals("Error code 333", Utilities.Extra.getErrorMsg(new AuthFailureError()));
        assertEquals("Error code 444", Utilities.Extra.getErrorMsg(new ServerError()));
        assertEquals("Error code 555", Utilities.Extra.getErrorMsg(new NetworkError()));
        assertEquals("Error code 666", Utilities.Extra.getErrorMsg(new ParseError()));
        assertEquals("", Utilities.Extra.getErrorMsg(new VolleyError()));
    }

    @Test
    public void sessionFlagsDefaultToLockedSignedOutAndNoPin() {
        assertTrue(Utilities.Session.getLockStatus(app()));
        assertFalse(Utilities.Session.getAppStatus(app()));
        assertFalse(Utilities.Session.checkPin(app()));
        Utilities.Prefs.put("M_PIN", "none", app());
        assertFalse(Utilities.Session.checkPin(app()));

        Utilities.Session.setLockStatus(false, app());
        Utilities.Session.setAppStatus(true, app());
        Utilities.Prefs.put("M_PIN", "1234", app());
        assertFalse(Utilities.Session.getLockStatus(app()));
        assertTrue(Utilities.Session.getAppStatus(app()));
        assertTrue(Utilities.Session.checkPin(app()));

        Utilities.Prefs.clearAll(app());
        assertTrue(Utilities.Session.getLockStatus(app()));
        assertFalse(Utilities.Session.getAppStatus(app()));
        assertFalse(Utilities.Session.checkPin(app()));
    }
}
