/*
 * Inflates the category row layout into itself, hides its right arrow, and setItem then fills the
 * name, the optional sub name and the thumbnail from one category, so a reused row can be refilled
 * with setItem alone.
 */
package au.com.cydaro.mycity.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.LinearLayout;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycityko.R;

/**
 * List row for one category: its thumbnail, its name and its sub name. The list-mode
 * counterpart of CardViewCategory.
 */
public class ListViewCategory extends LinearLayout {
	private TextView mTitleText;
	private TextView mSubText;
	private PhotoView mImageView;

	public ListViewCategory(Context context, CCategory cate) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing true attaches the inflated views to this row, which is why the findViewById
		// calls below find them.
		inflater.inflate(R.layout.cell_category_list, this, true);

		mImageView = (PhotoView) findViewById(R.id.categoryImage);
		mTitleText = (TextView) findViewById(R.id.categoryName);
		mSubText = (TextView) findViewById(R.id.categorySubName);
		View arrow = findViewById(R.id.categorylist_subright);
		// INVISIBLE rather than GONE keeps the arrow's space, so the row's layout stays the same.
		if (arrow != null)
			arrow.setVisibility(View.INVISIBLE);
	}

	public void setItem(CCategory cate, String lang) {
		mTitleText.setText(cate.getName(lang));

		String subName = cate.getSubName();
		// A null or empty sub name hides the line with GONE, so it takes no space.
		if (subName != null && subName.length() > 0) {
			mSubText.setVisibility(View.VISIBLE);
			mSubText.setText(subName);
		} else {
			mSubText.setVisibility(View.GONE);
		}

		// PhotoView's setImageBitmap clears any URL still loading, so a late download for a reused
		// row is dropped.
		mImageView.setImageBitmap(cate.getThumbnail());
	}
}
