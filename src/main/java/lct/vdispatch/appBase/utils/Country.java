package lct.vdispatch.appBase.utils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import lct.vdispatch.appBase.R;

/**
 * A phone region: ISO code (e.g. "US"), dial code (e.g. "+1") and display name.
 */
public class Country implements Serializable {
    private String code;
    private String dialCode;
    private String name;

    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getDialCode() { return dialCode; }
    public void setDialCode(String dialCode) { this.dialCode = dialCode; }
    public String getName() { return name; }

    /**
     * Every region has the same plain flag placeholder.
     */
    public int getDrawableId() {
        return R.drawable.flag_placeholder;
    }

    /**
     * The regions libphonenumber knows, named in the device's language and sorted by name.
     */
    public static List<Country> getAllCountries() {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        List<Country> result = new ArrayList<>();
        for (String region : util.getSupportedRegions()) {
            Country country = new Country();
            country.code = region;
            country.dialCode = "+" + util.getCountryCodeForRegion(region);
            country.name = new Locale("", region).getDisplayCountry();
            result.add(country);
        }
        Collections.sort(result, new Comparator<Country>() {
            @Override
            public int compare(Country a, Country b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        return result;
    }
}
