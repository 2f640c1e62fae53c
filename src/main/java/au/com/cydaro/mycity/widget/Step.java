/*
 * Builds tutorial pages as fragments. Step.Builder collects a background colour and a drawable
 * resource id, and build stores them in the fragment's arguments bundle. onCreateView reads them
 * back to make a full-size ImageView with that colour behind the picture.
 */
package au.com.cydaro.mycity.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * One tutorial page: a drawable shown whole on a background colour. Made with Step.Builder and
 * added to a TutorialActivity with addFragment.
 */
public class Step extends Fragment {
	private static final String ARG_BACKGROUND_COLOR = "background_color";
	private static final String ARG_DRAWABLE = "drawable";

	public static class Builder {
		private int mBackgroundColor;
		private int mDrawable;

		public Builder setBackgroundColor(int color) {
			mBackgroundColor = color;
			return this;
		}

		public Builder setDrawable(int drawableResId) {
			mDrawable = drawableResId;
			return this;
		}

		/**
		 * The values travel in the arguments rather than in fields, so they survive when the
		 * system recreates the fragment.
		 */
		public Step build() {
			Bundle args = new Bundle();
			args.putInt(ARG_BACKGROUND_COLOR, mBackgroundColor);
			args.putInt(ARG_DRAWABLE, mDrawable);
			Step step = new Step();
			step.setArguments(args);
			return step;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = requireArguments();
		ImageView image = new ImageView(inflater.getContext());
		image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// FIT_CENTER scales the picture to fit inside the page whole, keeping its aspect ratio.
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		image.setBackgroundColor(args.getInt(ARG_BACKGROUND_COLOR));
		// A drawable id of 0, the int default when setDrawable is never called, leaves a page of
		// plain colour.
		if (args.getInt(ARG_DRAWABLE) != 0)
			image.setImageResource(args.getInt(ARG_DRAWABLE));
		return image;
	}
}
