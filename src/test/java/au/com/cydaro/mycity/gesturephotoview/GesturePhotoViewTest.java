/*
 * Drives GesturePhotoView's scaling directly through mGestureListener. It reads the displayed
 * rectangle from the matrix listener and each applied factor from the scale listener.
 */
package au.com.cydaro.mycity.gesturephotoview;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.RectF;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GesturePhotoViewTest {
	private GesturePhotoView mView;
	private RectF mRect;
	private final List<Float> mFactors = new ArrayList<>();
	private float mFittedWidth;

	@Before
	public void setUp() {
		mView = new GesturePhotoView(RuntimeEnvironment.getApplication());
		// A 100×100 bitmap in a 200×400 view fits at scale 2, so it is 200 wide. It is centred
		// vertically, with its top at (400 − 200) / 2 = 100.
		mView.layout(0, 0, 200, 400);
		mView.setOnMatrixChangeListener(rect -> mRect = rect);
		mView.setOnScaleChangeListener((factor, x, y) -> mFactors.add(factor));
		mView.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		// The matrix listener has to fire during setImageBitmap; otherwise mRect is still null
		// here.
		mFittedWidth = mRect.width();
	}

	@Test
	public void photoIsFittedAndCentred() {
		assertEquals(200f, mFittedWidth, 0.01f);
		assertEquals(100f, mRect.top, 0.01f);
	}

	@Test
	public void zoomStopsAtTheMaximum() {
		mView.mGestureListener.onScale(2f, 100, 200);
		mView.mGestureListener.onScale(2f, 100, 200);
		mView.mGestureListener.onScale(2f, 100, 200);
		assertEquals(GesturePhotoView.MAX_SCALE * mFittedWidth, mRect.width(), 0.01f);
		// The first 2× is applied in full. The second is cut to MAX_SCALE / 2, which reaches
		// MAX_SCALE. The third, already at the maximum, reports no factor.
		assertEquals(List.of(2f, GesturePhotoView.MAX_SCALE / 2f), mFactors);
	}

	@Test
	public void zoomOutStopsAtTheFittedSizeAndRecentres() {
		mView.mGestureListener.onScale(2f, 0, 0);
		// Zooming below the fitted size clamps back to it and recentres the image: left 0, top
		// 100.
		mView.mGestureListener.onScale(0.1f, 0, 0);
		assertEquals(mFittedWidth, mRect.width(), 0.01f);
		assertEquals(0f, mRect.left, 0.01f);
		assertEquals(100f, mRect.top, 0.01f);
	}
}
