/*
 * Checks that favouriting and blocking a driver from a past trip's details appear on the favourite
 * and blocked driver lists, and that removing them there updates both the stub user and the
 * screen. firstTrip opens the history from home, taps the first trip and builds its details screen
 * from the started intent. Blocking goes through the reason bottom sheet the switch opens, and the
 * reason entered there is shown on the blocked list.
 */
package com.jalviren.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.jalviren.customer.Activities.HistoryDetailsActivity;
import com.jalviren.customer.Activities.MainActivity;
import com.jalviren.customer.Activities.RideHistoryActivity;
import com.jalviren.customer.Activities.fav_block_driver.BlockDriverActivity;
import com.jalviren.customer.Activities.fav_block_driver.FavDriverActivity;
import com.jalviren.customer.dialouge.BlockReasonBottomSheetFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class FavBlockDriversTest extends AppTestBase {

    /** The first past trip's details, with driver Sam Reed (101), from home. */
    private static HistoryDetailsActivity firstTrip(MainActivity home) {
        RideHistoryActivity history = open(home, R.id.btn_menu_history, RideHistoryActivity.class);
        RecyclerView trips = history.findViewById(R.id.recyclerView);
        waitFor(() -> trips.getChildCount() > 0);
        trips.getChildAt(0).performClick();
        // The details screen is built from the intent the history screen started, then waited on
        // until parentLayout turns visible.
        HistoryDetailsActivity details = Robolectric.buildActivity(HistoryDetailsActivity.class,
                next(history, HistoryDetailsActivity.class)).setup().get();
        waitFor(() -> details.findViewById(R.id.parentLayout).getVisibility() == View.VISIBLE);
        return details;
    }

    /**
     * Sets the pressed state before the click, as a touch would.
     */
    private static void tap(CompoundButton button) {
        button.setPressed(true);
        button.performClick();
    }

    /** The list once it shows one row. */
    private static RecyclerView oneRow(View screen) {
        // Waits for exactly one row before any row is read.
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 1);
        return list;
    }

    @Test
    public void aFavouriteMadeOnATripIsListedAndRemoved() {
        MainActivity home = signIn();
        tap(firstTrip(home).findViewById(R.id.btn_fav_un_fav));
        // Favourites are stored by driver id, here 101.
        waitFor(() -> user.favouriteProviders.contains("101"));

        FavDriverActivity favourites = open(home, R.id.btn_menu_fav_drivers, FavDriverActivity.class);
        View screen = favourites.getWindow().getDecorView();
        RecyclerView list = oneRow(screen);
        // The row text reads name, vehicle type and status, each followed by a newline as texts
        // joins them.
        assertTrue(texts(list), texts(list).contains("Sam Reed\nSedan\nActive\n"));

        // Unfavouriting from the list empties both the backend set and the adapter, and the empty
        // text appears.
        tap(list.getChildAt(0).findViewById(R.id.btn_fav_un_fav));
        waitFor(() -> user.favouriteProviders.isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(texts(screen).contains("No favourite drivers yet"));
    }

    @Test
    public void aBlockMadeOnATripIsListedWithItsReasonAndLifted() {
        MainActivity home = signIn();
        HistoryDetailsActivity details = firstTrip(home);
        tap(details.findViewById(R.id.sw_block));
        // A one-element array lets the lambda hand out the sheet it finds; the assignment inside
        // anyMatch is never null, so it only records the match.
        BlockReasonBottomSheetFragment[] sheet = new BlockReasonBottomSheetFragment[1];
        waitFor(() -> details.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof BlockReasonBottomSheetFragment && (sheet[0] = (BlockReasonBottomSheetFragment) f) != null));
        ((EditText) sheet[0].requireView().findViewById(R.id.et_block_reason)).setText("Drove too fast");
        // The reason typed on the sheet is saved as the value under driver 101.
        sheet[0].requireView().findViewById(R.id.btn_block).performClick();
        waitFor(() -> user.blockedProviders.containsKey("101"));

        BlockDriverActivity blocked = open(home, R.id.btn_menu_block_drivers, BlockDriverActivity.class);
        View screen = blocked.getWindow().getDecorView();
        RecyclerView list = oneRow(screen);
        assertTrue(texts(list), texts(list).contains("Sam Reed\nSedan\nReason for blocking\nDrove too fast\n"));

        // Flipping the row's switch lifts the block, and the list then shows its empty text.
        tap(list.getChildAt(0).findViewById(R.id.sw_block_driver));
        waitFor(() -> user.blockedProviders.isEmpty());
        assertEquals(0, list.getAdapter().getItemCount());
        assertTrue(texts(screen).contains("No blocked drivers"));
    }

    @Test
    public void afterAnUnblockTheNextRowShowsItsOwnDriver() {
        MainActivity home = signIn();
        // Two blocks are seeded: 101 with a reason and 102 with an empty one.
        user.blockedProviders.put("101", "Drove too fast");
        user.blockedProviders.put("102", "");
        BlockDriverActivity blocked = open(home, R.id.btn_menu_block_drivers, BlockDriverActivity.class);
        RecyclerView list = blocked.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 2);
        // Unblocking row 0 removes 101; the remaining row must bind 102's own state, still checked
        // and with its reason layout gone because 102's reason is empty, keeping nothing from the
        // removed row.
        tap(list.getChildAt(0).findViewById(R.id.sw_block_driver));
        waitFor(() -> list.getChildCount() == 1);
        settle();
        View row = list.getChildAt(0);
        assertTrue(((CompoundButton) row.findViewById(R.id.sw_block_driver)).isChecked());
        assertEquals(View.GONE, row.findViewById(R.id.lay_block_reason_view).getVisibility());
        assertEquals(Collections.singleton("102"), user.blockedProviders.keySet());
    }
}
