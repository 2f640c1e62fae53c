/*
 * Base activity that gives subclasses helpers for a toolbar layout holding its own title TextView
 * and image button. Each helper looks up R.id.toolbar in the current content view, so it works
 * only after setContentView. If the toolbar or its child view is absent, the helper does nothing.
 */
package au.com.cydaro.mycityko;

import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class BaseFragmentActivity extends AppCompatActivity {
    public BaseFragmentActivity() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

    }

    /**
     * Sets resId as the button's background and returns the button so the caller can attach a
     * click listener; it returns null when the toolbar or the button is missing.
     */
    public ImageButton setCustomImageButton(int resId, boolean animate) {
        ImageButton btnImage = null;

        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            btnImage = toolbar.findViewById(R.id.imageButton);
            if (btnImage != null) {

                btnImage.setBackgroundResource(resId);
            }

        }
        return btnImage;
    }

    public void setCustomTitle(CharSequence string) {

        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            TextView titleTextView = toolbar.findViewById(R.id.title);
            if (titleTextView != null)
                titleTextView.setText(string);

        }
    }

    /**
     * nId is a string resource id that TextView.setText resolves to its text.
     */
    public void setCustomTitle(int nId) {

        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            TextView titleTextView = toolbar.findViewById(R.id.title);
            if (titleTextView != null)
                titleTextView.setText(nId);

        }
    }
}
