/*
 * Checks the bank-account screen opened from home's menu, saving through the stub backend.
 * openBankAccount waits for the loading placeholder to disappear, and fill opens the edit fields,
 * types all five values and sends them. The tests then compare the toast, the shown fields and the
 * account that the backend keeps for the user.
 */
package com.jalviren.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalviren.customer.Activities.MainActivity;
import com.jalviren.customer.Fragments.ManageBankAccountActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BankAccountTest extends AppTestBase {

    private static ManageBankAccountActivity openBankAccount(MainActivity home) {
        ManageBankAccountActivity bank = open(home, R.id.btn_menu_bank_account, ManageBankAccountActivity.class);
        // The shimmer is hidden once the account request has been answered, so fields read after
        // this reflect the backend.
        waitFor(() -> bank.findViewById(R.id.lay_manage_acc_shimmer).getVisibility() == View.GONE);
        return bank;
    }

    private static void fill(ManageBankAccountActivity bank, String accountNumber) {
        // The edit button comes first; the typed values are sent only by the update click at the
        // end.
        bank.findViewById(R.id.edit_bank).performClick();
        ((EditText) bank.findViewById(R.id.b_banknamei)).setText("First Bank");
        ((EditText) bank.findViewById(R.id.b_ifsci)).setText("FB0001");
        ((EditText) bank.findViewById(R.id.b_accountholdernamei)).setText("Ada Lane");
        ((EditText) bank.findViewById(R.id.b_accountnumi)).setText(accountNumber);
        ((EditText) bank.findViewById(R.id.b_typei)).setText("Savings");
        bank.findViewById(R.id.update_bank).performClick();
    }

    @Test
    public void saveThenShow() {
        MainActivity home = signIn();
        ManageBankAccountActivity bank = openBankAccount(home);
        TextView bankName = bank.findViewById(R.id.b_bankname);
        // With no account saved yet, the bank-name field is empty and shows only its hint.
        assertEquals("Not available", bankName.getHint().toString());

        // The token has expired: the update is sent again after the refresh.
        backend.expireTokens();
        fill(bank, "12345678");
        waitFor(() -> "Bank account saved".equals(ShadowToast.getTextOfLatestToast()));
        // The shown name updates after the success toast, so the test waits for it separately.
        waitFor(() -> "First Bank".contentEquals(bankName.getText()));
        assertEquals("12345678", ((TextView) bank.findViewById(R.id.b_accnumber)).getText().toString());
        // The backend stores the values as JSON, and account_type holds the typed type.
        assertEquals("Savings", user.bankAccount.get("account_type").getAsString());

        // A second screen reads the account back from the backend, so the saved holder name must
        // come from the server.
        ManageBankAccountActivity again = openBankAccount(home);
        assertEquals("Ada Lane", ((TextView) again.findViewById(R.id.b_accountholdername)).getText().toString());
    }

    @Test
    public void failureAnswer() {
        ManageBankAccountActivity bank = openBankAccount(signIn());
        // This number gets the failure answer, and the backend keeps no account for the user.
        fill(bank, "1234-ABCD");
        waitFor(() -> "The bank account could not be saved".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(user.bankAccount);
        // On failure the shown name stays empty rather than taking the typed value.
        assertEquals("", ((TextView) bank.findViewById(R.id.b_bankname)).getText().toString());
    }
}
