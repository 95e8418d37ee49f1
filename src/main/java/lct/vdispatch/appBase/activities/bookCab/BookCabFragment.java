/*
 * Lets the user choose pickup and drop-off places, shows them on a Google map, asks the server for
 * a fare estimate for each vehicle type, and polls for nearby drivers while the screen is resumed.
 * Places come back from the place picker activity, or from a map tap that is reverse geocoded into
 * a set-address box with "set from" and "set to" buttons. Places, price, chosen vehicle and a
 * submitted flag live in mData, which is saved with the instance state. setFromPlace and
 * setToPlace store a place, redraw its text and marker, and restart the estimate task, whose
 * results are cached by vehicle type id so picking a vehicle needs no new request. The map arrives
 * asynchronously, so markers and camera moves wait for onMapReady when a place comes first, and
 * the poll reschedules itself through mHandler after each response.
 */
package lct.vdispatch.appBase.activities.bookCab;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

import lct.vdispatch.appBase.App;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.placePicker.PlacePickerActivity;
import lct.vdispatch.appBase.activities.submitTrip.SubmitTripActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexsussServiceFactory;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.AppUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.DriverResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripEstimateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;
import lct.vdispatch.appBase.commonFragments.LocationConsumerFragment;
import lct.vdispatch.appBase.gcm.GcmHelper;
import lct.vdispatch.appBase.models.BookCabSessionData;
import lct.vdispatch.appBase.models.PlaceInfo;
import lct.vdispatch.appBase.utils.AppNumberFormats;
import lct.vdispatch.appBase.utils.ItemClickSupport;
import lct.vdispatch.appBase.utils.KeyboardUtils;
import lct.vdispatch.appBase.utils.Utils;

import retrofit2.Response;

/**
 * Clicks from all the listened views arrive in onClick and are told apart by view id; the map
 * callbacks are registered in onCreateView and onMapReady.
 */
public class BookCabFragment extends LocationConsumerFragment implements
        View.OnClickListener, OnMapReadyCallback, GoogleMap.OnMapClickListener {

    /**
     * Request codes passed to startPlacePicker; onActivityResult matches them to decide which end
     * of the trip the picked place fills.
     */
    private static final int REQUEST_CHOOSE_FROM_ADDRESS = 1001;
    private static final int REQUEST_CHOOSE_TO_ADDRESS = 1002;

    /**
     * Session state for the screen, serialized under "data" in onSaveInstanceState and read back
     * in onCreateView; a fresh instance is made when nothing was saved.
     */
    private BookCabSessionData mData;
    private View mLyRideInfo;
    private ImageView mImgClearFrom;
    private ImageView mImgClearTo;
    private TextView mTvFromText;
    private TextView mTvToText;
    private ImageView mImgSubmit;
    private View mLyFrom;
    private View mLyTo;
    private TextView mTvEstimateFare;
    private TextView mTvSetAddressQuestion;
    private TextView mTvSetAddressValue;
    private Button mBtnSetFromAddress;
    private Button mBtnCancelSetAddress;
    private Button mBtnSetToAddress;
    private ImageView mImgRefreshEstimatePrice;
    private ProgressBar mPgbEstimatePrice;
    private RecyclerView mVehicleTypesRecyclerView;
    private VehicleTypesAdapter mVehicleTypeAdapter;
    private RelativeLayout mLyEstimateFare;
    private View mLySetAddressBox;

    private GoogleMap mGoogleMap;
    private final Handler mHandler = new Handler();
    /**
     * Only the newest estimate task is kept here; a task clears the field when it finishes only if
     * it is still this one, so an older task cannot drop a newer one.
     */
    private EstimateAsyncTask mLastEstimateAsyncTask;
    private GetPlaceForSetAddressBoxAsyncTask mLastGetPlaceForSetAddressBoxAsyncTask;
    /**
     * True after an estimate failed; it switches the fare label to the refresh icon and lets a
     * click on the fare retry.
     */
    private boolean mIsEstimateError;
    /**
     * Estimate prices keyed by vehicle_type_id. Null means no completed estimate (none run yet,
     * running, or failed); an empty array means the server answered with no results.
     */
    private SparseArray<TripEstimateResponseModel.EstimateResult> mEstimateResults;
    private Marker mFromMarker;
    private Marker mToMarker;
    private Marker mSetAddressMarker;
    /**
     * Driver markers keyed by driver id, so each poll can move, add or remove markers instead of
     * redrawing them all.
     */
    private HashMap<String, Marker> mNearDriverMarkers;
    private ArrayList<DriverResponse> mNearDrivers;
    private AppUpdateAsyncTask mLastAppUpdateAsyncTask;
    /**
     * The one queued restart of the poll. Starting a poll drops it, so pause and resume or a first
     * fix never leave two polling loops running.
     */
    private final Runnable mAppUpdateRestart = new Runnable() {
        @Override
        public void run() {
            startAppUpdateAsyncTask(true);
        }
    };
    /**
     * Set once the camera has been moved to the device location or to the addresses, so later
     * location fixes stop moving the camera.
     */
    private boolean mMovedMapToMyLocation;
    /**
     * Set when a place is picked before the map is ready; onMapReady consumes it and fits the
     * camera to the places.
     */
    private boolean mWillAdjustMapToAddresses;
    /**
     * Place found for the tapped map point; null while the lookup runs, so the set buttons do
     * nothing until it completes.
     */
    private PlaceInfo mSetAddressBoxPlaceInfo;

    // Runs each task on its own thread so the tasks do not wait in the serial AsyncTask queue.
    private Executor mLongRunningExecutor = new Executor() {
        @Override
        public void execute(Runnable r) {
            // A null task is ignored rather than started.
            if (r != null)
                new Thread(r).start();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        View rootView = inflater.inflate(R.layout.fragment_book_cab, container, false);
        Typeface boldTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OpenSans-Bold_2.ttf");

        mLyRideInfo = rootView.findViewById(R.id.lyRideInfo);
        mImgClearFrom = rootView.findViewById(R.id.imgClearFrom);
        mImgClearTo = rootView.findViewById(R.id.imgClearTo);

        mPgbEstimatePrice = rootView.findViewById(R.id.pgbEstimatePrice);
        mLyEstimateFare = rootView.findViewById(R.id.lyPrice);
        mLySetAddressBox = rootView.findViewById(R.id.lySetAddressBox);
        mBtnSetFromAddress = rootView.findViewById(R.id.btnSetFromAddress);
        mBtnSetToAddress = rootView.findViewById(R.id.btnSetToAddress);
        mBtnCancelSetAddress = rootView.findViewById(R.id.btnCancelSetAddress);
        mTvSetAddressQuestion = rootView.findViewById(R.id.tvSetAddressQuestion);
        mTvSetAddressValue = rootView.findViewById(R.id.tvSetAddressValue);
        mTvEstimateFare = rootView.findViewById(R.id.tvEstimateFare);
        mTvEstimateFare.setTypeface(boldTypeface);

        mImgRefreshEstimatePrice = rootView.findViewById(R.id.imgRefreshEstimatePrice);

        mLyFrom = rootView.findViewById(R.id.lyFrom);
        mLyTo = rootView.findViewById(R.id.lyTo);
        mTvFromText = rootView.findViewById(R.id.tvFromText);
        mTvToText = rootView.findViewById(R.id.tvToText);
        mImgSubmit = rootView.findViewById(R.id.imgSubmit);

        mPgbEstimatePrice.setVisibility(View.GONE);
        mImgRefreshEstimatePrice.setVisibility(View.GONE);

        mVehicleTypesRecyclerView = rootView.findViewById(R.id.vehicleTypesRecyclerView);
        mVehicleTypeAdapter = new VehicleTypesAdapter(getActivity());
        mVehicleTypesRecyclerView.setAdapter(mVehicleTypeAdapter);

        // A vehicle tap only marks the selection and reads its price from the cached estimate
        // results; no request is sent.
        ItemClickSupport itemClickSupport = ItemClickSupport.addTo(mVehicleTypesRecyclerView);
        itemClickSupport.setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                mVehicleTypeAdapter.setSelectedPosition(position);
                updateEstimateValueForSelectedVehicle();
                updateEstimatePriceToViews();
            }
        });

        mImgClearFrom.setOnClickListener(this);
        mImgClearTo.setOnClickListener(this);
        mTvFromText.setOnClickListener(this);
        mTvToText.setOnClickListener(this);
        mBtnCancelSetAddress.setOnClickListener(this);
        mBtnSetFromAddress.setOnClickListener(this);
        mBtnSetToAddress.setOnClickListener(this);
        mImgSubmit.setOnClickListener(this);
        mTvEstimateFare.setOnClickListener(this);
        mImgRefreshEstimatePrice.setOnClickListener(this);

        // Starts with the set-address box hidden. With no latLng this never touches the map, so it
        // is fine before the map exists.
        initializeSetAddressBox(null);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mMovedMapToMyLocation = false;
        // onMapReady is called later, so code up to it must cope with mGoogleMap being null.
        mapFragment.getMapAsync(this);

        // On recreation the saved session replaces any fields set before.
        if (savedInstanceState != null) {
            mData = (BookCabSessionData) savedInstanceState.getSerializable("data");
        }

        //region Restore data from bundle
        if (mData != null) {
            // State restored after a submit starts over with no places. Otherwise the saved places
            // and price are redrawn. Markers are not added here because the map is not ready yet;
            // onMapReady adds them.
            if(mData.bookcab_fragment_submitted){
                // Clearing both places here also cancels any estimate, since setFromPlace and
                // setToPlace restart the estimate with a missing place.
                mData.bookcab_fragment_submitted = false;
                setFromPlace(null);
                setToPlace(null);
            }else{
                updateFromPlaceToViews();
                updateToPlaceToViews();
                updateEstimatePriceToViews();
            }
        } else {
            mData = new BookCabSessionData();
        }
        //endregion

        if (mData.estimatePrice == null && mData.fromPlace != null && mData.toPlace != null) {
            startEstimatePrice();
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set by startSubmit when the trip screen is launched; on return only the drop-off is
        // cleared, so the pickup stays for the next booking.
        if(mData.bookcab_fragment_submitted){
            mData.bookcab_fragment_submitted = false;
            setToPlace(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardUtils.hideKeyboard(getActivity());

        // Without restart an unfinished poll keeps running; its own onPostExecute schedules the
        // next one.
        startAppUpdateAsyncTask(false);
    }

    @Override
    public void onPause() {
        // A restart already queued on mHandler stays queued, but it starts nothing while paused
        // because startAppUpdateAsyncTask requires isResumed().
        stopAppUpdateAsyncTask();

        super.onPause();
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    public void onDestroyView() {
        if(mVehicleTypesRecyclerView != null){
            // Detaches the item click helper added in onCreateView before the view goes away.
            ItemClickSupport.removeFrom(mVehicleTypesRecyclerView);
        }

        stopAppUpdateAsyncTask();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        stopAppUpdateAsyncTask();

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The submitted flag and places travel with the saved state, which the restore path in
        // onCreateView depends on.
        outState.putSerializable("data", mData);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed picker leaves both places unchanged.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            case REQUEST_CHOOSE_FROM_ADDRESS: {
                PlaceInfo place = PlacePickerActivity.getPlace(data);
                setFromPlace(place);
                // If the map is not ready yet, the camera fit is deferred to onMapReady through
                // mWillAdjustMapToAddresses.
                if (mGoogleMap != null) {
                    AdjustViewPortOfMapViewToAddresses();
                } else {
                    mWillAdjustMapToAddresses = true;
                }
                break;
            }
            case REQUEST_CHOOSE_TO_ADDRESS: {
                PlaceInfo place = PlacePickerActivity.getPlace(data);
                setToPlace(place);
                if (mGoogleMap != null) {
                    AdjustViewPortOfMapViewToAddresses();
                } else {
                    mWillAdjustMapToAddresses = true;
                }
                break;
            }
            default:{
                break;
            }
        }
    }

    //region Address Pickup

    private void AdjustViewPortOfMapViewToAddresses() {
        // With one place the camera centers on it at the current zoom; with both it fits a box
        // around them with 70 dp padding, for example a pickup and drop-off a few kilometres apart
        // end up framed together.
        if (mGoogleMap == null) return;

        LatLng fromLatLng = null, toLatLng = null;
        if (mData.fromPlace != null) fromLatLng = new LatLng(mData.fromPlace.lat, mData.fromPlace.lon);
        if (mData.toPlace != null) toLatLng = new LatLng(mData.toPlace.lat, mData.toPlace.lon);

        if (fromLatLng == null && toLatLng == null) return;

        if (fromLatLng == null || toLatLng == null) {
            // Default zoom, used when the camera reports no positive zoom.
            float preferZoom = 15;
            final CameraPosition cameraPosition = mGoogleMap.getCameraPosition();
            if (cameraPosition != null && cameraPosition.zoom > 0)
                preferZoom = cameraPosition.zoom;
            if (fromLatLng != null) {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(fromLatLng, preferZoom));
            } else {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(toLatLng, preferZoom));
            }
        } else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(fromLatLng);
            builder.include(toLatLng);
            // Padding is given in dp and converted to pixels so the markers sit inside the screen
            // edges at any density.
            int padding = (int) Utils.dp2Px(70, getActivity());
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
            // The two-place case jumps the camera, unlike the one-place case, which animates.
            mGoogleMap.moveCamera(cu);
        }
    }

    //endregion

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.imgSubmit) {
            startSubmit();
        } else if (id == R.id.imgClearFrom) {
            setFromPlace(null);
        } else if (id == R.id.imgClearTo) {
            setToPlace(null);
        } else if (id == R.id.btnSetFromAddress) {
            // The set buttons use the geocoded place only once the lookup has filled it; the box
            // is closed in either case.
            if (mSetAddressBoxPlaceInfo != null)
                setFromPlace(mSetAddressBoxPlaceInfo);
            initializeSetAddressBox(null);
        } else if (id == R.id.btnSetToAddress) {
            if (mSetAddressBoxPlaceInfo != null)
                setToPlace(mSetAddressBoxPlaceInfo);
            initializeSetAddressBox(null);
        } else if (id == R.id.btnCancelSetAddress) {
            initializeSetAddressBox(null);
        } else if (id == R.id.tvFromText) {
            startPlacePicker(REQUEST_CHOOSE_FROM_ADDRESS);
        } else if (id == R.id.tvToText) {
            startPlacePicker(REQUEST_CHOOSE_TO_ADDRESS);
        } else if (id == R.id.tvEstimateFare || id == R.id.imgRefreshEstimatePrice) {
            // Retry only after a failed estimate, with no estimate running and both places set.
            if (mIsEstimateError && mLastEstimateAsyncTask == null &&
                    mData.fromPlace != null && mData.toPlace != null) {
                startEstimatePrice();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        // Drops the set-address marker so the next tap makes a new one on this map instead of
        // moving the old one.
        if (mSetAddressMarker != null) {
            mSetAddressMarker.remove();
            mSetAddressMarker = null;
        }
        // The my-location layer is turned on when either fine or coarse location permission has
        // been granted.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mGoogleMap.setMyLocationEnabled(true);
        }

        UiSettings uiSettings = mGoogleMap.getUiSettings();
        uiSettings.setCompassEnabled(true);

        mGoogleMap.setOnMapClickListener(BookCabFragment.this);
        // Places picked or restored before the map was ready get their markers now.
        updateFromPlaceToViews();
        updateToPlaceToViews();

        if (mWillAdjustMapToAddresses) {
            mWillAdjustMapToAddresses = false;
            // Picked addresses win over the device location; the flag keeps onLocationChanged from
            // moving the camera away again.
            mMovedMapToMyLocation = true; // stop animate to my location
            AdjustViewPortOfMapViewToAddresses();
        } else {
            // With no known location yet, the first fix in onLocationChanged does the centering
            // instead.
            Location location = getCurrentLocation();
            if (location != null) {
                mMovedMapToMyLocation = true;
                float preferZoom = 15;
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), preferZoom));
            }
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Taps are ignored until the map is ready, since the set-address box adds its marker to
        // mGoogleMap.
        if (mGoogleMap == null) return;

        if (latLng == null) {
            initializeSetAddressBox(null);
            return;
        }

        // Pans to the tapped point and opens the box, which starts a reverse geocode for it.
        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        initializeSetAddressBox(latLng);
    }

    //region Permission and Device Location

    @Override
    protected void onLocationChanged(Location location) {
        super.onLocationChanged(location);

        // Only the first fix after the map is ready moves the camera; later fixes, or fixes after
        // places were shown, do nothing here.
        if (mMovedMapToMyLocation || mGoogleMap == null || location == null) return;

        float preferZoom = 15;
        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), preferZoom));
        mMovedMapToMyLocation = true;

        // Restarts the poll at once, cancelling any running poll, now that a location is known.
        startAppUpdateAsyncTask(true);
    }

    //endregion

    private void startSubmit(){
        if (mData == null) return;

        // A pickup is required; the drop-off is not.
        if (mData.fromPlace == null) {
            Toast.makeText(getActivity(), R.string.book_cab_please_select_pickup, Toast.LENGTH_SHORT).show();
            return;
        }

        // Blocks the submit only when an estimate has finished and the selected vehicle has no
        // price in it. Results for other vehicles give the "select other vehicle" message; no
        // results give "cannot find drivers". With no completed estimate the trip is submitted
        // without a price.
        if (mData.estimatePrice == null && mEstimateResults != null) {
            if (mEstimateResults.size() > 0) {
                Toast.makeText(getActivity(), R.string.book_cab_please_select_other_vehicle, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getActivity(), R.string.cannot_found_drivers, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // The vehicle choice is stored in mData before the intent is built from it.
        mData.vehicleType = mVehicleTypeAdapter.getSelectedVehicleType();
        Intent intent = SubmitTripActivity.createIntent(getActivity(), mData);
        startActivity(intent);
        // Read back in onStart or on restore to clear places once the user comes back from the
        // trip screen.
        mData.bookcab_fragment_submitted=true;
    }

    //region EstimateAsyncTask

    private void startEstimatePrice(){
        // Cancels the previous estimate so its result cannot overwrite one for newer places.
        if(mLastEstimateAsyncTask != null) {
            mLastEstimateAsyncTask.cancel(true);
            mLastEstimateAsyncTask = null;
        }

        // With a place missing the estimate state is reset to empty and the label redrawn, with no
        // request.
        if (mData == null || mData.fromPlace == null || mData.toPlace == null) {
            if (mData != null) mData.estimatePrice = null;
            mEstimateResults = null;
            mIsEstimateError = false;
            updateEstimatePriceToViews();
            return;
        }

        // The user principal and request are built on the main thread and handed to the task as
        // parameters.
        Principal principal = UserService.getInstance().getCurrentPrincipal(getActivity());
        PlaceInfo fromPlace = mData.fromPlace;
        PlaceInfo toPlace = mData.toPlace;

        TripEstimateRequestModel input = new TripEstimateRequestModel();
        input.init(getActivity());
        input.from_address = fromPlace.address;
        input.from_lat = fromPlace.lat;
        input.from_lon = fromPlace.lon;
        input.to_address = toPlace.address;
        input.to_lat = toPlace.lat;
        input.to_lon = toPlace.lon;
        // The request covers every vehicle type id the adapter holds, so one response prices them
        // all.
        input.vehicle_type_ids = mVehicleTypeAdapter.getVehicleTypeIds();

        mLastEstimateAsyncTask = new EstimateAsyncTask();
        // Runs on its own thread through mLongRunningExecutor.
        mLastEstimateAsyncTask.executeOnExecutor(mLongRunningExecutor, principal, input);
    }

    /**
     * Parameters are the Principal and the TripEstimateRequestModel, in that order; the result is
     * null on any failure.
     */
    private class EstimateAsyncTask extends AsyncTask<Object, Void, TripEstimateResponseModel> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears the old price and results before the request and shows the spinner with the
            // label ending in a colon.
            mData.estimatePrice = null;
            mEstimateResults = null;
            mIsEstimateError = false;
            mPgbEstimatePrice.setVisibility(View.VISIBLE);
            mImgRefreshEstimatePrice.setVisibility(View.INVISIBLE);
            mTvEstimateFare.setText(getString(R.string.estimate_fare) + ":");
        }

        @Override
        protected TripEstimateResponseModel doInBackground(Object... data) {
            // Too few parameters give a null result, which onPostExecute treats as an error.
            if (data == null || data.length < 2) return null;

            try {
                Principal principal = (Principal) data[0];
                TripEstimateRequestModel input = (TripEstimateRequestModel) data[1];

                // Synchronous Retrofit call on the worker thread; body() is null for a
                // non-successful HTTP response, which ends as an error.
                Response<TripEstimateResponseModel> response = PlexsussServiceFactory.create(principal).tripEstimate(input).execute();
                if (response != null)
                    return response.body();

                return null;
            } catch (Exception ex) {
                // Network or parsing exceptions are logged and end as a null result.
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(TripEstimateResponseModel output) {
            if (mPgbEstimatePrice != null) {
                mPgbEstimatePrice.setVisibility(View.INVISIBLE);
            }

            // Only code 1 counts as success; a null response or any other code marks the estimate
            // as failed.
            if (output == null || output.code != 1) {
                mIsEstimateError = true;
            }
            if (mIsEstimateError) {
                mEstimateResults = null;
            } else {
                // A duplicate vehicle_type_id keeps the last entry; a null results list leaves an
                // empty array, which startSubmit reports as no drivers found.
                mEstimateResults = new SparseArray<>();
                if (output.results != null) {
                    for (TripEstimateResponseModel.EstimateResult item : output.results) {
                        mEstimateResults.put(item.vehicle_type_id, item);
                    }
                }
            }

            // Picks the price for the selected vehicle from the new results, then redraws the
            // label.
            updateEstimateValueForSelectedVehicle();
            updateEstimatePriceToViews();

            if (mLastEstimateAsyncTask == this)
                mLastEstimateAsyncTask = null;
        }
    }

    //endregion

    //region Show the places and fare on screen

    private void setFromPlace(PlaceInfo place)
    {
        // Passing null clears the pickup. Each change clears the price, closes the set-address box
        // and restarts the estimate, which resets itself when a place is missing.
        mData.fromPlace = place;
        mData.estimatePrice = null;

        updateFromPlaceToViews();
        updateEstimatePriceToViews();

        initializeSetAddressBox(null);
        startEstimatePrice();
    }

    private void setToPlace(PlaceInfo place) {
        // Same steps as setFromPlace for the drop-off.
        mData.toPlace = place;
        mData.estimatePrice = null;

        updateToPlaceToViews();
        updateEstimatePriceToViews();

        initializeSetAddressBox(null);
        startEstimatePrice();
    }

    private void setNearDrivers(ArrayList<DriverResponse> nearDrivers) {
        mNearDrivers = nearDrivers;
        updateNearDriversToViews();
    }

    private void updateFromPlaceToViews() {
        // Returns before the view exists. The marker is created the first time a place is shown on
        // a ready map, and later only moved or hidden, never removed.
        if (mTvFromText == null) return;

        if (mData == null || mData.fromPlace == null) {
            mTvFromText.setText(null);
            if (mFromMarker != null) mFromMarker.setVisible(false);
        } else {
            mTvFromText.setText(mData.fromPlace.address);
            if (mGoogleMap != null) {
                LatLng location = new LatLng(mData.fromPlace.lat, mData.fromPlace.lon);
                if (mFromMarker == null) {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(location)
                            .draggable(true)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon3));
                    mFromMarker = mGoogleMap.addMarker(markerOptions);
                } else {
                    mFromMarker.setPosition(location);
                    mFromMarker.setVisible(true);
                }
            }
        }
    }

    private void updateToPlaceToViews() {
        // Same as updateFromPlaceToViews for the drop-off, with its own marker icon.
        if (mTvToText == null) return;

        if (mData == null || mData.toPlace == null) {
            mTvToText.setText(null);
            if (mToMarker != null) mToMarker.setVisible(false);
        } else {
            mTvToText.setText(mData.toPlace.address);
            if (mGoogleMap != null) {
                LatLng location = new LatLng(mData.toPlace.lat, mData.toPlace.lon);
                if (mToMarker == null) {
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(location)
                            .draggable(true)
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon2));
                    mToMarker = mGoogleMap.addMarker(markerOptions);

                } else {
                    mToMarker.setPosition(location);
                    mToMarker.setVisible(true);
                }
            }
        }
    }

    /**
     * The price is null when there are no results, no selected vehicle, or no entry for it. For
     * example, results for ids 1 and 3 with id 2 selected give null, and the label then shows the
     * so_far string.
     */
    private void updateEstimateValueForSelectedVehicle() {
        if (mData == null) return;

        Double result = null;
        if (mVehicleTypeAdapter != null && mEstimateResults != null) {
            VehicleTypeResponse vehicleTypeResponse = mVehicleTypeAdapter.getSelectedVehicleType();
            if (vehicleTypeResponse != null) {
                TripEstimateResponseModel.EstimateResult item = mEstimateResults.get(vehicleTypeResponse.id);
                if (item != null) result = item.price;
            }
        }

        mData.estimatePrice = result;
    }

    private void updateEstimatePriceToViews() {
        // Shows one of four states: a formatted price; a failed estimate with the refresh icon;
        // results without a price for this vehicle, with the so_far suffix; or the plain label.
        if (mTvEstimateFare == null || mData == null) return;

        // Both the refresh icon and spinner are hidden first so only the chosen state shows one.
        mImgRefreshEstimatePrice.setVisibility(View.GONE);
        mPgbEstimatePrice.setVisibility(View.GONE);

        if (mData.estimatePrice == null) {
            if (mIsEstimateError) {
                mTvEstimateFare.setText(getString(R.string.estimate_fare));
                mImgRefreshEstimatePrice.setVisibility(View.VISIBLE);
            } else {
                if (mEstimateResults != null) {
                    mTvEstimateFare.setText(getString(R.string.estimate_fare) + ": " + getString(R.string.so_far));
                } else {
                    mTvEstimateFare.setText(getString(R.string.estimate_fare));
                }
            }
        } else {
            // The price is formatted with the app's currency format.
            String price = AppNumberFormats.getCurrencyFormat().format(mData.estimatePrice);
            mTvEstimateFare.setText(getString(R.string.estimate_fare) + ": " + price);
        }
    }

    //endregion

    private void startPlacePicker(int requestCode) {
        // The picked place arrives in onActivityResult with the same request code.
        try {
            Intent intent = new Intent(getActivity(), PlacePickerActivity.class);
            startActivityForResult(intent, requestCode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    //region GetPlaceForSetAddressBoxAsyncTask

    private void initializeSetAddressBox(LatLng latLng) {
        // Cancels a running lookup first so a late result cannot fill the box for an older tap.
        if (mLastGetPlaceForSetAddressBoxAsyncTask != null) {
            mLastGetPlaceForSetAddressBoxAsyncTask.cancel(true);
            mLastGetPlaceForSetAddressBoxAsyncTask = null;
        }

        // The three buttons stay hidden until the lookup finds an address.
        mBtnSetFromAddress.setVisibility(View.INVISIBLE);
        mBtnSetToAddress.setVisibility(View.INVISIBLE);
        mBtnCancelSetAddress.setVisibility(View.INVISIBLE);

        // A non-null latLng needs a ready map, since the marker is added to mGoogleMap; onMapClick
        // only calls this after checking the map.
        if (latLng != null) {
            mTvSetAddressValue.setText(R.string.busy_loading);
            mLySetAddressBox.setVisibility(View.VISIBLE);
            if (mSetAddressMarker == null) {
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(latLng)
                        .draggable(true)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_pin));
                mSetAddressMarker = mGoogleMap.addMarker(markerOptions);
            } else {
                mSetAddressMarker.setPosition(latLng);
                mSetAddressMarker.setVisible(true);
            }
            // Cleared so the set buttons cannot use the place from an earlier tap.
            mSetAddressBoxPlaceInfo = null;
            mLastGetPlaceForSetAddressBoxAsyncTask = new GetPlaceForSetAddressBoxAsyncTask();
            mLastGetPlaceForSetAddressBoxAsyncTask.executeOnExecutor(mLongRunningExecutor, latLng);
        } else {
            // A null latLng closes the box and hides the marker without removing it.
            mLySetAddressBox.setVisibility(View.INVISIBLE);
            if (mSetAddressMarker != null) mSetAddressMarker.setVisible(false);
        }
    }

    private class GetPlaceForSetAddressBoxAsyncTask extends AsyncTask<LatLng, Void, PlaceInfo> {
        @Override
        protected PlaceInfo doInBackground(LatLng... data) {
            // Reverse geocodes the tapped point to its first address. Returns null when the
            // fragment is detached, no address is found, or updateFromAddress rejects it; every
            // Throwable is caught.
            try {
                Geocoder geocoder = new Geocoder(App.getAppContext());

                if (data == null || data.length < 1 || getActivity() == null) return null;

                LatLng latLng = data[0];

                List<Address> addressList = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                if (addressList == null || addressList.size() == 0)
                    return null;

                Address bestAddress = addressList.get(0);
                if (bestAddress == null)
                    return null;

                PlaceInfo result = new PlaceInfo();

                if (result.updateFromAddress(bestAddress)){
                    // The stored coordinates are those of the tap, not those of the geocoded
                    // address.
                    result.lat = latLng.latitude;
                    result.lon = latLng.longitude;
                    return result;
                }
                return null;
            } catch (Throwable ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(PlaceInfo placeInfo) {
            if (placeInfo == null) {
                // On failure the box is closed and a not-found toast shown after 500 ms, unless
                // this task has been cancelled by then.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancelled() == false) {
                            try {
                                initializeSetAddressBox(null);
                                Toast.makeText(getActivity(), R.string.cannot_found_address, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, 500);
            } else if (mLySetAddressBox.getVisibility() == View.VISIBLE) {
                // The address fills the box only if it is still open; the buttons then appear and
                // the place is kept for them.
                mTvSetAddressValue.setText(placeInfo.address);
                mBtnCancelSetAddress.setVisibility(View.VISIBLE);
                mBtnSetFromAddress.setVisibility(View.VISIBLE);
                mBtnSetToAddress.setVisibility(View.VISIBLE);
                mSetAddressBoxPlaceInfo = placeInfo;
            }

            // Clears the field only if no newer lookup has replaced this one.
            if (mLastGetPlaceForSetAddressBoxAsyncTask == this)
                mLastGetPlaceForSetAddressBoxAsyncTask = null;
        }
    }

    //endregion

    //region AppUpdate

    private void updateNearDriversToViews() {
        // Redraws drivers only on a ready map. Markers are matched by driver id: for example,
        // markers a and b with a new list of b and c move b, add c and remove a; a null list
        // removes all of them.
        if(mGoogleMap == null) return;

        if (mNearDrivers == null) {
            if (mNearDriverMarkers != null) {
                for (Marker existsMarker : mNearDriverMarkers.values()) {
                    existsMarker.remove();
                }
                mNearDriverMarkers = null;
            }
        } else {
            if (mNearDriverMarkers == null)
                mNearDriverMarkers = new HashMap<>();

            BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.location_icon);

            // Add or move a marker for each current driver
            HashSet<String> newNearDriverIds = new HashSet<>();
            for (DriverResponse driver : mNearDrivers) {
                newNearDriverIds.add(driver.id);
                Marker existsMarker = mNearDriverMarkers.get(driver.id);
                if (existsMarker == null) {

                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(driver.lat, driver.lon))
                            .icon(bitmapDescriptor);
                    Marker newMarker = mGoogleMap.addMarker(markerOptions);
                    mNearDriverMarkers.put(driver.id, newMarker);
                } else {
                    existsMarker.setPosition(new LatLng(driver.lat, driver.lon));
                }
            }

            // Remove the markers of drivers no longer in the list
            List<String> existsNearDriverIds = new ArrayList<>(mNearDriverMarkers.keySet());
            for (String id : existsNearDriverIds) {
                if (newNearDriverIds.contains(id) == false) {
                    Marker existsMarker = mNearDriverMarkers.remove(id);
                    existsMarker.remove();
                }
            }
        }
    }

    /**
     * With restart a running poll is cancelled and replaced; without it an unfinished poll is left
     * alone. A new poll starts only while resumed, and any queued restart is dropped so two loops
     * never run.
     */
    private void startAppUpdateAsyncTask(boolean restart) {
        if (mLastAppUpdateAsyncTask != null) {
            if (restart) {
                mLastAppUpdateAsyncTask.cancel(true);
                mLastAppUpdateAsyncTask = null;
            } else {
                if (mLastAppUpdateAsyncTask.getStatus() != AsyncTask.Status.FINISHED)
                    return;
            }
        }

        if (mLastAppUpdateAsyncTask == null && isResumed()) {
            mHandler.removeCallbacks(mAppUpdateRestart);
            mLastAppUpdateAsyncTask = new AppUpdateAsyncTask();
            mLastAppUpdateAsyncTask.executeOnExecutor(mLongRunningExecutor);
        }

    }

    private void stopAppUpdateAsyncTask() {
        // Cancels the running poll; a queued restart is left, and startAppUpdateAsyncTask ignores
        // it unless the fragment is resumed.
        if (mLastAppUpdateAsyncTask != null) {
            mLastAppUpdateAsyncTask.cancel(true);
            mLastAppUpdateAsyncTask = null;
        }
    }

    /**
     * One polling request for nearby drivers and settings; onPostExecute schedules the next one.
     */
    private class AppUpdateAsyncTask extends AsyncTask<Void, Void, AppUpdateResponseModel> {

        @Override
        protected AppUpdateResponseModel doInBackground(Void... data) {
            try {
                App app = App.getAppContext();

                Principal principal = UserService.getInstance().getCurrentPrincipal(app);
                // With no access token there is no request; onPostExecute still schedules the next
                // poll.
                if (principal.access_token == null) return null;

                AppUpdateRequestModel input = new AppUpdateRequestModel();
                input.init(app);

                VehicleTypeResponse selectedVehicle = mVehicleTypeAdapter.getSelectedVehicleType();
                // The id of the selected vehicle, if any, goes into the request.
                if (selectedVehicle != null) input.vehicle_type_id = selectedVehicle.id;

                // Skips the network call when the task was cancelled while the request was being
                // built.
                if (isCancelled()) return null;

                Response<AppUpdateResponseModel> response = PlexsussServiceFactory.create(principal).appUpdate(input).execute();
                if (response != null)
                    return response.body();

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(AppUpdateResponseModel output) {
            // Driver markers change only on code 1; other responses leave them as they are.
            if (output != null && output.code == 1) {
                setNearDrivers(output.drivers);
            }

            // Re-register the push notification token if the server reports the current one as expired
            if (output != null && output.settings != null) {
                // Re-registration is forced only when this device's current token equals the
                // expired one.
                final String expiredToken = output.settings.device_push_token_expired;
                if (!TextUtils.isEmpty(expiredToken)) {
                    String currentToken = GcmHelper.getInstance().getToken(getActivity());
                    if (TextUtils.equals(currentToken, expiredToken)) {
                        GcmHelper.getInstance().registerPushNotification(getActivity(), true);
                    }
                }

                // Only save settings when the full set was received
                if (output.settings.is_all) {
                    UserService.getInstance().saveSettings(output.settings);
                    // The vehicle list is reloaded after new settings are saved.
                    mVehicleTypeAdapter.updateData();
                }
            }

            if (isResumed()) {
                SettingsResponse settings = UserService.getInstance().getSettings();
                // The poll interval comes from the saved settings, or 30000 ms when settings or
                // the value are missing.
                int timerMillis = settings != null && settings.app_update_timer_millis != null ? settings.app_update_timer_millis : 30000;

                // Schedule the next nearby drivers update
                mHandler.postDelayed(mAppUpdateRestart, timerMillis);
            }

            // Clears the field only if no newer poll has replaced this one, so the next
            // startAppUpdateAsyncTask can start.
            if (mLastAppUpdateAsyncTask == this)
                mLastAppUpdateAsyncTask = null;
        }
    }

    //endregion
}
