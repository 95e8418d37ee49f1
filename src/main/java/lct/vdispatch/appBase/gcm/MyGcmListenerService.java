/*
 * Handles incoming push messages by the value of the "T" key. A message with no type shows its
 * "message" value as a notification. "MSG" shows "D" only when the app has no foreground
 * activities. "JD1" parses "D" as JSON trip details and saves them through AppDataHelper. Other
 * types are ignored, and any exception is printed, not thrown. Every notification opens
 * BookCabActivity.
 */
package lct.vdispatch.appBase.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.busServices.AppDataHelper;
import lct.vdispatch.appBase.busServices.GsonFactory;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;

public class MyGcmListenerService extends GcmListenerService {

  private static final String TAG = "MyGcmListenerService";

  /**
   * Called when message is received.
   *
   * @param from   SenderID of the sender.
   * @param bundle Data bundle containing message data as key/value pairs.
   *               For Set of keys use bundle.keySet().
   */
  @Override
  public void onMessageReceived(String from, Bundle bundle) {
    if (bundle == null) {
      return;
      }
    try {
      final String type = bundle.getString("T");
      // A message without a type is treated as plain text from its "message" key.
      if (TextUtils.isEmpty(type)) {
        String message = bundle.getString("message");
        sendNotification(message);
        return;
        }
      switch (type) {
        case "MSG":
          // While the user has the app open, no system notification is posted for chat-style
          // messages.
          if (!App.getAppContext().hasForegroundActivities()) {
            String message = bundle.getString("D");
            sendNotification(message);
            }
          break;
        case "JD1": {
          String data = bundle.getString("D");
          // Gson returns null for a null or empty string, and the null check below then skips
          // saving.
          TripDetailsResponseModel model = GsonFactory.create().fromJson(data, TripDetailsResponseModel.class);
          if (model != null && model.trip != null) {
            // trips in these statuses are only saved when drivers are present
            switch (model.trip.status) {
              // These three cases fall through together; every other status goes straight to
              // saving.
              case TripStatus.Assigned:
              case TripStatus.At_Passenger_location:
              case TripStatus.Pickup_Passenger: {
                if (model.drivers == null || model.drivers.size() == 0)
                  return;
                }
            }
            AppDataHelper.saveTripDetailsResponseModel(model);
          }
          break;
          }
        }
      } catch (Exception e) {
      e.printStackTrace();
      }
    }

  /**
   * Create and show a simple notification containing the received GCM message.
   *
   * @param message GCM message received.
   */
  private void sendNotification(String message) {
    // An empty or null message posts nothing.
    if (TextUtils.isEmpty(message))
      return;
    Intent intent = new Intent(this, BookCabActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // Request code 0 with FLAG_ONE_SHOT gives a pending intent that can be used only once;
    // CLEAR_TOP brings an existing BookCabActivity to the top instead of stacking a new one.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
        PendingIntent.FLAG_ONE_SHOT);

    Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(getString(R.string.app_Name))
        .setContentText(message)
        .setAutoCancel(true)
        .setSound(defaultSoundUri)
        .setContentIntent(pendingIntent)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
      ;

    NotificationManager notificationManager =
        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

    // The fixed ID 0 makes each new notification replace the previous one rather than adding to
    // the list.
    notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
  }
