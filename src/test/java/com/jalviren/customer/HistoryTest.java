/*
 * Exercises ride history and trip details against the stub backend: the completed and cancelled
 * tabs, reloads after an expired token or a slow response, row binding for other trip forms, and
 * the details screen's invoice, images, call, profile, block and favourite actions. history signs
 * in and opens the list from home; details taps a row and builds the details screen from the
 * intent the list started, waiting until its content is shown. Some tests replace the
 * /api/user/trips route with a handler that delays or fails.
 */
package com.jalviren.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.jalviren.customer.Activities.HistoryDetailsActivity;
import com.jalviren.customer.Activities.MainActivity;
import com.jalviren.customer.Activities.RideHistoryActivity;
import com.jalviren.customer.Activities.ShowProfileActivity;
import com.jalviren.customer.dialouge.BlockReasonBottomSheetFragment;
import com.jalviren.stubs.backend.Backend;
import com.jalviren.stubs.backend.Exchange;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;

public class HistoryTest extends AppTestBase {

    private RideHistoryActivity history() {
        MainActivity home = signIn();
        return open(home, R.id.btn_menu_history, RideHistoryActivity.class);
    }

    /** The list once its rows are on screen. */
    private static RecyclerView rows(RideHistoryActivity history) {
        // Waits until at least one row is on screen.
        RecyclerView list = history.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    /** Taps a row of the list and waits for the trip's details. */
    private HistoryDetailsActivity details(RideHistoryActivity history, int row) {
        // The row index counts on-screen children, not adapter items.
        rows(history).getChildAt(row).performClick();
        HistoryDetailsActivity details = Robolectric.buildActivity(HistoryDetailsActivity.class,
                next(history, HistoryDetailsActivity.class)).setup().get();
        waitFor(() -> details.findViewById(R.id.parentLayout).getVisibility() == View.VISIBLE);
        return details;
    }

    /**
     * Sets the pressed state before clicking, as a touch would.
     */
    private static void tap(CompoundButton button) {
        button.setPressed(true);
        button.performClick();
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    private static boolean shown(View screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void completedAndCancelledTrips() {
        RideHistoryActivity history = history();
        View page = history.findViewById(R.id.lay_swipe);
        // The first load shows the completed tab, so the test waits for trip TRP1001 before
        // reading the page.
        waitFor(() -> texts(page).contains("TRP1001"));
        // A row reads booking id, date, time and pickup address, each on its own line, in that
        // order.
        assertTrue(texts(page), texts(page).contains("Booking ID : TRP1001\n02 Nov 2026\n08:15 AM\n12 Harbour Street"));
        assertTrue(texts(page).contains("$24.50"));
        assertTrue(texts(page).contains("Completed"));
        // The token has expired: the cancelled list is asked for again after the refresh.
        backend.expireTokens();
        history.findViewById(R.id.tab_ride_cancel).performClick();
        // The cancelled tab shows TRP1003 only, so the completed trip must be gone from the page.
        waitFor(() -> texts(page).contains("TRP1003"));
        assertFalse(texts(page).contains("TRP1001"));
        assertTrue(texts(page).contains("Cancelled\nBooking ID : TRP1003"));
        assertTrue(texts(page).contains("$5.00"));

        // With no trips, reloading the completed tab shows errorLayout and no rows.
        user.trips.clear();
        history.findViewById(R.id.tab_ride_complete).performClick();
        waitFor(() -> shown(history.getWindow().getDecorView(), R.id.errorLayout));
        assertEquals(0, ((RecyclerView) history.findViewById(R.id.recyclerView)).getChildCount());
    }

    @Test
    public void aTimedOutLoadOfTheCancelledTabLoadsThatTabAgain() {
        RideHistoryActivity history = history();
        View page = history.findViewById(R.id.lay_swipe);
        waitFor(() -> texts(page).contains("TRP1001"));
        // Counts requests so only the first one to the trips route is slowed.
        AtomicInteger calls = new AtomicInteger();
        Backend.Handler[] trips = new Backend.Handler[1];
        // route returns the handler it replaces, kept in trips[0], so after the delay each request
        // still gets the normal trips answer; the slowed first request must end with the cancelled
        // tab loaded again, showing TRP1003 and not TRP1001.
        trips[0] = backend.route("/api/user/trips", ex -> {
            if (calls.getAndIncrement() == 0) {
                // Longer than the app's request and its one retry wait.
                pause(8000);
            }
            trips[0].handle(ex);
        });
        history.findViewById(R.id.tab_ride_cancel).performClick();
        waitFor(() -> texts(page).contains("TRP1003"));
        assertFalse(texts(page).contains("TRP1001"));
    }

    @Test
    public void rowsOfOtherFormsShowWhatTheyHold() {
        // Service type 2 becomes an assistance job, which the list binds without a drop-off.
        backend.serviceTypes.get("2").addProperty("type", "assistance");
        RideHistoryActivity history = history();
        RecyclerView list = rows(history);
        // A row of the assistance job reused for a trip shows its drop-off again.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(row, 1);
        assertFalse(shown(row.itemView, R.id.lay_drop));
        list.getAdapter().bindViewHolder(row, 0);
        assertTrue(shown(row.itemView, R.id.lay_drop) && shown(row.itemView, R.id.tv_drop));
        // A time in another form.
        user.trips.get(2).addProperty("assigned_at", "2026-11-02T08:15:00Z");
        // The cancelled tab must still list TRP1003 with its time in ISO 8601 form.
        history.findViewById(R.id.tab_ride_cancel).performClick();
        waitFor(() -> texts(list).contains("TRP1003"));
    }

    @Test
    public void anErrorThatArrivesAfterTheScreenHasClosedIsDropped() {
        // The trips route answers 500 only after half a second, by which time the history screen
        // has been destroyed.
        backend.route("/api/user/trips", ex -> {
            pause(500);
            ex.json(500, Exchange.message("Server error"));
        });
        MainActivity home = signIn();
        home.findViewById(R.id.btn_menu_history).performClick();
        // The screen is built and torn down at once; settle then lets the late error arrive, and
        // the test passes only if nothing throws.
        Robolectric.buildActivity(RideHistoryActivity.class, next(home, RideHistoryActivity.class))
                .setup().pause().stop().destroy();
        settle();
    }

    /**
     * Sleeps the calling thread, here inside route handlers, and wraps an interrupt in an
     * unchecked exception so lambdas can call it.
     */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void aTripWithoutAServiceTypeStillHasItsInvoice() {
        MainActivity home = signIn();
        // Service type 9 gives this trip a service type the screen cannot match; the invoice
        // download must still open.
        user.trips.get(0).addProperty("service_type_id", "9");
        HistoryDetailsActivity details = details(open(home, R.id.btn_menu_history, RideHistoryActivity.class), 0);
        details.findViewById(R.id.btnDownloadInvoice).performClick();
        assertEquals("https://rides.example/invoices/TRP1001.pdf", shadowOf(details).getNextStartedActivity().getDataString());
    }

    @Test
    public void tripDetailsWithTheInvoiceImagesAndCall() {
        HistoryDetailsActivity details = details(history(), 0);
        View screen = details.getWindow().getDecorView();
        String shown = texts(screen);
        // Header order: booking id, total, date, time, payment mode, vehicle type, driver.
        assertTrue(shown, shown.contains("TRP1001\n$24.50\n02 Nov 2026\n08:15 AM\nCash\nSedan\nSam Reed"));
        assertTrue(shown, shown.contains("12 Harbour Street\nDrop-off\nCentral Station"));
        // The rating 5 comes first, then the comment.
        assertTrue(shown, shown.contains("5\nFriendly driver, smooth ride"));

        // The invoice panel lists each fare part under its label, and no Surge line may appear
        // among them.
        details.findViewById(R.id.btnViewInvoice).performClick();
        String invoice = texts(details.findViewById(R.id.lnrInvoice));
        assertTrue(invoice, invoice.contains("Distance travelled\n12.4 km"));
        assertTrue(invoice, invoice.contains("Base fare\n$18.00\nDistance fare\n$8.50\nTime fare\n4.50"));
        assertTrue(invoice, invoice.contains("Tip\n$3.00\nPeak pricing 10%\n$2.00"));
        assertTrue(invoice, invoice.contains("Toll fee\n$1.50\nPromo discount\n-$1.00\nPaid from wallet\n$2.00\nVAT 5%\n$1.00\nTotal\n$24.50"));
        assertFalse(invoice, invoice.contains("Surge"));
        // Close hides the invoice panel again.
        details.findViewById(R.id.btnClose).performClick();
        assertFalse(shown(screen, R.id.lnrInvoice));

        details.findViewById(R.id.btnDownloadInvoice).performClick();
        // Download opens the invoice file link with ACTION_VIEW.
        Intent download = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://rides.example/invoices/TRP1001.pdf", download.getDataString());

        RecyclerView images = details.findViewById(R.id.recycler_view_job_img);
        // Two job images load; tapping the second opens the full-screen viewer.
        waitFor(() -> images.getChildCount() == 2);
        images.getChildAt(1).performClick();
        assertTrue(shown(screen, R.id.lay_doc_full_outside));
        details.findViewById(R.id.img_close_slider).performClick();
        assertFalse(shown(screen, R.id.lay_doc_full_outside));

        // The first tap only requests CALL_PHONE; once it is granted, the second tap places the
        // call with the driver's number as a tel: Uri.
        details.findViewById(R.id.btnCall).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(details).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(details).grantPermissions(Manifest.permission.CALL_PHONE);
        details.findViewById(R.id.btnCall).performClick();
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15550100201", call.getDataString());
    }

    @Test
    public void theDriversProfileOpensFromTheTrip() {
        HistoryDetailsActivity details = details(history(), 0);
        // The profile opens from profile_detail_layout on the details screen and shows the
        // driver's name and phone number.
        ShowProfileActivity profile = open(details, R.id.profile_detail_layout, ShowProfileActivity.class);
        String shown = texts(profile.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Sam Reed") && shown.contains("+15550100201"));
    }

    @Test
    public void aCancelledTripShowsItsGovernmentCharge() {
        // The cancellation deduction setting and the trip's government charges are switched on
        // before the cancelled tab loads, so the details show the 1.50 charge in the fixed cancel
        // section.
        backend.setting("cancellation_deduction", "1");
        RideHistoryActivity history = history();
        JsonObject charges = user.trips.get(2).getAsJsonObject("cancel_payment_details");
        charges.addProperty("government_charges_active", "1");
        charges.addProperty("government_charges", "1.50");
        history.findViewById(R.id.tab_ride_cancel).performClick();
        waitFor(() -> texts(history.findViewById(R.id.lay_swipe)).contains("TRP1003"));
        // On the cancelled tab, row 0 is TRP1003.
        HistoryDetailsActivity details = details(history, 0);
        assertTrue(texts(details.findViewById(R.id.lay_fix_govt_charge_cancel)).contains("$1.50"));
    }

    @Test
    public void blockTheDriverWithAReasonThenUnblock() {
        HistoryDetailsActivity details = details(history(), 0);
        CompoundButton block = details.findViewById(R.id.sw_block);
        assertFalse(block.isChecked());
        // Switching the block on opens the reason sheet, which is found among the activity's
        // fragments once added.
        tap(block);
        BlockReasonBottomSheetFragment[] sheets = new BlockReasonBottomSheetFragment[1];
        waitFor(() -> details.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof BlockReasonBottomSheetFragment && (sheets[0] = (BlockReasonBottomSheetFragment) f) != null));
        BlockReasonBottomSheetFragment sheet = sheets[0];
        ((EditText) sheet.requireView().findViewById(R.id.et_block_reason)).setText("Drove too fast");
        sheet.requireView().findViewById(R.id.btn_block).performClick();
        // The reason is stored under driver 101 and shown on the details screen.
        waitFor(() -> "Drove too fast".equals(user.blockedProviders.get("101")));
        assertTrue(texts(details.findViewById(R.id.lay_block_reason_view)).contains("Drove too fast"));

        // Switching off lifts the block and hides the reason view.
        tap(block);
        waitFor(() -> user.blockedProviders.isEmpty());
        assertFalse(shown(details.getWindow().getDecorView(), R.id.lay_block_reason_view));
    }

    @Test
    public void theBlockSheetClosesWhenTheScreenIsRebuilt() {
        RideHistoryActivity history = history();
        rows(history).getChildAt(0).performClick();
        ActivityController<HistoryDetailsActivity> screen = Robolectric.buildActivity(HistoryDetailsActivity.class,
                next(history, HistoryDetailsActivity.class)).setup();
        waitFor(() -> shown(screen.get().getWindow().getDecorView(), R.id.parentLayout));
        tap(screen.get().findViewById(R.id.sw_block));
        waitFor(() -> screen.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BlockReasonBottomSheetFragment));
        // recreate rebuilds the activity, after which no reason sheet may be among its fragments.
        screen.recreate();
        settle();
        assertFalse(screen.get().getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof BlockReasonBottomSheetFragment));
    }

    @Test
    public void favouriteTheDriver() {
        HistoryDetailsActivity details = details(history(), 0);
        CompoundButton favourite = details.findViewById(R.id.btn_fav_un_fav);
        assertFalse(favourite.isChecked());
        // Favouriting stores driver 101 and leaves the button checked.
        tap(favourite);
        waitFor(() -> user.favouriteProviders.contains("101"));
        assertTrue(favourite.isChecked());
    }
}
