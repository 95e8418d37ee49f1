/*
 * Drives the profile screen under Robolectric against the test environment's server and the
 * UserService singleton, always reaching it through the main screen's menu item. Each test starts
 * signed in, with location granted and a fixed device position, then calls open() to build the
 * profile activity from the intent that the menu click recorded. Robolectric does not pass results
 * between activities built separately. The helpers therefore build the country picker from the
 * profile's queued intent and hand the picker's result back with receiveResult. Outcomes are
 * checked on the server, in UserService's current user, and through toasts and dialogs.
 */
package lct.vdispatch.appBase.activities.profile;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import io.realm.Realm;
import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.TestEnv;
import lct.vdispatch.appBase.activities.bookCab.BookCabActivity;
import lct.vdispatch.appBase.activities.countryPicker.CountryPickerActivity;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile screen from the main screen's menu: edit and save, country picker, avatar and
 * account removal.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The permission that both photo sources request here. Robolectric only records the request,
     * so the tests deliver the answer themselves through onRequestPermissionsResult.
     */
    private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private TestEnv env;
    private BookCabActivity home;
    /**
     * Set by open(). Every test calls open() before using it.
     */
    private ProfileScreenActivity profile;

    @Before
    public void setUp() throws Exception {
        // The builder sets up a signed-in user, the location permission and a device fix at
        // TestEnv's coordinates, all before home() builds the main screen.
        env = new TestEnv().signIn().grantLocation().deviceFix(TestEnv.LAT, TestEnv.LON);
        home = env.home();
    }

    @After
    public void tearDown() {
        env.stop();
    }

    @Test
    public void editAndSave() throws Exception {
        open();
        EditText name = profile.findViewById(R.id.etPassengerName);
        EditText email = profile.findViewById(R.id.email_edt_txt);
        EditText phone = profile.findViewById(R.id.etPassengerPhone);
        View save = profile.findViewById(R.id.btnSave);
        // The form is filled from the signed-in user, and the country field shows only the dial
        // code. Joining the fields with | lets one assertion cover all four.
        assertEquals("Jane Rider|jane@example.com|2015550123|+1", name.getText() + "|" + email.getText()
                + "|" + phone.getText() + "|" + text(profile, R.id.et_country));
        // Save is visible only while a field differs from the stored values. Changing the name
        // shows it and changing it back hides it, so the screen compares against saved data rather
        // than tracking whether any edit happened.
        assertEquals(View.INVISIBLE, save.getVisibility());
        name.setText("Jane Roe");
        assertEquals(View.VISIBLE, save.getVisibility());
        name.setText("Jane Rider");
        assertEquals(View.INVISIBLE, save.getVisibility());

        // Validation runs on click and reports by toast, before any dialog. An email with no
        // domain is refused, and so is the seven-digit number below.
        email.setText("jane@");
        save.performClick();
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        email.setText("jane@example.com");
        phone.setText("2015550");
        save.performClick();
        assertEquals("Please enter a valid phone number", ShadowToast.getTextOfLatestToast());
        phone.setText("2125550199");
        name.setText("Jane Roe");
        // A valid entry opens a confirmation dialog, not a request. The number 2125550199 with
        // dial code +1 is shown in international form, +1 212-555-0199, as the dialog's title.
        save.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("+1 212-555-0199", text(confirm, R.id.alertTitle));
        assertEquals("Is this phone number correct?", text(confirm, android.R.id.message));
        assertEquals(0, env.server.requestCount("api/profile/update"));
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The update runs asynchronously and the Saved toast marks that it has finished. After it,
        // the server's record for user 7 and the local current user both hold the new name and
        // number.
        TestEnv.waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Jane Roe 2125550199", env.server.getUser(7).name + " " + env.server.getUser(7).phone_national);
        assertEquals("Jane Roe 2125550199", UserService.getInstance().getCurrentUser().name + " "
                + UserService.getInstance().getCurrentUser().phone_national);
        // The saved values become the new comparison base, so Save hides again.
        assertEquals(View.INVISIBLE, save.getVisibility());

        // With no current user, a newly created profile activity finishes straight away.
        UserService.getInstance().saveCurrentUser(null);
        assertTrue(Robolectric.buildActivity(ProfileScreenActivity.class).create().get().isFinishing());
    }

    @Test
    public void countryPicker() throws Exception {
        open();
        CountryPickerActivity picker = picker();
        ListView list = picker.findViewById(R.id.listView);
        EditText search = picker.findViewById(R.id.etSearch);
        // The search matches on dial code, and the +44 rows come back in name order. The next
        // searches show that a two-letter code and a name are both matched, and that " GERM" is
        // trimmed and matched regardless of case.
        search.setText("+44");
        assertEquals("Guernsey +44|Isle of Man +44|Jersey +44|United Kingdom +44|", rows(list));
        search.setText("gb");
        assertEquals("United Kingdom +44|", rows(list));
        search.setText(" GERM");
        assertEquals("Germany +49|", rows(list));
        // Taps the first row, Germany, and hands the result back, so the field now shows +49.
        tap(picker);
        assertEquals("+49", text(profile, R.id.et_country));
        View save = profile.findViewById(R.id.btnSave);
        assertEquals(View.VISIBLE, save.getVisibility());
        // Canada has the same +1 dial code as the stored value, yet Save stays visible. The
        // comparison therefore covers the chosen region, and only picking the stored region again
        // hides it.
        pick("canada");
        assertEquals("+1", text(profile, R.id.et_country));
        assertEquals(View.VISIBLE, save.getVisibility());
        pick("united states");
        assertEquals(View.INVISIBLE, save.getVisibility());

        // Once a new region is saved, it is what edits are compared with.
        pick("germany");
        EditText phone = profile.findViewById(R.id.etPassengerPhone);
        phone.setText("30123456");
        save.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.waitFor(() -> "Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("DE", UserService.getInstance().getCurrentUser().phone_region_code);
        // Editing away from the saved number and back again leaves Save hidden, so region DE with
        // this number is now the base.
        phone.setText("3012345");
        phone.setText("30123456");
        assertEquals(View.INVISIBLE, save.getVisibility());
    }

    @Test
    public void avatarIsChosenAndUploaded() throws Exception {
        open();
        // Item 1 is the gallery. Without the storage permission the screen asks for it first
        // instead of opening the chooser.
        chooseFrom(1);
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        assertEquals(STORAGE, asked.requestedPermissions[0]);
        shadowOf(env.app).grantPermissions(STORAGE);
        // Both the shadow app's grant and this callback are needed. The chooser starts only once
        // the callback reports the permission as granted.
        profile.onRequestPermissionsResult(asked.requestCode, new String[]{STORAGE}, new int[]{PERMISSION_GRANTED});
        ShadowActivity.IntentForResult chooser = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        // The test fixes the chooser's request code at 291. receiveResult below passes the same
        // intent, so the result is routed back to that request.
        assertEquals(291, chooser.requestCode);
        Uri uri = Uri.parse("content://photos/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Registers a real 40x30 PNG under the content URI, so decoding the picked image has bytes
        // to read.
        shadowOf(env.app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        ImageView avatar = profile.findViewById(R.id.profile_image);
        // The load is asynchronous, so the wait below needs a new BitmapDrawable that differs from
        // this one, not just any drawable.
        Drawable placeholder = avatar.getDrawable();
        shadowOf(profile).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        View upload = profile.findViewById(R.id.btnUploadAvatar);
        TestEnv.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && avatar.getDrawable() != placeholder);
        // The upload button appears only once a picked image has been loaded.
        assertEquals(View.VISIBLE, upload.getVisibility());

        upload.performClick();
        TestEnv.waitFor(() -> "Photo uploaded".equals(ShadowToast.getTextOfLatestToast()));
        // The upload stores the server's path in the current user's avatar and leaves the other
        // fields alone. The screen then fetches the image from avatars/<path>, which the last wait
        // checks.
        String path = UserService.getInstance().getCurrentUser().avatar;
        assertNotNull(env.server.getAvatar(path));
        assertEquals("Jane Rider", UserService.getInstance().getCurrentUser().name);
        assertEquals(View.INVISIBLE, upload.getVisibility());
        TestEnv.waitFor(() -> env.server.requestCount("avatars/" + path) > 0);
    }

    @Test
    public void avatarPermissionDeniedAndUnauthorizedUpload() throws Exception {
        open();
        // Item 0 is the camera, which also asks for the storage permission here.
        chooseFrom(0);
        ShadowActivity.PermissionsRequest asked = shadowOf(profile).getLastRequestedPermission();
        profile.onRequestPermissionsResult(asked.requestCode, new String[]{STORAGE}, new int[]{PERMISSION_DENIED});
        assertEquals("Cannot open your photos without permission", ShadowToast.getTextOfLatestToast());
        // The last start is still the permission request: no chooser.
        assertEquals(asked.requestCode, shadowOf(profile).getNextStartedActivityForResult().requestCode);

        shadowOf(env.app).grantPermissions(STORAGE);
        chooseFrom(0);
        // With the permission already granted, the camera intent starts directly and no request is
        // made.
        ShadowActivity.IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera result carries its bitmap in the "data" extra rather than as a URI.
        shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        View upload = profile.findViewById(R.id.btnUploadAvatar);
        TestEnv.waitFor(() -> upload.getVisibility() == View.VISIBLE);
        // With an empty access token the upload does not go through. The screen finishes and the
        // user's avatar stays null.
        UserService.getInstance().getCurrentUser().access_token = "";
        upload.performClick();
        TestEnv.waitFor(profile::isFinishing);
        assertNull(UserService.getInstance().getCurrentUser().avatar);
    }

    @Test
    public void removeAccount() throws Exception {
        Realm realm = Realm.getDefaultInstance();
        Trip[] ride = new Trip[1];
        realm.executeTransaction(r -> {
            ride[0] = r.createObject(Trip.class);
            ride[0].setObjectId(1);
            ride[0].setId("T1");
            ride[0].setUserId(7);
            ride[0].setStatus(4);
            ride[0].setCreatedAt(1L);
            ride[0].setCurrentDriver(r.createObject(Driver.class));
            r.createObject(CreditCard.class);
        });
        // While a trip is remembered for resuming, the remove button is GONE.
        TrackingTripNavigator.getInstance().storeTripForResume(env.app, ride[0]);
        open();
        View remove = profile.findViewById(R.id.btnLogout);
        assertEquals(View.GONE, remove.getVisibility());
        // performClick runs the listener even on a GONE view. The checks below therefore show that
        // the handler itself ignores the click: no dialog and no toast.
        remove.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());

        TrackingTripNavigator.getInstance().storeTripForResume(env.app, null);
        // Nothing is remembered now, but the stored trip still has status 4, so the click is
        // refused with a toast.
        remove.performClick();
        assertEquals("You cannot log out while you have rides in progress", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // With status 10 the trip no longer blocks removal, and the confirmation dialog appears.
        ride[0].setStatus(10);
        // Sets a GcmHelper flag so the test can see that removal resets it.
        env.app.getSharedPreferences("GcmHelper", 0).edit().putBoolean("sent", true).commit();
        remove.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that removal posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Trips, drivers and credit cards are all deleted, the flag is cleared, the user is signed
        // out and the screen finishes.
        assertEquals(0, realm.where(Trip.class).count() + realm.where(Driver.class).count()
                + realm.where(CreditCard.class).count());
        assertFalse(env.app.getSharedPreferences("GcmHelper", 0).getBoolean("sent", true));
        assertNull(UserService.getInstance().getCurrentUser());
        assertTrue(profile.isFinishing());
    }

    private void open() {
        shadowOf(home).clickMenuItem(R.id.menuProfile);
        // The menu click only records an intent. The profile is built from that intent and taken
        // through setup (create, start, resume).
        profile = Robolectric.buildActivity(ProfileScreenActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private CountryPickerActivity picker() {
        profile.findViewById(R.id.text_country_picker).performClick();
        // Peeking leaves the intent queued, so tap() can later take it with getNextStartedActivity
        // and use it as the request that receiveResult answers.
        return Robolectric.buildActivity(CountryPickerActivity.class, shadowOf(profile).peekNextStartedActivity()).setup().get();
    }

    private void pick(String search) {
        CountryPickerActivity picker = picker();
        ((EditText) picker.findViewById(R.id.etSearch)).setText(search);
        tap(picker);
    }

    /** Taps the picker's first row and hands its result to the profile. */
    private void tap(CountryPickerActivity picker) {
        ((ListView) picker.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        ShadowActivity picked = shadowOf(picker);
        // Delivers the result code and intent that the picker set when its row was tapped, as the
        // answer to the queued picker intent.
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivity(), picked.getResultCode(), picked.getResultIntent());
    }

    /** Clicks an item of the avatar's photo dialog: 0 camera, 1 gallery. */
    private void chooseFrom(int item) {
        profile.findViewById(R.id.profile_image).performClick();
        // Tapping the avatar opens a list dialog, and the shadow clicks an item in it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Each row's name and dial code. */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Passing a null convertView inflates each row fresh, so the rows can be read even
            // though the list is never laid out.
            View row = list.getAdapter().getView(i, null, list);
            sb.append(text(row, R.id.tvName)).append(" ").append(text(row, R.id.tvDialCode)).append("|");
        }
        return sb.toString();
    }

    private static String text(Object parent, int id) {
        // Accepts an activity, a dialog or a view. Anything else is cast to View and throws
        // ClassCastException.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id)
                : parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
