/*
 * Robolectric tests cover the wallet screen against the backend stub. The screens covered are the
 * balance and points display, input checks, card and mobile-number top-ups, and sending balance to
 * another user. Each test turns on payment settings or seeds `user`, opens the wallet through
 * `wallet`, taps the amount keys and payment controls, and then waits for the exact toast with
 * `toast`. Billing starts out declining and is switched to accept. Tests then check that the
 * balance on screen and the user's stored balance are credited once.
 */
package com.jalviren.customer;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalviren.customer.Activities.MainActivity;
import com.jalviren.customer.Activities.WalletActivity;
import com.jalviren.stubs.backend.Backend;
import com.jalviren.stubs.backend.Card;
import com.jalviren.stubs.backend.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WalletTest extends AppTestBase {

    private WalletActivity wallet(MainActivity home) {
        WalletActivity wallet = open(home, R.id.btn_menu_wallet, WalletActivity.class);
        // settle lets the wallet's first loads finish before the test reads or taps anything.
        settle();
        return wallet;
    }

    private static String text(WalletActivity wallet, int id) {
        return ((TextView) wallet.findViewById(id)).getText().toString();
    }

    private static void toast(String text) {
        // The latest toast must equal the given text exactly, not merely contain it.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void balanceAndPointsFromTheBackend() {
        MainActivity home = signIn();
        // These are set after sign-in but before the wallet opens, so the wallet's load returns
        // these values.
        user.walletBalance = 12.5;
        user.rewardPoints = 40;
        WalletActivity wallet = wallet(home);
        // A balance of 12.5 is shown with two decimals, as $12.50.
        waitFor(() -> text(wallet, R.id.balance_tv).equals("$12.50"));
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.lay_point).getVisibility());
        assertEquals("40", text(wallet, R.id.points_tv));
    }

    @Test
    public void amountAndMobileMoneyNumberAreChecked() {
        backend.setting("mtn", "1");
        WalletActivity wallet = wallet(signIn());
        wallet.findViewById(R.id.add_fund_button).performClick();
        // Pressed with no amount entered, the top-up is refused before any payment method is
        // checked.
        assertEquals("Please enter an amount", ShadowToast.getTextOfLatestToast());

        // The key two fills the amount with 20.
        wallet.findViewById(R.id.two).performClick();
        assertEquals("20", text(wallet, R.id.money_et));
        wallet.findViewById(R.id.rb_mtn).performClick();
        wallet.findViewById(R.id.add_fund_button).performClick();
        // With the mobile-money method chosen and no number entered, the top-up is refused.
        assertEquals("Please enter your mobile money number", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardTopUpIsDeclinedThenPaid() {
        MainActivity home = signIn();
        Card card = new Card("card_1", "Visa", "4242");
        // A default card makes the card top-up use that card, shown masked apart from its last
        // four digits.
        card.isDefault = true;
        user.cards.add(card);
        WalletActivity wallet = wallet(home);
        wallet.findViewById(R.id.two).performClick();
        wallet.findViewById(R.id.add_fund_button).performClick();
        assertEquals(View.VISIBLE, wallet.findViewById(R.id.lay_pay_by_card).getVisibility());
        assertEquals("XXXX-XXXX-XXXX-4242", text(wallet, R.id.lblCardNumber));

        // The billing the stub starts with declines the first charge, and nothing is credited.
        wallet.findViewById(R.id.add_money).performClick();
        toast("The card payment did not go through");
        assertEquals(0, user.walletBalance, 0);

        backend.billing = (userId, amount, what) -> true;
        // The token has expired: the charge is sent again after the refresh, and credited once.
        backend.expireTokens();
        // With billing accepting and tokens expired, the charge is sent again after the refresh.
        // The balance must become 20, not 40.
        wallet.findViewById(R.id.add_money).performClick();
        toast("$20 added to your wallet");
        assertEquals("$20.00", text(wallet, R.id.balance_tv));
        assertEquals(20, user.walletBalance, 0);
    }

    /** A top-up of 10 by a method that takes a mobile number: declined, then paid and credited. */
    private void topUpIsDeclinedThenPaid(String method, int button, String declined) {
        // Setting the method's key to "1" turns that payment method on for this wallet.
        backend.setting(method, "1");
        WalletActivity wallet = wallet(signIn());
        // The key one fills the amount with 10.
        wallet.findViewById(R.id.one).performClick();
        wallet.findViewById(button).performClick();
        ((EditText) wallet.findViewById(R.id.et_mobile_money)).setText("5550123");
        wallet.findViewById(R.id.add_fund_button).performClick();
        toast(declined);

        backend.billing = (userId, amount, what) -> true;
        // A second press with the same amount and number now passes billing.
        wallet.findViewById(R.id.add_fund_button).performClick();
        toast("$10 added to your wallet");
        assertEquals("$10.00", text(wallet, R.id.balance_tv));
        assertEquals(10, user.walletBalance, 0);
    }

    @Test
    public void mobileMoneyIsDeclinedThenPaid() {
        List<String> requests = new CopyOnWriteArrayList<>();
        Backend.Handler[] mtn = new Backend.Handler[1];
        // The wrapper records each request's request_id, then passes the exchange to the handler
        // held in mtn[0], which is the value that route returned.
        mtn[0] = backend.route("/api/user/payment/mtn", ex -> {
            requests.add(ex.param("request_id"));
            mtn[0].handle(ex);
        });
        topUpIsDeclinedThenPaid("mtn", R.id.rb_mtn, "The transaction failed");
        // Each top-up, of the same amount, has its own request id.
        assertEquals(2, new HashSet<>(requests).size());
    }

    @Test
    public void payDunyaIsDeclinedThenCredited() {
        topUpIsDeclinedThenPaid("paydunya", R.id.rb_paydunya, "The payment was declined.");
    }

    @Test
    public void allMethodsOffLeavesCashOnly() {
        for (String key : new String[]{"paypal", "rave", "UPI", "razor", "mercado", "mtn", "araka", "paydunya",
                "stc", "payu", "pay_mob", "mlajan", "CARD"}) {
            // Every key in this list is set to "0" before the wallet opens.
            backend.setting(key, "0");
        }
        WalletActivity wallet = wallet(signIn());
        // With no method on, both the method chooser and the add-funds button are hidden.
        assertEquals(View.GONE, wallet.findViewById(R.id.lay_pay_method).getVisibility());
        assertEquals(View.GONE, wallet.findViewById(R.id.add_fund_button).getVisibility());
    }

    @Test
    public void balanceIsSentToAnotherUser() {
        // Sharing is turned on, and a second user is given the mobile number that the transfer
        // targets.
        backend.setting("wallet_sharing", "1");
        User friend = backend.addUser();
        friend.mobile = "+15550199";
        MainActivity home = signIn();
        user.walletBalance = 30;
        WalletActivity wallet = wallet(home);
        ((EditText) wallet.findViewById(R.id.et_share_mobile)).setText("+15550199");
        ((EditText) wallet.findViewById(R.id.et_share_amount)).setText("10");
        wallet.findViewById(R.id.btn_transfer_balance).performClick();
        toast("Balance sent");
        // 30 minus 10 leaves 20. Here it is shown as "$ 20.00" with a space, unlike the "$20.00"
        // shown after a top-up.
        assertEquals("$ 20.00", text(wallet, R.id.balance_tv));
        assertEquals(10, friend.walletBalance, 0);
    }
}
