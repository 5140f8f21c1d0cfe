/*
 * Retrofit declarations for the user API: settings, sign-up, bank accounts, donations, FAQs,
 * notifications, profile, subscriptions, favourite or blocked drivers and ride rating. Most calls
 * carry the language as a lang query or form field. Calls that need a session take the
 * Authorization header as a parameter, which the caller builds, such as "Bearer " plus the stored
 * token from BaseActivity.getAuthToken. Relative paths resolve against the Retrofit base URL, but
 * getFaqs starts with a slash and favDriver takes a full URL. Nothing is sent until the returned
 * Call is executed or enqueued.
 */
package com.jalviren.customer.Retrofit;

import com.jalviren.customer.Models.CityResponse;
import com.jalviren.customer.Models.ConstDataResponse;
import com.jalviren.customer.Models.Errorresponse;
import com.jalviren.customer.Models.manage_bank_acc_model.BankAccountResponse;
import com.jalviren.customer.model.notif_model.FaqModel;
import com.jalviren.customer.model.notif_model.NotifModel;
import com.jalviren.customer.Models.subsc_model.SubscriptionResponse;
import com.jalviren.customer.Models.fav_driver_model.ProviderResponse;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface Api2 {

    /**
     * A query-only GET that sends no Authorization header.
     */
    @GET("api/user/constants")
    Call<ConstDataResponse> getconstdata(@Query("lang") String lang);

    /**
     * Takes no parameters at all, not even lang.
     */
    @GET("api/user/city")
    Call<CityResponse> getcity();

    /**
     * Each text field is its own RequestBody part, as built by BaseActivity.createRequestBody,
     * which sends null as an empty string. picture is a PartMap, so its keys become the part names
     * and an empty map adds no photo part. The language goes both as a lang part and as the lang
     * query.
     */
    @Multipart
    @POST("api/user/register")
    Call<ResponseBody> registerProfile(@Part("driver_job_code") RequestBody driverJobCode,
                                       @Part("dob") RequestBody dob,
                                       @Part("address") RequestBody address,
                                       @Part("referral_code") RequestBody referralCode,
                                       @Part("lang") RequestBody language,
                                       @Part("first_name") RequestBody firstName,
                                       @Part("last_name") RequestBody lastName,
                                       @Part("email") RequestBody email,
                                       @Part("gender") RequestBody gender,
                                       @Part("gender_pref") RequestBody genderPref,
                                       @Part("vehicle_make") RequestBody vehicleMake,
                                       @Part("vehicle_number") RequestBody vehicleNumber,
                                       @Part("login_by") RequestBody loginBy,
                                       @Part("device_token") RequestBody deviceToken,
                                       @Part("device_id") RequestBody deviceId,
                                       @Part("device_type") RequestBody deviceType,
                                       @Part("social_unique_id") RequestBody socialUniqueId,
                                       @Part("mobile") RequestBody mobile,
                                       @Part("password") RequestBody password,
                                       @PartMap Map<String, RequestBody> picture,
                                       @Header("X-Requested-With") String requestedWith,
                                       @Header("Authorization") String authorization,
                                       @Query("lang") String lang);

    /**
     * Reads the user's saved bank account data with the caller's bearer header.
     */
    @GET("api/user/bank-account")
    Call<BankAccountResponse> getbankaccount(@Header("Authorization") String authorization,
                                             @Query("lang") String lang);

    /**
     * Retrofit leaves a Field whose value is null out of the form body, so an optional value such
     * as routing_number can be passed as null. The answer is an Errorresponse whose error flag
     * tells whether the account was saved.
     */
    @FormUrlEncoded
    @POST("api/user/bank-account")
    Call<Errorresponse> addbankaccount(@Header("Authorization") String authorization,
                                       @Field("account_name") String accountName,
                                       @Field("account_type") String accountType,
                                       @Field("bank_name") String bankName,
                                       @Field("account_number") String accountNumber,
                                       @Field("ifsc_code") String ifscCode,
                                       @Field("routing_number") String routingNumber,
                                       @Field("user_id") String userId,
                                       @Field("is_default") String isDefault,
                                       @Field("status") String status,
                                       @Query("lang") String lang);

    /**
     * amount goes as form text, so the caller formats the number itself; the outcome again comes
     * back as an Errorresponse.
     */
    @FormUrlEncoded
    @POST("api/user/donate")
    Call<Errorresponse> donate(@Header("Authorization") String authorization,
                               @Field("amount") String amount,
                               @Field("payment_method") String paymentMethod,
                               @Query("lang") String lang);

    // FaqActivity's base is .../api/user/faqs/, so this path is absolute from the host.
    @GET("/api/user/faqs")
    Call<FaqModel> getFaqs(@Header("Authorization") String auth, @Query("lang") String lang);

    /**
     * Fetches the user's notifications in the requested language.
     */
    @GET("api/user/notifications")
    Call<NotifModel> getAllNotif(@Header("Authorization") String auth, @Query("lang") String lang);

    /** An empty id deletes all of the user's notifications. */
    @DELETE("api/user/notifications")
    Call<NotifModel> delNotif(@Header("Authorization") String auth, @Query("id") String notifId, @Query("lang") String lang);

    // The profile edit: text parts by name, and the file part "picture" when a photo was picked.
    @Multipart
    @POST("api/user/profile")
    Call<ResponseBody> updateProfile(@PartMap Map<String, RequestBody> parts,
                                     @Header("X-Requested-With") String requestedWith,
                                     @Header("Authorization") String authorization,
                                     @Query("lang") String lang);

    /**
     * Lists the subscription packages; setSubsc and cancelSubsc answer with the same
     * SubscriptionResponse type.
     */
    @GET("api/user/subscriptions")
    Call<SubscriptionResponse> getSubList(@Header("Authorization") String authorization,
                                          @Query("lang") String lang);

    /**
     * package_id goes in the form body while lang stays in the query string.
     */
    @FormUrlEncoded
    @POST("api/user/subscriptions/subscribe")
    Call<SubscriptionResponse> setSubsc(@Header("Authorization") String authorization,
                                        @Field("package_id") String pkgId,
                                        @Query("lang") String lang);

    /**
     * Has no form or body parameters, so the POST carries an empty body and the user is identified
     * only through the Authorization header.
     */
    @POST("api/user/subscriptions/cancel")
    Call<SubscriptionResponse> cancelSubsc(@Header("Authorization") String authorization,
                                           @Query("lang") String lang);
    // Favourite or block list (empty providerId), or toggles one driver; url is .../favorite/ or .../block/.
    @FormUrlEncoded
    @POST
    Call<ProviderResponse> favDriver(@Header("Authorization") String auth,
                                     @Url String url,
                                     @Field("provider_id") String providerId,
                                     @Field("block_reason") String blockReason,
                                     @Field("lang") String lang);

    /**
     * Sends neither lang nor X-Requested-With. images is a list of ready-built parts, so each part
     * carries its own name and filename, and an empty list adds no image part. request_id, rating
     * and comment are plain parts built by the caller.
     */
    @Multipart
    @POST("api/user/rate")
    Call<ResponseBody> rateRide(@Header("Authorization") String authorization,
                                @Part("request_id") RequestBody requestId,
                                @Part("rating") RequestBody rating,
                                @Part("comment") RequestBody comment,
                                @Part List<MultipartBody.Part> images);
}
