/*
 * Builds a new NumberFormat for plain or currency amounts from the current user's settings on each
 * call. The defaults are USD, "$", zero to two fraction digits and the locale's separators; each
 * non-empty setting overrides its default. When the format is a DecimalFormat, the settings are
 * applied through replaced symbols.
 */
package lct.vdispatch.appBase.utils;

import android.os.Build;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;

import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;

public class AppNumberFormats {

	public static NumberFormat getDecimalFormat() {
		return getNumberFormat(UserService.getInstance().getSettings(), false);
  }

	public static NumberFormat getCurrencyFormat() {
		return getNumberFormat(UserService.getInstance().getSettings(), true);
  }

	private static NumberFormat getNumberFormat(SettingsResponse settings, boolean isCurrency) {
		String currencyCode = "USD"; // ISO 4217
		String currencySymbol = "$";
		String groupSeparator = null;
		String fractionSeparator = null;
		int minDigitsCount = 0;
		// The currency_* fraction digit settings also apply to the plain decimal format, so both
		// show the same precision.
		int maxDigitsCount = 2;

		if (settings != null) {
			currencyCode = TextUtils.isEmpty(settings.currency_code) ?
											currencyCode :
											settings.currency_code;

			currencySymbol = TextUtils.isEmpty(settings.currency_symbol) ?
												 currencySymbol :
												 settings.currency_symbol;

			groupSeparator = TextUtils.isEmpty(settings.number_thousands_separator) ?
											 groupSeparator :
											 settings.number_thousands_separator;

			fractionSeparator = TextUtils.isEmpty(settings.number_fraction_separator) ?
													fractionSeparator :
													settings.number_fraction_separator;

			maxDigitsCount = settings.currency_max_fraction_digits == null ?
											 maxDigitsCount :
											 settings.currency_max_fraction_digits;

			minDigitsCount = settings.currency_min_fraction_digits == null ?
											 minDigitsCount :
											 settings.currency_min_fraction_digits;
    }

		// Both start from the default locale's format; only the values from the settings are
		// replaced below.
		NumberFormat nf = isCurrency ? NumberFormat.getCurrencyInstance() : NumberFormat.getInstance();

		if (isCurrency) {
			nf.setGroupingUsed(true);
			// A format that is not a DecimalFormat has no symbols to replace, so only its currency
			// can be set.
			if (!(nf instanceof DecimalFormat)) {
				// Currency.getInstance throws IllegalArgumentException for a code that is not ISO
				// 4217, and nothing here catches it.
				Currency currency = Currency.getInstance(currencyCode);
				nf.setCurrency(currency);
      }
    }

		if (nf instanceof DecimalFormat) {
			// Fresh symbols for the default locale; fields not set below keep the locale's values.
			DecimalFormatSymbols dfs = new DecimalFormatSymbols();

			if (isCurrency) {
				Currency currency = Currency.getInstance(currencyCode);
				dfs.setCurrency(currency);
				dfs.setCurrencySymbol(currencySymbol);
      }

			if (groupSeparator != null) {
				// Only the first character is used, so a setting of " ," groups with a space.
				dfs.setGroupingSeparator(groupSeparator.charAt(0));
				// A currency format prints the monetary separators; the grouping one can be set
				// from Android 14 (API 34) on.
				if (Build.VERSION.SDK_INT >= 34) {
					dfs.setMonetaryGroupingSeparator(groupSeparator.charAt(0));
				}
      }

			if (fractionSeparator != null) {
				dfs.setDecimalSeparator(fractionSeparator.charAt(0));
				// Both decimal separators are set so that plain and currency formats print the
				// same fraction mark.
				dfs.setMonetaryDecimalSeparator(fractionSeparator.charAt(0));
      }

			((DecimalFormat)nf).setDecimalFormatSymbols(dfs);
    }

		nf.setMinimumFractionDigits(minDigitsCount);
		// With the defaults, 3.14159 prints as 3.14 and 3.0 prints as 3.
		nf.setMaximumFractionDigits(maxDigitsCount);

		return nf;
  }
}
