/*
 * Builds its whole screen in code: a ViewPager2 fills a FrameLayout, page dots sit near the bottom
 * centre and an OK button sits at the bottom right, all sized in dp through the display density.
 * The adapter serves the Step fragments straight from mSteps. addFragment uses mAdapter and
 * mPageControl, which are null until this onCreate has run.
 */
package au.com.cydaro.mycity.widget;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import au.com.cydaro.mycityko.R;

import java.util.ArrayList;

/**
 * Swipeable tutorial. Subclasses add their pages with addFragment in onCreate, after calling
 * super.onCreate; pages appear in the order they are added. Page dots show the position, and
 * the OK button closes the tutorial from any page.
 */
public class TutorialActivity extends AppCompatActivity {
	private final ArrayList<Step> mSteps = new ArrayList<>();
	private FragmentStateAdapter mAdapter;
	private PageControl mPageControl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout root = new FrameLayout(this);
		float density = getResources().getDisplayMetrics().density;

		ViewPager2 pager = new ViewPager2(this);
		// ViewPager2 needs an id when FragmentStateAdapter keeps the pager's fragments and state.
		pager.setId(View.generateViewId());
		mAdapter = new FragmentStateAdapter(this) {
			@NonNull
			@Override
			public Fragment createFragment(int position) {
				// Each position returns the very Step instance that was added, not a new one.
				return mSteps.get(position);
			}

			@Override
			public int getItemCount() {
				return mSteps.size();
			}
		};
		pager.setAdapter(mAdapter);
		pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageSelected(int position) {
				// Keeps the dots on the page the user has swiped to.
				mPageControl.setPageIndex(position);
			}
		});
		root.addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		mPageControl = new PageControl(this);
		mPageControl.setPageControlColors(0x80FFFFFF, Color.WHITE);
		FrameLayout.LayoutParams dotsLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				(int) (16 * density), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		dotsLp.bottomMargin = (int) (24 * density);
		root.addView(mPageControl, dotsLp);

		Button done = new Button(this);
		done.setText(R.string.ok);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		FrameLayout.LayoutParams doneLp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT);
		doneLp.setMargins(0, 0, (int) (12 * density), (int) (12 * density));
		root.addView(done, doneLp);

		setContentView(root);
	}

	public void addFragment(Step step) {
		mSteps.add(step);
		// Announces one page at the new last index, so the third step is inserted at position 2.
		mAdapter.notifyItemInserted(mSteps.size() - 1);
		// The dot count follows the number of steps after each addition.
		mPageControl.setPageSize(mSteps.size());
	}
}
