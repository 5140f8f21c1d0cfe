/*
 * Fetches the required documents with Volley and builds one row per document, with its name and
 * uploaded or missing status. A row tap stores the document id in pickDocId and starts the image
 * pick; onActivityResult hands the first picked file to uploadDocument. uploadDocument sends a
 * multipart POST through OkHttp and fetches the list again on 200. Both requests send failures to
 * handleError with a tag, "GET_DOCS" or "UPLOAD_DOC". On 401 the tag goes to refreshAccessToken,
 * and refreshTokenResponse uses it to repeat the failed call, which is why the last upload's id
 * and file are kept.
 */
package com.jalviren.customer.Activities.document.upload_doc;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalviren.customer.Activities.MainActivity;
import com.jalviren.customer.R;
import com.jalviren.customer.UserApplication;
import com.jalviren.customer._base.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Lists the documents the backend requires. Tapping a row picks an image for it and uploads it
 * at once; the list is then fetched again. "Done" leads home.
 */
public class UploadDocumentActivity extends BaseActivity {

    /**
     * Passed to pickImage and matched again in onRequestPermissionsResult, so the pick resumes
     * once the permission is granted.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
    /**
     * One client is reused for every upload; the document list goes through the app's Volley queue
     * instead.
     */
    private final OkHttpClient client = new OkHttpClient();
    // The document the next picked image is for, and the last upload (sent again after a token refresh).
    private String pickDocId = "", uploadDocId = "";
    /**
     * Kept with uploadDocId only so that refreshTokenResponse can send the same upload again after
     * a 401.
     */
    private File uploadFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_upload_document);
        super.onCreate(savedInstanceState);
        findViewById(R.id.btn_upload_done).setOnClickListener(v -> startActivityWithNoHistory(this, MainActivity.class));
        getDocuments();
    }

    private void getDocuments() {
        progressLoader.show();
        // A GET with a null body; the headers come from getHeaders below.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, "https://rides.example/api/user/documents", null,
                response -> {
                    progressLoader.dismiss();
                    showDocuments(response.optJSONArray("documents"));
                }, error -> {
            progressLoader.dismiss();
            // The checks run in this order: connection errors first, then timeouts or a missing
            // response. Only an error that carries a status code reaches handleError, tagged so
            // that a 401 repeats this fetch.
            if (error instanceof NoConnectionError || error instanceof NetworkError) {
                displayMessage(getString(R.string.oops_connect_your_internet));
            } else if (error instanceof TimeoutError || error.networkResponse == null) {
                displayMessage(getString(R.string.please_try_again));
            } else {
                handleError(error.networkResponse.statusCode, new String(error.networkResponse.data), "GET_DOCS");
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Requested-With", "XMLHttpRequest");
                headers.put("Authorization", createAuthorizationHeader());
                return headers;
            }
        };
        UserApplication.getInstance().addToRequestQueue(request);
    }

    private void showDocuments(JSONArray documents) {
        LinearLayout list = findViewById(R.id.lay_doc_rows);
        // Old rows are removed first, so each fetch replaces the list instead of adding to it.
        list.removeAllViews();
        // A reply without a "documents" array gives null here, and the loop then builds no rows.
        for (int i = 0; documents != null && i < documents.length(); i++) {
            JSONObject doc = documents.optJSONObject(i);
            View row = getLayoutInflater().inflate(R.layout.item_upload_document, list, false);
            ((TextView) row.findViewById(R.id.tv_doc_name)).setText(doc.optString("name"));
            ((TextView) row.findViewById(R.id.tv_doc_status)).setText(doc.optBoolean("uploaded")
                    ? R.string.upload_doc_uploaded : R.string.upload_doc_missing);
            // Each row keeps its own id. The picker result arrives later in onActivityResult
            // without that id, so the tap stores it in pickDocId.
            String docId = doc.optString("id");
            row.setOnClickListener(v -> {
                pickDocId = docId;
                goToImageIntent();
            });
            list.addView(row);
        }
    }

    /** Same flow as RegisterActivity's photo: CAMERA permission first, then EasyImage. */
    public void goToImageIntent() {
        pickImage("document_image", CAMERA_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // grantResults can be empty when the permission dialog is dismissed, so that case gets
            // the toast, the same as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                goToImageIntent();
            } else {
                Toast.makeText(this, getString(R.string.camera_permission_is_required_to_take_photos), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
            @Override
            public void onImagesPicked(List<File> imageFiles, EasyImage.ImageSource source, int type) {
                // Only the first picked file is uploaded, and it goes to the document whose row
                // was tapped last.
                uploadDocument(pickDocId, imageFiles.get(0));
            }
        });
    }

    private void uploadDocument(String docId, File file) {
        // Stored before sending so that a 401 can repeat exactly this upload.
        uploadDocId = docId;
        uploadFile = file;
        progressLoader.show();
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("document_id", docId)
                .addFormDataPart("document", file.getName(), RequestBody.create(file, MediaType.parse("image/jpeg")))
                .build();
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(UserApplication.apiUrl("https://rides.example/api/user/documents/upload"))
                .header("X-Requested-With", "XMLHttpRequest")
                .header("Authorization", createAuthorizationHeader())
                .post(body)
                .build();
        // OkHttp calls back on a background thread, so all UI work in both callbacks goes through
        // runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                runOnUiThread(() -> {
                    progressLoader.dismiss();
                    displayMessage(getString(R.string.oops_connect_your_internet));
                });
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                int code = response.code();
                // The body is read in full and the response closed on the background thread, and
                // only the plain code and string go to the UI thread.
                String responseBody = response.body().string();
                response.close();
                runOnUiThread(() -> {
                    progressLoader.dismiss();
                    if (code == 200) {
                        try {
                            displayMessage(new JSONObject(responseBody).optString("message"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The list is fetched again after a successful upload so that the row
                        // shows its new status.
                        getDocuments();
                    } else {
                        handleError(code, responseBody, "UPLOAD_DOC");
                    }
                });
            }
        });
    }

    /**
     * Turns a failed status and body into a message, or into a token refresh on 401. The body is
     * parsed before the code is checked, so a body that isn't JSON always gives
     * something_went_wrong. For example, a 503 with an HTML page shows something_went_wrong, not
     * server_down.
     */
    private void handleError(int code, String body, String tag) {
        try {
            JSONObject jsonObject = new JSONObject(body);
            switch (code) {
                case 400:
                case 405:
                case 422:
                case 500:
                    displayMessage(jsonObject.optString("message", getString(R.string.something_went_wrong)));
                    break;
                case 401:
                    // The tag goes to refreshAccessToken; refreshTokenResponse reads the same
                    // "tag" key to choose which call to repeat.
                    refreshAccessToken(new JSONObject().put("tag", tag));
                    break;
                case 503:
                    displayMessage(getString(R.string.server_down));
                    break;
                default:
                    displayMessage(getString(R.string.please_try_again));
                    break;
            }
        } catch (JSONException e) {
            displayMessage(getString(R.string.something_went_wrong));
        }
    }

    @Override
    public void refreshTokenResponse(JSONObject response) {
        // A tag that is not one of these two does nothing.
        switch (response.optString("tag")) {
            case "GET_DOCS":
                getDocuments();
                break;
            case "UPLOAD_DOC":
                // Sends the stored document id and file again, not the current pickDocId.
                uploadDocument(uploadDocId, uploadFile);
                break;
        }
    }

    @Override
    public String getToolbarTitle() {
        return getString(R.string.upload_doc_title);
    }
}
