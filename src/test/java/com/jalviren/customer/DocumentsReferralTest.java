/*
 * Covers the documents screen, the upload flow it depends on, and the referral screen, each
 * against the stub backend. uploadDrivingLicence drives the upload screen directly and puts a
 * document into user.documents; the documents test then refreshes and expects that upload in its
 * list and full-screen viewer. The referral test seeds a second user carrying the signed-in user's
 * code and checks the counts and the share intent.
 */
package com.jalviren.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalviren.customer.Activities.MainActivity;
import com.jalviren.customer.Activities.document.upload_doc.UploadDocumentActivity;
import com.jalviren.customer.Activities.document.view_doc.DocumentActivity;
import com.jalviren.customer.Activities.refferal.ReferralActivity;
import com.jalviren.stubs.backend.ReferralRoutes;
import com.jalviren.stubs.backend.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;

import you.thiago.carouselview.CarouselView;

public class DocumentsReferralTest extends AppTestBase {

    /** The upload screen sign-up leads to: the first required document gets an image. */
    private void uploadDrivingLicence() throws Exception {
        UploadDocumentActivity upload = Robolectric.buildActivity(UploadDocumentActivity.class).setup().get();
        // Camera permission is granted up front, so tapping a row goes to picking an image rather
        // than to a permission request.
        shadowOf(upload).grantPermissions(Manifest.permission.CAMERA);
        ViewGroup rows = upload.findViewById(R.id.lay_doc_rows);
        // Both document rows must be laid out before the first one is tapped.
        waitFor(() -> rows.getChildCount() == 2);
        rows.getChildAt(0).performClick();
        // A small temporary .jpg is written and returned as the picked image's Uri.
        File image = File.createTempFile("licence", ".jpg");
        Files.write(image.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // The result is delivered to the exact intent the row started for a result, so the screen
        // matches it to its own request.
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // The upload lands under document id 1 in the stub user.
        waitFor(() -> user.documents.containsKey(1));
    }

    @Test
    public void documentsListShowsAnUploadAfterRefresh() throws Exception {
        MainActivity home = signIn();
        DocumentActivity docs = open(home, R.id.btn_menu_documents, DocumentActivity.class);
        waitFor(() -> docs.findViewById(R.id.lay_no_doc).getVisibility() == View.VISIBLE);

        uploadDrivingLicence();
        // A pull: the layout shows its spinner, then calls the screen.
        ((SwipeRefreshLayout) docs.findViewById(R.id.lay_swipe)).setRefreshing(true);
        docs.onRefresh();
        RecyclerView list = docs.findViewById(R.id.recycler_view_doc);
        // The refresh must bring exactly one row, and the empty layout must then be hidden.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(View.GONE, docs.findViewById(R.id.lay_no_doc).getVisibility());
        String row = texts(list);
        assertTrue(row, row.contains("Driving licence"));
        // Expiry is checked against today plus five years, so the expected text moves with the run
        // date.
        assertTrue(row, row.contains("Expires on\n" + LocalDate.now().plusYears(5)));

        // Tapping the row opens the full-screen viewer with one page for the one upload; the close
        // button hides it again.
        list.getChildAt(0).performClick();
        View viewer = docs.findViewById(R.id.lay_doc_full_outside);
        assertEquals(View.VISIBLE, viewer.getVisibility());
        assertEquals(1, ((CarouselView) docs.findViewById(R.id.carouselView_doc)).getPageCount());
        docs.findViewById(R.id.img_close_slider).performClick();
        assertEquals(View.GONE, viewer.getVisibility());
    }

    @Test
    public void anErrorPageThatIsNotJsonStillShowsItsStatus() {
        // The fetch route answers 503 with an HTML body; the screen must still toast the
        // server-down string rather than fail on a body that is not JSON.
        backend.route("/api/user/fetchdocs", ex -> ex.send(503, "text/html", "<html>Down</html>".getBytes()));
        DocumentActivity docs = open(signIn(), R.id.btn_menu_documents, DocumentActivity.class);
        waitFor(() -> docs.getString(R.string.server_down).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void referralCodeAndCountsShownAndShared() {
        MainActivity home = signIn();
        // A second user holding the signed-in user's code counts as one passenger referral, with
        // no driver referred, hence the counts 1 and 0.
        User friend = backend.addUser();
        friend.referralCode = ReferralRoutes.codeOf(user);
        ReferralActivity referral = open(home, R.id.btn_menu_referral, ReferralActivity.class);
        TextView code = referral.findViewById(R.id.tv_ref_code);
        // The code arrives asynchronously, so the test waits until the view is non-empty.
        waitFor(() -> code.getText().length() > 0);
        assertEquals(ReferralRoutes.codeOf(user), code.getText().toString());
        assertEquals("1", ((TextView) referral.findViewById(R.id.tv_pass_count)).getText().toString());
        assertEquals("0", ((TextView) referral.findViewById(R.id.tv_driver_count)).getText().toString());

        referral.findViewById(R.id.btn_share_ref_code).performClick();
        // Sharing starts a chooser whose wrapped intent is plain text containing the code.
        Intent chooser = shadowOf(referral).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(ReferralRoutes.codeOf(user) + " is my referral code"));
    }
}
