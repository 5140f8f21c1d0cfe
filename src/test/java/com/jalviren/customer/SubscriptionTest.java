/*
 * Robolectric tests cover the subscription screen, from the list of packages through subscribing
 * and cancelling, against the backend stub. `openSubscription` waits until the package list is
 * drawn. `subscribe` selects a row, presses Subscribe and accepts the confirmation dialog through
 * `confirm`. The tests change `user` (trial date, cards) and `backend` (packages, billing, tokens)
 * to reach each branch. They then check toasts, the visibility of views and the stored
 * subscription fields.
 */
package com.jalviren.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalviren.customer.Activities.MainActivity;
import com.jalviren.customer.Activities.ManageCardActivity;
import com.jalviren.customer.Activities.subscription.SubscriptionActivity;
import com.jalviren.stubs.backend.Card;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;

public class SubscriptionTest extends AppTestBase {

    private SubscriptionActivity openSubscription(MainActivity home) {
        SubscriptionActivity subs = open(home, R.id.btn_menu_subscription, SubscriptionActivity.class);
        // The test waits for lay_sub to show, then idles the main looper for 100 ms. That lets the
        // rows exist for findViewHolderForAdapterPosition.
        waitFor(() -> subs.findViewById(R.id.lay_sub).getVisibility() == View.VISIBLE);
        // The list draws its rows on the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return subs;
    }

    /** Taps the package at the position, presses Subscribe and confirms. */
    private static void subscribe(SubscriptionActivity subs, int position) {
        RecyclerView list = subs.findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition gives null for a row that has not been laid out, so the
        // list must have been opened through openSubscription first.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        subs.findViewById(R.id.btn_subscribe).performClick();
        confirm();
    }

    /**
     * Presses the positive button of the most recent dialog. The dialog must be an androidx
     * AlertDialog, or the cast throws.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void list() {
        MainActivity home = signIn();
        // This is set after sign-in but before the screen opens, so the trial end date is in place
        // when the page loads.
        user.trialUntil = LocalDate.now().plusDays(7);
        SubscriptionActivity subs = openSubscription(home);
        String shown = texts(subs.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Basic\n$9.99\n") && shown.contains("Plus\n$19.99\n"));
        // The adapter holds three packages, though only Basic and Plus are checked by their text.
        assertEquals(3, ((RecyclerView) subs.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertTrue(shown, shown.contains("Your free trial ends on " + user.trialUntil));
        // With no active subscription, the cancel button stays hidden.
        assertEquals(View.GONE, subs.findViewById(R.id.btn_cancel).getVisibility());

        subs.findViewById(R.id.tv_change_card).performClick();
        next(subs, ManageCardActivity.class);

        // The packages are emptied and onRefresh is called by hand, with the spinner set as a real
        // pull would set it. The reload then comes back empty, and errorLayout takes the list's
        // place.
        backend.packages.clear();
        ((SwipeRefreshLayout) subs.findViewById(R.id.lay_swipe)).setRefreshing(true);
        subs.onRefresh();
        waitFor(() -> subs.findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, subs.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void subscribeWithoutCardOpensCards() {
        SubscriptionActivity subs = openSubscription(signIn());
        subscribe(subs, 0);
        next(subs, ManageCardActivity.class);
        // With no card on file, subscribing sends the user to the cards screen with this toast and
        // stores nothing.
        assertEquals("Please add a card to subscribe.", ShadowToast.getTextOfLatestToast());
        assertNull(user.subscription);
    }

    @Test
    public void subscribePaidThenCancel() {
        MainActivity home = signIn();
        // Because a card is on file, subscribing goes to billing instead of the cards screen. The
        // billing the stub starts with declines it.
        user.cards.add(new Card("1", "Visa", "4242"));
        SubscriptionActivity subs = openSubscription(home);
        subscribe(subs, 1);
        waitFor(() -> "The payment was declined.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(user.subscription);

        // From here on, billing accepts every user, amount and item.
        backend.billing = (userId, amount, what) -> true;
        // The token has expired: the subscription is sent again after the refresh.
        backend.expireTokens();
        subscribe(subs, 1);
        waitFor(() -> subs.findViewById(R.id.btn_cancel).getVisibility() == View.VISIBLE);
        assertEquals("Subscribed to Plus.", ShadowToast.getTextOfLatestToast());
        // Position 1 is Plus, which is stored on the user as subscription 2.
        assertEquals(Integer.valueOf(2), user.subscription);
        // Idling again lets the list redraw, so the chosen package's row shows its radio button
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView list = subs.findViewById(R.id.recyclerView);
        assertTrue(((RadioButton) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_radio)).isChecked());

        subs.findViewById(R.id.btn_cancel).performClick();
        confirm();
        // A confirmed cancel hides the cancel button and clears both the subscription and its end
        // date.
        waitFor(() -> subs.findViewById(R.id.btn_cancel).getVisibility() == View.GONE);
        assertEquals("Your subscription is cancelled.", ShadowToast.getTextOfLatestToast());
        assertNull(user.subscription);
        assertNull(user.subscriptionUntil);
    }
}
