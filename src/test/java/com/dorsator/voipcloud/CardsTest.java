/*
 * Robolectric tests of the card stores that a signed-in reseller opens from the drawer: cards
 * listed by category, the VOIP brand search, an empty store, buying a card into the print screen,
 * and printing it. Each test reseeds the ApiServer, stores a reseller account and builds a
 * HomeActivity unlocked with PIN 1234, so the brands asserted come from that seed. Server answers
 * arrive later on the main looper, so lists are read through await, which idles the looper until
 * the rows match. Asserting straight after a tap, without waiting, would read the list as it was
 * before.
 */
package com.dorsator.voipcloud;

import static com.dorsator.voipcloud.TestSupport.await;
import static com.dorsator.voipcloud.TestSupport.latestMessage;
import static com.dorsator.voipcloud.TestSupport.open;
import static com.dorsator.voipcloud.TestSupport.row;
import static com.dorsator.voipcloud.TestSupport.rows;
import static com.dorsator.voipcloud.TestSupport.shown;
import static com.dorsator.voipcloud.TestSupport.signedIn;
import static com.dorsator.voipcloud.TestSupport.text;
import static com.dorsator.voipcloud.TestSupport.unlockedHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

import com.dorsator.voipcloud.activity.HomeActivity;
import com.dorsator.voipcloud.fragment.PrintFragment;
import com.dorsator.voipcloud.utils.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.LocalDate;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CardsTest {
    /**
     * Home screen that setUp builds and unlocks anew before each test; every test opens its stores
     * from this activity's drawer.
     */
    private HomeActivity activity;

    @Before
    public void setUp() throws Exception {
        // Reseeding first means each test sees the same server data, whatever earlier tests bought
        // or changed.
        TestSupport.freshServer();
        // Writes reseller1 into prefs as sign-in would, so the store requests carry these
        // credentials.
        signedIn("reseller1", "reseller1", "Reseller");
        activity = unlockedHome().get();
    }

    /** The store's cards once they are the expected brands. */
    private RecyclerView cards(View store, String... expected) {
        return list(store, R.id.cardRecycler, R.id.txt_brand, expected);
    }

    /** The store's category buttons once they are the expected ones. */
    private RecyclerView buttons(View store, String... expected) {
        return list(store, R.id.buttonRecycler, R.id.txtButton, expected);
    }

    /**
     * Waits until the text at textId in each row equals expected, in order, then returns the list;
     * await fails the test after 15 seconds if that never happens. rows gives an empty list when
     * there is no adapter yet, so an empty expected matches at once.
     */
    private RecyclerView list(View store, int listId, int textId, String... expected) {
        final RecyclerView list = store.findViewById(listId);
        await(() -> rows(list, textId).equals(Arrays.asList(expected)));
        return list;
    }

    @Test
    public void storesListCardsByCategoryAndVoipSearchesByBrand() {
        // open taps the drawer item and idles, so this is the store fragment's view, possibly
        // before its cards have loaded.
        View voip = open(activity, R.id.nav_voip).getView();
        RecyclerView cards = cards(voip, "Alpha Talk", "Beta Voice");
        // Row 1 is the second category button, Mini cards; tapping it reloads the cards, so the
        // next cards call waits for the new brands.
        row(buttons(voip, "Cutting", "Mini cards"), 1).performClick();
        cards(voip, "Gamma Mini", "Omega Call");
        ((SearchView) voip.findViewById(R.id.searchCards)).setQuery("GAM", false);
        assertEquals(Arrays.asList("Gamma Mini"), rows(cards, R.id.txt_brand));

        // The data card store hides the search box and picks cards by operator buttons instead.
        View data = open(activity, R.id.nav_data_card).getView();
        assertEquals(View.GONE, data.findViewById(R.id.searchCards).getVisibility());
        cards(data, "Zong 1 GB 30 Days");
        row(buttons(data, "Zong", "Jazz"), 1).performClick();
        cards(data, "Jazz 5 GB 30 Days");
    }

    @Test
    public void storeShowsNoCardsWhenTheServerGivesNone() {
        // The store's request now carries a password the server does not accept for reseller1, and
        // the test expects the empty-card text to become visible.
        Utilities.Prefs.put("password", "changed elsewhere", activity);
        final View store = open(activity, R.id.nav_recharge_card).getView();
        await(() -> store.findViewById(R.id.txt_empty_card).getVisibility() == View.VISIBLE);
    }

    /** Taps the card at the position in the open store and buys it in the confirm dialog. */
    private void buy(View store, int position) {
        // row lays the list out first, because a RecyclerView that has not been laid out has no
        // view holder to click.
        row((RecyclerView) store.findViewById(R.id.cardRecycler), position).performClick();
        // The latest alert dialog must be the confirm dialog this tap opened; if not, findViewById
        // returns null and the next click throws.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.findViewById(R.id.btn_ok).performClick();
    }

    @Test
    public void boughtCardOpensInPrintAndARefusalShowsTheServersMessage() {
        View voip = open(activity, R.id.nav_voip).getView();
        cards(voip, "Alpha Talk", "Beta Voice");
        buy(voip, 0);
        // Waits until the purchase answer has replaced the store with PrintFragment; until then
        // the supplier returns null and await keeps idling.
        View print = await(() -> shown(activity) instanceof PrintFragment ? shown(activity).getView() : null);
        assertEquals("Alpha Talk", text(print, R.id.txt_brand));
        // Three groups of four digits and one final digit, for example 1234 5678 9012 3, so 13
        // digits in all.
        assertTrue(text(print, R.id.txt_card_number).matches("\\d{4} \\d{4} \\d{4} \\d"));
        assertTrue(text(print, R.id.txt_password).matches("\\d{6}"));
        // The date must begin with today in LocalDate's yyyy-MM-dd form and end with an hh:mm:ss
        // time.
        assertTrue(text(print, R.id.txt_date).matches(LocalDate.now() + " \\d\\d:\\d\\d:\\d\\d"));

        // Popping the back stack brings the VOIP store back, and shown then returns it.
        activity.getSupportFragmentManager().popBackStackImmediate();
        View store = shown(activity).getView();
        row(buttons(store, "Cutting", "Mini cards"), 1).performClick();
        cards(store, "Gamma Mini", "Omega Call");
        // Position 1 is Omega Call; the seeded server refuses this sale, and the test waits for
        // its message in the dialog_message alert.
        buy(store, 1);
        await(() -> "Not enough cards left of Omega Call".equals(latestMessage()));
    }

    @Test
    public void printShowsTheCardAndHandsItToAndroidsPrintFramework() {
        View recharge = open(activity, R.id.nav_recharge_card).getView();
        cards(recharge, "Jazz 100 Rs", "Jazz 500 Rs");
        buy(recharge, 0);
        final View print = await(() -> shown(activity) instanceof PrintFragment ? shown(activity).getView() : null);
        // In a recharge card's print view, txt_password holds the text Jazz top-up instead of six
        // digits.
        assertEquals("Jazz top-up", text(print, R.id.txt_password));
        // The logo arrives asynchronously, so the test waits until the image view has a drawable
        // before tapping print.
        await(() -> ((ImageView) print.findViewById(R.id.img_logo)).getDrawable() != null);
        print.findViewById(R.id.btn_print).performClick();
        // Success is judged only by Robolectric having logged something under the PrintManager
        // tag.
        assertTrue(ShadowLog.getLogsForTag("PrintManager").size() > 0);
    }
}
