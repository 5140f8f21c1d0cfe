/*
 * Drives the account review screen through Robolectric against the stub backend. The review helper
 * builds the screen from the intent that home started, runs its first three-second status check
 * and waits for the expected cause text. suspendedReview reaches the screen by flagging the
 * signed-in user as suspended and opening home again. The tests then upload every required
 * document, let a check pass after the tokens expire, or sign out, and watch which screen the
 * review starts next.
 */
package com.jalviren.customer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalviren.customer.Activities.AccountReviewActivity;
import com.jalviren.customer.Activities.MainActivity;
import com.jalviren.customer.Activities.WelcomeScreenActivity;
import com.jalviren.customer.Activities.document.upload_doc.UploadDocumentActivity;
import com.jalviren.customer.Helper.SharedHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

public class AccountReviewTest extends AppTestBase {

    /** Home opens the review; its first status check comes after 3 s. */
    private AccountReviewActivity review(MainActivity home, int cause) {
        AccountReviewActivity review = Robolectric.buildActivity(AccountReviewActivity.class,
                next(home, AccountReviewActivity.class)).setup().get();
        // Advances the clock past the 3 s delay so the first status check is sent; waitFor then
        // runs the looper until its answer is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TextView text = review.findViewById(R.id.tv_acc_cause);
        waitFor(() -> text.getText().toString().equals(review.getString(cause)));
        return review;
    }

    /** A suspended user signs in; home, opened again, shows the review. */
    private AccountReviewActivity suspendedReview() {
        signIn();
        // The flag is set after signIn has already reached home, so only the second home built
        // below finds the suspension and starts the review.
        user.suspended = true;
        return review(Robolectric.buildActivity(MainActivity.class).setup().get(), R.string.cause_term_voilation);
    }

    @Test
    public void missingDocumentsAreUploadedThenHomeOpens() throws Exception {
        // With verification on, the freshly signed-in user lacks documents, so home opens the
        // review with the documents-required cause.
        backend.setting("user_verification", "1");
        AccountReviewActivity review = review(signIn(), R.string.cause_doc_req);
        UploadDocumentActivity upload = open(review, R.id.resubmitDocBtn, UploadDocumentActivity.class);
        shadowOf(upload).grantPermissions(Manifest.permission.CAMERA);
        LinearLayout rows = upload.findViewById(R.id.lay_doc_rows);
        // Document type ids run from 1 to the number of types, and row doc - 1 is clicked for type
        // doc.
        for (int doc = 1; doc <= backend.documentTypes.size(); doc++) {
            int id = doc;
            waitFor(() -> rows.getChildCount() == backend.documentTypes.size());
            rows.getChildAt(doc - 1).performClick();
            File image = File.createTempFile("document", ".jpg");
            Files.write(image.toPath(), new byte[]{1, 2, 3});
            // Answers the picker that the row click started; the file holds three bytes, and the
            // test only waits for the backend to record an upload.
            shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(image)));
            waitFor(() -> user.documents.containsKey(id));
        }
        // Once all documents are stored, the next 3 s check finds the account approved and the
        // review starts home.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent home = next(review, MainActivity.class);
        // The mask keeps only the clear-task bit, so the assertion holds whatever other flags the
        // intent carries.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void anExpiredTokenIsRefreshedAndTheChecksGoOn() {
        AccountReviewActivity review = suspendedReview();
        // The next check meets an expired token; the review still reaches home only if the token
        // is refreshed and the check goes on to see the user no longer suspended.
        backend.expireTokens();
        user.suspended = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        next(review, MainActivity.class);
    }

    @Test
    public void signOutFromTheReview() {
        AccountReviewActivity review = suspendedReview();
        open(review, R.id.logoutBtn, WelcomeScreenActivity.class);
        // Sign-out stores the string resource False, not a boolean, under loggedIn.
        assertEquals(review.getString(R.string.False), SharedHelper.getKey(review, "loggedIn"));
    }
}
