/*
 * Tests the purchase history screen: its kind buttons, the empty state, the date filter dialog,
 * and viewing, sharing and printing a bought card. Each test reseeds the server and signs in an
 * account whose seeded purchases give the brands asserted. Every button press or filter reloads
 * from the server, so rows are read through purchases, which waits until the list matches.
 */
package com.dorsator.voipcloud;

import static com.dorsator.voipcloud.TestSupport.await;
import static com.dorsator.voipcloud.TestSupport.open;
import static com.dorsator.voipcloud.TestSupport.row;
import static com.dorsator.voipcloud.TestSupport.rows;
import static com.dorsator.voipcloud.TestSupport.shown;
import static com.dorsator.voipcloud.TestSupport.signedIn;
import static com.dorsator.voipcloud.TestSupport.text;
import static com.dorsator.voipcloud.TestSupport.unlockedHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;

import com.dorsator.voipcloud.activity.HomeActivity;
import com.dorsator.voipcloud.fragment.PrintFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHistoryTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
    }

    /** The history's rows once they are the expected brands. */
    private static RecyclerView purchases(final View history, String... expected) {
        // Waits until each row's txt_name equals expected, in order; the list is re-read on every
        // idle of the looper.
        final RecyclerView list = history.findViewById(R.id.recyclerPurchase);
        await(() -> rows(list, R.id.txt_name).equals(Arrays.asList(expected)));
        return list;
    }

    /**
     * Taps the kind button at that index: 0 is VOIP, 1 is DATA CARD, 2 is RECHARGE, as the first
     * test asserts.
     */
    private static void press(View history, int button) {
        row((RecyclerView) history.findViewById(R.id.buttonRecycler), button).performClick();
    }

    @Test
    public void historyListsEachKindsPurchasesOrSaysThereAreNone() {
        signedIn("user2", "user2pass", "User");
        final View history = open(unlockedHome().get(), R.id.nav_purchase_history).getView();
        assertEquals(Arrays.asList("VOIP", "DATA CARD", "RECHARGE"), rows((RecyclerView) history.findViewById(R.id.buttonRecycler), R.id.txtButton));
        // The list shown on opening has no purchases for user2, so the empty text shows.
        await(() -> history.findViewById(R.id.txt_empty_card).getVisibility() == View.VISIBLE);
        press(history, 2);
        RecyclerView list = purchases(history, "Jazz 100 Rs");
        // A recharge purchase shows Rcard as its type.
        assertEquals("Rcard", text(row(list, 0), R.id.txt_type));
        // The empty text hides once rows arrive.
        assertEquals(View.GONE, history.findViewById(R.id.txt_empty_card).getVisibility());
    }

    @Test
    public void filterFromAPickedDayListsThatKindsPurchasesUpToToday() {
        signedIn("reseller1", "reseller1", "Reseller");
        View history = open(unlockedHome().get(), R.id.nav_purchase_history).getView();
        // On opening, reseller1's VOIP purchases are listed as Gamma Mini, then Alpha Talk.
        purchases(history, "Gamma Mini", "Alpha Talk");

        history.findViewById(R.id.fab_filter).performClick();
        AlertDialog filter = ShadowAlertDialog.getLatestAlertDialog();
        // Filtering before a from date is picked is refused with a toast.
        filter.findViewById(R.id.btn_filter).performClick();
        assertEquals("Invalid date range", ShadowToast.getTextOfLatestToast());

        history.findViewById(R.id.fab_filter).performClick();
        filter = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the from field opens a date picker as the new latest dialog.
        filter.findViewById(R.id.layout_from).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        LocalDate from = LocalDate.now().minusDays(10);
        ((DatePicker) picker.findViewById(R.id.add_MV_date)).updateDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
        picker.findViewById(R.id.btnOk).performClick();
        // txt_from shows day-month-year without zero padding, so 5 March is written as 5-3
        // followed by the year.
        assertEquals(from.getDayOfMonth() + "-" + from.getMonthValue() + "-" + from.getYear(), text(filter.getWindow().getDecorView(), R.id.txt_from));
        filter.findViewById(R.id.btn_filter).performClick();
        // Only Gamma Mini was bought between the picked day and today.
        purchases(history, "Gamma Mini");

        // While a filter is on, the button clears it instead of opening the dialog, and the full
        // list returns.
        history.findViewById(R.id.fab_filter).performClick();
        purchases(history, "Gamma Mini", "Alpha Talk");
    }

    @Test
    public void boughtCardIsViewedSharedAndPrinted() {
        signedIn("reseller1", "reseller1", "Reseller");
        final HomeActivity activity = unlockedHome().get();
        View history = open(activity, R.id.nav_purchase_history).getView();
        press(history, 1);
        final RecyclerView list = purchases(history, "Zong 1 GB 30 Days");

        row(list, 0).findViewById(R.id.btn_view).performClick();
        // The card dialog opens after the card loads; cardDialog identifies it by its cardDesign
        // view.
        AlertDialog card = await(() -> cardDialog());
        View view = card.getWindow().getDecorView();
        // Brand, size and validity are split over separate views: Zong 1 GB 30 Days becomes Zong,
        // 1, GB, 30 and Days.
        assertEquals(Arrays.asList("Zong", "1", "GB", "30", "Days"), Arrays.asList(text(view, R.id.txt_brand),
                text(view, R.id.txt_size_value), text(view, R.id.txt_size_unit),
                text(view, R.id.txt_validity_value), text(view, R.id.txt_validity_unit)));
        assertEquals("Zong monthly data", text(view, R.id.txt_password));
        // The card number is kept so it can be compared with the print screen later.
        String number = text(view, R.id.txt_username);

        // Share writes the card image to images/card.png in the cache dir and shares it through
        // the FileProvider authority asserted below.
        view.findViewById(R.id.btnShare).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dorsator.voipcloud.oliveMpay.fileprovider", uri.getAuthority());
        assertTrue(new File(activity.getCacheDir(), "images/card.png").length() > 0);

        // A second view opens a new card dialog, this time for printing.
        row(list, 0).findViewById(R.id.btn_view).performClick();
        await(() -> cardDialog()).findViewById(R.id.btnPrint).performClick();
        View print = shown(activity).getView();
        assertTrue(shown(activity) instanceof PrintFragment);
        // The print screen shows the same number that the card dialog showed.
        assertEquals(number, text(print, R.id.txt_card_number));
    }

    /** The card dialog once it shows. */
    private static AlertDialog cardDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null while the latest dialog is a different one or not yet showing, so await keeps
        // polling.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.cardDesign) != null ? dialog : null;
    }
}
