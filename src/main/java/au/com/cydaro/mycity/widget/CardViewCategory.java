/*
 * Card view that inflates the category card layout into itself and fills it through setItem. The
 * title is the category name for a language and the content is a cleaned, shortened sub name. The
 * image is the thumbnail or a bundled asset icon, with a play overlay when the website is a video
 * link. The constructor only finds the child views, so setItem must be called before any data
 * shows.
 */
package au.com.cydaro.mycity.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycityko.R;

import java.io.InputStream;
import java.util.concurrent.RejectedExecutionException;

public class CardViewCategory extends LinearLayout {
	private int		mCategoryId;
	/**
	 * Maximum content length in characters; being static, it is shared by every card.
	 */
	private static int mMaxStringWidth = 200;
	private int     mLikeCount = 0;
	private Context mContext;
	private boolean mIsExpired = false;

	public  TextView 	mTitleText;
	public  TextView 	mContentText;
	public  ImageView 	mImageView;
    public  ImageView   mPlayImage;
	private CMcDataManager mDataManager;

	public CardViewCategory(Context context, CCategory cate) {
		super(context);
		
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// Attaching to this makes the inflated layout a child of the card, so the findViewById
		// calls below can find its views.
		inflater.inflate(R.layout.cardview_category, this, true);

		mDataManager = CMcDataManager.getInstance(context);
		mImageView = (ImageView)findViewById(R.id.cardview_image);
		mTitleText = (TextView)findViewById(R.id.title);
		mContentText = (TextView)findViewById(R.id.content);
        mPlayImage = (ImageView)findViewById(R.id.videopreview_playbutton);
		
	}

	
	/**
	 * Targets the inner layoutview rather than the card itself, and does nothing when the layout
	 * has no such view.
	 */
	public void setCardViewBackgroundResource(int res) {
	    View view = (View)findViewById(R.id.layoutview);
		
	    if (view != null) view.setBackgroundResource(res);
	}
	
	public void setItem(CCategory cate, String lang) {
		try {
			mCategoryId = cate.getCategoryId();

			if (mTitleText != null) {
				mTitleText.setText(cate.getName(lang));
			}

			if (mContentText != null) {
				String content = cate.getSubName();

				if (content != null && content.length() > 0) {
					// Line breaks are removed before cutting. For example, a 250-character sub
					// name with two newlines becomes 248 characters, and the first 200 of those
					// are shown.
					content = content.replace("\n", "");
					content = content.replace("\r", "");
					String contentString = content.length() > mMaxStringWidth ? content.substring(0, mMaxStringWidth) : content;
					mContentText.setVisibility(View.VISIBLE);
					mContentText.setText(contentString);
				}
				else {
					// GONE hides the content view and also gives up its space, so an empty or
					// missing sub name leaves no gap.
					mContentText.setVisibility(View.GONE);
				}
			}

			Bitmap bitmap = cate.getThumbnail();

			// With no cached thumbnail, the icon is decoded from the app assets by name. If
			// opening or decoding fails, bitmap stays null and the image view is cleared.
			if (bitmap == null)
			{
				InputStream ins = null;
				try {
					ins = mContext.getAssets().open(cate.getIconName());
					bitmap = BitmapFactory.decodeStream(ins);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					if (ins != null) {
						try { ins.close(); } catch (Exception closeEx) { closeEx.printStackTrace(); }
					}
				}
			}
			mImageView.setImageBitmap(bitmap);

			if (CMcHelper.isVideoLink(cate.getWebsite())) {
                if (mPlayImage != null) {
                    mPlayImage.setVisibility(View.VISIBLE);
					// bringToFront moves the play icon to the top of its parent's drawing order so
					// it draws over the image.
					mPlayImage.bringToFront();
                }
            }else {
                // INVISIBLE hides the icon but keeps its space in the layout.
                if (mPlayImage != null)mPlayImage.setVisibility(View.INVISIBLE);
            }
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}

	}
}
