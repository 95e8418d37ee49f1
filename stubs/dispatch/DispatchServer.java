/*
 * Stand-in for the dispatch server behind CompanyConfig.BASE_URL_COMPANY (the API of PlexussService),
 * which cannot be had here. It serves JSON in the app's GsonFactory format on 127.0.0.1 and computes
 * every answer from the request and its own state: settings, vehicle fares and a fleet of drivers from
 * /dispatch/fleet.json, users by the user_id header, trips, feedback and uploaded avatars. The vehicle
 * thumbnails and driver avatars that fleet.json names are image files beside it. Signing in and the
 * driver side (assigning, moving, trip status, expiring push tokens) are driven by Java calls.
 */
package dispatch;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import lct.vdispatch.appBase.busServices.GsonFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.BaseResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DriverResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.FeedbackCreateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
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
import lct.vdispatch.appBase.busServices.plexsuss.models.TripResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.utils.GeoMath;
import lct.vdispatch.appBase.utils.NumberUtils;

public class DispatchServer {
    private static final String AVATARS = "avatars/";
    private static final String DRIVERS = "drivers/";
    private static final String VEHICLES = "vehicles/";
    /** Drivers this many statute miles or closer to the passenger are "near". */
    private static final double NEAR_MILES = 5;

    private final Gson mGson = GsonFactory.create();
    private final JsonObject mSettings;
    private final Map<Integer, double[]> mRates = new HashMap<>();
    private final Map<String, DriverResponse> mFleet = new LinkedHashMap<>();
    private final Map<String, Integer> mDriverTypes = new HashMap<>();
    private final Map<Long, UserResponse> mUsers = new HashMap<>();
    private final Map<Long, String> mPushTokens = new HashMap<>();
    private final Map<Long, String> mExpiredTokens = new HashMap<>();
    private final Map<String, TripResponse> mTrips = new LinkedHashMap<>();
    private final Map<String, Long> mTripUsers = new HashMap<>();
    private final List<FeedbackCreateRequestModel> mFeedback = new ArrayList<>();
    private final Map<String, byte[]> mAvatars = new HashMap<>();
    private final Map<String, Integer> mCounts = new HashMap<>();
    private HttpServer mServer;
    private int mTripSeq;
    private int mAvatarSeq;

    public DispatchServer() {
        JsonObject data = mGson.fromJson(new InputStreamReader(
                DispatchServer.class.getResourceAsStream("/dispatch/fleet.json"), StandardCharsets.UTF_8), JsonObject.class);
        mSettings = data.getAsJsonObject("settings");
        for (JsonElement e : mSettings.getAsJsonArray("vehicle_types")) {
            JsonObject vt = e.getAsJsonObject();
            if (vt.has("per_mile")) {
                mRates.put(vt.get("id").getAsInt(), new double[]{vt.get("base_fare").getAsDouble(), vt.get("per_mile").getAsDouble()});
            }
        }
        for (JsonElement e : data.getAsJsonArray("fleet")) {
            DriverResponse d = mGson.fromJson(e, DriverResponse.class);
            mFleet.put(d.id, d);
            mDriverTypes.put(d.id, e.getAsJsonObject().get("vehicle_type_id").getAsInt());
        }
    }

    /** Starts serving on a free loopback port. */
    public synchronized void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The base URL to put in CompanyConfig.BASE_URL_COMPANY, ending with "/". */
    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    // region sign-in, driver side and what the server kept

    /** The passenger signed in on the device becomes the server's user of that id. */
    public synchronized void signIn(UserResponse user) {
        mUsers.put(user.id, mGson.fromJson(mGson.toJson(user), UserResponse.class));
    }

    /** The driver takes the trip (status 4); a different earlier driver becomes the previous one. */
    public synchronized void assignDriver(String tripId, String driverId) {
        TripResponse t = mTrips.get(tripId);
        if (t.driver_id != null && !t.driver_id.equals(driverId)) {
            t.previous_driver_id = t.driver_id;
        }
        t.driver_id = driverId;
        setStatus(t, TripStatus.Assigned);
    }

    public synchronized void moveDriver(String driverId, double lat, double lon) {
        DriverResponse d = mFleet.get(driverId);
        d.lat = lat;
        d.lon = lon;
    }

    public synchronized void setTripStatus(String tripId, int status) {
        setStatus(mTrips.get(tripId), status);
    }

    /** The user's current push token is named expired in app updates until the app sends another. */
    public synchronized void expirePushToken(long userId) {
        mExpiredTokens.put(userId, mPushTokens.get(userId));
    }

    public synchronized TripResponse getTrip(String id) {
        return mTrips.get(id);
    }

    public synchronized UserResponse getUser(long id) {
        return mUsers.get(id);
    }

    public synchronized String getPushToken(long userId) {
        return mPushTokens.get(userId);
    }

    public synchronized List<FeedbackCreateRequestModel> getFeedback() {
        return new ArrayList<>(mFeedback);
    }

    /** The stored bytes of an uploaded avatar, by its path relative to psg_avatar_base_url. */
    public synchronized byte[] getAvatar(String path) {
        return mAvatars.get(path);
    }

    /** How many requests came for a path such as "api/profile/update". */
    public synchronized int requestCount(String path) {
        Integer n = mCounts.get(path);
        return n == null ? 0 : n;
    }

    // endregion

    private synchronized void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        mCounts.put(path, requestCount(path) + 1);
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.startsWith(AVATARS) && "GET".equals(ex.getRequestMethod())) {
            byte[] image = mAvatars.get(path.substring(AVATARS.length()));
            send(ex, image == null ? 404 : 200, image, "image/jpeg");
            return;
        }
        if ((path.startsWith(DRIVERS) || path.startsWith(VEHICLES)) && "GET".equals(ex.getRequestMethod())) {
            byte[] image = null;
            try (InputStream in = DispatchServer.class.getResourceAsStream("/dispatch/" + path.substring(path.indexOf('/') + 1))) {
                if (in != null) image = in.readAllBytes();
            }
            send(ex, image == null ? 404 : 200, image, path.endsWith(".png") ? "image/png" : "image/jpeg");
            return;
        }
        String token = ex.getRequestHeaders().getFirst("access_token");
        String userId = ex.getRequestHeaders().getFirst("user_id");
        if (token == null || userId == null) {
            send(ex, 401, null, null);
            return;
        }
        UserResponse user = mUsers.get(Long.parseLong(userId));
        if (user == null) {
            user = new UserResponse();
            user.id = Long.parseLong(userId);
            user.access_token = token;
            mUsers.put(user.id, user);
        }
        Object answer = answer(path, user, body);
        send(ex, answer == null ? 404 : 200, answer == null ? null
                : mGson.toJson(answer).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private Object answer(String path, UserResponse user, byte[] body) {
        String json = new String(body, StandardCharsets.UTF_8);
        switch (path) {
            case "api/app/update": {
                AppUpdateRequestModel in = mGson.fromJson(json, AppUpdateRequestModel.class);
                AppUpdateResponseModel out = new AppUpdateResponseModel();
                out.settings = mGson.fromJson(mSettings, SettingsResponse.class);
                out.settings.is_all = true;
                out.settings.psg_avatar_base_url = url() + AVATARS;
                out.settings.drv_avatar_base_url = url() + DRIVERS;
                out.settings.vehicle_thumbnail_base_url = url() + VEHICLES;
                out.settings.device_push_token_expired = mExpiredTokens.get(user.id);
                out.drivers = new ArrayList<>();
                for (DriverResponse d : mFleet.values()) {
                    if (in.lat != null && in.lon != null && GeoMath.distanceInMiles(in.lat, in.lon, d.lat, d.lon) <= NEAR_MILES
                            && (in.vehicle_type_id == null || in.vehicle_type_id.equals(mDriverTypes.get(d.id)))) {
                        out.drivers.add(d);
                    }
                }
                return ok(out);
            }
            case "api/trip/estimate": {
                TripEstimateRequestModel in = mGson.fromJson(json, TripEstimateRequestModel.class);
                TripEstimateResponseModel out = new TripEstimateResponseModel();
                out.results = new ArrayList<>();
                double miles = GeoMath.distanceInMiles(in.from_lat, in.from_lon, in.to_lat, in.to_lon);
                for (Integer id : in.vehicle_type_ids) {
                    double[] rate = mRates.get(id);
                    if (rate != null) {
                        TripEstimateResponseModel.EstimateResult r = new TripEstimateResponseModel.EstimateResult();
                        r.vehicle_type_id = id;
                        r.price = NumberUtils.round(rate[0] + rate[1] * miles, 2);
                        out.results.add(r);
                    }
                }
                return ok(out);
            }
            case "api/trip/create": {
                TripCreateRequestModel in = mGson.fromJson(json, TripCreateRequestModel.class);
                if (in.from_lat == null || in.from_lon == null) {
                    return fail();
                }
                TripResponse t = new TripResponse();
                mTripSeq++;
                t.id = "T" + (1000 + mTripSeq);
                t.call_no = 5000L + mTripSeq;
                setStatus(t, TripStatus.Dispatching);
                t.created_at = DateTime.now(DateTimeZone.UTC);
                t.departure_at = in.departure_at;
                t.from_address = in.from_address;
                t.from_lat = in.from_lat;
                t.from_lon = in.from_lon;
                t.to_address = in.to_address;
                t.to_lat = in.to_lat;
                t.to_lon = in.to_lon;
                t.vehicle_type_id = in.vehicle_type_id;
                t.payment_method = in.payment_method;
                t.estimate_price = in.estimate_price;
                mTrips.put(t.id, t);
                mTripUsers.put(t.id, user.id);
                TripCreateResponseModel out = new TripCreateResponseModel();
                out.trip = t;
                out.server_time = DateTime.now(DateTimeZone.UTC);
                return ok(out);
            }
            case "api/trip/details": {
                TripResponse t = trip(user, mGson.fromJson(json, TripDetailsRequestModel.class).id);
                return t == null ? fail() : details(t, new TripDetailsResponseModel());
            }
            case "api/trip/cancel": {
                TripResponse t = trip(user, mGson.fromJson(json, TripCancelRequestModel.class).id);
                if (t == null || !t.cancelable) {
                    return fail();
                }
                setStatus(t, TripStatus.Cancelled_By_Passenger);
                TripCancelResponseModel out = new TripCancelResponseModel();
                out.trip = t;
                out.server_time = DateTime.now(DateTimeZone.UTC);
                return ok(out);
            }
            case "api/trip/complete": {
                TripCompleteRequestModel in = mGson.fromJson(json, TripCompleteRequestModel.class);
                TripResponse t = trip(user, in.id);
                if (t == null || t.status != TripStatus.Completed_By_Driver) {
                    return fail();
                }
                t.rate = in.rate;
                t.comment = in.comment;
                setStatus(t, TripStatus.Completed);
                return details(t, new TripCompleteResponseModel());
            }
            case "api/feedback/create": {
                FeedbackCreateRequestModel in = mGson.fromJson(json, FeedbackCreateRequestModel.class);
                if (in.text == null || in.text.trim().isEmpty()) {
                    return fail();
                }
                mFeedback.add(in);
                return ok(new FeedbackCreateResponseModel());
            }
            case "api/profile/update": {
                ProfileUpdateRequestModel in = mGson.fromJson(json, ProfileUpdateRequestModel.class);
                if (in.name != null) user.name = in.name;
                if (in.email != null) user.email = in.email;
                if (in.phone_national != null) user.phone_national = in.phone_national;
                if (in.phone_dial_code != null) user.phone_dial_code = in.phone_dial_code;
                if (in.phone_region_code != null) user.phone_region_code = in.phone_region_code;
                if (in.device_push_token != null) {
                    mPushTokens.put(user.id, in.device_push_token);
                    if (!in.device_push_token.equals(mExpiredTokens.get(user.id))) {
                        mExpiredTokens.remove(user.id);
                    }
                }
                ProfileUpdateResponseModel out = new ProfileUpdateResponseModel();
                out.user = user;
                return ok(out);
            }
            case "api/profile/avatar": {
                byte[] image = part(body, "avatar");
                if (image == null) {
                    return fail();
                }
                user.avatar = "u" + user.id + "-" + (++mAvatarSeq) + ".jpg";
                mAvatars.put(user.avatar, image);
                ProfileUpdateResponseModel out = new ProfileUpdateResponseModel();
                out.user = user;
                return ok(out);
            }
        }
        return null;
    }

    /** The user's own trip with that id, else null. */
    private TripResponse trip(UserResponse user, String id) {
        return id != null && Long.valueOf(user.id).equals(mTripUsers.get(id)) ? mTrips.get(id) : null;
    }

    private BaseResponseModel details(TripResponse t, TripDetailsResponseModel out) {
        out.trip = t;
        out.drivers = new ArrayList<>();
        if (t.driver_id != null) out.drivers.add(mFleet.get(t.driver_id));
        if (t.previous_driver_id != null) out.drivers.add(mFleet.get(t.previous_driver_id));
        out.server_time = DateTime.now(DateTimeZone.UTC);
        return ok(out);
    }

    /** Trips are cancelable exactly while dispatching or waiting for the driver (0-5) or stopped (13). */
    private static void setStatus(TripResponse t, int status) {
        t.status = status;
        t.cancelable = status <= TripStatus.At_Passenger_location || status == TripStatus.Dispatch_Stopped;
    }

    private static BaseResponseModel ok(BaseResponseModel out) {
        out.code = 1;
        return out;
    }

    /** Code 0: the request was refused. */
    private static BaseResponseModel fail() {
        return new BaseResponseModel();
    }

    /** The bytes of the named part of a multipart/form-data body; the body's first line is the boundary. */
    private static byte[] part(byte[] body, String name) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        int eol = s.indexOf("\r\n");
        if (eol < 0) return null;
        for (String p : ("\r\n" + s).split(Pattern.quote("\r\n" + s.substring(0, eol)))) {
            int head = p.indexOf("\r\n\r\n");
            if (head >= 0 && p.substring(0, head).contains(" name=\"" + name + "\"")) {
                return p.substring(head + 4).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, byte[] body, String contentType) throws IOException {
        if (contentType != null) ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
    }
}
