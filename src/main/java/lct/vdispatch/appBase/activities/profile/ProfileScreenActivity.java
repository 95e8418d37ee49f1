/*
 * Lets the logged-in passenger edit name, email, phone with country dial code, and avatar, and can
 * also log them out. One text watcher per field updates the shared mChangeCounter, and
 * updateChangesState combines that counter with a country-code comparison to show or hide Save.
 * Saving and avatar upload are handed to dialog fragments, whose listener callbacks reset the
 * baseline or close the screen. For the avatar, a camera or gallery pick (after a
 * storage-permission request if needed) arrives in onImageChosen, which stores mNewAvatarFile and
 * reveals the upload button; uploading then goes through UploadAvatarFragmentDialog. Logout wipes
 * local cards, trips and drivers and clears the current user.
 */
package lct.vdispatch.appBase.activities.profile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.Realm;

import java.io.File;
import java.lang.ref.WeakReference;

import lct.vdispatch.appBase.GlideApp;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.countryPicker.CountryPickerActivity;
import lct.vdispatch.appBase.activities.history.RidesFragment;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.gcm.GcmHelper;
import lct.vdispatch.appBase.utils.Country;
import lct.vdispatch.appBase.utils.KeyboardUtils;
import lct.vdispatch.appBase.utils.Utils;

import ls.imagechooser.api.ChooserType;
import ls.imagechooser.api.ChosenImage;
import ls.imagechooser.api.ChosenImages;
import ls.imagechooser.api.ImageChooserListener;
import ls.imagechooser.api.ImageChooserManager;

public class ProfileScreenActivity extends BaseActivity
        implements
        ImageChooserListener,
        UpdateProfileDialogFragment.Listener,
        UploadAvatarFragmentDialog.Listener{

    /**
     * The country picker's reply is matched by 1001. The two permission codes record which action,
     * camera or gallery, to resume once READ_EXTERNAL_STORAGE is granted.
     */
    private static final int REQUEST_COUNTRY_PICKER = 1001;
    private final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_TO_START_GALLERY = 10001;
    private final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_TO_START_CAMERA = 10002;
    private ProgressBar mPgbAvatar;
    private LinearLayout mLyProfile;
    /**
     * The watchers are kept in fields so setupMonitorEditTexts can detach the old ones before
     * attaching watchers with a new baseline.
     */
    private MonitorChangeTextWatcher mNameMonitorTextWatcher, mPhoneMonitorChangeTextWatcher, mDialCodeMonitorChangeTextWatcher, mEmailMonitorTextWatcher;
    private ImageButton mBtnUploadAvatar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This main page will not be access if current user not logged in.
        UserResponse currentUser = UserService.getInstance().getCurrentUser();
        // Finishing before setContentView leaves every view field null, so nothing below may run
        // without a user.
        if(currentUser == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_profile_screen);
        mLyBackButton = findViewById(R.id.lyBackButton);
        mEtName = findViewById(R.id.etPassengerName);
        mEtEmail = findViewById(R.id.email_edt_txt);
        mEtPhone = findViewById(R.id.etPassengerPhone);
        mImgAvatar = findViewById(R.id.profile_image);
        mTvCountry = findViewById(R.id.et_country);
        mLyCountryPicker = findViewById(R.id.text_country_picker);
        mTvRemoveAccount = findViewById(R.id.btnLogout);
        mPgbAvatar = findViewById(R.id.progressBarAvatarImage);
        mLyProfile = findViewById(R.id.profile_layout);
        mImgCountryFlag= findViewById(R.id.image);
        mLySaveButton = findViewById(R.id.btnSave);
        mBtnUploadAvatar = findViewById(R.id.btnUploadAvatar);

        // Fields are filled before setupMonitorEditTexts attaches any watcher, so these initial
        // values are not counted as edits.
        mEtName.setText(currentUser.name);
        mEtEmail.setText(currentUser.email);
        mEtPhone.setText(currentUser.phone_national);

        // mOriginCountry is the saved country that updateChangesState compares against. The
        // mTvCountry tag always holds the currently selected Country, which save and
        // updateChangesState cast and read.
        mOriginCountry = new Country();

        mOriginCountry.setCode(currentUser.phone_region_code);
        mOriginCountry.setDialCode(currentUser.phone_dial_code);
        mTvCountry.setTag(mOriginCountry);
        mTvCountry.setText(mOriginCountry.getDialCode());
        mImgCountryFlag.setImageResource(mOriginCountry.getDrawableId());

        SettingsResponse settings = UserService.getInstance().getSettings();
        String avatarUrl = PlexussUtils.getPassengerAvatarUrl(currentUser.avatar, settings);
        if (!TextUtils.isEmpty(avatarUrl)) {
            Glide.with(this).load(avatarUrl).into(mImgAvatar);
        }
        mChangeCounter = 0;
        setupMonitorEditTexts(currentUser);

        // Hide Remove Account Button if previous trip is not completed
        if (TrackingTripNavigator.getInstance().isResumePreviousTripNeeded(this)) {
            mTvRemoveAccount.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // This page will not be accessed if current user not logged in.
        UserResponse currentUser = UserService.getInstance().getCurrentUser();
        // Checked again on every resume, so the screen closes if the current user has been cleared
        // since onCreate.
        if(currentUser == null) {
            finish();
            return;
        }
    }

    /**
     * Old watchers are detached first; otherwise re-baselining after a save would leave two
     * watchers per field counting the same edit. New watchers start uncounted, so each caller
     * resets mChangeCounter to 0 alongside this call, as onCreate and onUpdateProfileSuccess do.
     */
    private void setupMonitorEditTexts(UserResponse currentUser) {
        if (mEtName == null) {
            return;
        }

        if (mNameMonitorTextWatcher != null) {
            mEtName.removeTextChangedListener(mNameMonitorTextWatcher);
        }

        if (mEmailMonitorTextWatcher != null) {
            mEtEmail.removeTextChangedListener(mEmailMonitorTextWatcher);
        }

        if (mPhoneMonitorChangeTextWatcher != null) {
            mEtPhone.removeTextChangedListener(mPhoneMonitorChangeTextWatcher);
        }

        if (mDialCodeMonitorChangeTextWatcher != null) {
            mTvCountry.removeTextChangedListener(mDialCodeMonitorChangeTextWatcher);
        }

        // With a null user the fields are left unmonitored and Save can then only appear through a
        // country change.
        if (currentUser != null) {

            mNameMonitorTextWatcher = new MonitorChangeTextWatcher(currentUser.name);
            mEmailMonitorTextWatcher = new MonitorChangeTextWatcher(currentUser.email);
            mPhoneMonitorChangeTextWatcher = new MonitorChangeTextWatcher(currentUser.phone_national);
            mDialCodeMonitorChangeTextWatcher = new MonitorChangeTextWatcher(currentUser.phone_dial_code);

            mEtName.addTextChangedListener(mNameMonitorTextWatcher);
            mEtEmail.addTextChangedListener(mEmailMonitorTextWatcher);
            mEtPhone.addTextChangedListener(mPhoneMonitorChangeTextWatcher);
            mTvCountry.addTextChangedListener(mDialCodeMonitorChangeTextWatcher);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Skip if failed.
        if(resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == ChooserType.REQUEST_PICK_PICTURE ||
                requestCode == ChooserType.REQUEST_CAPTURE_PICTURE) {
            try {
                // imageChooserManager can be null here when the activity was recreated while the
                // camera or gallery was open, so it is rebuilt for the same request code before
                // the result is submitted.
                if(imageChooserManager == null) {
                    reinitializeImageChooser(requestCode);
                }
                imageChooserManager.submit(requestCode, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_COUNTRY_PICKER) {
            Country country = CountryPickerActivity.getCountry(data);
            if(country != null) {
                try {
                    mImgCountryFlag.setImageResource(country.getDrawableId());
                    // setText fires the dial-code watcher, which runs updateChangesState while the
                    // tag still holds the old country. The tag is set next, and updateChangesState
                    // is called again so the new country code is compared. This also catches a
                    // country that shares the old dial code, where the text does not change.
                    mTvCountry.setText(country.getDialCode());
                    mTvCountry.setTag(country);
                    updateChangesState();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void imgAvatar_Clicked(View view) {
        // Item 0 takes a photo and item 1 opens the gallery; item 2 (cancel) matches no case, so
        // the dialog just closes.
        final CharSequence[] items = {
                getString(R.string.photo_take_from_camera),
                getString(R.string.photo_take_from_gallery),
                getString(R.string.cancel)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileScreenActivity.this);
        builder.setTitle(R.string.photo_select_title);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        startTakePicture();
                        break;
                    case 1:
                        startChoosePictureFromGallery();
                        break;
                }
            }
        });


        builder.show();
    }

    public void btnUploadAvatar_Clicked(View view) {

        final UserResponse user = UserService.getInstance().getCurrentUser();
        if(user == null) {
            finish();
            return;
        }

        // If there is no picked file, or it has been deleted since, hide the upload button instead
        // of uploading.
        if(mNewAvatarFile == null || !mNewAvatarFile.exists()) {
            if(mBtnUploadAvatar != null) {
                mBtnUploadAvatar.setVisibility(View.INVISIBLE);
            }
            return;
        }

        Principal principal = UserService.getInstance().getPrincipal(this, user);
        UploadAvatarFragmentDialog.createAndShow(this, "upload-dialog", principal, mNewAvatarFile);
    }

    public void btnSave_Clicked(View view) {

        KeyboardUtils.hideKeyboard(this);

        final UserResponse user = UserService.getInstance().getCurrentUser();
        if(user == null) {
            finish();
            return;
        }

        final String email = mEtEmail.getText().toString();
        // Email is validated before phone, and only the first failing check is reported. The phone
        // is validated against the Country held in the mTvCountry tag.
        if (!Utils.isValidEmail(email)) {
            Toast.makeText(this, R.string.email_wrong, Toast.LENGTH_SHORT).show();
            return;
        }

        final String phone = mEtPhone.getText().toString();
        final Country country = (Country) mTvCountry.getTag();
        if (!Utils.isValidPhoneNumber(country, phone)) {
            Toast.makeText(this, R.string.phone_wrong, Toast.LENGTH_LONG).show();
            return;
        }

        final String name = mEtName.getText().toString();

        // The save action reaches the activity only through weakThis and does nothing if the
        // reference has been cleared by the time it runs, possibly after a confirmation dialog.
        final WeakReference<ProfileScreenActivity> weakThis = new WeakReference<>(this);

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                final ProfileScreenActivity activity = weakThis.get();
                if(activity != null) {
                    ProfileUpdateRequestModel requestModel = new ProfileUpdateRequestModel();
                    requestModel.init(activity);

                    requestModel.name = name;
                    requestModel.email = email;
                    requestModel.phone_national = phone;
                    requestModel.phone_dial_code = country.getDialCode();
                    requestModel.phone_region_code = country.getCode();

                    Principal p = UserService.getInstance().getPrincipal(activity, user);

                    UpdateProfileDialogFragment.create(activity, getString(R.string.busy_saving), p, requestModel)
                            .show(getSupportFragmentManager(), "update-dialog");
                }
            }
        };

        // Confirmation is asked only when the phone number or dial code differs from the saved
        // values. For example, with the same national number but a new dial code, the dialog shows
        // the reformatted full number, and "no" cancels the save.
        if (TextUtils.equals(phone, user.phone_national)
                && TextUtils.equals(country.getDialCode(), user.phone_dial_code)) {
            runnable.run();
        } else {
            new android.support.v7.app.AlertDialog.Builder(ProfileScreenActivity.this)
                    .setTitle(Utils.formatPhoneNumber(country.getDialCode(), phone))
                    .setMessage(R.string.confirm_phone_number_correct)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runnable.run();
                        }
                    })
                    .show();
        }
    }

    public void startCountryPicker(View view) {
        Intent intent = new Intent(this, CountryPickerActivity.class);
        startActivityForResult(intent, REQUEST_COUNTRY_PICKER);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each returned permission is paired with its grant result by index, and only
        // READ_EXTERNAL_STORAGE is acted on. When granted, requestCode chooses which start method
        // to call again, and that call now passes its permission check. When denied, a toast is
        // shown.
        for (int i = 0, len = permissions.length; i < len; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];

            if (grantResult == PackageManager.PERMISSION_GRANTED) { // Request is granted.
                switch (permission) {
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        switch (requestCode) {
                            case REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_TO_START_CAMERA:
                                startTakePicture();
                                break;
                            case REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_TO_START_GALLERY:
                                startChoosePictureFromGallery();
                                break;
                        }
                        break;
                }
            } else { // Request is denied.
                switch (permission) {
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        Toast.makeText(this, R.string.photo_access_failed, Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }
    }

    public void btnLogout_Clicked(View view) {

        KeyboardUtils.hideKeyboard(this);

        // Returns silently when an unfinished trip must be resumed; onCreate already hides the
        // button in that case.
        if (TrackingTripNavigator.getInstance().isResumePreviousTripNeeded(this)) {
            return;
        }

        // Logout is refused while the rides query still finds any trip.
        long ridesCount = getRideTripsCount();
        if (ridesCount > 0) {
            Toast.makeText(this, R.string.profile_logout_error_remaining_trips, Toast.LENGTH_SHORT).show();
            return;
        }

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(R.string.profile_logout_confirm)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Local cards, trips and drivers are deleted in a single transaction, and
                        // the Realm instance is closed in finally even if the transaction throws.
                        // Afterwards the push token is marked as not sent and the current user is
                        // cleared, which makes onResume-style checks elsewhere treat the passenger
                        // as logged out.
                        Realm realm = Realm.getDefaultInstance();
                        try {
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm realm) {
                                    realm.delete(CreditCard.class);
                                    realm.delete(Trip.class);
                                    realm.delete(Driver.class);
                                }
                            });
                        } finally {
                            realm.close();
                        }

                        GcmHelper.getInstance().markAsNotSentTokenToServer(ProfileScreenActivity.this);

                        UserService.getInstance().saveCurrentUser(null);

                        finish();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    private long getRideTripsCount() {
        // Counts the same rides query as RidesFragment, using this activity's view Realm.
        return RidesFragment.getRidesQuery(this, getRealmForView()).count();
    }

    private void startChoosePictureFromGallery() {

        try {
            // The camera path checks the same storage permission. When it is missing, the
            // permission is requested with a code that onRequestPermissionsResult maps back to
            // this method. A new manager is created for each pick with this activity as listener,
            // and old files are cleared first.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                imageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_PICK_PICTURE, true);
                imageChooserManager.setImageChooserListener(this);
                imageChooserManager.clearOldFiles();
                imageChooserManager.choose();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_TO_START_GALLERY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startTakePicture() {
        try {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                imageChooserManager = new ImageChooserManager(this, ChooserType.REQUEST_CAPTURE_PICTURE, true);
                imageChooserManager.setImageChooserListener(this);
                imageChooserManager.clearOldFiles();
                imageChooserManager.choose();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_TO_START_CAMERA);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Region ImageChooserListener handle.

    @Override
    public void onError(final String reason) {

        // The toast is posted via runOnUiThread, so it is shown on the main thread whichever
        // thread the chooser calls from.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ProfileScreenActivity.this, reason, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onImageChosen(ChosenImage chosenImage) {

        // Only the thumbnail path is used. A null image, an empty path or a missing file is
        // ignored without feedback.
        if(chosenImage == null || TextUtils.isEmpty(chosenImage.getFileThumbnail())) {
            return;
        }

        final File file = new File(chosenImage.getFileThumbnail());
        if (!file.exists()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread because the file can disappear between the
                // background check and this run.
                if (!file.exists()) {
                    return;
                }

                // This is the file btnUploadAvatar_Clicked uploads; it is written only on the UI
                // thread.
                mNewAvatarFile = file;

                Glide.with(ProfileScreenActivity.this)
                        .load( mNewAvatarFile)
                        .into(mImgAvatar);

                if(mBtnUploadAvatar != null) {
                    mBtnUploadAvatar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onImagesChosen(ChosenImages images) {
        // Only the first image is used when several are returned.
        if (images != null && images.size() > 0) {
            onImageChosen(images.getImage(0));
        }
    }

    private void reinitializeImageChooser(int requestCode) {

        // Rebuilds the manager for the request code being answered, asks for single selection on
        // API 18 and above, and registers this activity as listener before reinitialize.
        imageChooserManager = new ImageChooserManager(this,
                requestCode, true);

        Bundle extras = new Bundle();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            extras.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, false);
        }

        imageChooserManager.setExtras(extras);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize("");
    }

    // Region UpdateProfileDialogFragment.Listener interface

    @Override
    public void onUpdateProfileSuccess(UpdateProfileDialogFragment dialogFragment, ProfileUpdateResponseModel response, Intent intentPreviousTrip) {

        try {
            UserResponse currentUser = UserService.getInstance().getCurrentUser();
            // The saved user and country become the new baseline, so the counter restarts at 0 and
            // Save is hidden until the next edit.
            setupMonitorEditTexts(currentUser);
            // The country now in the tag becomes the saved baseline that updateChangesState
            // compares against.
            mOriginCountry = (Country) mTvCountry.getTag();
            mChangeCounter = 0;
            mLySaveButton.setVisibility(View.INVISIBLE);

            // When the response carries an intent for an unfinished trip, that trip is opened
            // instead of showing the success toast.
            if (intentPreviousTrip == null) {
                Toast.makeText(ProfileScreenActivity.this, R.string.save_success, Toast.LENGTH_SHORT).show();
            } else {
                startActivity(intentPreviousTrip);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpdateProfileFailedAuthentication(UpdateProfileDialogFragment dialogFragment, ProfileUpdateResponseModel model) {
        // A failed authentication closes the screen instead of retrying.
        finish();
    }

    // Region UploadAvatarFragmentDialog.Listener interface

    @Override
    public void onUploadAvatarSuccess(UploadAvatarFragmentDialog dialogFragment) {

        try {
            // The pending file is cleared so a later upload click only hides the button. The
            // avatar is then reloaded from the server URL, using the current image as placeholder
            // so it does not blank out while loading.
            mNewAvatarFile = null;
            if(mBtnUploadAvatar != null) {
                mBtnUploadAvatar.setVisibility(View.INVISIBLE);
            }
            Toast.makeText(this, R.string.upload_success, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            UserResponse currentUser = UserService.getInstance().getCurrentUser();
            if (currentUser == null || TextUtils.isEmpty(currentUser.avatar)) {
                return;
            }

            SettingsResponse settings = UserService.getInstance().getSettings();
            String avatarUrl = PlexussUtils.getPassengerAvatarUrl(currentUser.avatar, settings);
            if (TextUtils.isEmpty(avatarUrl)) {
                return;
            }

            GlideApp.with(this)
                    .load(avatarUrl)
                    .placeholder(mImgAvatar.getDrawable())
                    .into(mImgAvatar);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUploadAvatarFailedUnauthorized(UploadAvatarFragmentDialog dialogFragment) {
        finish();
    }

    // State related.

    private int mChangeCounter;
    private Country mOriginCountry;
    private RelativeLayout mLySaveButton, mLyBackButton, mLyCountryPicker;
    private TextView mTvCountry, mTvRemoveAccount;
    private EditText mEtEmail, mEtName, mEtPhone;
    private CircleImageView mImgAvatar;
    private ImageView mImgCountryFlag;
    private File mNewAvatarFile;
    private ImageChooserManager imageChooserManager;

    /**
     * A null saved value becomes "", so an empty field counts as unchanged from it.
     */
    class MonitorChangeTextWatcher implements TextWatcher {
        MonitorChangeTextWatcher(String originValue) {
            mOriginText = originValue == null ? "" : originValue;
            mHasIncreaseChangeCounter = false;
        }

        @Override
        public void afterTextChanged(Editable s) {

            String changedText = s.toString();

            // For example, with a baseline of "Ann": typing "Anna" raises the counter by 1 and
            // sets the flag, so further edits add nothing, and editing back to "Ann" lowers it by
            // 1.
            if (TextUtils.equals(mOriginText, changedText)) {
                if (mHasIncreaseChangeCounter) {
                    mChangeCounter--;
                    mHasIncreaseChangeCounter = false;
                }
            } else {
                if (!mHasIncreaseChangeCounter) {
                    mChangeCounter++;
                    mHasIncreaseChangeCounter = true;
                }
            }

            updateChangesState();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        private String mOriginText;
        private boolean mHasIncreaseChangeCounter;
    }

    private void updateChangesState() {

        // Save is shown if any field differs from its baseline, or else if the selected country
        // code differs from mOriginCountry's. The second check covers countries that share a dial
        // code, where the dial-code text stays the same. It requires a Country in the mTvCountry
        // tag.
        boolean hasAnyChange = mChangeCounter > 0;
        if (!hasAnyChange) {
            Country currentCountry = (Country) mTvCountry.getTag();
            hasAnyChange = !TextUtils.equals(mOriginCountry.getCode(), currentCountry.getCode());
        }

        if (mLySaveButton != null) {
            if (hasAnyChange) {
                mLySaveButton.setVisibility(View.VISIBLE);
            } else {
                mLySaveButton.setVisibility(View.INVISIBLE);
            }
        }
    }
}
