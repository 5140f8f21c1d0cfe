/*
 * Books rides from home against the stub backend and follows the drivers' offers, fare raises and
 * the closing rating. Each test signs in, pauses Robolectric's choreographer and then moves the
 * clock itself: await advances it 20 ms before every check, lapse advances it 11 s so the offer
 * countdowns end, and nextStatusCheck lets home's 3 s status poll run and its answer arrive.
 * offerFare and book drive the fare card and wait for three offers, and ride reads the backend's
 * first ride to compare fares, offers, status and rating.
 */
package com.jalviren.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import com.jalviren.customer.Activities.HistoryDetailsActivity;
import com.jalviren.customer.Activities.MainActivity;
import com.jalviren.customer.Activities.RideHistoryActivity;
import com.jalviren.stubs.backend.BookingRoutes;
import com.jalviren.stubs.backend.Exchange;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

public class BookingTest extends AppTestBase {

    /** Home's offer card with the backend's estimate: a fare typed and accepted. */
    private static void offerFare(MainActivity home, String fare) {
        // The offer card appears only after the backend's estimate arrives.
        await(() -> home.findViewById(R.id.lay_offer_fare).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.offerFareTv).performClick();
        ((EditText) home.findViewById(R.id.suggestAmountEt)).setText(fare);
        home.findViewById(R.id.doneFareBtn).performClick();
    }

    /** Books a ride at the fare and waits for the drivers' offers on home. */
    private RecyclerView book(MainActivity home, String fare) {
        offerFare(home, fare);
        RecyclerView offers = home.findViewById(R.id.driverOfferRv);
        // Three offers must be in the adapter, and at least two rows laid out, because tests read
        // the rows at positions 0 and 1.
        await(() -> offers.getAdapter().getItemCount() == 3 && offers.getChildCount() > 1);
        return offers;
    }

    /**
     * Waits while frames run 20 ms apart. Robolectric's choreographer would otherwise run each
     * frame at once with the clock advanced, and the offers' 10 s countdowns would end at once.
     */
    private static void await(BooleanSupplier condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Runs frames 20 ms apart for 11 s of clock: the offers' 10 s countdowns end. */
    private static void lapse() {
        // 550 steps of 20 ms give 11,000 ms, one second past the 10 s countdown.
        for (int i = 0; i < 550; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Lets home's status check run once more and the answer arrive. */
    private static void nextStatusCheck() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The poll is sent when the clock moves; settle then gives its answer time to reach the
        // looper.
        settle();
    }

    private BookingRoutes.Ride ride() {
        // Each test books one ride, which the backend keeps under id "1".
        return backend.rides.get("1");
    }

    @Test
    public void fareBelowTheMinimumShowsTheRecommendation() {
        MainActivity home = signIn();
        ShadowChoreographer.setPaused(true);
        // 30 is below the minimum, so instead of booking, the card shows the recommended 40.00 on
        // both the hint and the done button.
        offerFare(home, "30");
        assertEquals(View.VISIBLE, home.findViewById(R.id.recommFareLay).getVisibility());
        assertTrue(texts(home.findViewById(R.id.recomRiseTv)).contains("40.00"));
        assertTrue(texts(home.findViewById(R.id.doneFareBtn)).contains("40.00"));
        settle();
        // Nothing is booked until the recommendation is accepted with a second click.
        assertTrue(backend.rides.isEmpty());
        home.findViewById(R.id.doneFareBtn).performClick();
        await(() -> ride() != null);
        assertEquals(40.0, ride().fare, 0);
    }

    @Test
    public void offersAreShownAndOneIsAccepted() {
        MainActivity home = signIn();
        ShadowChoreographer.setPaused(true);
        RecyclerView offers = book(home, "45");
        assertTrue(texts(offers.getChildAt(0)).contains("Omar Haddad"));
        // Rows follow the backend's order, with Omar Haddad first and an offer of 49.50 second.
        assertTrue(texts(offers.getChildAt(1)).contains("49.50"));
        offers.getChildAt(1).findViewById(R.id.declineOfferBtn).performClick();
        // Declining removes the offer both in the backend, leaving 2, and in the list.
        await(() -> ride().offers.size() == 2);
        assertEquals(2, offers.getAdapter().getItemCount());
        offers.getChildAt(0).findViewById(R.id.acceptOfferBtn).performClick();
        await(() -> ride().status.equals("ACCEPTED"));
        assertEquals("Omar Haddad", ride().acceptedOffer.get("name").getAsString());
        // Accepting clears the whole offer list on home.
        assertEquals(0, offers.getAdapter().getItemCount());
    }

    @Test
    public void lapsedOffersLeaveTheListAndAreDeclined() {
        MainActivity home = signIn();
        ShadowChoreographer.setPaused(true);
        RecyclerView offers = book(home, "45");
        // One offer is declined by hand; the other two are left to run out.
        offers.getChildAt(1).findViewById(R.id.declineOfferBtn).performClick();
        lapse();
        // Offers that lapse are declined to the backend as well, so none remain there.
        await(() -> ride().offers.isEmpty());
        assertEquals(0, offers.getAdapter().getItemCount());
    }

    @Test
    public void afterAnAcceptTheOtherOffersSendNoDecline() {
        MainActivity home = signIn();
        ShadowChoreographer.setPaused(true);
        List<String> declined = new CopyOnWriteArrayList<>();
        // Replaces the backend's decline route to record every offer id the app declines.
        backend.route("/api/user/decline-offer", ex -> {
            declined.add(ex.param("offer_id"));
            ex.json(200, Exchange.message("Offer declined"));
        });
        book(home, "45").getChildAt(0).findViewById(R.id.acceptOfferBtn).performClick();
        await(() -> ride().status.equals("ACCEPTED"));
        lapse();
        settle();
        // After the accept, the countdowns that run out send no decline requests.
        assertEquals(Collections.emptyList(), declined);
    }

    @Test
    public void raisingTheFareBringsNewOffers() {
        // This setting makes the fare field editable, which the focus check confirms.
        backend.setting("custom_amount_driver", "1");
        MainActivity home = signIn();
        ShadowChoreographer.setPaused(true);
        RecyclerView offers = book(home, "45");
        EditText fare = home.findViewById(R.id.currentFareTv);
        assertEquals("45.00", fare.getText().toString());
        assertTrue(fare.isFocusable());
        home.findViewById(R.id.incFareBtn).performClick();
        home.findViewById(R.id.incFareBtn).performClick();
        home.findViewById(R.id.decFareBtn).performClick();
        // Each step is 5.00: 45 goes to 50, then 55, then back to 50.
        assertEquals("50.00", fare.getText().toString());
        fare.setText("0");
        // A fare of 0 is not sent, and the backend keeps 45.
        home.findViewById(R.id.raiseFareBtn).performClick();
        settle();
        assertEquals(45.0, ride().fare, 0);
        fare.setText("50.00");
        home.findViewById(R.id.raiseFareBtn).performClick();
        await(() -> ride().fare == 50.0);
        nextStatusCheck();
        // The status check brings three new offers on top of the three earlier ones, six in all.
        await(() -> offers.getAdapter().getItemCount() == 6);
        // Still searching: the raise panel is back with the raised fare, and an earlier offer can
        // still be taken.
        assertEquals(View.VISIBLE, home.findViewById(R.id.lay_raise_fare).getVisibility());
        assertEquals("50.00", fare.getText().toString());
        offers.getChildAt(0).findViewById(R.id.acceptOfferBtn).performClick();
        await(() -> ride().status.equals("ACCEPTED"));
        assertEquals("Omar Haddad", ride().acceptedOffer.get("name").getAsString());
        // Taking an offer made at the first fare leaves the backend's fare at 45.0 again.
        assertEquals(45.0, ride().fare, 0);
    }

    @Test
    public void aRaiseIsSentAgainAfterTheTokenIsRefreshed() {
        MainActivity home = signIn();
        ShadowChoreographer.setPaused(true);
        book(home, "45");
        // The raise meets an expired token, and the backend's fare reaches 50 only if the raise is
        // sent again after the refresh.
        backend.expireTokens();
        home.findViewById(R.id.incFareBtn).performClick();
        home.findViewById(R.id.raiseFareBtn).performClick();
        await(() -> ride().fare == 50.0);
    }

    @Test
    public void aRaiseThatTheServerFailsShowsTheGenericMessage() {
        // Answers the raise with a 500 and an HTML body instead of JSON.
        backend.route("/api/user/update-offer", ex -> ex.send(500, "text/html", "<html>Server error</html>".getBytes()));
        MainActivity home = signIn();
        ShadowChoreographer.setPaused(true);
        book(home, "45");
        home.findViewById(R.id.incFareBtn).performClick();
        home.findViewById(R.id.raiseFareBtn).performClick();
        // The generic error text can show anywhere in the window, so the whole view tree is
        // searched, and the fare stays at 45.
        await(() -> texts(home.getWindow().getDecorView()).contains(home.getString(R.string.something_went_wrong)));
        assertEquals(45.0, ride().fare, 0);
    }

    @Test
    public void aRatingWithAnImageReachesTheBackendAndTheHistory() throws Exception {
        MainActivity home = signIn();
        ShadowChoreographer.setPaused(true);
        book(home, "45").getChildAt(0).findViewById(R.id.acceptOfferBtn).performClick();
        await(() -> ride().status.equals("ACCEPTED"));
        nextStatusCheck();
        // Two polls run after the accept before the rating panel is shown.
        nextStatusCheck();
        await(() -> home.findViewById(R.id.lnrRateProvider).getVisibility() == View.VISIBLE);
        shadowOf(home).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        RecyclerView slots = home.findViewById(R.id.recycler_view_job_img);
        await(() -> slots.getChildCount() == 3);
        pickImage(home, slots, 0);
        pickImage(home, slots, 1);
        // Two images are picked and the second is deleted, so only one reaches the backend.
        slot(slots, 1).findViewById(R.id.img_del).performClick();
        ((RatingBar) home.findViewById(R.id.ratingProviderRate)).setRating(4);
        ((EditText) home.findViewById(R.id.txtComments)).setText("Smooth ride");
        home.findViewById(R.id.btnSubmitReview).performClick();
        await(() -> ride().rating == 4);
        assertEquals("Smooth ride", ride().comment);
        assertEquals(1, ride().images.size());
        await(() -> home.findViewById(R.id.lnrRateProvider).getVisibility() == View.GONE);

        RideHistoryActivity history = open(home, R.id.btn_menu_history, RideHistoryActivity.class);
        // History is ready once the ride's booking id appears in its list.
        await(() -> texts(history.getWindow().getDecorView()).contains("TRP1006"));
        ((RecyclerView) history.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        HistoryDetailsActivity details = Robolectric.buildActivity(HistoryDetailsActivity.class,
                next(history, HistoryDetailsActivity.class)).setup().get();
        // The details show the rating and the comment on consecutive lines.
        await(() -> texts(details.getWindow().getDecorView()).contains("4\nSmooth ride"));
        assertTrue(texts(details.getWindow().getDecorView()).contains("Omar Haddad"));
    }

    /** Taps an image slot and answers the picker with a small JPEG. */
    private static void pickImage(MainActivity home, RecyclerView slots, int position) throws Exception {
        slot(slots, position).findViewById(R.id.img_review).performClick();
        Intent picker = shadowOf(home).getNextStartedActivityForResult().intent;
        File image = File.createTempFile("review", ".jpg");
        // A real 40 by 30 pixel JPEG, so decoding succeeds, unlike the three-byte files used
        // elsewhere.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", image);
        shadowOf(home).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        settle();
        // The delete icon appears once the slot holds an image.
        await(() -> slot(slots, position).findViewById(R.id.img_del).getVisibility() == View.VISIBLE);
    }

    private static View slot(RecyclerView slots, int position) {
        // The position must already be laid out, because findViewHolderForAdapterPosition returns
        // null otherwise.
        return slots.findViewHolderForAdapterPosition(position).itemView;
    }
}
