/*
 * List cell for a publisher's ebook that shows a cover image loaded from a URL, a title, an
 * optional count badge and a button bar. The constructor hides the bar and both buttons.
 * showViewButton and showDnButton each reveal the bar with exactly one of the two buttons.
 * setPublisherItem fills the title, the cover and the badge. The views are public fields so the
 * owner can drive the progress wheel and the buttons directly.
 */
package au.com.cydaro.mycity.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.cydaro.mycity.datamodel.CPublisher;
import au.com.cydaro.mycityko.R;

import java.net.MalformedURLException;
import java.net.URL;

public class EbookItem extends LinearLayout {
	public PhotoView mCoverImage;
	public TextView mTitleText;
	public ProgressWheel mProgressWheel;
	public Button mDnButton;
	public Button mViewButton;
	
	public int mSeqno;
	private int mType;
	
	public boolean mbDownloading = false;
	
	/**
	 * Views are inflated into this layout, and the button bar and both buttons start hidden until
	 * one of the show methods is called.
	 */
	public EbookItem(Context context, int type, int seqno, int cnt) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.ebookitemview, this, true);
		
		mType = type;
		mSeqno = seqno;
		
		mCoverImage = (PhotoView)findViewById(R.id.cover_image);
		mTitleText = (TextView)findViewById(R.id.ebook_title);
		mProgressWheel = (ProgressWheel)findViewById(R.id.progressBar);
		
		View view = findViewById(R.id.button_control);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
		
		mViewButton = (Button)findViewById(R.id.btn_view_ebook);
		if (mViewButton != null)
			mViewButton.setVisibility(View.GONE);
		
		mDnButton = (Button)findViewById(R.id.btn_dn_ebook);
		if (mDnButton != null)
			mDnButton.setVisibility(View.GONE);		
	}
	
	public void showViewButton() {
		View view = findViewById(R.id.button_control);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
		
		if (mViewButton != null)
			mViewButton.setVisibility(View.VISIBLE);
		
		if (mDnButton != null)
			mDnButton.setVisibility(View.GONE);
	}
	
	public void showDnButton() {
		View view = findViewById(R.id.button_control);
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
		
		if (mViewButton != null)
			mViewButton.setVisibility(View.GONE);
		
		if (mDnButton != null)
			mDnButton.setVisibility(View.VISIBLE);
	}
	
	public void setPublisherItem(CPublisher publisher) {
		mTitleText.setText(publisher.getTitle());
		
		String coverImageName = publisher.getCoverImageFile();
		// The cover URL is the server ebook path joined directly to the file name, so the path
		// must end with its own separator; the file name is also the key handed to PhotoView.
		setCoverImage(publisher.getEbookPathServer() + coverImageName, coverImageName);
		int cnt = publisher.getTotalCount();
		// A positive total shows the badge, reusing the date icon and text views, so a total of 12
		// displays "12". Zero or a negative total hides the badge.
		if (cnt > 0) {
			View view = findViewById(R.id.count);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
				ImageView imgView = (ImageView)findViewById(R.id.date_icon_id);
				if (imgView != null) {
					imgView.setImageResource(R.drawable.board_count_icon);
				}
				TextView txtView = (TextView)findViewById(R.id.date_text_id);
				if (txtView != null) {
					txtView.setText(String.format("%d", cnt));
				}
			}
		} else {
			View view = findViewById(R.id.count);
			if (view != null) {
				view.setVisibility(View.GONE);
			}			
		}
	}
	
	public void setCoverImage(String url, String key) {
		URL imgUrl = null;
		// With a null key no URL is built, so setImageURL gets a null URL. A malformed URL is
		// printed and also leaves it null.
		if (key != null) {
			try {
				imgUrl = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		
		Drawable emptyDrawable = this.getResources().getDrawable(R.drawable.photo_placeholder);
		mCoverImage.setImageURL(imgUrl, key, true, emptyDrawable);
	}
	
	public void setCardViewBackgroundResource(int id) {
		View view = findViewById(R.id.layoutview);		
		if (view != null) {
			view.setBackgroundResource(id);
		}
	}
}
