/*
 * Shows one category as a tile, with a rounded thumbnail button and a title in the current
 * language. setCategory fills the tile using the language last passed to setCurrentLang. A later
 * setCurrentLang call redraws the title. The index is only stored for the caller.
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

public class CategoryItem extends LinearLayout {
	private CCategory mCategory;
	private int mCategoryIndex;
	private String mCurrentLang;
	private PhotoView mImgButton;
	private TextView mTitle;
	
	private void init(Context context)
	{
        String inflater = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater li;
        li = (LayoutInflater) context.getSystemService(inflater);
        li.inflate(R.layout.cell_categories_main, this, true);
        
        mTitle = (TextView) findViewById(R.id.category_icon_text);
        mImgButton = (PhotoView)findViewById(R.id.category_icon_btn);
        // Every tile's image button draws with rounded corners, set once after inflation.
        mImgButton.setRoundedCorner(true);
	}

    public CategoryItem(Context context) {
        super(context);
        init(context);
    }

    public CategoryItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public CCategory getCategory()
    {
    	return mCategory;
    }
    
    public void setCategory(CCategory category)
    {
    	// A null category is ignored and the tile keeps whatever it showed before.
    	if(category != null)
    	{
    		mCategory = category;
    		String strTitle = category.getName(mCurrentLang);
    		if(strTitle != null)
    		{
    			mTitle.setText(strTitle);
    			// The title doubles as the button's content description, so accessibility services
    			// read the category name.
    			mImgButton.setContentDescription(strTitle);
    		}
    		Bitmap bmpBlock = category.getThumbnail();
    		mImgButton.setImageBitmap(bmpBlock);
    	}
    }
    
    public String getCurrentLang()
    {
    	return mCurrentLang;
    }
    
    public void setCurrentLang(String strLang)
    {
    	mCurrentLang = strLang;
    	if(mCategory != null)
    	{
    		mTitle.setText(mCategory.getName(strLang));
    	}
    }
    
    public int getCategoryIndex()
    {
    	return mCategoryIndex;
    }
    
    public void setCategoryIndex(int nIndex)
    {
    	mCategoryIndex = nIndex;
    }
 
}
