/*
 * Shows a horizontally paged banner of shop entries, where each page is either a poll card with
 * two answers or a single large photo, and turns the pages automatically on a timer. The inner
 * adapter keeps its own copy of the shop list and binds each page. The outer view owns the pager,
 * the page-dot control and the Timer. The Timer fires on its own thread and only posts a page
 * change through mHandler, so the pager is moved on the thread that built this view. Pressing a
 * page pauses the timer and releasing it restarts the timer; tapping a page opens an activity
 * chosen by the shop's store type and action type. At construction the saved list is shown, and
 * every list later applied is saved again.
 */
package au.com.cydaro.mycity.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CPoll;
import au.com.cydaro.mycity.datamodel.CPollAnswer;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopImage;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycityko.DetailPollViewActivity;
import au.com.cydaro.mycityko.DetailViewActivity;
import au.com.cydaro.mycityko.MyCityWebViewActivity;
import au.com.cydaro.mycityko.R;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainListPager extends RelativeLayout {
	private Context mContext;
    private CMcDataManager mDataManager = null;
	private LayoutInflater mInflater = null;
	private ViewPager2 	mViewPager = null;
	/**
	 * Read by the runnable that the timer posts; if the pager has already been collected, that
	 * runnable returns without moving anything.
	 */
	private WeakReference<ViewPager2> mPagerReference;
	private MainItemPagerAdapter	mAdapter = null;
	private Timer 		mTimer = null;
	private PageControl	mPageCtrl = null;
	/**
	 * Created with the constructing thread's looper, so a Runnable posted here runs on that thread
	 * rather than on the Timer thread.
	 */
	private final Handler mHandler = new Handler();
    private boolean mbError = false;
    /**
     * Seconds between automatic page turns; resumeScroll uses the default 5 until a list sets this
     * value from the first shop's refresh rate.
     */
    private int mScrollRate = 5;

	/**
	 * The adapter inflates main_notice_view for each page, and updateData then shows either the
	 * poll layout or the photo layout of that view.
	 */
	class MainItemPagerAdapter extends RecyclerView.Adapter {
		private Drawable mEmptyDrawable;
		/**
		 * One flag shared by all pages; each bind sets it from the poll, and getRemainDates may
		 * then force it to true, so it only reflects the page being bound.
		 */
		private boolean mIsExpired = false;
		
		private ArrayList<CShop> mItems = new ArrayList<CShop>();
		
		public MainItemPagerAdapter() {
			mEmptyDrawable = MainListPager.this.getResources().getDrawable(R.drawable.large_photo_placeholder); 
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.main_notice_view, parent, false);
			return new MainItemViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			// Exceptions thrown while binding, such as the one new URL throws for a malformed
			// image path, are logged, so a bad entry leaves its page partly bound instead of
			// crashing the list.
			try {
				final CShop item = mItems.get(position);
				updateData((MainItemViewHolder) holder, item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getItemCount() {
			return mItems.size();
		}

		@Override
		public long getItemId(int position) {
			return mItems.get(position).getStoreId();
		}

		public void updateItems(ArrayList<CShop> itemList) {
			// Items are copied into mItems, so later changes to the caller's list are not seen
			// until updateItems is called again.
			try {
				mItems.clear();
				for(CShop item : itemList) {
					mItems.add(item);
				}
				notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * A shop counts as a poll only when its poll has type 2. Each path hides the other path's
		 * layout, because a recycled holder keeps the visibility it had for its previous shop.
		 */
		private void updateData(MainItemViewHolder holder, final CShop shop) throws Exception {
			boolean bIsPoll = false;
			String remainDateStr = "";
			
			CPoll cPoll = shop.getPoll();
			if(cPoll != null) {
				if(cPoll.getPollType() == 2) {
					bIsPoll = true;
				}
			}
			
			if (bIsPoll) {
				if(holder.mMainPhotoLayout != null) {
					holder.mMainPhotoLayout.setVisibility(View.GONE);
				}
				
				if(holder.mMainPollLayout != null) {
					holder.mMainPollLayout.setVisibility(View.VISIBLE);
					// The shared touch listener pauses automatic scrolling while the card is held.
					// It returns false, so the click below still reaches itemSelected.
					holder.mMainPollLayout.setOnTouchListener(mTouchListener);
					holder.mMainPollLayout.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							itemSelected(shop);
						}
					});
				}
				
				// A vsType of 1 shows the image comparison layout; every other value shows the
				// text layout.
				int pollVSType = cPoll.getVsType();
				if(pollVSType == 1) {
					if(holder.mMainPollVSImageLayout != null) {
						holder.mMainPollVSImageLayout.setVisibility(View.VISIBLE);
					}
					if(holder.mMainPollVSTxtLayout != null) {
						holder.mMainPollVSTxtLayout.setVisibility(View.GONE);
					}
				} else {
					if(holder.mMainPollVSImageLayout != null) {
						holder.mMainPollVSImageLayout.setVisibility(View.GONE);
					}
					if(holder.mMainPollVSTxtLayout != null) {
						holder.mMainPollVSTxtLayout.setVisibility(View.VISIBLE);
					}
				}

				// Answers fill the holder's two slots by position: the first answer goes into slot
				// 1 and the second into slot 2.
				ArrayList<CPollAnswer> answerList = cPoll.getAnswerList();
				if(answerList != null) {
					if(answerList.size() > 0) {
						int nOffset = 0;
						for(CPollAnswer answerItem : answerList) {
							TextView textView = null;
							PhotoView  imageView = null;
							
							// Only the first two answers have views; any further answers are
							// not shown.
							if(nOffset > 1) {
								break;
							}
							switch(nOffset) {
								case 0:
									imageView = holder.mPollVSPhotoView1;
									textView = holder.mPollVSTextView1;
									break;
								case 1:
									imageView = holder.mPollVSPhotoView2;
									textView = holder.mPollVSTextView2;
									break;
							}
							
							// Any type other than text shows answer images
							if(pollVSType != 2) {
								String downloadPath = answerItem.getImageDownloadPath();
								// An answer with a null or empty image path leaves its slot's
								// image unchanged.
								if(downloadPath != null) {
									if(downloadPath.length() > 0) {
										String imageName = answerItem.getAnswerImageName();
										URL  downloadUrl = new URL(downloadPath);

										imageView.setImageURL(downloadUrl, imageName, true, mEmptyDrawable);
									}
								}
							} else {
								textView.setText(answerItem.getAnswerText());
							}
							
							nOffset ++;
						}
					}
				}

				if(holder.mPollBottomLayout != null) {
					holder.mPollBottomLayout.setVisibility(View.VISIBLE);
				}

				// Builds the poll_total text, a space, then the count joined directly to the
				// poll_joined_user_count text; for 12 users that is the label, " 12", then the
				// suffix.
				String joinedUserCountStr = String.format("%s %d%s", MainListPager.this.getResources().getString(R.string.poll_total), cPoll.getTotalUserCount(), MainListPager.this.getResources().getString(R.string.poll_joined_user_count));
				if(holder.mPollCountTextView != null) {
					holder.mPollCountTextView.setText(joinedUserCountStr);
				}

				// This must come before getRemainDates, which can set mIsExpired to true once the
				// end date has passed; the colour check below then sees the result of either
				// source.
				mIsExpired = cPoll.isExpired();				
				remainDateStr = String.format("%s", getRemainDates(shop.getEndDate()));
					
				// The remaining time is drawn in the action bar colour, or in red once the poll
				// has expired.
				int nColor = MainListPager.this.getResources().getColor(R.color.actionbarbg_color);
				if(mIsExpired) {
					nColor = MainListPager.this.getResources().getColor(R.color.red);
				}

				if(holder.mPollRemainTextView != null) {
					holder.mPollRemainTextView.setTextColor(nColor);
					holder.mPollRemainTextView.setText(remainDateStr);
				}
			} else {
				if(holder.mPollBottomLayout != null) {
					holder.mPollBottomLayout.setVisibility(View.GONE);
				}
				
				if(holder.mMainPollLayout != null) {
					holder.mMainPollLayout.setVisibility(View.GONE);
				}
				
				if(holder.mMainPhotoLayout != null) {
					holder.mMainPhotoLayout.setVisibility(View.VISIBLE);
				}
				
				if(holder.mMainImageView != null) {
					// This is the same listener as the poll card uses; because this view is an
					// ImageView, it also gets the press dimming.
					holder.mMainImageView.setOnTouchListener(mTouchListener);
					holder.mMainImageView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							itemSelected(shop);
						}
					});
					CShopImage shopImage = shop.getLargeImage();
					if(shopImage != null) {
						String downloadPath = shopImage.getImageDownloadPath();
						URL  downloadUrl = new URL(downloadPath);
						String imageName = shopImage.getImageName();
						// Falls back to the shop's own image name when the large image has none.
						if(imageName == null) {
							imageName = shop.getImageName();
						}
						holder.mMainImageView.setImageURL(downloadUrl, imageName, true, mEmptyDrawable);
					
						if (holder.mCountIcon != null) {
							// The count icon is shown only when the shop has more than one image;
							// one or zero images hides it.
							if (shop.getImageCount() > 1) {
								holder.mCountIcon.setVisibility(View.VISIBLE);
							} else {
								holder.mCountIcon.setVisibility(View.GONE);
							}
						}
					}
				} else {
		        	CCategory category = mDataManager.getCategory(shop.getCategoryId());
					if(category == null && shop.getRootCategoryId() > 0) {
						category = mDataManager.getCategory(shop.getRootCategoryId());
					}
					Bitmap icon = null;
					if(category != null) {
						icon = category.getThumbnail();
					} else {
						icon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_alert);
					}
					if(icon != null) {
						holder.mMainImageView.setImageBitmap(icon);
					}
				}
			}
			
			// bringToFront places the play icon above its siblings, so for a shop with video it
			// stays visible over the image.
			if (shop.isVideoAvailable() && holder.mPlayIcon != null) {
				holder.mPlayIcon.setVisibility(View.VISIBLE);
				holder.mPlayIcon.bringToFront();
			} else if (holder.mPlayIcon != null) {
				holder.mPlayIcon.setVisibility(View.GONE);
			}
		}
		
		/* MAIN Item ViewHolder */
		public class MainItemViewHolder extends RecyclerView.ViewHolder {
			RelativeLayout mMainViewLayout;
			RelativeLayout mMainPhotoLayout;
			RelativeLayout mMainPollLayout;
			RelativeLayout mMainPollVSImageLayout;
			RelativeLayout mMainPollVSTxtLayout;
			PhotoView mPollVSPhotoView1;
			TextView mPollVSTextView1;
			PhotoView mPollVSPhotoView2;
			TextView mPollVSTextView2;
			LinearLayout mPollBottomLayout;
			TextView mPollCountTextView;
			TextView mPollRemainTextView;
			TopCropImageView mMainImageView;
			ImageView mCountIcon;
			ImageView mPlayIcon;

			/**
			 * Each view is looked up once per inflated page; an id missing from the layout leaves
			 * that field null, which is why updateData null-checks most of them.
			 */
			public MainItemViewHolder(final View itemView) {
				super(itemView);

				mMainViewLayout = (RelativeLayout)itemView.findViewById(R.id.main_notice_view);
				mMainPhotoLayout = (RelativeLayout)itemView.findViewById(R.id.main_notice_photo);
				mMainPollLayout = (RelativeLayout)itemView.findViewById(R.id.main_notice_poll);

				mMainPollVSImageLayout = (RelativeLayout)itemView.findViewById(R.id.poll_vs_image_layout);
				mMainPollVSTxtLayout = (RelativeLayout)itemView.findViewById(R.id.poll_vs_text_layout);
				
				mPollVSPhotoView1 = (PhotoView)itemView.findViewById(R.id.cardview_poll_vs_image1);
				mPollVSTextView1 = (TextView)itemView.findViewById(R.id.cardview_poll_vs_text1);
				
				mPollVSPhotoView2 = (PhotoView)itemView.findViewById(R.id.cardview_poll_vs_image2);
				mPollVSTextView2 = (TextView)itemView.findViewById(R.id.cardview_poll_vs_text2);
				
				mPollBottomLayout = (LinearLayout)itemView.findViewById(R.id.poll_bottom_layout);

				mPollCountTextView = (TextView)itemView.findViewById(R.id.poll_joining_count);
				mPollRemainTextView = (TextView)itemView.findViewById(R.id.poll_remain_day);
				mMainImageView = (TopCropImageView)itemView.findViewById(R.id.advlist_image);
				mCountIcon = (ImageView) itemView.findViewById(R.id.count_icon);
				mPlayIcon = (ImageView) itemView.findViewById(R.id.videopreview_playbutton);
			}		
		}
		
		/**
		 * Turns an end date in yyyy-MM-dd form into a remaining-time string. It counts to the
		 * midnight after the end date, so the end date itself is included. With 14.5 hours left it
		 * shows 14 with the hours text; with 50 hours left it shows 50 / 24 = 2 with the days
		 * text. Anything under one hour gives 0, the finished text, and sets mIsExpired. An
		 * unparsable date is logged and an empty string is returned.
		 */
		public String getRemainDates(String dateStr) {
			String remainStr = "";
			
			try {
				SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date fromDate = myFormat.parse(dateStr);
		
				Calendar fromCalendar = Calendar.getInstance();
				fromCalendar.setTime(new Date());
				
				Calendar toCalendar = Calendar.getInstance();
				toCalendar.setTime(fromDate);
				toCalendar.add(Calendar.DATE, 1); // add one-day for last date.
				
				long diff = toCalendar.getTimeInMillis() - fromCalendar.getTimeInMillis();
				// Converts milliseconds to whole hours, truncating: 52,200,000 ms is 52,200 s, and
				// dividing by 3,600 gives 14.
				long dateCount = ((diff/1000)/(60*60));
				if(dateCount <= 0) {
					remainStr = String.format("%s %s", dateStr, MainListPager.this.getResources().getString(R.string.poll_finished));
					mIsExpired = true;
				} else if(dateCount < 24) {
					remainStr = String.format("%d%s %s", dateCount, MainListPager.this.getResources().getString(R.string.poll_time),MainListPager.this.getResources().getString(R.string.poll_remain_times));
				} else {
					dateCount /= 24;
					remainStr = String.format("%d%s %s", dateCount, MainListPager.this.getResources().getString(R.string.poll_day),MainListPager.this.getResources().getString(R.string.poll_remain_times));
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			return remainStr;
		}
	}

	/**
	 * Any exception from init, such as a view missing from the inflated layout, is logged, and
	 * this layout is then left without a working pager.
	 */
	public MainListPager(Context context, LayoutInflater layoutInflater) {
		super(context);

		try {
            init(context, layoutInflater);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	/**
	 * Every page's touchable view shares this one listener, so mbCheck and mbFired describe only
	 * the latest gesture.
	 */
	private OnTouchListener mTouchListener = new OnTouchListener() {
		private boolean mbCheck = false;
		private boolean mbFired = false;
		
		@Override
		public boolean onTouch(final View v, MotionEvent event) {
			switch(event.getAction()) {
			// Pausing on press stops a page turn from happening under the finger. The dim is
			// posted with a 100 ms delay and skipped if a move arrives first, so a drag does not
			// flash the image.
			case MotionEvent.ACTION_DOWN:
				pauseScroll();
				
				mbCheck = false;
				mbFired = false;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (v != null && v instanceof ImageView) {
							if (!mbCheck) {
								((ImageView) v).setColorFilter(0x64000000, PorterDuff.Mode.SRC_ATOP);
								v.invalidate();
								mbFired = true;
							}
						}
					}
				}, 100);
				break;
				
			// A move clears any dim and sets mbCheck, so a delayed dim that is still pending does
			// nothing.
			case MotionEvent.ACTION_MOVE:
				if (v != null && v instanceof ImageView) {
					((ImageView) v).clearColorFilter();
					v.invalidate();
				}

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (v != null && v instanceof ImageView && !mbFired) {
						((ImageView) v).setColorFilter(0x64000000, PorterDuff.Mode.SRC_ATOP);
						v.invalidate();
						mbFired = true;
					}
				}

				mbCheck = true;
				break;
				
			// Release restarts the timer with a full fresh interval and removes the dim after 100
			// ms, so the press stays visible briefly.
			case MotionEvent.ACTION_UP:
				resumeScroll();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (v != null && v instanceof ImageView) {
							((ImageView) v).clearColorFilter();
							v.invalidate();
						}
					}
				}, 100);
				break;
				
			// A cancelled gesture only restarts the timer; no filter is cleared here.
			case MotionEvent.ACTION_CANCEL:
				resumeScroll();
				break;
			}
			
			// Returning false lets the view's own handling, including its click listener, still
			// run.
			return false;
		}
	};
	
	/**
	 * The order matters: the layout must be inflated into this view before the pager and page
	 * control are looked up, and the adapter must be set before initialContents pushes items into
	 * it.
	 */
	private void init(Context context, LayoutInflater layoutInflater) {
		mContext = context;
    	mDataManager = CMcDataManager.getInstance(mContext);
    	mInflater = layoutInflater;

    	mInflater.inflate(R.layout.main_notice_pager, this, true);

    	mViewPager = (ViewPager2)findViewById(R.id.notice_pagerview);
    	mPagerReference = new WeakReference<>(mViewPager);
    	
    	mPageCtrl = (PageControl)findViewById(R.id.page_control);

    	mPageCtrl.setPageControlColors(0xFFFFFFFF, getResources().getColor(R.color.pagedot_selected));

		mAdapter = new MainItemPagerAdapter();
    	mViewPager.setAdapter(mAdapter);

    	mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);
				// This runs on every scroll frame, including user swipes. resumeScroll creates a
				// timer only when none exists, so scrolling restarts after a pause without
				// resetting a timer that is already running.
				resumeScroll();
			}

			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// Keeps the dot indicator in step with the page being shown.
				mPageCtrl.setPageIndex(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				super.onPageScrollStateChanged(state);
			}
		});

		initialContents();
	}
	
	/**
	 * Shows the list saved by the data manager, if any, before new data arrives through
	 * updateContents.
	 */
	private void initialContents() {
    		ArrayList<CShop> tempList = mDataManager.loadMainListData();
    	if(tempList != null && tempList.size() > 0) {
    			updateViewPager(tempList);
    	}
	}
    
    private void updateViewPager(ArrayList<CShop> shopList) {
    	try {
	    	// Only a non-empty list changes anything; a null or empty list leaves the current
	    	// pages, timer and dots as they are.
	    	if(shopList != null && (shopList==null || shopList.size() != 0)) {
				// The interval is the first shop's refresh rate plus 2 seconds, so a rate of 3
				// gives 5; the other shops' rates are not read.
				mScrollRate = shopList.get(0).getAdRefreshRate() + 2;
				mAdapter.updateItems(shopList);
				createImageScrollTimer(mScrollRate);

				mPageCtrl.setVisibility(View.VISIBLE);

				RelativeLayout.LayoutParams viewLayoutParams = (RelativeLayout.LayoutParams)mPageCtrl.getLayoutParams();
				if(viewLayoutParams != null) {
					viewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
					mPageCtrl.setLayoutParams(viewLayoutParams);
				}

				mPageCtrl.setPageSize(shopList.size());

				// Saving here makes the list shown now the one initialContents loads next time.
				mDataManager.saveMainListData(shopList);

				// A positive height from the helper overrides the pager's layout height; zero or
				// less keeps the value from the layout.
				int nBannerHeight = CMcHelper.getMainBannerHeight(mContext);
				if(nBannerHeight > 0) {
					mViewPager.getLayoutParams().height = nBannerHeight;
				}

				mAdapter.notifyDataSetChanged();
	    	}
		} catch(Exception e) {
			e.printStackTrace();
		}
    }

	/**
	 * The running timer is cancelled first, and updateViewPager starts a new one from the new
	 * list's rate. With a null or empty list the timer stays stopped until resumeScroll runs.
	 */
	public void updateContents(ArrayList<CShop> shopList) {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

    	try {
			updateViewPager(shopList);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Setting mTimer to null is how resumeScroll tells that scrolling is paused.
	 */
	public void pauseScroll() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	public void resumeScroll() {
		if (mTimer == null) {
			createImageScrollTimer(mScrollRate);
		}
	}
	
	/**
	 * Runs on the Timer thread and only posts the page change to mHandler, so the pager is changed
	 * on the thread that owns mHandler.
	 */
	protected void runnableOnNext() {
        Runnable Update = new Runnable() {
            public void run() {
				if (mPagerReference != null) {
					ViewPager2 currentPager = mPagerReference.get();
					if (currentPager == null) {
						return;
					}
					
					int nCurrIdx = currentPager.getCurrentItem();
					int nListCount = mAdapter.getItemCount();
					
					nCurrIdx++;
					
					// The index wraps to the first page: with 3 pages, index 2 becomes 3, which
					// equals the count, so it resets to 0.
					if (nCurrIdx == nListCount) {
						nCurrIdx = 0;		
					}
					
					currentPager.setCurrentItem(nCurrIdx, true);
				}
            }
        };

        mHandler.post(Update);
    }
    
    /**
     * Any existing timer is cancelled first, so at most one runs. The first turn and every later
     * one come scrollRate seconds apart; a rate of 5 gives a 5000 ms delay and period.
     */
    private void createImageScrollTimer(int scrollRate) {
        pauseScroll();
        
        TimerTask mTimerTask = new TimerTask() {
            public void run() {
            	runnableOnNext();
            }};
        
        mTimer = new Timer();
        long delay = scrollRate * 1000;
        long period = scrollRate * 1000;
        mTimer.schedule(mTimerTask, delay, period);    		
    }
	
	/**
	 * Stops automatic scrolling, records the shop through the data manager, then picks a screen.
	 * Store type 600 opens the poll detail, and 210 opens the web view with the favorite extra.
	 * Otherwise, action type 1 with a website longer than two characters opens the web view,
	 * action type 2 with such a website sends an ACTION_VIEW intent, and anything else opens the
	 * shop detail.
	 */
	private void itemSelected(CShop shop) {
		if(shop != null) {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}

			mDataManager.checkedInShopOnly(shop);

			if (shop.getStoreType() == 600) {
				Intent intent = new Intent(mContext, DetailPollViewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// The shop is given to the data manager with setParamData before startActivity;
				// the intent itself carries no shop data.
				mDataManager.setParamData(shop);
				mContext.startActivity(intent);
			} else {
				if(shop.getStoreType() == 210) {
					mDataManager.setParamData(shop);
					
					Intent intent = new Intent(mContext, MyCityWebViewActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("favorite", true);
					mContext.startActivity(intent);
				} else {
					if ((shop.getActionType() == 1) && (shop.getWebSite().length() > 2)) {
						mDataManager.setParamData(shop);
						
						Intent intent = new Intent(mContext, MyCityWebViewActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						mContext.startActivity(intent);
					} else if ((shop.getActionType() == 2) && (shop.getWebSite().length()  > 2)) {
						// Action type 2 passes the website string to whichever app handles
						// ACTION_VIEW for that URI; this path sets no param data and no flags.
						String url = shop.getWebSite();

						Uri geoURI=Uri.parse(url);
						Intent callUrl = new Intent(Intent.ACTION_VIEW,geoURI);
						mContext.startActivity(callUrl);
					} else {
						Intent intent = new Intent(mContext, DetailViewActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						mDataManager.setParamData(shop);
						mContext.startActivity(intent);
					}
				}
			}
		}
	}
}
