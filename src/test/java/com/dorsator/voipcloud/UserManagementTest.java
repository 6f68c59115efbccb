package com.dorsator.voipcloud;

import static com.dorsator.voipcloud.TestSupport.await;
import static com.dorsator.voipcloud.TestSupport.open;
import static com.dorsator.voipcloud.TestSupport.row;
import static com.dorsator.voipcloud.TestSupport.rows;
import static com.dorsator.voipcloud.TestSupport.signedIn;
import static com.dorsator.voipcloud.TestSupport.text;
import static com.dorsator.voipcloud.TestSupport.type;
import static com.dorsator.voipcloud.TestSupport.unlockedHome;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;

import com.dorsator.voipcloud.activity.HomeActivity;
import com.dorsator.voipcloud.utils.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UserManagementTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshServer();
    }

    /** The list's rows once their texts are the expected ones. */
    private static RecyclerView list(View screen, int listId, int textId, String... expected) {
        final RecyclerView list = screen.findViewById(listId);
        await(() -> rows(list, textId).equals(Arrays.asList(expected)));
        return list;
    }

    @Test
    public void usersAreFilteredShownAndTheirPasswordReset() {
        signedIn("reseller1", "reseller1", "Reseller");
        View users = open(unlockedHome().get(), R.id.nav_users).getView();
        list(users, R.id.userRecycler, R.id.txt_username, "user1", "user2", "subreseller");
        row(list(users, R.id.buttonRecycler, R.id.txtButton, "All", "User", "Reseller"), 1).performClick();
        list(users, R.id.userRecycler, R.id.txt_username, "user1", "user2");
        ((SearchView) users.findViewById(R.id.searchUsers)).setQuery("2", false);
        RecyclerView list = list(users, R.id.userRecycler, R.id.txt_username, "user2");

        row(list, 0).performClick();
        AlertDialog details = await(() -> shownDialog("Sara Ahmed"));
        assertTrue(shadowOf(details).getMessage().toString().contains("Balance: 300.00"));
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String message = await(TestSupport::latestMessage);
        assertTrue(message.startsWith("New password of user2: "));

        Utilities.Prefs.clearAll(TestSupport.app());
        MainActivity signIn = Robolectric.setupActivity(MainActivity.class);
        type(signIn, R.id.txt_username, "user2");
        type(signIn, R.id.txt_password, message.substring(message.indexOf(": ") + 2));
        signIn.findViewById(R.id.btn_login).performClick();
        await(() -> Utilities.Session.getAppStatus(signIn));
    }

    private static AlertDialog shownDialog(String title) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() && title.equals(String.valueOf(shadowOf(dialog).getTitle())) ? dialog : null;
    }

    @Test
    public void aUserWithoutUsersSeesTheEmptyText() {
        signedIn("user1", "user1pass", "User");
        final View users = open(unlockedHome().get(), R.id.nav_users).getView();
        await(() -> users.findViewById(R.id.txt_empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void eachTransferItemShowsItsOwnKind() {
        signedIn("reseller1", "reseller1", "Reseller");
        HomeActivity activity = unlockedHome().get();
        View toUsers = open(activity, R.id.nav_balance_transation_out_history).getView();
        list(toUsers, R.id.transactionRecycler, R.id.txt_destination, "user1", "subreseller");
        View fromAdmin = open(activity, R.id.nav_balance_transaction_inflow_history).getView();
        RecyclerView list = list(fromAdmin, R.id.transactionRecycler, R.id.txt_source, "admin");
        assertEquals("2000.00", text(row(list, 0), R.id.txt_amount));
        assertEquals("Monthly stock", text(row(list, 0), R.id.txt_remark));
    }

    @Test
    public void noTransfersShowTheEmptyText() {
        signedIn("user2", "user2pass", "User");
        final View fromAdmin = open(unlockedHome().get(), R.id.nav_balance_transaction_inflow_history).getView();
        await(() -> fromAdmin.findViewById(R.id.txt_empty).getVisibility() == View.VISIBLE);
    }
}
