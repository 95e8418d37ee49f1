/*
 * Payment method picker for a result-returning start. onCreate builds one PaymentMethodInfo list,
 * with cash first when it is allowed and then one entry for each CreditCard stored in Realm, and
 * shows their descriptions in the same order. A tap puts the chosen entry in the result under
 * "paymentMethod" and finishes; getPaymentMethod reads it back from that extra.
 */
package lct.vdispatch.appBase.activities.payments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.models.PaymentMethodInfo;

/**
 * Lists cash (unless the settings disable it) and each stored card. A tap returns the chosen
 * method with RESULT_OK.
 */
public class SelectPaymentMethodActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Index i here is row i of the list view, because the descriptions are built from this list in
     * order; onItemClick relies on that match.
     */
    private final ArrayList<PaymentMethodInfo> mMethods = new ArrayList<>();

    public static Intent createIntent(Context context, boolean pick) {
        return new Intent(context, SelectPaymentMethodActivity.class);
    }

    /**
     * The method chosen, read from the result intent; null when there is none.
     */
    public static PaymentMethodInfo getPaymentMethod(Intent data) {
        // Null for a cancelled pick, where the result intent is null.
        return data == null ? null : (PaymentMethodInfo) data.getSerializableExtra("paymentMethod");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_payment_method);

        SettingsResponse settings = UserService.getInstance().getSettings();
        // Cash is also offered when no settings are saved.
        if (settings == null || !settings.cash_disabled) {
            PaymentMethodInfo cash = new PaymentMethodInfo();
            cash.description = getString(R.string.cash);
            mMethods.add(cash);
        }
        for (CreditCard card : getRealmForView().where(CreditCard.class).findAll()) {
            PaymentMethodInfo method = new PaymentMethodInfo();
            // Shows the brand, four bullet characters, then the card's last four digits.
            method.description = card.getBrand() + " \u2022\u2022\u2022\u2022 " + card.getLast4();
            method.data = new HashMap<>();
            // Cash entries have no data map. Cards carry the stored object id under object_ID,
            // which identifies the card once the method is chosen.
            method.data.put("object_ID", card.getObjectId());
            mMethods.add(method);
        }

        ArrayList<String> descriptions = new ArrayList<>();
        for (PaymentMethodInfo method : mMethods) {
            descriptions.add(method.description);
        }
        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, descriptions));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        data.putExtra("paymentMethod", mMethods.get(position));
        setResult(RESULT_OK, data);
        finish();
    }
}
