/*
 * Runs as a full-screen, untitled activity whose only job is to open the Play Services place
 * picker and send the chosen place back to its caller. onCreate schedules the picker on a fresh
 * start. onActivityResult turns the picked Place into a PlaceInfo under the "place" extra and
 * finishes. The static getPlace lets the caller read that extra back. When Play Services is
 * missing or needs repair, an error is shown and the activity finishes without setting an explicit
 * result.
 */
package lct.vdispatch.appBase.activities.placePicker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.models.PlaceInfo;

public class PlacePickerActivity extends FragmentActivity {

    /**
     * Request code used to recognise the picker's reply in onActivityResult.
     */
    private static final int REQUEST_PLACE_PICKER = 1001;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Launch only on a fresh start; after recreation the picker opened earlier is still
        // pending and its result arrives in onActivityResult, so launching again would open a
        // second picker. The launch is posted to run 100 ms later on the main looper instead of
        // inside onCreate.
        if (savedInstanceState == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showPlacePicker();
                }
            }, 100);
        }

    }

    private void showPlacePicker() {
        try {
            Intent placePickerIntent = new PlacePicker.IntentBuilder().build(this);
            startActivityForResult(placePickerIntent, REQUEST_PLACE_PICKER);
        } catch (GooglePlayServicesRepairableException e) {
            // The repair dialog finishes this activity when dismissed, so the caller always gets
            // control back, with no explicit result set.
            final Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), this, 0);
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    try {
                        finish();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
            errorDialog.show();
        } catch (GooglePlayServicesNotAvailableException e) {
            // Play Services cannot be used at all: show a toast and close at once.
            Toast.makeText(this, R.string.google_play_service_not_available, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every reply to the picker request ends this activity. Only RESULT_OK with a non-null
        // Place that updateFromPlace accepts returns RESULT_OK with the "place" extra. A user
        // cancel, a null place or a rejected place all fall through to RESULT_CANCELED.
        if (requestCode == REQUEST_PLACE_PICKER) {
            if (resultCode == RESULT_OK) {
                Place place = PlacePicker.getPlace(this, data);
                if (place != null) {
                    PlaceInfo placeInfo = new PlaceInfo();
                    if(placeInfo.updateFromPlace(place)) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("place", placeInfo);
                        setResult(RESULT_OK, returnIntent);
                        finish();
                        return;
                    } else {
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }
                }
            }

            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Returns null for a null intent and also when the "place" extra is absent, as on a cancelled
     * result, so callers must null-check.
     */
    public static PlaceInfo getPlace(Intent data) {
        if(data == null) {
            return null;
        }

        return (PlaceInfo)data.getSerializableExtra("place");
    }
}
