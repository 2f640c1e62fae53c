/*
 * Compound view that shows a category's localized name as a title above its thumbnail in a rounded
 * PhotoView. Category and language can be set in either order: setCategory reads the name with
 * whatever language is stored, and setCurrentLang re-reads the title of a category already set.
 */
package au.com.cydaro.mycity.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycityko.R;

public class CategoryShortcut extends LinearLayout {
	private CCategory mCategory;
	private String mCurrentLang;
	private PhotoView mImgButton;
	private TextView mTitle;
	
	/**
	 * Inflates with attachToRoot true so the children become part of this view and findViewById
	 * resolves them; both constructors call this before any setter can run.
	 */
	private void init(Context context) {		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.cell_categories_shortcut, this, true);
		mTitle = (TextView)findViewById(R.id.category_icon_text);
		mImgButton = (PhotoView)findViewById(R.id.category_icon_btn);
		mImgButton.setRoundedCorner(true);
	}
	
	public CategoryShortcut(Context context) {
		super(context);
		init(context);
	}

	public CategoryShortcut(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CCategory getCategory() {
		return mCategory;
	}

	public void setCategory(CCategory cate) {
		// A null category is ignored, so the previous category and its display stay in place.
		if (cate != null) {
			mCategory = cate;
					
			String categoryName = cate.getName(mCurrentLang);
			// A null name leaves the previous title and content description unchanged, but the
			// thumbnail below is still replaced.
			if (categoryName != null) {
				mTitle.setText(categoryName);
				mImgButton.setContentDescription(categoryName);
			}
			
			Bitmap bitmap = cate.getThumbnail();
			mImgButton.setImageBitmap(bitmap);
		}
	}

	public String getCurrentLang() {
		return mCurrentLang;
	}

	public void setCurrentLang(String lang) {
		mCurrentLang = lang;
		if (mCategory != null) {
			String title = mCategory.getName(lang);
			// Unlike setCategory, a null name from getName is passed straight to setText here, and
			// the content description is not updated.
			mTitle.setText(title);
		}
	}
	
	public void setTextColor(int nColor) {
		if (mTitle != null)
			mTitle.setTextColor(nColor);
	}
}
