/*
 * Static helpers: dp-to-pixel conversion, opening the dialer, a network check, e-mail checks, and
 * phone number validation and formatting with libphonenumber. One more helper tells a card payment
 * from cash in a PaymentMethodInfo.
 */
package lct.vdispatch.appBase.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import lct.vdispatch.appBase.models.PaymentMethodInfo;

public class Utils {

    public static float dp2Px(float dp, Context context) {
        // Density is the scale factor, e.g. 16 dp on a density 2.0 screen gives 32 px.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Opens the dialer with the number.
     */
    public static void openPhoneApp(Context context, String phone, boolean call) {
        if (TextUtils.isEmpty(phone)) {
            return;
        }
        // ACTION_DIAL only fills in the number in the dialer, so it needs no call permission.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
        context.startActivity(intent);
    }

    public static boolean checkInternet(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service counts as offline, and isConnected is false while a network is still
        // connecting.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True when the national number is a valid number of the country's region.
     */
    public static boolean isValidPhoneNumber(Country country, String phone) {
        if (country == null || TextUtils.isEmpty(country.getCode()) || TextUtils.isEmpty(phone)) {
            return false;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            // Parsing with the region lets a national number without a dial code resolve, e.g.
            // "2015550123" with "US".
            Phonenumber.PhoneNumber number = util.parse(phone, country.getCode());
            // Also rejects a number that is valid only in another region sharing the same dial
            // code.
            return util.isValidNumberForRegion(number, country.getCode());
        } catch (NumberParseException e) {
            return false;
        }
    }

    /**
     * International format, e.g. "+1" and "2015550123" give "+1 201-555-0123"; input that does
     * not parse is joined with a space.
     */
    public static String formatPhoneNumber(String dialCode, String phone) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            // A null region works because the text starts with the "+" of the dial code, as
            // Country builds it. Without a leading "+", parsing throws and the fallback joins the
            // parts.
            Phonenumber.PhoneNumber number = util.parse(dialCode + phone, null);
            return util.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } catch (NumberParseException e) {
            return dialCode + " " + phone;
        }
    }

    /**
     * A card payment carries the card's "object_ID".
     */
    public static boolean isCreditCardPaymentMethod(PaymentMethodInfo paymentMethod) {
        // Cash has no data map or no object_ID entry, and either case gives false.
        return paymentMethod != null && paymentMethod.data != null && paymentMethod.data.get("object_ID") != null;
    }
}
