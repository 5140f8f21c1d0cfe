package com.jalviren.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.jalviren.customer.Activities.LoginActivity;
import com.jalviren.customer.Activities.MainActivity;
import com.jalviren.customer.Activities.WelcomeScreenActivity;
import com.jalviren.stubs.backend.Backend;
import com.jalviren.stubs.backend.User;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Assert;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts the backend replacement on a free port and points the app's API setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Backend backend;
    protected User user;
    /** Home, as signIn opens it. */
    protected ActivityController<MainActivity> homeScreen;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(0);
        System.setProperty("jalviren.api", backend.url());
        // The manifest's content provider, which Robolectric does not start by itself.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    @After
    public void stopBackend() {
        System.clearProperty("jalviren.api");
        backend.stop();
    }

    /** The start: the welcome screen, with the backend's settings loaded. */
    protected WelcomeScreenActivity welcome() {
        WelcomeScreenActivity welcome = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get();
        settle();
        return welcome;
    }

    /** A user of the backend signs in from the start (welcome, sign-in) and reaches home. */
    protected MainActivity signIn() {
        user = backend.addUser();
        user.firstName = "Ada";
        user.lastName = "Lane";
        user.email = "ada@example.com";
        user.mobile = "+15550100";
        user.setPassword("secret1");
        LoginActivity login = open(welcome(), R.id.sign_in_btn, LoginActivity.class);
        login.findViewById(R.id.chip_email).performClick();
        ((EditText) login.findViewById(R.id.et_user_phone)).setText(user.email);
        ((EditText) login.findViewById(R.id.et_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        homeScreen = Robolectric.buildActivity(MainActivity.class, next(login, MainActivity.class)).setup();
        return homeScreen.get();
    }

    /** Clicks a view of a screen and returns the screen that the click opens. */
    protected static <T extends Activity> T open(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        return Robolectric.buildActivity(screen, next(from, screen)).setup().get();
    }

    /** Waits for the screen to start another one, and checks which. */
    protected static Intent next(Activity from, Class<? extends Activity> screen) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        Assert.assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Runs the main looper until the condition holds (the app's answers arrive there). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while, for answers that change nothing a test can wait on. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The texts of the shown TextViews (buttons included) under a view, one a line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.append(texts(group.getChildAt(i)));
            }
        }
        return out.toString();
    }
}
