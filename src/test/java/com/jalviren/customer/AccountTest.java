/*
 * Exercises sign-up, sign-in and sign-out through the real screens, with the stub backend from the
 * shared base answering the app's calls. signUpForm opens the registration form from the welcome
 * screen and fills it with valid values, so each test changes only what it checks. assertToast
 * waits on the main looper until a given string is the newest toast. Outcomes are read from three
 * places: the backend's users and tokens, the values kept through SharedHelper, and the screen
 * each click starts.
 */
package com.jalviren.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.jalviren.customer.Activities.LoginActivity;
import com.jalviren.customer.Activities.MainActivity;
import com.jalviren.customer.Activities.RegisterActivity;
import com.jalviren.customer.Activities.WelcomeScreenActivity;
import com.jalviren.customer.Activities.document.upload_doc.UploadDocumentActivity;
import com.jalviren.customer.Helper.SharedHelper;
import com.jalviren.stubs.backend.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class AccountTest extends AppTestBase {

    /**
     * Every field is valid and the terms box is ticked, so a click on sign-up succeeds unless a
     * test changes something.
     */
    private RegisterActivity signUpForm(String email) {
        RegisterActivity form = open(welcome(), R.id.sign_up_btn, RegisterActivity.class);
        ((EditText) form.findViewById(R.id.first_name)).setText("Ben");
        ((EditText) form.findViewById(R.id.last_name)).setText("Hart");
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.et_user_phone)).setText("5550123");
        ((EditText) form.findViewById(R.id.et_password)).setText("secret1");
        ((EditText) form.findViewById(R.id.et_confirm_pass)).setText("secret1");
        ((CheckBox) form.findViewById(R.id.checkedterms)).setChecked(true);
        return form;
    }

    /**
     * Compares against the newest toast only, so an earlier toast with the same text does not
     * satisfy a later call.
     */
    private static void assertToast(Activity screen, int text) {
        waitFor(() -> screen.getString(text).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theEmailChipGivesAnEmailField() {
        LoginActivity login = open(welcome(), R.id.sign_in_btn, LoginActivity.class);
        login.findViewById(R.id.chip_email).performClick();
        // After the email chip is tapped, the shared identifier field takes email text instead of
        // a phone number.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                ((EditText) login.findViewById(R.id.et_user_phone)).getInputType());
    }

    @Test
    public void signUpStoresTheSessionAndOpensHome() {
        RegisterActivity form = signUpForm("ben@example.com");
        form.findViewById(R.id.btn_signup).performClick();
        next(form, MainActivity.class);
        // Each test gets a new backend from the base class, so the first user is the one this
        // sign-up created.
        User stored = backend.users.values().iterator().next();
        assertEquals("ben@example.com", stored.email);
        assertTrue(stored.checkPassword("secret1"));
        assertEquals("Ben", SharedHelper.getKey(form, "first_name"));
        assertEquals(form.getString(R.string.True), SharedHelper.getKey(form, "loggedIn"));
        // The stored access token must be one the backend issued, not just any non-empty value.
        assertTrue(backend.tokens.containsKey(SharedHelper.getKey(form, "access_token")));
    }

    @Test
    public void signUpOpenedOfflineGoesThroughOnceOnline() {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored after the offline attempt.
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the app see no connection.
        shadowOf(network).setActiveNetworkInfo(null);
        RegisterActivity form = signUpForm("ben@example.com");
        form.findViewById(R.id.btn_signup).performClick();
        assertToast(form, R.string.oops_connect_your_internet);
        shadowOf(network).setActiveNetworkInfo(online);
        // The same form is submitted again without reopening it, so the first failed attempt must
        // leave it usable.
        form.findViewById(R.id.btn_signup).performClick();
        next(form, MainActivity.class);
    }

    /**
     * Native graphics make image decoding real, so the three-byte file below fails to decode as it
     * would on a device.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aPictureThatDoesNotDecodeIsNotTaken() throws Exception {
        // With the picture mandatory, sign-up must stop when no usable picture is held.
        backend.setting("customer_pic_mandatory", "1");
        RegisterActivity form = signUpForm("ben@example.com");
        shadowOf(form).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        form.findViewById(R.id.img_profile).performClick();
        File broken = File.createTempFile("photo", ".jpg");
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(broken)));
        form.findViewById(R.id.btn_signup).performClick();
        // The picture was picked but could not be decoded, so the form still asks for one and no
        // user reaches the backend.
        assertToast(form, R.string.str_add_profile_pic);
        assertTrue(backend.users.isEmpty());
    }

    @Test
    public void signUpChecksTheFormInOrder() {
        RegisterActivity form = signUpForm("not-an-email");
        form.findViewById(R.id.btn_signup).performClick();
        assertToast(form, R.string.not_valid_email);
        ((EditText) form.findViewById(R.id.email)).setText("ben@example.com");
        ((EditText) form.findViewById(R.id.et_password)).setText("abc");
        form.findViewById(R.id.btn_signup).performClick();
        assertToast(form, R.string.wrong_pass_len);
        ((EditText) form.findViewById(R.id.et_password)).setText("secret1");
        ((EditText) form.findViewById(R.id.et_confirm_pass)).setText("secret2");
        form.findViewById(R.id.btn_signup).performClick();
        assertToast(form, R.string.password_mismatch);
        ((EditText) form.findViewById(R.id.et_confirm_pass)).setText("secret1");
        ((EditText) form.findViewById(R.id.last_name)).setText("");
        form.findViewById(R.id.btn_signup).performClick();
        assertToast(form, R.string.last_name_empty);
        ((EditText) form.findViewById(R.id.last_name)).setText("Hart");
        ((CheckBox) form.findViewById(R.id.checkedterms)).setChecked(false);
        form.findViewById(R.id.btn_signup).performClick();
        assertToast(form, R.string.str_enter_terms);
        assertTrue(backend.users.isEmpty());
    }

    @Test
    public void takenEmailShowsTheServersMessage() {
        // signIn creates a backend user, whose email the form then reuses.
        signIn();
        RegisterActivity form = signUpForm(user.email);
        form.findViewById(R.id.btn_signup).performClick();
        // The server's error text is shown as it arrives, with no local string.
        waitFor(() -> "The email has already been taken.".equals(ShadowToast.getTextOfLatestToast()));
        // The only user is still the one signIn added.
        assertEquals(1, backend.users.size());
    }

    @Test
    public void signInWithAWrongPasswordShowsTheServersMessage() {
        signIn();
        LoginActivity login = open(welcome(), R.id.sign_in_btn, LoginActivity.class);
        login.findViewById(R.id.chip_email).performClick();
        ((EditText) login.findViewById(R.id.et_user_phone)).setText(user.email);
        ((EditText) login.findViewById(R.id.et_password)).setText("wrong-password");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> "These credentials do not match our records.".equals(ShadowToast.getTextOfLatestToast()));
        // A failed login starts no screen, so the sign-in form stays where it is.
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signOutFromHomeReturnsToWelcome() {
        MainActivity home = signIn();
        assertEquals(home.getString(R.string.True), SharedHelper.getKey(home, "loggedIn"));
        open(home, R.id.btn_menu_sign_out, WelcomeScreenActivity.class);
        assertEquals(home.getString(R.string.False), SharedHelper.getKey(home, "loggedIn"));
    }

    @Test
    public void verificationLeadsToDocumentUploadThenHome() throws Exception {
        // With verification on, sign-up leads to the document upload screen rather than home.
        backend.setting("user_verification", "1");
        RegisterActivity form = signUpForm("ben@example.com");
        form.findViewById(R.id.btn_signup).performClick();
        UploadDocumentActivity upload = Robolectric.buildActivity(UploadDocumentActivity.class,
                next(form, UploadDocumentActivity.class)).setup().get();
        shadowOf(upload).grantPermissions(Manifest.permission.CAMERA);
        LinearLayout rows = upload.findViewById(R.id.lay_doc_rows);
        waitFor(() -> rows.getChildCount() == backend.documentTypes.size());
        rows.getChildAt(0).performClick();
        // Clicking a document row starts the picker for a result, and that intent is answered
        // below.
        Intent picker = shadowOf(upload).getNextStartedActivityForResult().intent;
        File image = File.createTempFile("licence", ".jpg");
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        User stored = backend.users.values().iterator().next();
        // The first row maps to document type id 1 on the backend's stored user.
        waitFor(() -> stored.documents.containsKey(1));
        open(upload, R.id.btn_upload_done, MainActivity.class);
    }
}
