package au.com.cydaro.mycityko;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

/**
 * Hosts MainProfileFragment outside the main tabs. Screens that need a logged-in user open it
 * with "request_login" 1; the fragment reads that extra from this activity's intent and, once the
 * login succeeds, closes this activity with RESULT_OK.
 */
public class MyCityProfileActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycity_profile_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        setCustomTitle(R.string.my_profile);

        ImageButton btnBack = setCustomImageButton(R.drawable.btnback, false);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // After a restart the fragment manager brings back the fragment it already holds.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.profile_container, MainProfileFragment.newInstance())
                    .commit();
        }
    }
}
