/*
 * Keeps the push registration token in private preferences together with a "sent" flag, and
 * uploads it to the server as a profile update while a user is signed in. registerPushNotification
 * does one of two things: it starts the registration service when no token is stored (or after
 * clearing it when forced), or it retries the upload of the stored token. storeToken receives a
 * new token, replaces the old one, resets the flag and uploads. One in-flight call is held in a
 * shared field: any token change cancels it, and a response only marks the token sent while its
 * call is still current and the token is unchanged.
 */
package lct.vdispatch.appBase.gcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GcmHelper {
	private final static String TAG = "GcmHelper";

	private static final String SENT_KEY = "sent";
	private static final String TOKEN_KEY = "token";

	private final static GcmHelper sInstance = new GcmHelper();

	/**
	 * The single upload in flight, or null; the callbacks compare their call against it so that
	 * responses from cancelled or replaced calls change nothing.
	 */
	private Call<ProfileUpdateResponseModel> mSendingTokenToServerCall;

	private GcmHelper() {
	}

	public static GcmHelper getInstance() { return sInstance; }

	private static boolean isGooglePlayServicesAvailable(Context context) {
		GoogleApiAvailability gApi = GoogleApiAvailability.getInstance();
		return gApi.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	private static SharedPreferences getPref(Context context) {
		// Null falls back to the application context, so every public method accepts a null
		// context.
		if (context == null) {
			context = App.getAppContext();
		}

		return context.getSharedPreferences("GcmHelper", Context.MODE_PRIVATE);
  }

	public String getToken(Context context) {
		SharedPreferences pref = getPref(context);
		return pref.getString(TOKEN_KEY, null);
  }

	/**
   * @param context If context is null, the application context is used.
   */
	public void registerPushNotification(Context context) {
		registerPushNotification(context, false);
  }

	public void registerPushNotification(Context context, boolean forceRegistration) {
		try {
			if (context == null) {
				context = App.getAppContext();
			}

			if (!isGooglePlayServicesAvailable(context)) {
				return;
			}

			// Forcing clears the stored token first; storeToken(null) also cancels any pending
			// upload and resets the sent flag, so the service starts from an empty state.
			if (forceRegistration) {
				storeToken(context, null);
			} else {
				String oldToken = getToken(context);

				// A stored token means registration already happened, so only the upload is
				// retried; sendTokenToServer itself skips the request if the token is already
				// marked sent.
				if (!TextUtils.isEmpty(oldToken)) {
					sendTokenToServer(context);
					return;
				}
			}

			Intent in = new Intent(context, MyRegIntentService.class);

			if (forceRegistration) {
				in.putExtra("refresh-token-key", true);
			}

			context.startService(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
  }

	/**
	 * Cancelling first keeps an older upload from setting the flag back to true after it has been
	 * cleared here.
	 */
	public void markAsNotSentTokenToServer(Context context) {
		cancelSendingToken();

		SharedPreferences pref = getPref(context);
		pref.edit().putBoolean(SENT_KEY, false).commit();
  }

	@SuppressLint("ApplySharedPref")
	void storeToken(Context context, final String token) {
		SharedPreferences pref = getPref(context);

		String oldToken = pref.getString(TOKEN_KEY, null);

		// TextUtils.equals treats two nulls as equal, so an unchanged or still-missing token keeps
		// its flag and starts no new upload.
		if (TextUtils.equals(token, oldToken)) {
			return; // same token do nothing;
		}

		cancelSendingToken();

		// commit writes synchronously, so the token check in the response callback already sees
		// the new value.
		pref.edit().putString(TOKEN_KEY, token).putBoolean(SENT_KEY, false).commit();

		// A null or empty token only clears the stored state; nothing is uploaded.
		if (!TextUtils.isEmpty(token)) {
			sendTokenToServer(context);
		}
	}

	private void sendTokenToServer(final Context context) {
		// We use the same call;
		if (mSendingTokenToServerCall != null) {
			return;
    }

		@Nullable UserResponse currentUser = UserService.getInstance().getCurrentUser();

		// With no signed-in user there is no principal to upload for; the token stays unsent and
		// is retried on the next registerPushNotification or storeToken call.
		if (currentUser == null) {
			return;
		}

		final SharedPreferences pref = getPref(context);
		final String token = pref.getString(TOKEN_KEY, null);
		final boolean isSend = pref.getBoolean(SENT_KEY, false);

		if (TextUtils.isEmpty(token) || isSend) {
			return;
		}

		cancelSendingToken();

		ProfileUpdateRequestModel requestModel = new ProfileUpdateRequestModel();
		// The request model fills its own push token from the context; if init leaves
		// device_push_token empty, no request is made and the flag stays false.
		requestModel.init(context);

		if (TextUtils.isEmpty(requestModel.device_push_token)) {
			return;
		}

		mSendingTokenToServerCall = PlexsussServiceFactory.create(UserService.getInstance().getPrincipal(context, currentUser))
				.profileUpdate(requestModel);

		mSendingTokenToServerCall.enqueue(new Callback<ProfileUpdateResponseModel>() {
			@SuppressWarnings("ConstantConditions")
			@SuppressLint("ApplySharedPref")
			@Override
			public void onResponse(Call<ProfileUpdateResponseModel> call, Response<ProfileUpdateResponseModel> response) {
				try {
					ProfileUpdateResponseModel model = response.body();
					// Only a body with code 1 counts as success; any other code, or an error body,
					// leaves the token unsent.
					if (model != null && model.code == 1) {
						UserResponse currentUser = UserService.getInstance().getCurrentUser();
						// The cached user is replaced only when the response belongs to the user
						// who is still signed in.
						if (currentUser != null && currentUser.id == response.body().user.id) {
							UserService.getInstance().saveCurrentUser(model.user);
						}

						// The flag is set only if this is still the current call and the stored
						// token is the one that was sent; otherwise the server holds an outdated
						// token.
						if (mSendingTokenToServerCall != call) {
							return;
						} else if (!TextUtils.equals(token, getToken(context))) {
							return;
						}

            pref.edit().putBoolean(SENT_KEY, true).apply();
          } else if (response.errorBody() != null) {
						Log.e(TAG, response.errorBody().toString());
          }
        } catch (Exception e) {
					Log.e(TAG, "send token", e);
        } finally {
					// The field is cleared only when it still points to this call, so a newer call
					// started meanwhile is not lost.
					if (mSendingTokenToServerCall == call) {
						mSendingTokenToServerCall = null;
					}
        }
      }

			@Override
			public void onFailure(Call<ProfileUpdateResponseModel> call, Throwable t) {
				if (mSendingTokenToServerCall == call) {
					mSendingTokenToServerCall = null;
				}
      }
    });
  }

	private void cancelSendingToken() {
		// Cancelling and nulling the field lets the next sendTokenToServer start a fresh call
		// instead of returning early.
		if (mSendingTokenToServerCall != null) {
			mSendingTokenToServerCall.cancel();
			mSendingTokenToServerCall = null;
		}
  }
}
