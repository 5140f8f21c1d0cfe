/*
 * Tests the FAQ and notification inbox screens against the stub backend. The FAQ test expands and
 * collapses the third answer and checks its link; the notification tests delete one notification
 * or all of them and check both the stub user's list and what the screen shows.
 */
package com.jalviren.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalviren.customer.Activities.MainActivity;
import com.jalviren.customer.Activities.faq.FaqActivity;
import com.jalviren.customer.Activities.notif_inbox.NotifActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class FaqNotificationsTest extends AppTestBase {

    /** Lets row changes and fades finish. */
    private static void animate() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Looks up by adapter position rather than child index, so it reads the row bound to that
     * item; it is null if the item is not bound.
     */
    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void faqAnswerOpensWithItsLinkAndCloses() {
        MainActivity home = signIn();
        FaqActivity faq = open(home, R.id.btn_menu_faq, FaqActivity.class);
        RecyclerView list = faq.findViewById(R.id.recyclerView);
        // The stub backend serves three FAQ entries.
        waitFor(() -> list.getChildCount() == 3);
        assertTrue(texts(list).contains("Where can I get more help?"));

        // The first tap expands row 2; after the animation its answer is visible and holds a link,
        // read through getUrls.
        row(list, 2).performClick();
        animate();
        TextView answer = row(list, 2).findViewById(R.id.tv_faq_ans);
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertEquals("https://www.example.com/help", answer.getUrls()[0].getURL());

        // A second tap on the same row collapses it.
        row(list, 2).performClick();
        animate();
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.tv_faq_ans).getVisibility());
    }

    @Test
    public void deletingANotificationDropsItOnTheBackend() {
        MainActivity home = signIn();
        NotifActivity notif = open(home, R.id.btn_menu_notifications, NotifActivity.class);
        RecyclerView list = notif.findViewById(R.id.recyclerView);
        // The stub user starts with two notifications.
        waitFor(() -> list.getChildCount() == 2);

        row(list, 0).findViewById(R.id.btn_delete).performClick();
        // The backend list shrinks to one first; the adapter count is read only after animate, so
        // the removal has run.
        waitFor(() -> user.notifications.size() == 1);
        assertEquals("Notification deleted", ShadowToast.getTextOfLatestToast());
        animate();
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(list).contains("Invite your friends"));
    }

    @Test
    public void clearAllEmptiesTheList() {
        MainActivity home = signIn();
        NotifActivity notif = open(home, R.id.btn_menu_notifications, NotifActivity.class);
        RecyclerView list = notif.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() == 2);

        // Clear all empties the backend list, and the screen switches to its error layout with the
        // No notifications text.
        notif.findViewById(R.id.tv_clear_all).performClick();
        waitFor(() -> user.notifications.isEmpty());
        assertEquals(View.VISIBLE, notif.findViewById(R.id.errorLayoutNotif).getVisibility());
        assertTrue(texts(notif.findViewById(R.id.errorLayoutNotif)).contains("No notifications"));

        // One that arrives after the clear is not deleted by a second tap on the empty screen.
        JsonObject arrived = new JsonObject();
        arrived.addProperty("id", 9);
        user.notifications.add(arrived);
        ShadowToast.reset();
        // With the screen already empty, a second tap must neither delete the new notification nor
        // show a toast; settle gives any request time to run before the checks.
        notif.findViewById(R.id.tv_clear_all).performClick();
        settle();
        assertEquals(1, user.notifications.size());
        assertNull(ShadowToast.getLatestToast());
    }
}
