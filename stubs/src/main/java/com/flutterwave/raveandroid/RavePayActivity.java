// Stand-in for Flutterwave Rave's payment screen (com.flutterwave.raveandroid.RavePayActivity),
// which no registry serves: it shows the payment and answers unpaid. Whether closed by its button
// or by Back, it returns RESULT_ERROR with a "response" extra saying the payment failed.
package com.flutterwave.raveandroid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flutterwave.raveandroid.rave_java_commons.RaveConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class RavePayActivity extends Activity {

    public static final int RESULT_SUCCESS = 0x5A01;
    public static final int RESULT_ERROR = 0x5A02;
    public static final int RESULT_CANCELLED = 0x5A03;

    static final String EXTRA_AMOUNT = "amount";
    static final String EXTRA_CURRENCY = "currency";
    static final String EXTRA_TX_REF = "txRef";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        double amount = request.getDoubleExtra(EXTRA_AMOUNT, 0);
        String currency = request.getStringExtra(EXTRA_CURRENCY);
        String txRef = request.getStringExtra(EXTRA_TX_REF);

        JSONObject answer = new JSONObject();
        try {
            answer.put("status", "failed");
            answer.put("message", "unpaid");
            answer.put("txRef", txRef);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // The real RavePayActivity collects payment details and can answer RESULT_SUCCESS or
        // RESULT_CANCELLED; this one answers RESULT_ERROR whatever amount, currency or txRef it
        // gets.
        setResult(RESULT_ERROR, new Intent().putExtra(RaveConstants.response, answer.toString()));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);

        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText("Payment of " + amount + " " + (currency == null ? "" : currency)
                + " was not completed: this payment service takes no payments.");
        layout.addView(message);

        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        layout.addView(close);

        setContentView(layout);
    }
}
