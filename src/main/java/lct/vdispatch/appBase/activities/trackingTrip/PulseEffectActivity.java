package lct.vdispatch.appBase.activities.trackingTrip;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.dtos.Trip;

/**
 * Shown while the server looks for a driver (statuses 0-3 and 13): the pickup address and a cancel
 * button. Back press is swallowed, as on the other tracking screens.
 */
public class PulseEffectActivity extends BaseTrackingTripActivity {

    @Override
    public void onBackPressed() {
        // Prevent back press
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class has already finished when there is no trip.
        Trip trip = getTrip();
        if (trip == null) {
            return;
        }

        setContentView(R.layout.activity_pulse_effect);
        ((TextView) findViewById(R.id.tvFromAddress)).setText(trip.getFromAddress());
    }

    public void btnCancel_Clicked(View view) {
        cancelTrip();
    }
}
