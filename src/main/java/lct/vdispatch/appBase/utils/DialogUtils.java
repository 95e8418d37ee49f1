/*
 * Shows simple alert dialogs with an OK button: plain messages from a string or a resource, and an
 * internet or generic error chosen by Utils.checkInternet. Titles for errors use the app name.
 */
package lct.vdispatch.appBase.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.support.annotation.StringRes;

import lct.vdispatch.appBase.R;

public class DialogUtils {
	public static void showMessage(Context context, String title, String message) {
		// Any exception from building or showing the dialog is printed, so callers never see a
		// failure.
		try {
			new AlertDialog.Builder(context)
					.setTitle(title)
					.setMessage(message)
					.setPositiveButton(R.string.ok, null)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
  }

	public static void showMessage(Context context, @StringRes int messageId) {
		showMessage(context, context.getString(messageId));
  }

	public static void showMessage(Context context, String message) {
		showMessage(context, null, message);
  }

	/**
	 * Returns true when the error was shown, so callers can stop before making a network request.
	 */
	public static boolean showErrorIfInternetNotAvailable(Context context) {
		if (!Utils.checkInternet(context)) {
			showErrorInternet(context);
			return true;
    }
		return false;
  }

	public static void showErrorInternetOrUnknown(Context context) {
		// With a connection present, the failure is reported as unknown instead of as a network
		// problem.
		if (Utils.checkInternet(context)) {
			showErrorUnknown(context);
		} else {
			showErrorInternet(context);
    }
  }

	public static void showErrorInternet(Context context) {
		showMessage(context, context.getString(R.string.app_Name), context.getString(R.string.internet_wrong_try_again_later));
  }

	public static void showErrorUnknown(Context context) {
		showMessage(context, context.getString(R.string.app_Name), context.getString(R.string.something_wrong_try_again_later));
  }
}
