/*
 * onCreate takes the map from the intent, or starts an empty one, wires the back, location, reset
 * and apply buttons, and then showFilter copies the map into the views. Views and map are synced
 * at set moments: showFilter fills the views from the map, and applyFilter copies the views back
 * into the map just before Apply sends it. The location result replaces the map and relabels only
 * the location button. Reset removes this screen's keys and redraws every field.
 */
package au.com.cydaro.mycityko;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import au.com.cydaro.mycity.serverapi.CMcConstant;

import java.util.HashMap;

/**
 * Edits the list filter that MyCityListActivity hands over as the "filter_key" map: keyword,
 * period (stored as its label, which CMcShopManager matches), location (picked in
 * FilterLocationActivity, which takes and returns the same map) and, for real estate lists, the
 * tab to search and the price, room, bathroom and garage figures. Apply returns the map under
 * "filter_key" with RESULT_OK; keys left empty are removed, so the server defaults apply.
 */
public class FilterActivity extends BaseFragmentActivity {
    /**
     * PERIOD_BUTTONS and PERIOD_LABELS match by index: button i stores label i. The "all" button
     * has no entry, so it stands for no period.
     */
    private static final int[] PERIOD_BUTTONS = {R.id.filter_period_1week, R.id.filter_period_2week,
            R.id.filter_period_1month, R.id.filter_period_2month};
    private static final int[] PERIOD_LABELS = {R.string.filter_period_1week, R.string.filter_period_2week,
            R.string.filter_period_1month, R.string.filter_period_2month};
    /**
     * REALESTATE_FIELDS and REALESTATE_KEYS also match by index: field i edits key i.
     */
    private static final int[] REALESTATE_FIELDS = {R.id.filter_price_min, R.id.filter_price_max,
            R.id.filter_rooms, R.id.filter_baths, R.id.filter_garages};
    private static final String[] REALESTATE_KEYS = {CMcConstant.FILTER_BUY_MIN, CMcConstant.FILTER_BUY_MAX,
            CMcConstant.FILTER_RE_ROOM_CNT, CMcConstant.FILTER_RE_BATH_CNT, CMcConstant.FILTER_RE_GARAGE_CNT};
    /** Everything this screen sets; reset removes these and keeps the category and tab keys. */
    private static final String[] FILTER_KEYS = {CMcConstant.FILTER_KEYWORD, CMcConstant.FILTER_PERIOD,
            CMcConstant.FILTER_LOC_STATE, CMcConstant.FILTER_LOC_SUBURB, CMcConstant.FILTER_LOC_POST,
            CMcConstant.FILTER_LOC_LAT, CMcConstant.FILTER_LOC_LNG, CMcConstant.FILTER_RE_REQUEST_TABID,
            CMcConstant.FILTER_BUY_MIN, CMcConstant.FILTER_BUY_MAX, CMcConstant.FILTER_RE_ROOM_CNT,
            CMcConstant.FILTER_RE_BATH_CNT, CMcConstant.FILTER_RE_GARAGE_CNT};

    /**
     * Every handler reads and writes this one map, and the location result swaps in a new one.
     */
    private HashMap<String, String> mFilterHashMap;

    /** The location screen returns the whole map with its location keys changed. */
    private ActivityResultLauncher<Intent> filterLocationActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // A cancel or a result with no data leaves the current map unchanged.
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    HashMap<String, String> criteria = (HashMap<String, String>) result.getData().getSerializableExtra("filter_key");
                    if (criteria != null) {
                        // A keyword or period typed but not yet applied is still in its view, so
                        // applyFilter picks it up on Apply even though this map came back without
                        // it.
                        mFilterHashMap = criteria;
                        updateLocationButton();
                    }
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Only the custom view is shown, so the title comes from setCustomTitle.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        setCustomTitle(R.string.search_filter);

        ImageButton btnBack = setCustomImageButton(R.drawable.btnback, false);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Null when the caller passed no map.
        mFilterHashMap = (HashMap<String, String>) getIntent().getSerializableExtra("filter_key");
        if (mFilterHashMap == null) {
            mFilterHashMap = new HashMap<String, String>();
        }

        findViewById(R.id.btn_filter_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FilterLocationActivity.class);
                // The whole map goes out, so the location screen can hand back every other key
                // untouched.
                intent.putExtra("filter_key", mFilterHashMap);
                filterLocationActivityResultLauncher.launch(intent);
            }
        });

        findViewById(R.id.btn_filter_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only FILTER_KEYS are removed, so the category keys and the tab names and ids
                // survive, and the real estate section stays visible after a reset.
                for (String key : FILTER_KEYS) {
                    mFilterHashMap.remove(key);
                }
                showFilter();
            }
        });

        findViewById(R.id.btn_filter_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the views into the map before it is returned.
                applyFilter();
                Intent intent = new Intent();
                intent.putExtra("filter_key", mFilterHashMap);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        showFilter();
    }

    /** Shows the map's values; the real estate part only when the list passed its tab names. */
    private void showFilter() {
        ((EditText) findViewById(R.id.filter_keyword)).setText(mFilterHashMap.get(CMcConstant.FILTER_KEYWORD));

        RadioGroup periodGroup = (RadioGroup) findViewById(R.id.filter_period_group);
        // "All" is checked first, so a missing period, or a label that matches no entry, leaves
        // "All" selected.
        periodGroup.check(R.id.filter_period_all);
        String period = mFilterHashMap.get(CMcConstant.FILTER_PERIOD);
        for (int i = 0; i < PERIOD_LABELS.length; i++) {
            // The stored label is compared with the current string resource, so it must match the
            // text of that resource exactly.
            if (getString(PERIOD_LABELS[i]).equals(period)) {
                periodGroup.check(PERIOD_BUTTONS[i]);
            }
        }

        updateLocationButton();

        String tabName1 = mFilterHashMap.get(CMcConstant.FILTER_TNAME1);
        String tabName2 = mFilterHashMap.get(CMcConstant.FILTER_TNAME2);
        // With no first tab name the whole section is hidden, and applyFilter then leaves its keys
        // alone.
        findViewById(R.id.filter_realestate_layout).setVisibility(tabName1 != null ? View.VISIBLE : View.GONE);
        if (tabName1 != null) {
            RadioButton tab1 = (RadioButton) findViewById(R.id.filter_re_tab1);
            RadioButton tab2 = (RadioButton) findViewById(R.id.filter_re_tab2);
            tab1.setText(tabName1);
            tab2.setText(tabName2);
            tab2.setVisibility(tabName2 != null ? View.VISIBLE : View.GONE);
            String tabId = mFilterHashMap.get(CMcConstant.FILTER_RE_REQUEST_TABID);
            if (tabId == null) {
                tabId = mFilterHashMap.get(CMcConstant.FILTER_TID); // the list's current tab
            }
            // The second tab is selected only when the chosen id equals the second tab's id; every
            // other case, including no id, selects the first tab.
            if (tabId != null && tabId.equals(mFilterHashMap.get(CMcConstant.FILTER_TAID2))) {
                tab2.setChecked(true);
            } else {
                tab1.setChecked(true);
            }
            // A missing key gives null, which shows as an empty field.
            for (int i = 0; i < REALESTATE_FIELDS.length; i++) {
                ((EditText) findViewById(REALESTATE_FIELDS[i])).setText(mFilterHashMap.get(REALESTATE_KEYS[i]));
            }
        }
    }

    /** Shows the chosen suburb and state, or the plain label when none is chosen. */
    private void updateLocationButton() {
        Button btnLocation = (Button) findViewById(R.id.btn_filter_location);
        String state = mFilterHashMap.get(CMcConstant.FILTER_LOC_STATE);
        String suburb = mFilterHashMap.get(CMcConstant.FILTER_LOC_SUBURB);
        // Without a state the plain label shows, even when a suburb is set; with state VIC and
        // suburb Carlton the button reads "Carlton, VIC".
        if (state == null) {
            btnLocation.setText(R.string.filter_location);
        } else if (suburb == null) {
            btnLocation.setText(state);
        } else {
            btnLocation.setText(String.format("%s, %s", suburb, state));
        }
    }

    private void applyFilter() {
        // Trimming means a keyword made only of spaces removes the key.
        putOrRemove(CMcConstant.FILTER_KEYWORD, ((EditText) findViewById(R.id.filter_keyword)).getText().toString().trim());

        // Stays null when "All" is checked, which removes the period key.
        String period = null;
        int checkedPeriod = ((RadioGroup) findViewById(R.id.filter_period_group)).getCheckedRadioButtonId();
        for (int i = 0; i < PERIOD_BUTTONS.length; i++) {
            if (PERIOD_BUTTONS[i] == checkedPeriod) {
                period = getString(PERIOD_LABELS[i]);
            }
        }
        putOrRemove(CMcConstant.FILTER_PERIOD, period);

        // The section's visibility, set by showFilter, is what marks a real estate list.
        if (findViewById(R.id.filter_realestate_layout).getVisibility() == View.VISIBLE) {
            boolean secondTab = ((RadioButton) findViewById(R.id.filter_re_tab2)).isChecked();
            // Stores the id of the checked tab, read from the map; when that id key is absent, the
            // request key is removed.
            putOrRemove(CMcConstant.FILTER_RE_REQUEST_TABID,
                    mFilterHashMap.get(secondTab ? CMcConstant.FILTER_TAID2 : CMcConstant.FILTER_TAID1));
            for (int i = 0; i < REALESTATE_FIELDS.length; i++) {
                // A field left blank or holding only spaces removes its key.
                putOrRemove(REALESTATE_KEYS[i], ((EditText) findViewById(REALESTATE_FIELDS[i])).getText().toString().trim());
            }
        }
    }

    private void putOrRemove(String key, String value) {
        // Null and empty are treated the same, so no key handled here is left holding an empty
        // string.
        if (value == null || value.length() == 0) {
            mFilterHashMap.remove(key);
        } else {
            mFilterHashMap.put(key, value);
        }
    }
}
