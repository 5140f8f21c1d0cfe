/*
 * Robolectric tests drive the customer profile screens against the backend stub and the signed-in
 * user that AppTestBase provides. Each test sets `backend` or `user` state, opens screens through
 * the app's own buttons, and then checks both what is on screen and what the stub stored. The
 * three cases are: a new sign-up whose details reappear on the profile; an edit with a new photo
 * that is saved and shown on return; and an invalid email that is refused. Activities that a
 * screen starts are rebuilt from the Intent that `next` returns.
 */
package com.jalviren.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalviren.customer.Activities.EditProfileActivity;
import com.jalviren.customer.Activities.MainActivity;
import com.jalviren.customer.Activities.ProfileActivity;
import com.jalviren.customer.Activities.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class ProfileTest extends AppTestBase {

    /**
     * Casts the view with this id to EditText and replaces its text, as typing would. A wrong id
     * or a view of another type ends the test with an exception.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void profileShowsWhatSignUpStored() {
        // This is set before the welcome screen opens, so sign-up runs with the setting in force.
        // With it set, the typed address is expected back on the profile.
        backend.setting("address_user", "1");
        RegisterActivity form = open(welcome(), R.id.sign_up_btn, RegisterActivity.class);
        type(form, R.id.first_name, "Ben");
        type(form, R.id.last_name, "Hart");
        type(form, R.id.email, "ben@example.com");
        type(form, R.id.et_user_phone, "5550123");
        type(form, R.id.et_password, "secret1");
        type(form, R.id.et_confirm_pass, "secret1");
        type(form, R.id.et_address, "1 Main Street");
        ((CheckBox) form.findViewById(R.id.checkedterms)).setChecked(true);
        form.findViewById(R.id.btn_signup).performClick();
        // `next` yields the Intent that the form started for MainActivity. Building a new activity
        // from that Intent carries over whatever extras sign-up passed along.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next(form, MainActivity.class)).setup().get();
        ProfileActivity profile = open(home, R.id.btn_menu_profile, ProfileActivity.class);
        String shown = texts(profile.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Ben Hart") && shown.contains("ben@example.com")
                && shown.contains("5550123") && shown.contains("1 Main Street"));
        // After this sign-up the lay_dob row is expected to stay hidden on the profile.
        assertEquals(View.GONE, profile.findViewById(R.id.lay_dob).getVisibility());
    }

    /**
     * NATIVE graphics mode makes Bitmap decoding real, and the pixel check at the end of this test
     * depends on that.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anEditIsSavedAndShownOnReturn() throws Exception {
        ProfileActivity profile = open(signIn(), R.id.btn_menu_profile, ProfileActivity.class);
        EditProfileActivity edit = open(profile, R.id.edit_profile, EditProfileActivity.class);
        // The form starts filled with the signed-in user's stored first name, Ada.
        assertEquals("Ada", ((EditText) edit.findViewById(R.id.first_name)).getText().toString());
        type(edit, R.id.first_name, "Ida");
        type(edit, R.id.email, "ida@example.com");
        assertEquals(View.VISIBLE, edit.findViewById(R.id.lay_profile_pic).getVisibility());
        // The camera permission is granted before the picture is tapped. The tap must then start
        // an activity, and the photo result below is delivered against that activity's request.
        shadowOf(edit).grantPermissions(Manifest.permission.CAMERA);
        edit.findViewById(R.id.img_profile).performClick();
        File photo = File.createTempFile("photo", ".jpg");
        // A 40 by 30 image filled with 0xFF0000, which is pure red in RGB, is written out. Because
        // every pixel is equal, any pixel of the decoded bitmap, such as (5,5), must be red.
        BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[40 * 30];
        Arrays.fill(pixels, 0xFF0000);
        red.setRGB(0, 0, 40, 30, pixels, 0, 0);
        ImageIO.write(red, "png", photo);
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        edit.findViewById(R.id.saveBTN).performClick();
        profile = Robolectric.buildActivity(ProfileActivity.class, next(edit, ProfileActivity.class)).setup().get();
        assertEquals("Ida", user.firstName);
        assertEquals("ida@example.com", user.email);
        // The saved picture name must be a key in the stub's stored files. This shows the photo
        // reached the backend, not only the screen.
        assertTrue(backend.files.containsKey(user.picture));
        String shown = texts(profile.getWindow().getDecorView());
        // Only the first name changed, so the full name reads Ida followed by the unchanged last
        // name, Lane.
        assertTrue(shown, shown.contains("Ida Lane") && shown.contains("ida@example.com"));
        ImageView picture = profile.findViewById(R.id.profile_userimg);
        // The photo, decoded into the view (red), not the grey placeholder.
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable
                && Color.red(((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(5, 5)) > 0xF0);
    }

    @Test
    public void editChecksTheEmailAsSignUpDoes() {
        ProfileActivity profile = open(signIn(), R.id.btn_menu_profile, ProfileActivity.class);
        EditProfileActivity edit = open(profile, R.id.edit_profile, EditProfileActivity.class);
        type(edit, R.id.email, "not-an-email");
        edit.findViewById(R.id.saveBTN).performClick();
        // The bad address is refused at once with the not_valid_email message.
        assertEquals(edit.getString(R.string.not_valid_email), ShadowToast.getTextOfLatestToast());
        // Pending work is run first, so the unchanged email also shows that nothing was sent
        // later.
        settle();
        assertEquals("ada@example.com", user.email);
    }
}
