/*
 * Feeds a country picker list and filters it as the user types. The full list from
 * Country.getAllCountries is kept unchanged. mCountries points either at that list or at a
 * filtered copy, and all the BaseAdapter methods read mCountries. Filtering runs in
 * afterTextChanged while the other two TextWatcher callbacks do nothing, and each change calls
 * notifyDataSetChanged so the list redraws.
 */
package lct.vdispatch.appBase.activities.countryPicker;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.utils.Country;

/**
 * Lists every Country (flag, name, dial code). It is also the search box's TextWatcher: the list
 * keeps the countries whose name, code or dial code contains the typed text, ignoring case.
 */
public class CountryListAdapter extends BaseAdapter implements TextWatcher {

    private final LayoutInflater mInflater;
    private final List<Country> mAllCountries;
    /**
     * Starts as the same object as mAllCountries; filtering assigns a new list and never edits the
     * full one.
     */
    private List<Country> mCountries;


    public CountryListAdapter(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
        mAllCountries = Country.getAllCountries();
        mCountries = mAllCountries;
    }


    @Override
    public int getCount() {
        return mCountries.size();
    }

    @Override
    public Country getItem(int position) {
        return mCountries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position in the current filtered list, so an item's id changes whenever the filter
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one; all three views are set on every call, so no stale
        // values remain.
        if(convertView == null) {
            convertView = mInflater.inflate(R.layout.item_country, parent, false);
        }
        Country country = getItem(position);
        ((ImageView)convertView.findViewById(R.id.imgFlag)).setImageResource(country.getDrawableId());
        ((TextView)convertView.findViewById(R.id.tvName)).setText(country.getName());
        ((TextView)convertView.findViewById(R.id.tvDialCode)).setText(country.getDialCode());
        return convertView;
    }


    @Override
    public void afterTextChanged(Editable s) {
        // Example: typing " Fr " becomes "fr", which matches any name containing it and the code
        // "FR"; typing "44" matches any dial code containing 44.
        String text = s.toString().trim().toLowerCase(Locale.getDefault());
        if(text.isEmpty()) {
            mCountries = mAllCountries;
        } else {
            List<Country> result = new ArrayList<>();
            for(Country country : mAllCountries) {
                if(contains(country.getName(), text) || contains(country.getCode(), text)
                        || contains(country.getDialCode(), text)) {
                    result.add(country);
                }
            }
            mCountries = result;
        }
        notifyDataSetChanged();
    }

    private static boolean contains(String value, String lowerText) {
        // Null fields never match. Both sides are lower-cased with the same default locale.
        return value != null && value.toLowerCase(Locale.getDefault()).contains(lowerText);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
