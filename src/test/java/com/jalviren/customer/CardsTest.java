/*
 * Drives the saved-cards screen under Robolectric against the stub backend. Each test signs in,
 * opens the cards screen from the home menu, acts on its views, then checks both the screen and
 * the stub user's card list. Adding a card runs through the add-card screen built from the intent
 * the cards screen started, and its result is handed back by hand so the list reloads.
 * openCardsWith seeds user.cards before the screen opens, so the first load already returns them.
 */
package com.jalviren.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.jalviren.customer.Activities.AddCardActivity;
import com.jalviren.customer.Activities.MainActivity;
import com.jalviren.customer.Activities.ManageCardActivity;
import com.jalviren.customer.Models.CardInfo;
import com.jalviren.stubs.backend.Card;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CardsTest extends AppTestBase {

    /**
     * Opens the screen with no cards seeded; settle runs before returning so tests read the screen
     * after its first load.
     */
    private ManageCardActivity openCards() {
        ManageCardActivity cards = open(signIn(), R.id.btn_menu_cards, ManageCardActivity.class);
        settle();
        return cards;
    }

    /**
     * Waits until more than position rows are laid out, so getChildAt does not hand back null for
     * a row still loading; position counts on-screen children, not adapter items.
     */
    private static View row(ManageCardActivity cards, int position) {
        ListView list = cards.findViewById(R.id.payment_list_view);
        waitFor(() -> list.getChildCount() > position);
        return list.getChildAt(position);
    }

    @Test
    public void noCardsShowsEmptyStateAndCashCanBePicked() {
        ManageCardActivity cards = openCards();
        assertEquals(View.VISIBLE, cards.findViewById(R.id.lay_no_card).getVisibility());
        assertTrue(texts(cards.getWindow().getDecorView()).contains("No cards saved yet"));

        // Choosing cash finishes the screen with RESULT_OK and a CardInfo under card_info whose
        // last four reads CASH, which is how a caller tells cash apart from a card.
        cards.findViewById(R.id.cash_layout).performClick();
        assertTrue(cards.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cards).getResultCode());
        CardInfo info = (CardInfo) shadowOf(cards).getResultIntent().getSerializableExtra("card_info");
        assertEquals("CASH", info.getLastFour());
    }

    @Test
    public void addCardIsCheckedStoredAndListed() {
        ManageCardActivity cards = openCards();
        cards.findViewById(R.id.addCard).performClick();
        // The add screen is built by hand from the intent the cards screen started, so both
        // activities stay alive and the add result can be fed back later.
        Intent request = next(cards, AddCardActivity.class);
        AddCardActivity add = Robolectric.buildActivity(AddCardActivity.class, request).setup().get();

        ((EditText) add.findViewById(R.id.et_card_number)).setText("4242 4242 4242 4241");
        ((EditText) add.findViewById(R.id.et_card_expiry)).setText("12/40");
        ((EditText) add.findViewById(R.id.et_card_cvc)).setText("123");
        // First attempt: expiry and CVC are acceptable and the number ends in 1 instead of 2, so
        // only the number can fail.
        add.findViewById(R.id.btn_add_card).performClick();
        assertEquals("Please enter a valid card number", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_card_number)).setText("4242 4242 4242 4242");
        ((EditText) add.findViewById(R.id.et_card_expiry)).setText("12/20");
        // With the number corrected, only the 12/20 expiry is left to fail, and the toast names
        // the date format.
        add.findViewById(R.id.btn_add_card).performClick();
        assertEquals("Please enter a valid expiry date (MM/YY)", ShadowToast.getTextOfLatestToast());

        ((EditText) add.findViewById(R.id.et_card_expiry)).setText("12/40");
        add.findViewById(R.id.btn_add_card).performClick();
        // Once the form passes, the add screen finishes after storing the card, which then appears
        // in user.cards with its brand and last four.
        waitFor(add::isFinishing);
        assertEquals(1, user.cards.size());
        assertEquals("Visa", user.cards.get(0).brand);
        assertEquals("4242", user.cards.get(0).lastFour);

        // Robolectric does not route results between the two separately built activities on its
        // own, so the add result is delivered here; the list then shows Visa XXXX-4242 and hides
        // the empty state.
        shadowOf(cards).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        waitFor(() -> texts(cards.getWindow().getDecorView()).contains("Visa XXXX-4242"));
        assertEquals(View.GONE, cards.findViewById(R.id.lay_no_card).getVisibility());
    }

    @Test
    public void tappedCardBecomesDefault() {
        ManageCardActivity cards = openCardsWith("1111", "2222");
        // Tapping the default card changes nothing; the other card tapped next becomes the default.
        row(cards, 0).performClick();
        // settle gives any request the tap started time to finish, so the check that card 0 is
        // still default is meaningful.
        settle();
        assertTrue(user.cards.get(0).isDefault);
        row(cards, 1).performClick();
        // The switch is asynchronous: wait for card 1 to become default on the backend, then check
        // card 0 lost the flag, so only one card is default.
        waitFor(() -> user.cards.get(1).isDefault);
        assertFalse(user.cards.get(0).isDefault);
        // The row's default marker changes only after the list reloads, so this waits as well.
        waitFor(() -> row(cards, 1).findViewById(R.id.tv_card_default).getVisibility() == View.VISIBLE);
    }

    @Test
    public void cardIsDeletedAfterConfirm() {
        ManageCardActivity cards = openCardsWith("1111");
        // The delete icon asks first; only the dialog's positive button removes the card.
        row(cards, 0).findViewById(R.id.img_del).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> user.cards.isEmpty());
        waitFor(() -> cards.findViewById(R.id.lay_no_card).getVisibility() == View.VISIBLE);
    }

    /** Signs in, gives the user saved cards (the first is the default) and opens the cards screen. */
    private ManageCardActivity openCardsWith(String... lastFours) {
        // Cards are added after sign-in but before the screen opens, so its first load returns
        // them; ids run card_t0, card_t1 and so on.
        MainActivity home = signIn();
        for (int i = 0; i < lastFours.length; i++) {
            Card card = new Card("card_t" + i, "Visa", lastFours[i]);
            // Only index 0 is default: openCardsWith("1111", "2222") makes 1111 default and 2222
            // not.
            card.isDefault = i == 0;
            user.cards.add(card);
        }
        ManageCardActivity cards = open(home, R.id.btn_menu_cards, ManageCardActivity.class);
        settle();
        return cards;
    }
}
