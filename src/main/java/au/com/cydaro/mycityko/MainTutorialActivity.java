/*
 * Sets up a four-page tutorial by passing TutorialActivity one Step per page, each pairing a solid
 * background color with a drawable, added in order t_1 to t_4 after the base onCreate has run.
 */
package au.com.cydaro.mycityko;

import android.graphics.Color;
import android.os.Bundle;

import au.com.cydaro.mycity.widget.Step;
import au.com.cydaro.mycity.widget.TutorialActivity;

public class MainTutorialActivity extends TutorialActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each builder chain parses a hex color string, sets the page image, and build() yields
        // the Step handed to addFragment.
        addFragment(
                new Step.Builder().setBackgroundColor(Color.parseColor("#61C0AE"))
                        .setDrawable(R.drawable.t_1)
                        .build()
        );
        addFragment(
                new Step.Builder().setBackgroundColor(Color.parseColor("#482E66"))
                        .setDrawable(R.drawable.t_2)
                        .build()
        );
        addFragment(
                new Step.Builder().setBackgroundColor(Color.parseColor("#EDB324"))
                        .setDrawable(R.drawable.t_3)
                        .build()
        );
        addFragment(
                new Step.Builder().setBackgroundColor(Color.parseColor("#E55D47"))
                        .setDrawable(R.drawable.t_4)
                        .build()
        );

    }
}
