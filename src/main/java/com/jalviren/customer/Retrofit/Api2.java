package com.jalviren.customer.Retrofit;

import com.jalviren.customer.Models.CityResponse;
import com.jalviren.customer.Models.ConstDataResponse;
import com.jalviren.customer.Models.fav_driver_model.ProviderResponse;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface Api2 {

    @GET("api/user/constants")
    Call<ConstDataResponse> getconstdata(@Query("lang") String lang);

    @GET("api/user/city")
    Call<CityResponse> getcity();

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

    // Favourite or block list (empty providerId), or toggles one driver; url is .../favorite/ or .../block/.
    @FormUrlEncoded
    @POST
    Call<ProviderResponse> favDriver(@Header("Authorization") String auth,
                                     @Url String url,
                                     @Field("provider_id") String providerId,
                                     @Field("block_reason") String blockReason,
                                     @Field("lang") String lang);
}
