/*
 * Robolectric tests that drive ButtonAdapter, CardsAdapter and UserAdapter through a real
 * RecyclerView and check what the rows show after taps and filters. Each adapter gets a null
 * fragment, so the tests exercise the adapters without a hosting screen.
 */
package com.dorsator.voipcloud;

import static com.dorsator.voipcloud.TestSupport.app;
import static com.dorsator.voipcloud.TestSupport.row;
import static com.dorsator.voipcloud.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.dorsator.voipcloud.adapter.ButtonAdapter;
import com.dorsator.voipcloud.adapter.CardsAdapter;
import com.dorsator.voipcloud.adapter.UserAdapter;
import com.dorsator.voipcloud.fragment.CardsFragment;
import com.dorsator.voipcloud.fragment.UsersFragment;
import com.dorsator.voipcloud.model.Card;
import com.dorsator.voipcloud.model.CustomButton;
import com.dorsator.voipcloud.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

    /**
     * Without a layout manager a RecyclerView lays out no children, so the row helpers would find
     * nothing.
     */
    private static RecyclerView listOf(RecyclerView.Adapter adapter) {
        RecyclerView list = new RecyclerView(app());
        list.setLayoutManager(new LinearLayoutManager(app()));
        list.setAdapter(adapter);
        return list;
    }

    /**
     * With VOIP selected at the start, a tap on the third row must leave RECHARGE as the only
     * selected button.
     */
    @Test
    public void tappingAButtonSelectsOnlyItAndTappingTheSelectedOneDoesNothing() {
        List<CustomButton> buttons = new ArrayList<>();
        for (String name : new String[]{"VOIP", "DATA CARD", "RECHARGE"}) {
            CustomButton button = new CustomButton();
            button.setName(name);
            button.setSelected(name.equals("VOIP"));
            buttons.add(button);
        }
        RecyclerView list = listOf(new ButtonAdapter(buttons, app(), (CardsFragment) null));
        row(list, 2).performClick();
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(buttons.get(0).isSelected(),
                buttons.get(1).isSelected(), buttons.get(2).isSelected()));
        assertEquals("RECHARGE", buttons.get(2).getName());

        // assertSame checks identity, so a second tap on the selected button must not put a new
        // object in its place.
        CustomButton selected = buttons.get(2);
        row(list, 2).performClick();
        assertSame(selected, buttons.get(2));
    }

    @Test
    public void cardsFilterByBrandIgnoringCaseAndEmptyTextRestoresAll() {
        List<Card> cards = new ArrayList<>();
        for (String brand : new String[]{"Cab", "ABC", "Xyz"}) {
            Card card = new Card();
            card.setBrand_name(brand);
            cards.add(card);
        }
        CardsAdapter adapter = new CardsAdapter(cards, app(), "VOIP", (CardsFragment) null);
        RecyclerView list = listOf(adapter);
        // "aB" matches as a substring, ignoring case: "Cab" contains "ab" and "ABC" contains "AB",
        // while "Xyz" is dropped.
        adapter.filter("aB");
        assertEquals(Arrays.asList("Cab", "ABC"), rows(list, R.id.txt_brand));
        adapter.filter("");
        assertEquals(Arrays.asList("Cab", "ABC", "Xyz"), rows(list, R.id.txt_brand));
        // The source list still holds three cards, so filtering narrows what is shown without
        // removing anything from the list passed in.
        assertEquals(3, cards.size());
    }

    @Test
    public void usersFilterByTypeAndByUsernameNotName() {
        List<User> users = new ArrayList<>();
        String[][] rows = {{"Anna", "ann1", "User"}, {"Bob", "bob", "User"}, {"Annex Shop", "shop", "Reseller"},
                {"Xavier", "annie", "Reseller"}};
        for (String[] row : rows) {
            User user = new User();
            user.setName(row[0]);
            user.setUsername(row[1]);
            user.setType(row[2]);
            users.add(user);
        }
        UserAdapter adapter = new UserAdapter(users, (UsersFragment) null);
        RecyclerView list = listOf(adapter);
        // "Annex Shop" has a name containing "Ann" but the username "shop", so its absence shows
        // that matching uses the username; ann1 and annie stay in input order.
        adapter.filter("ANN", "All");
        assertEquals(Arrays.asList("ann1", "annie"), rows(list, R.id.txt_username));
        // annie matches the text but is a Reseller, so only ann1 is left.
        adapter.filter("ann", "User");
        assertEquals(Arrays.asList("ann1"), rows(list, R.id.txt_username));
        // Empty text with Reseller keeps every reseller, in the original order.
        adapter.filter("", "Reseller");
        assertEquals(Arrays.asList("shop", "annie"), rows(list, R.id.txt_username));
        // Empty text with All restores all four rows.
        adapter.filter("", "All");
        assertEquals(Arrays.asList("ann1", "bob", "shop", "annie"), rows(list, R.id.txt_username));
    }
}
