/*
 * Checks the donate screen: amount validation, the preset amount buttons, choosing one payment
 * method from its list, and the outcome the stub billing returns. pick taps a row and waits for
 * the rebind before reading its radio button. Billing declines unless a test replaces
 * backend.billing, so only acceptedWithPaidBilling records a donation.
 */
package com.jalviren.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalviren.customer.Activities.donate_us.DonateUsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class DonateTest extends AppTestBase {

    private DonateUsActivity openDonate() {
        return open(signIn(), R.id.btn_menu_donate, DonateUsActivity.class);
    }

    /**
     * Reads the radio button of the row at an adapter position; the holder is null until that row
     * is bound, so call this only after pick has waited.
     */
    private static RadioButton methodRadio(DonateUsActivity donate, int position) {
        RecyclerView list = donate.findViewById(R.id.rv_donate);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.rb_payment_method);
    }

    /** Taps the payment method at the position in the list. */
    private static void pick(DonateUsActivity donate, int position) {
        RecyclerView list = donate.findViewById(R.id.rv_donate);
        // The list binds its rows after layout, so the holder may be null at first.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The list rebinds its rows on the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(methodRadio(donate, position).isChecked());
    }

    private static void donate(DonateUsActivity donate, String amount) {
        ((EditText) donate.findViewById(R.id.et_donation)).setText(amount);
        donate.findViewById(R.id.donateBtn).performClick();
    }

    @Test
    public void invalidAmounts() {
        DonateUsActivity donate = openDonate();
        pick(donate, 0);
        // Empty, non-numeric, zero and negative amounts each give the same toast; the toast is
        // reset every time so one left from the previous amount cannot make the check pass.
        for (String amount : new String[] {"", "abc", "0", "-5"}) {
            ShadowToast.reset();
            donate(donate, amount);
            assertEquals("Please enter a valid amount", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void declinedByDefault() {
        DonateUsActivity donate = openDonate();
        TextView two = donate.findViewById(R.id.btn_donate_two);
        assertEquals("$10", two.getText().toString());
        // The method list offers 13 payment methods.
        assertEquals(13, ((RecyclerView) donate.findViewById(R.id.rv_donate)).getAdapter().getItemCount());

        pick(donate, 0);
        // Picking method 1 after method 0 must uncheck method 0, so only one method is selected at
        // a time.
        pick(donate, 1);
        assertFalse(methodRadio(donate, 0).isChecked());
        // The $10 preset fills the field with the bare number 10.
        two.performClick();
        assertEquals("10", ((EditText) donate.findViewById(R.id.et_donation)).getText().toString());
        donate.findViewById(R.id.donateBtn).performClick();
        waitFor(() -> "The payment was declined.".equals(ShadowToast.getTextOfLatestToast()));
        // A declined payment leaves user.donated at 0.
        assertEquals(0, user.donated, 0);
    }

    @Test
    public void acceptedWithPaidBilling() {
        // Billing is replaced so every charge succeeds, letting the full 12.5 be recorded.
        backend.billing = (userId, amount, what) -> true;
        DonateUsActivity donate = openDonate();
        pick(donate, 0);
        donate(donate, "12.5");
        waitFor(() -> "Thank you for your donation!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(12.5, user.donated, 0.001);
    }
}
