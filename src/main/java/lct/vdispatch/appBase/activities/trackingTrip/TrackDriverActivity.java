/*
 * Shows a booked trip on a Google map with pickup, drop-off and driver markers, alongside status
 * text, driver and vehicle details, price and cancel and call buttons. onCreate closes the screen
 * when the base class supplies no trip; otherwise it binds the views and requests the map
 * asynchronously. onMapReady creates the three markers and frames the camera.
 * onTripDetailsChanged, invoked through the base class, then moves those markers and refreshes
 * every text view, but does nothing until the map is ready, because the markers only exist after
 * onMapReady has run.
 */
package lct.vdispatch.appBase.activities.trackingTrip;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.exceptions.RealmException;

import java.text.NumberFormat;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.AppNumberFormats;
import lct.vdispatch.appBase.utils.GeoMath;
import lct.vdispatch.appBase.utils.Utils;

public class TrackDriverActivity extends BaseTrackingTripActivity implements OnMapReadyCallback {

	private GoogleMap mGoogleMap;
	private SupportMapFragment mMapFragment;
	private Marker mFromMarker;
	private Marker mToMarker;
	private Marker mDriverMarker;
	private MarkerOptions user_options;
	private TextView mTvStatusMessage;
	private CircleImageView mImgDriverAvatar;
	private TextView mTvVehicleName;
	private Button mBtnCancelTrip;
	private TextView mTvVehiclePlate;
	private TextView mTvDriverName;
	private TextView mTvPriceValue;
	private Button mBtnCallDriver;
	private RelativeLayout mLyCarDetails;
	private RelativeLayout mLyBottom;
	private ImageView mImgVehicleIcon;

	@Override
	public void onBackPressed() {
		// Prevent back press
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// getTrip comes from the base class; without a trip there is nothing to show, and
		// onMapReady would dereference it, so the activity finishes before the layout is inflated.
		if(getTrip() == null) {
			finish();
			return;
		}

		setContentView(R.layout.activity_tracking_driver);

		mTvStatusMessage = findViewById(R.id.tvStatusMessage);
		mImgDriverAvatar = findViewById(R.id.imgDriverAvatar);
		mTvVehicleName = findViewById(R.id.tvVehicleName);
		mBtnCancelTrip = findViewById(R.id.btnCancelTrip);
		mTvVehiclePlate = findViewById(R.id.tvCarPlateNo);
		mTvDriverName = findViewById(R.id.tvDriverName);
		mTvPriceValue = findViewById(R.id.tvPriceValue);
		mBtnCallDriver = findViewById(R.id.btnCallDriver);
		mLyCarDetails = findViewById(R.id.lyCarDetails);
		mLyBottom = findViewById(R.id.lyBottom);

		// The map fragment is declared in the layout; getMapAsync returns at once and delivers the
		// map later through onMapReady on the main thread.
		mMapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map_track_driver);
		mMapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mGoogleMap = googleMap;

		// The my-location layer needs one of the two location permissions; enabling it without
		// either throws a SecurityException, so it is only turned on when one is already granted.
		if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
			mGoogleMap.setMyLocationEnabled(true);
		}

		mGoogleMap.getUiSettings().setCompassEnabled(true);


		// All three markers are created hidden at one fixed position, so each marker object exists
		// even when the trip has no coordinates, and onTripDetailsChanged only ever has to move
		// and show them.
		MarkerOptions fromMarkerOptions = new MarkerOptions().draggable(true)
																																															 .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon3))
																																															 .position(new LatLng(37.09024, -95.712891))
																																															 .visible(false);
		MarkerOptions toMarkerOptions = new MarkerOptions().draggable(false)
																																														.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon2))
																																														.position(new LatLng(37.09024, -95.712891))
																																														.visible(false);
		MarkerOptions driverMarkerOptions = new MarkerOptions().draggable(false)
																																																			.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon))
																																																			.position(new LatLng(37.09024, -95.712891))
																																																			.visible(false);

		Trip trip = getTrip();

		LatLng fromLatLng = null;
		if(trip.getFromLat() != null && trip.getFromLon() != null) {
			fromLatLng = new LatLng(trip.getFromLat(), trip.getFromLon());
			fromMarkerOptions.position(fromLatLng)
											.visible(true);
		}

		LatLng toLatLng = null;
		if(trip.getToLat() != null && trip.getToLon() != null) {
			toLatLng = new LatLng(trip.getToLat(), trip.getToLon());
			toMarkerOptions.position(toLatLng)
										.visible(true);
		}

		LatLng driverLatLng = null;
		// Show driver marker always to be able to see last position
		if(TripStatus.isAssigned(trip.getStatus())) {
			Driver driver = trip.getCurrentOrPreviousDriver();
			if(driver != null && (driver.getLat() != null && driver.getLon() != null)) {
				driverLatLng = new LatLng(driver.getLat(), driver.getLon());
				driverMarkerOptions.position(driverLatLng)
				.visible(true);

			}
		}

		// Snippets are set once here; titles are set later in onTripDetailsChanged, which relies
		// on these three fields being non-null once mGoogleMap is set.
		mFromMarker = mGoogleMap.addMarker(fromMarkerOptions);
		mFromMarker.setSnippet(getString(R.string.track_driver_marker_from));
		mToMarker = mGoogleMap.addMarker(toMarkerOptions);
		mToMarker.setSnippet(getString(R.string.track_driver_marker_to));
		mDriverMarker = mGoogleMap.addMarker(driverMarkerOptions);


		// With both endpoints known, the camera fits pickup, drop-off and the driver if present,
		// with 70dp of padding converted to pixels. With only the pickup known it centres on the
		// pickup. With no pickup the camera is not moved.
		if(fromLatLng != null && toLatLng != null) {
			// Keep all markers visible
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			boundsBuilder.include(fromLatLng);
			boundsBuilder.include(toLatLng);
			if(driverLatLng != null) {
				boundsBuilder.include(driverLatLng);
			}
			int padding = (int) Utils.dp2Px(70, this); // offset from edges of the map in pixels
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), padding);
			mGoogleMap.moveCamera(cu);
		} else if(fromLatLng != null) { // Center on from location
			// Keeps the current zoom when it is already closer than 14, otherwise uses 15. For
			// example, a zoom of 16.5 stays 16.5, while a zoom of 10 becomes 15.
			float desiredZoomLevel = 15;
			CameraPosition cameraPosition = mGoogleMap.getCameraPosition();
			if(cameraPosition != null && cameraPosition.zoom > 14) {
				desiredZoomLevel = cameraPosition.zoom;
			}
			mGoogleMap.animateCamera(CameraUpdateFactory.
					newLatLngZoom(fromLatLng, desiredZoomLevel));
		}
	}

	/**
	 * Called with the latest trip data. It returns early until onMapReady has run, so the marker
	 * fields used below are non-null, and no text view is updated before then either.
	 */
	@Override
	protected void onTripDetailsChanged(Trip trip) {
		super.onTripDetailsChanged(trip);

		if(mGoogleMap == null) {
			return;
		}

		if(trip.getFromLat() != null && trip.getFromLon() != null) {
			mFromMarker.setPosition(new LatLng(trip.getFromLat(), trip.getFromLon()));
			mFromMarker.setVisible(true);
			mFromMarker.setTitle(trip.getFromAddress());
		} else {
			mFromMarker.setVisible(false);
		}

		if(trip.getToLat() != null && trip.getToLon() != null) {
			mToMarker.setPosition(new LatLng(trip.getToLat(), trip.getToLon()));
			mToMarker.setVisible(true);
			mToMarker.setTitle(trip.getToAddress());
		} else {
			mToMarker.setVisible(false);
		}

		String eta = null;
		String statusMessage = null;
		Driver driver =  trip.getCurrentOrPreviousDriver();
		boolean cancelable;

		// Maps the status to a default cancel flag and a message. Pickup and completion statuses
		// disable cancelling. Statuses matched by no case leave the message null, so the status
		// text keeps its previous value.
		switch (trip.getStatus()) {
			case TripStatus.Unknown:
			case TripStatus.Scheduling:
			case TripStatus.Dispatching:
			case TripStatus.Assigning:
            case TripStatus.Dispatch_Stopped:
				cancelable = true;
				statusMessage = getString(R.string.trip_status_finding_a_driver);
				break;

			case TripStatus.Assigned:
				cancelable = true;
				if(driver != null && !TextUtils.isEmpty(driver.getId())) {
					// The message names the driver by id, not by name.
					statusMessage = getString(R.string.track_driver_status_waiting_for) + " " + driver.getId();
				} else {
					statusMessage = getString(R.string.track_driver_status_waiting_for_driver);
				}
				break;

			case TripStatus.At_Passenger_location:
				cancelable = true;
				statusMessage = getString(R.string.track_driver_status_at_passenger_location);
				break;

			case TripStatus.Not_Found_Passenger:
				cancelable = true;
				statusMessage = getString(R.string.track_driver_status_not_found_passenger);
				break;

			case TripStatus.Pickup_Passenger:
			case TripStatus.Completed_By_Driver:
			case TripStatus.Completed_By_Passenger:
			case TripStatus.Completed:
				cancelable = false;
				statusMessage = getString(R.string.track_driver_status_has_been_pickup);
				break;

			default:
				cancelable = true;
				break;
		}
		// A non-null cancelable flag on the trip overrides the flag chosen from the status.
		if(trip.isCancelable() != null) {
			cancelable = trip.isCancelable();
		}

		if(mBtnCancelTrip != null) {
			mBtnCancelTrip.setEnabled(cancelable);
		}

		VehicleTypeResponse vt = null;
		SettingsResponse settings = UserService.getInstance().getSettings();
        // Avatar, name, vehicle and driver position are refreshed only for assigned statuses with
        // a driver; otherwise those views keep whatever they showed before.
        if(TripStatus.isAssigned(trip.getStatus()) && driver != null) {
			String driverAvatarUrl = PlexussUtils.getDriverAvatarUrl(driver.getAvatar(), settings);
			if(!TextUtils.isEmpty(driverAvatarUrl)) {
				Glide.with(this).load(driverAvatarUrl).into(mImgDriverAvatar);
			}

			if(driver.getLat() != null && driver.getLon() != null) {
				mDriverMarker.setPosition(new LatLng(driver.getLat(), driver.getLon()));
				mDriverMarker.setVisible(true);
				// Compares status codes numerically, so an ETA is computed for every status whose
				// code is not above At_Passenger_location.
				if(trip.getStatus() <= TripStatus.At_Passenger_location) {
					// Display ETA only before driver picks up passenger
					Double fromLat = trip.getFromLat();
					Double fromLon = trip.getFromLon();
					if(fromLat != null && fromLon != null) {
						double distance = GeoMath.distanceInMiles(driver.getLat(), driver.getLon(), fromLat, fromLon);
						// The ETA is straight-line miles divided by the configured speed (10 mph
						// when settings lack one), times 60, rounded. For example, 2.5 miles at 10
						// mph gives 15 minutes. For 0.05 miles the raw result rounds to 0, which
						// becomes 1 unless the driver is already at the pickup.
						double milesPerHour = settings != null && settings.miles_per_hour != null ? settings.miles_per_hour : 10;
						int totalMinutes = (int) Math.round((distance / milesPerHour)*60D);
						// Show at least 1 minute until the driver has arrived
						if(trip.getStatus() != TripStatus.At_Passenger_location) {
							totalMinutes = Math.max(1, totalMinutes);
						}
						eta = totalMinutes + " " + getString(R.string.minutes_short_form);
					}
				}
			}

			mTvDriverName.setText(driver.getName());

			// Finds the trip's vehicle type by id in the settings list. It is used only as a
			// fallback when the driver record lacks vehicle data.
			if(trip.getVehicleTypeId() != null && settings != null && settings.vehicle_types != null) {
				for(VehicleTypeResponse vehicleTypeResponse : settings.vehicle_types) {
					if(vehicleTypeResponse.id == trip.getVehicleTypeId().intValue()) {
						vt = vehicleTypeResponse;
						break;
					}
				}
			}
			// The vehicle name falls back from the driver's value to the type name and then to
			// "Any". The plate becomes "N/A" only when a type was found; otherwise it stays null
			// and the plate text is cleared.
			String vehicleName = "Any";
			if(!TextUtils.isEmpty(driver.getVehicleName())) {
				vehicleName = driver.getVehicleName();
			} else if(vt != null) {
				vehicleName = vt.name;
			}
			String vehiclePlate = null;
			if(!TextUtils.isEmpty(driver.getVehiclePlate())) {
				vehiclePlate = driver.getVehiclePlate();
			} else if(vt != null) {
				vehiclePlate = "N/A";
			}
			mTvVehicleName.setText(vehicleName);
			mTvVehiclePlate.setText(vehiclePlate);
		}

		// The title is set even when the ETA is null, and the info window is reopened on every
		// update.
		if(mDriverMarker != null) {
			mDriverMarker.setTitle(eta);
			mDriverMarker.showInfoWindow();
		}

		// Price
		NumberFormat currencyFormat = AppNumberFormats.getCurrencyFormat();
		// The final price is preferred over the estimate; "?" is shown when neither exists.
		Double price = trip.getPrice();
		if(price == null) {
			price = trip.getEstimatePrice();
		}
		if(price != null) {
			mTvPriceValue.setText(" " + currencyFormat.format(price));
		} else {
			mTvPriceValue.setText(" ?");
		}

		if(mTvStatusMessage != null) {
			if(statusMessage != null) {
				// The ETA is appended in parentheses, giving for example "<message> (ETA 15
				// <minutes short form>)".
				if(eta != null) {
					statusMessage += " (ETA " + eta + ")";
				}
				mTvStatusMessage.setText(statusMessage);
			}
		}
	}

	/**
	 * Delegates to cancelTrip in the base class.
	 */
	public void btnCancel_Clicked(View view) {
		cancelTrip();
	}

	/**
	 * Dials only for an assigned trip with a driver. Any Throwable is only printed, so a failure
	 * gives the user no feedback.
	 */
	public void btnCallDriver_Clicked(View view) {
		try {
			Trip trip = getTrip();
			if(trip == null){
				return;
			}

			if(!TripStatus.isAssigned(trip.getStatus())){
				return;
			}

			Driver driver = trip.getCurrentOrPreviousDriver();
			if(driver == null){
				return;
			}

			Utils.openPhoneApp(this, driver.getPhone(), false);

		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	/**
	 * Centres the map on the driver's last known position, using the same zoom rule as onMapReady.
	 * Realm errors are only printed, while other exceptions are shown as a toast.
	 */
	public void imgDriverAvatar_Clicked(View view) {

		if(mGoogleMap == null) {
			return;
		}

		try {

			Trip trip = getTrip();
			if(trip == null){
				return;
			}
			Driver driver = trip.getCurrentOrPreviousDriver();
			if(driver == null){
				return;
			}

			if(driver.getLat() == null || driver.getLon() == null) {
				return;
			}

			float desiredZoomLevel = 15;
			CameraPosition cameraPosition = mGoogleMap.getCameraPosition();
			if(cameraPosition != null && cameraPosition.zoom > 14) {
				desiredZoomLevel = cameraPosition.zoom;
			}
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(driver.getLat(), driver.getLon()), desiredZoomLevel);

			mGoogleMap.animateCamera(cameraUpdate);

		} catch (RealmException re) {
			re.printStackTrace();
		} catch (Exception ex) {
			Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}

	}
}
