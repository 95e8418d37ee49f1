/*
 * Lets the user pick a Country from a searchable list and hands it back to the calling activity as
 * its result. The adapter fills the list and also listens to the search box. A tap on a row packs
 * that Country into the result intent and closes the screen, and callers read it back with
 * getCountry.
 */
package lct.vdispatch.appBase.activities.countryPicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.utils.Country;
import lct.vdispatch.appBase.utils.KeyboardUtils;

public class CountryPickerActivity extends Activity implements AdapterView.OnItemClickListener {


    private EditText mEtSearch;
    private ListView mListView;
    private CountryListAdapter mAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_picker);
        mEtSearch = findViewById(R.id.etSearch);
        mListView = findViewById(R.id.listView);
        mAdapter = new CountryListAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // The adapter itself is the text watcher, so every edit in the search box reaches it
        // directly.
        mEtSearch.addTextChangedListener(mAdapter);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mListView != null) {
            mListView.setOnItemClickListener(null);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        KeyboardUtils.hideKeyboard(this);
        Country selectedCountry = (Country)adapterView.getAdapter().getItem(position);
        // A null item leaves the screen open with no result set.
        if(selectedCountry != null) {
            Intent intent = new Intent();
            intent.putExtra("country", selectedCountry);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    /**
     * Reads back the Country stored under the same "country" key that onItemClick writes, so it is
     * meant for this activity's result intent.
     */
    public static Country getCountry(Intent intent) {
        return (Country)intent.getSerializableExtra("country");
    }

}
