/*
 * Robolectric tests cover the upcoming-trips page on the home screen and cancelling a trip against
 * the backend stub. `upcoming` opens the page and waits until it shows rows or its error layout.
 * `cancelDialog` opens the reason dialog for an on-screen row, and `status` reads a trip's status
 * back from the user the stub holds. The tests cover the loaded list and the empty list, and
 * cancelling from a row or from the trip details. They also cover a rebound rental row, a failed
 * load, refreshing while offline and then online, and a reply that arrives after home has been
 * destroyed. Cancelled trips are checked both in `user.trips` and on screen.
 */
package com.jalviren.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalviren.customer.Activities.HistoryDetailsActivity;
import com.jalviren.customer.Activities.MainActivity;
import com.jalviren.customer.Fragments.ScheduleRideFragment;
import com.jalviren.stubs.backend.Exchange;
import com.jalviren.stubs.backend.User;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** A tall screen, so that both scheduled trips are on it. */
@Config(qualifiers = "h1200dp")
public class UpcomingTest extends AppTestBase {

    /** Home's upcoming-trips entry; returns the page once its list has loaded. */
    private static View upcoming(MainActivity home) {
        home.findViewById(R.id.btn_menu_upcoming).performClick();
        // A one-slot array lets the lambda hand back the fragment's view, because a lambda can
        // capture only effectively final locals.
        View[] page = new View[1];
        // The wait ends once a ScheduleRideFragment has a view whose list has at least one child,
        // or whose errorLayout shows. This covers both a full list and an empty one.
        waitFor(() -> home.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ScheduleRideFragment && (page[0] = f.getView()) != null
                        && (((RecyclerView) page[0].findViewById(R.id.recyclerView)).getChildCount() > 0
                        || page[0].findViewById(R.id.errorLayout).getVisibility() == View.VISIBLE)));
        return page[0];
    }

    private static String status(User user, int tripId) {
        // Trip id n is read at index n - 1 of user.trips. For example, trip 4 is index 3, which
        // the cancel tests also read directly.
        return user.trips.get(tripId - 1).get("status").getAsString();
    }

    /** Taps Cancel on a row: the reason dialog. */
    private static AlertDialog cancelDialog(View page, int row) {
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // getChildAt counts the children laid out on screen, not adapter positions. On this tall
        // screen, row 0 is TRP1004 and row 1 is TRP1005.
        list.getChildAt(row).findViewById(R.id.btnCancel).performClick();
        // The reason dialog is a framework AlertDialog, the kind that ShadowAlertDialog tracks.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void upcomingTripsThenTheEmptyList() {
        MainActivity home = signIn();
        View page = upcoming(home);
        String shown = texts(page);
        // The expected text gives the first card's fields line by line in screen order: service,
        // fare, status, booking id, date, time, pickup and drop-off.
        assertTrue(shown, shown.contains("Sedan\n$18.50\nSCHEDULED\nBooking ID:TRP1004\n20th Dec 2026\n09:30 AM\n12 Harbour Street\nDrop-off\nCity Museum\nCancel trip"));
        assertTrue(shown, shown.contains("Van\n$58.00\nSCHEDULED\nBooking ID:TRP1005\n24th Dec 2026\n06:00 PM"));

        // The test goes back, empties the user's trips and opens the page again. The page must now
        // show errorLayout and the empty message instead of rows.
        home.onBackPressed();
        user.trips.clear();
        View empty = upcoming(home);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.errorLayout).getVisibility());
        assertTrue(texts(empty).contains("No upcoming trips"));
    }

    @Test
    public void cancelWithAPresetReason() {
        MainActivity home = signIn();
        View page = upcoming(home);
        AlertDialog dialog = cancelDialog(page, 0);
        // The first preset reason is already selected when the dialog opens, so submitting without
        // a choice sends that reason.
        assertTrue(((RadioButton) dialog.findViewById(R.id.rb_reason_one)).isChecked());
        assertEquals("The driver is taking too long", ((RadioButton) dialog.findViewById(R.id.rb_reason_one)).getText().toString());
        // The token has expired: the cancel is sent again after the refresh.
        backend.expireTokens();
        dialog.findViewById(R.id.submit_btn).performClick();
        // On success the cancelled row leaves the list while the other trip stays, and the
        // progress loader is not left showing.
        waitFor(() -> home.getString(R.string.str_booking_cancel_Success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("CANCELLED", status(user, 4));
        assertEquals("The driver is taking too long", user.trips.get(3).get("cancel_reason").getAsString());
        waitFor(() -> !texts(page).contains("TRP1004"));
        assertTrue(texts(page).contains("TRP1005"));
        assertFalse(home.getProgressLoader().isShowing());
    }

    @Test
    public void anEmptyReasonIsRefused() {
        MainActivity home = signIn();
        AlertDialog dialog = cancelDialog(upcoming(home), 0);
        ((RadioButton) dialog.findViewById(R.id.rb_other)).setChecked(true);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.reason_etxt).getVisibility());
        dialog.findViewById(R.id.submit_btn).performClick();
        assertEquals(home.getString(R.string.error_cancel_reason), ShadowToast.getTextOfLatestToast());
        // The dialog stays open. After settle the trip is still SCHEDULED, which shows that no
        // cancel request went out.
        assertTrue(dialog.isShowing());
        settle();
        assertEquals("SCHEDULED", status(user, 4));
    }

    @Test
    public void cancelFromTheTripDetails() {
        MainActivity home = signIn();
        View page = upcoming(home);
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // Tapping row 1 opens the details of TRP1005. Pausing home's controller matches home going
        // behind the new activity, and resuming it later is when the list is expected to drop the
        // trip.
        list.getChildAt(1).performClick();
        homeScreen.pause();
        HistoryDetailsActivity details = Robolectric.buildActivity(HistoryDetailsActivity.class,
                next(home, HistoryDetailsActivity.class)).setup().get();
        // The details page shows parentLayout only after the trip has loaded.
        waitFor(() -> details.findViewById(R.id.parentLayout).getVisibility() == View.VISIBLE);
        String shown = texts(details.getWindow().getDecorView());
        assertTrue(shown, shown.contains("TRP1005\n$58.00\n24th Dec 2026\n06:00 PM\nCARD\nVan\nMaya Cole"));

        details.findViewById(R.id.btnCancelRide).performClick();
        // Cancelling from the details first asks for confirmation in an androidx dialog. Its
        // positive button leads to the framework reason dialog that is awaited next, and the
        // BUTTON_POSITIVE constant is shared by both dialog kinds.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) reasons.findViewById(R.id.rb_reason_two)).setChecked(true);
        reasons.findViewById(R.id.submit_btn).performClick();
        // The details screen finishes once the cancel has gone through.
        waitFor(details::isFinishing);
        assertEquals("CANCELLED", status(user, 5));
        assertEquals("My plans changed", user.trips.get(4).get("cancel_reason").getAsString());
        // Back on home, the list no longer holds it.
        homeScreen.resume();
        waitFor(() -> !texts(page).contains("TRP1005"));
        assertTrue(texts(page).contains("TRP1004"));
    }

    @Test
    public void aRentalRowReusedForATripShowsItsDropOff() {
        // Service type "2" is marked as rental before the list loads. One holder is bound to row
        // 1, which hides lay_drop, and then rebound to row 0, which must show the drop-off views
        // again.
        backend.serviceTypes.get("2").addProperty("type", "rental");
        View page = upcoming(signIn());
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // Driving the adapter directly, outside the list's own recycling, lets a single holder
        // receive both bindings in turn.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 1);
        assertEquals(View.GONE, row.itemView.findViewById(R.id.lay_drop).getVisibility());
        list.getAdapter().bindViewHolder(row, 0);
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.lay_drop).getVisibility());
        assertEquals(View.VISIBLE, row.itemView.findViewById(R.id.tv_drop).getVisibility());
    }

    @Test
    public void aFailedLoadEndsTheShimmer() {
        // The upcoming-trips request now answers 500 with a message, and the page is expected to
        // toast that message.
        backend.route("/api/user/upcoming/trips", ex -> ex.json(500, Exchange.message("Server error")));
        MainActivity home = signIn();
        home.findViewById(R.id.btn_menu_upcoming).performClick();
        waitFor(() -> "Server error".equals(ShadowToast.getTextOfLatestToast()));
        // The shimmer view's root view is the page that holds it, and it is used to look the
        // shimmer up again.
        View page = home.findViewById(R.id.lay_booking_history_shimmer).getRootView();
        assertEquals(View.GONE, page.findViewById(R.id.lay_booking_history_shimmer).getVisibility());
    }

    @Test
    public void openedOfflineThenPulledToRefreshOnline() throws Exception {
        MainActivity home = signIn();
        ConnectivityManager network = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current online network info is kept so that it can be restored later.
        NetworkInfo online = network.getActiveNetworkInfo();
        // A DISCONNECTED Wi-Fi network makes the device appear offline while the page opens.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        home.findViewById(R.id.btn_menu_upcoming).performClick();
        settle();
        SwipeRefreshLayout swipe = home.findViewById(R.id.lay_swipe);
        // Pulled while still offline: the spinner stops.
        swipe.setRefreshing(true);
        // The listener that the page set on the layout is read from its private field, so a
        // refresh can be run without a swipe gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener refresh = (SwipeRefreshLayout.OnRefreshListener) listener.get(swipe);
        refresh.onRefresh();
        // A pull while offline must still stop the spinner.
        assertFalse(swipe.isRefreshing());
        // Back online: the pull loads the list.
        shadowOf(network).setActiveNetworkInfo(online);
        swipe.setRefreshing(true);
        refresh.onRefresh();
        // Once back online, the same pull loads the list and also stops the spinner.
        waitFor(() -> texts(swipe).contains("TRP1005"));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aListThatArrivesAfterHomeHasClosedIsDropped() {
        // The list reply is delayed by 500 ms, so home is destroyed before the reply arrives.
        backend.route("/api/user/upcoming/trips", ex -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ex.json(200, new JsonArray());
        });
        MainActivity home = signIn();
        home.findViewById(R.id.btn_menu_upcoming).performClick();
        // Idling runs the tap's main-thread work, so the request is under way before home is
        // paused, stopped and destroyed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        homeScreen.pause().stop().destroy();
        // No assertion follows: the test passes if settling while the late reply is handled throws
        // nothing.
        settle();
    }
}
