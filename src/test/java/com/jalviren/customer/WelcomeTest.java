/*
 * Checks that the welcome screen is built from the server's settings. It verifies that settings
 * reach SharedHelper, that onboarding text and image appear, that the disable switches hide their
 * buttons, and that the terms link and WhatsApp button start the expected screens. Tests that
 * change a setting do so before welcome() builds the activity.
 */
package com.jalviren.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.jalviren.customer.Activities.WebViewActivity;
import com.jalviren.customer.Activities.WelcomeScreenActivity;
import com.jalviren.customer.Helper.SharedHelper;

import org.junit.Test;

public class WelcomeTest extends AppTestBase {
    @Test
    public void loadsSettingsAndShowsOnboarding() {
        WelcomeScreenActivity welcome = welcome();
        assertEquals(backend.settings.get("currency_symbol"), SharedHelper.getKey(welcome, "currency_symbol"));
        // The server's user_terms value is kept under a different local key, terms_page, which is
        // the name the terms test expects as the page extra.
        assertEquals(backend.settings.get("user_terms"), SharedHelper.getKey(welcome, "terms_page"));
        String screen = texts(welcome.getWindow().getDecorView());
        assertTrue(screen, screen.contains(backend.settings.get("onboarding_user_title1")));
        assertTrue(screen.contains(backend.settings.get("onboarding_user_description1")));
        assertNotNull(((ImageView) welcome.findViewById(R.id.img_onboard)).getDrawable());
    }

    @Test
    public void onboardingPagesKeepTheirNumbersWhateverTheOrder() {
        // Removing the title and putting it back moves it to the end of the insertion-ordered
        // settings, so it is served last with the highest id; the screen must still place it by
        // the number in its key.
        String title1 = backend.settings.remove("onboarding_user_title1");
        backend.setting("onboarding_user_title1", title1);
        // With page 5's description gone, the first two pages must still show in order.
        backend.settings.remove("onboarding_user_description5");
        String screen = texts(welcome().getWindow().getDecorView());
        assertTrue(screen, screen.contains(title1 + "\n" + backend.settings.get("onboarding_user_description1")
                + "\n" + backend.settings.get("onboarding_user_title2") + "\n"));
    }

    @Test
    public void switchesHideSignInAndSignUp() {
        backend.setting("user_login_disable", "1");
        backend.setting("user_signup_disable", "1");
        WelcomeScreenActivity welcome = welcome();
        assertEquals(View.GONE, welcome.findViewById(R.id.sign_in_btn).getVisibility());
        assertEquals(View.GONE, welcome.findViewById(R.id.sign_up_btn).getVisibility());
    }

    @Test
    public void termsOpenInTheWebViewWithTheirTitle() {
        WebViewActivity terms = open(welcome(), R.id.tnc, WebViewActivity.class);
        assertEquals("terms_page", terms.getIntent().getStringExtra("page"));
        assertEquals(terms.getString(R.string.terms_amp_conditions), terms.getToolbarTitle());
    }

    @Test
    public void whatsAppButtonSendsItsViewIntent() {
        WelcomeScreenActivity welcome = welcome();
        welcome.findViewById(R.id.sign_up_btn_whatsapp).performClick();
        // Robolectric records the started Intent instead of launching it; when the click started
        // nothing this gives null and the test fails at getAction.
        Intent sent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertTrue(sent.getDataString().contains("api.whatsapp.com"));
    }
}
