/*
 * Retrofit declaration of the dispatch server's endpoints, all POST. Each call sends a request
 * model built on BaseRequestModel (after init fills the shared fields) and answers with a model
 * built on BaseResponseModel, whose code tells success. Callers build the service through
 * PlexsussServiceFactory with a Principal, then run or enqueue the returned Call.
 */
package lct.vdispatch.appBase.busServices.plexsuss;

import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCancelResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCompleteRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCompleteResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateResponseModel;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The dispatch server's API, relative to CompanyConfig.BASE_URL_COMPANY.
 */
public interface PlexussService {

    /**
     * Sends the device location and vehicle type, and gets back settings and nearby drivers.
     */
    @POST("api/app/update")
    Call<AppUpdateResponseModel> appUpdate(@Body AppUpdateRequestModel model);

    @POST("api/trip/estimate")
    Call<TripEstimateResponseModel> tripEstimate(@Body TripEstimateRequestModel model);

    @POST("api/trip/create")
    Call<TripCreateResponseModel> tripCreate(@Body TripCreateRequestModel model);

    /**
     * The answer carries the trip, its drivers and the server time, which AppDataHelper stores.
     */
    @POST("api/trip/details")
    Call<TripDetailsResponseModel> tripDetails(@Body TripDetailsRequestModel model);

    /**
     * The answer carries the updated trip and the server time.
     */
    @POST("api/trip/cancel")
    Call<TripCancelResponseModel> tripCancel(@Body TripCancelRequestModel model);

    /**
     * CompleteTripActivity stores this answer through AppDataHelper.saveTripDetailsResponseModel,
     * which is how the completed status reaches the screens.
     */
    @POST("api/trip/complete")
    Call<TripCompleteResponseModel> tripComplete(@Body TripCompleteRequestModel model);

    @POST("api/feedback/create")
    Call<FeedbackCreateResponseModel> feedbackCreate(@Body FeedbackCreateRequestModel model);

    /**
     * The answer carries the updated user.
     */
    @POST("api/profile/update")
    Call<ProfileUpdateResponseModel> profileUpdate(@Body ProfileUpdateRequestModel model);

    /**
     * The image goes in a part named "avatar"; the answer carries the updated user.
     */
    @Multipart
    @POST("api/profile/avatar")
    Call<ProfileUpdateResponseModel> avatarUpload(@Part MultipartBody.Part avatar);
}
