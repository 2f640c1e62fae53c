/*
 * Sets up a plain screen from a layout: the toolbar becomes the action bar and shows only its
 * custom view, a custom title is set, and a back image button finishes the activity.
 */
package au.com.cydaro.mycityko;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the app's legal notice, the legal_text string, opened from the about screen.
 */
public class MyCityLegalActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mycity_legal_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // With only the custom view shown, the title comes from setCustomTitle.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        }
        setCustomTitle(R.string.legal_title);

        ImageButton btnBack = setCustomImageButton(R.drawable.btnback, false);
        // When setCustomImageButton returns no button, no back handler is wired.
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
