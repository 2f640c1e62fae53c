/*
 * Shows the detail screen for one shop. The shop comes either from the data manager's parameter
 * data or, when that is absent, from category and item ids in the launching intent, which start
 * ShopItemTask. Background work reports back through four main-thread Handlers that share one set
 * of message codes: 1 means started, 3 means success with a payload in obj, and -1 or -2 mean
 * failure. A successful review load fills the review adapter, updates the footer and title counts,
 * then requests detail ads. The ad handler then sorts ad groups into image, text and news slots.
 * Saved state restores the category, the language, the static server URLs and the data manager
 * before onCreate reads any of them.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CReview;
import au.com.cydaro.mycity.datamodel.CReviewListRet;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopListRet;
import au.com.cydaro.mycity.likebutton.OnAnimationEndListener;
import au.com.cydaro.mycity.likebutton.OnLikeListener;
import au.com.cydaro.mycity.serverapi.CMcAdvertiseManager;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.widget.ProgressHUD;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the map-ready callback for the shop map and as the like and animation-end listener. Its
 * fields are filled in onCreate, and initView is called only when the shop is already known.
 */
public class DetailViewActivity extends BaseFragmentActivity implements OnMapReadyCallback, OnLikeListener, OnAnimationEndListener {
	private CMcAdvertiseManager mAdManager;
	private CShop mCurrentShop = null;
	private String mCurrentLang;
	private int mCategoryId;
	private int mItemId;
	/**
	 * Values 0 and 2 keep the comment labels in the review section. Any other value switches the
	 * title to review text and the button to the request-review label.
	 */
	private int mCmtReviewType = 0;
	/**
	 * Absolute cache directory path with a trailing slash, set in onCreate.
	 */
	private String PATH;
	/**
	 * One-based day number. updateDayButton subtracts 1 to index mButtonList.
	 */
	private int nSelectedDay;
	private ArrayList<Button> mButtonList;
	/**
	 * A new HUD is created on attached-file message 1 and dismissed on 3, -1 or -2.
	 */
	ProgressHUD mDownloadProgress = null;
	private ProgressHUD mUGCProgressHUD = null;
	WebView mWebView;
	/**
	 * Each handler field is assigned in onCreate before any background task is started.
	 */
	private Handler mThreadAttachedFileHandler;
	private Handler mThreadUGCHandler;
	private View mFooter;
	private CMcDataManager mDataManager;
	private ProgressBar mProgress;
	private Bundle mSavedInstanceState;
	private BroadcastReceiver mMessageReceiver;
	private Handler mThreadDetailAdvHandler;
	private TextAdvAdapter mTextAdvAdapter;
	private RankingNewsAdapter mRankingNewsAdapter;
	private Handler mThreadReviewHandler;
	private ReviewAdapter mReviewAdapter;

	/**
	 * Handles only message 3, whose obj must be a CShopListRet. All other codes are ignored.
	 */
	private Handler initDetailAdvHandler() {
		return new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message inputMessage) {
				if (inputMessage.what == 3) {
					CShopListRet result = (CShopListRet) inputMessage.obj;
					ArrayList<CShop> list = result.getShopList();
					result.getCount();

					if (list != null && list.size() != 0) {
						String txtTitle = "";
						String newsTitle = "";
						int cate_no = 0;
						int item_no = 0;

						// Each entry is an ad group whose children come from getShopList. Titles
						// are overwritten on every qualifying group, so the last group wins. For
						// example, with text groups A (2 items) and then B (0 items), the adapter
						// count is already 2 when B is seen, so the text title becomes B's name.
						for (final CShop shop : list) {
							int adType = shop.getAdType();
							ArrayList<CShop> shopList = shop.getShopList();

							if (adType == 1) {//image ad
								// An image group with no children is skipped. Only the first child
								// is shown.
								if (shopList.size() > 0) {
									final CShop firstShop = shopList.get(0);
									updateDetailAdvImage(firstShop);
								}
							} else if (adType == 2 && mTextAdvAdapter != null) {//text ad
								for (final CShop item : shopList) {
									mTextAdvAdapter.add(item);
								}

								if (mTextAdvAdapter.getItemCount() > 0) {
									txtTitle = shop.getName(mCurrentLang);
								}
							} else {//news
								if (mRankingNewsAdapter != null) {
									for (final CShop item : shopList) {
										mRankingNewsAdapter.add(item);
									}

									// The news title, category id and store id all come from the
									// same group, so the three always match.
									if (mRankingNewsAdapter.getItemCount() > 0) {
										newsTitle = shop.getName(mCurrentLang);
										cate_no = shop.getCategoryId();
										item_no = shop.getStoreId();
									}
								}
							}
						}

						// Called once after every group is processed. If no text or news group
						// added items, it receives empty titles and zero ids.
						updateDetailAdvAdapters(txtTitle, newsTitle, cate_no, item_no);
					}
				}
			}
		};
	}

	/**
	 * Clears every day button first, so at most one button stays pressed.
	 */
	private void updateDayButton() {
		for (Button btn : mButtonList) {
			btn.setPressed(false);
		}

		// With nSelectedDay 3, index 2 is pressed. A value of 0, or one greater than the list
		// size, leaves every button unpressed.
		int idx = nSelectedDay - 1;
		if ((idx >= 0) && (idx < mButtonList.size())) {
			Button btn = mButtonList.get(idx);
			if (btn != null) {
				btn.setPressed(true);
			}
		}
	}

	/**
	 * Looks only at the first loaded review. The result is true when that review has a nonzero
	 * status and a positive restricted total. A null or empty adapter gives false.
	 */
	private boolean isRestrictedReview() {
		boolean bResult = false;

		if ((mReviewAdapter != null) && (mReviewAdapter.getCount() > 0)) {
			CReview review = (CReview) mReviewAdapter.items.get(0);

			if (review.getReviewStatus() != 0) {
				if (review.getRestrictedTotalCount() > 0) {
					bResult = true; //restricted review
				}
			}
		}

		return bResult;
	}

	/**
	 * Message 1 shows the inline progress bar, and both -1 and 3 hide it, so every load that
	 * starts also ends with the bar hidden.
	 */
	private Handler initReviewHandler() {
		return new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message inputMessage) {

				switch (inputMessage.what) {
				case 1: {
					if (mProgress != null)
						mProgress.setVisibility(ProgressBar.VISIBLE);
				}
				break;
				case -1:
				case 3: {
					if (mProgress != null)
						mProgress.setVisibility(ProgressBar.INVISIBLE);
				}
				break;

				}

				// On failure the empty-review text view is reused to show the connection error.
				if (inputMessage.what == -1) {
					TextView txtNoReview = (TextView) findViewById(R.id.comment_review_empty_txt);
					if (txtNoReview != null) {
						txtNoReview.setText(getString(R.string.error_connect_fail));
						txtNoReview.setVisibility(View.VISIBLE);
					}
				} else if (inputMessage.what == 3) {
					// On success obj must be a CReviewListRet. Detail ads are requested after both
					// the empty branch and the filled branch.
					CReviewListRet result = (CReviewListRet) inputMessage.obj;

					ArrayList<CReview> list = result.getReviewList();
					int totalCount = result.getCount();

					// With no reviews the footer is hidden, and the empty text becomes a tap
					// target for the shared review listener. Its wording is replaced only for
					// store type 1. Other types keep the layout's text.
					if (list == null || (list != null && list.size() == 0)) {

						if (mFooter != null) {
							mFooter.setVisibility(View.GONE);
						}

						TextView txtNoReview = (TextView) findViewById(R.id.comment_review_empty_txt);
						if (txtNoReview != null) {
							if (mCurrentShop.getStoreType() == 1) {
								txtNoReview.setText(getString(R.string.review_write_first));
							}

							txtNoReview.setVisibility(View.VISIBLE);
							txtNoReview.setClickable(true);
							txtNoReview.setOnClickListener(onBtnCmtReviewEvent);
						}
					} else {
						/**
						 * Set review list
						 */
						TextView txtNoReview = (TextView) findViewById(R.id.comment_review_empty_txt);
						if (txtNoReview != null) {
							txtNoReview.setVisibility(View.GONE);
						}

						for (final CReview item : list) {
							mReviewAdapter.add(item);
						}

						// Pagination rule: with 20 reviews loaded out of a total of 35 the footer
						// stays visible to load more. At 35 of 35 it is hidden.
						if (mReviewAdapter.getCount() >= totalCount) {
							hideFooterView();
						} else {
							showFooterView();
						}

						// Titles are rebuilt only when the server total differs from the count
						// cached on the shop. The count is stored first, so reviewCount below
						// starts equal to totalCount.
						if (totalCount != mCurrentShop.getReviewCount()) {
							mCurrentShop.setReviewCount(totalCount);
							CCategory category = mDataManager.getCategory(mCategoryId);
							if (category != null) {
								if (category.isRateCommentAvailable()) {
									String CoomentTitle = getString(R.string.CommentsText_Ko);
									int reviewCount = mCurrentShop.getReviewCount();

									CReview firstReview = list.get(0);
									if (firstReview != null) {
										// A positive restricted total from the first review
										// replaces the count in the title. The comment_count view
										// still shows the stored total. For example, a total of 12
										// with 4 restricted shows 4 in the title and 12 in the
										// count view.
										if (firstReview.getRestrictedTotalCount() > 0) {
											reviewCount = firstReview.getRestrictedTotalCount();
										}
									}

									if (reviewCount > 0) {
										CoomentTitle = String.format("%d%s", reviewCount, getString(R.string.comment_number_text));
									}

									String ButtonTitle = getString(R.string.CommentButtonTitle);
									if ((mCmtReviewType != 0) && (mCmtReviewType != 2)) {
										CoomentTitle = getString(R.string.ReviewText_Ko);
										if (reviewCount > 0) {
											CoomentTitle = String.format("%d%s", reviewCount, getString(R.string.review_number_text));
										}
										ButtonTitle = getString(R.string.request_review);
									}

									TextView txtComments = (TextView) findViewById(R.id.comment_review_txt);
									if (txtComments != null) {
										txtComments.setText(CoomentTitle);
									}

									Button btnAddComment = (Button) findViewById(R.id.btn_comment_review_add);
									if (btnAddComment != null) {
										btnAddComment.setOnClickListener(onBtnCmtReviewEvent);
										btnAddComment.setText(ButtonTitle);
									}

									TextView tv = (TextView) findViewById(R.id.comment_count);
									if (tv != null) {
										tv.setText(String.format("%d", mCurrentShop.getReviewCount()));
									}
								}
							}
						}
					}

					//get detail ads
					getDetailAdvInfo();
				}
			}
		};
	}

	/**
	 * Message 1 opens the download HUD. Code -1 shows a general download error and -2 an
	 * out-of-space error. Code 3 carries the downloaded file path in obj.
	 */
	private Handler initAttachedFileHandler() {
		return new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message inputMessage) {

				switch (inputMessage.what) {
				case 1: {
					mDownloadProgress = ProgressHUD.show(DetailViewActivity.this, getString(R.string.ebook_downloading), true, true, null);
				}
				break;
				case -2:
				case -1:
				case 3: {
					if (mDownloadProgress != null)
						mDownloadProgress.dismiss();
				}
				break;

				}

				if (inputMessage.what == -1 || inputMessage.what == -2) {
					String errMsg = getResources().getString(R.string.download_error);
					if (inputMessage.what == -2) {
						errMsg = getResources().getString(R.string.download_space_error);
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
					builder.setIcon(R.drawable.icon_alert).setMessage(errMsg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					AlertDialog alertDialog = builder.create();
					alertDialog.show();

					// AlertDialog creates its buttons when shown, so the positive button is looked
					// up and tinted only after show().
					Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					if (btnPositive != null) {
						btnPositive.setTextColor(getResources().getColor(R.color.positive_button_color));
					}
				} else if (inputMessage.what == 3) {
					try {
						String filePath = (String) inputMessage.obj;
						Intent intent = new Intent(Intent.ACTION_VIEW);
						if (Build.VERSION.SDK_INT >= 24) {
							File file = new File(filePath);
							intent.setData(FileProvider.getUriForFile(getApplicationContext(), "au.com.cydaro.mycityko.fileProvider", file));
							intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						} else {
							intent.setDataAndType(Uri.parse(filePath), "application/pdf");
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						}
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), getString(R.string.no_activity_found_openfile), Toast.LENGTH_LONG).show();
					}
				}
			}
		};
	}

	/**
	 * Both -1 and 3 close the report HUD. Only 3 refreshes the view, rebuilds the options menu and
	 * confirms the report.
	 */
	private Handler initUGCHandler() {
		return new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message inputMessage) {
				int what = inputMessage.what;
				if ((what == -1 || what == 3) && mUGCProgressHUD != null) {
					mUGCProgressHUD.dismiss();
				}

				if (inputMessage.what == 3) {
					UpdateView();
					invalidateOptionsMenu();

					// The comment label is substituted into the generic report-result format
					// string.
					String resultMsg = String.format(getString(R.string.ugc_report_result), getString(R.string.ugc_report_comment));

					AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
					builder.setTitle(getString(R.string.app_name)).setMessage(resultMsg).setIcon(R.drawable.icon_alert).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					AlertDialog alertDialog = builder.create();
					alertDialog.show();

					Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					if (btnPositive != null) {
						btnPositive.setTextColor(getResources().getColor(R.color.positive_button_color));
					}
				}
			}
		};
	}

	/**
	 * Builds a directions request from the device location to the shop. The start is
	 * reverse-geocoded from the current location. The destination is the shop's address line in
	 * the current locale, or the geocoded shop coordinates when that address is null or empty. The
	 * map language follows the UI locale.
	 */
	private void findWay() {
		Location myLocation = mDataManager.getCurrentLocation();
		// Copying myLocation keeps its other fields. Only latitude and longitude are replaced with
		// the shop's.
		Location clickLocation = new Location(myLocation);
		clickLocation.setLatitude(mCurrentShop.getLatitude());
		clickLocation.setLongitude(mCurrentShop.getLongitude());

		String currentLocalShort = mDataManager.getCurrentLocale();
		String saddr = CMcHelper.getAddressLinebyLocationForNavigation(myLocation, getApplicationContext());
		String daddr = mCurrentShop.getAddressLine(currentLocalShort);
		if (daddr == null || (daddr != null && daddr.length() == 0)) {
			daddr = CMcHelper.getAddressLinebyLocationForNavigation(clickLocation, getApplicationContext());
		}

		String uriString = "http://maps.google.com/maps?f=d&saddr=" + saddr + "&daddr=" + daddr + "&hl=" + getResources().getConfiguration().locale.getLanguage();
		Uri gmmIntentUri = Uri.parse(uriString);
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

		startActivity(mapIntent);
	}

	/**
	 * Defaults to zoom 16 with the bundled flag pin. Categories of type 610 zoom out to 13 and use
	 * an asset pin chosen from the shop's English name. If no pin name is found, the flag is used.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		LatLng shopLoc = new LatLng(mCurrentShop.getLatitude(), mCurrentShop.getLongitude());
		BitmapDescriptor pin = null;
		float mapzoom = 16;
		CCategory category = mDataManager.getCategory(mCategoryId);
		if (category != null) {
			int parentCateId = category.getCategoryType();
			if (parentCateId == 610) {
				mapzoom = 13;
				String strName = mDataManager.getPinName(mCurrentShop.getName(CMcConstant.APP_LANG_EN));
				if ((strName != null) && (strName.length() > 0)) {
					pin = BitmapDescriptorFactory.fromAsset(strName);
				}
			}
		}

		if (pin == null) {
			pin = BitmapDescriptorFactory.fromResource(R.drawable.mylocation_flag);
		}

		// Scrolling is disabled, so the map stays centred on the shop marker placed below.
		googleMap.getUiSettings().setScrollGesturesEnabled(false);
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(shopLoc, mapzoom));
		googleMap.addMarker(new MarkerOptions().position(shopLoc).icon(pin));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Fields start at 0 in a new instance, so the category check always passes here. A missing
		// language key falls back to "ko". A missing URL key sets the static URL to null.
		if (savedInstanceState != null) {
			if (mCategoryId == 0) {
				mCategoryId = savedInstanceState.getInt("state_categoryid");
			}

			mCurrentLang = savedInstanceState.getString("state_currentlanguage", "ko");
			MyCityApplication.BASE_URL = savedInstanceState.getString("state_baseurl");
			MyCityApplication.SECURE_URL = savedInstanceState.getString("state_secureurl");

			CMcDataManager dataManager = CMcDataManager.getInstance(getApplicationContext());
			if (dataManager != null) {
				dataManager.loadInstanceState();
			}
		}

		mSavedInstanceState = savedInstanceState;
		PATH = getCacheDir().getAbsolutePath() + "/";
		// Handlers are built before ShopItemTask or initView can start work that posts to them.
		mThreadReviewHandler = initReviewHandler();
		mThreadDetailAdvHandler = initDetailAdvHandler();
		mThreadAttachedFileHandler = initAttachedFileHandler();
		mThreadUGCHandler = initUGCHandler();

		mButtonList = new ArrayList<Button>();
		mAdManager = CMcAdvertiseManager.getInstance(getApplicationContext());
		mDataManager = CMcDataManager.getInstance(getApplicationContext());
		mCurrentLang = mDataManager.getCurrentLang();

		// The intent path needs both ids to be positive. Otherwise the activity finishes without
		// showing anything.
		mCurrentShop = mDataManager.getParamData();
		if (mCurrentShop == null) {
			Intent intent = getIntent();
			mCategoryId = intent.getIntExtra("categoryId", 0);
			mItemId = intent.getIntExtra("itemId", 0);

			if ((mCategoryId > 0) && (mItemId > 0)) {
				new ShopItemTask().execute();
			} else {
				finish();
			}
		} else {
			mCategoryId = mCurrentShop.getCategoryId();
			CCategory category = mDataManager.getCategory(mCategoryId);
			// If the shop's category is not known to the data manager, a nonzero root category id
			// is used in its place.
			if (category == null) {
				int root_cid = mCurrentShop.getRootCategoryId();
				if (root_cid != 0)
					mCategoryId = root_cid;
			}

			initView();
		}

		// Listens for notifications to refresh the user review list
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mMessageReceiver, new IntentFilter("update_user_review_action"));
	}

	/**
	 * Shared by the add-review button and the tappable empty-review text.
	 */
	View.OnClickListener onBtnCmtReviewEvent;

	/** save and restore code start */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These keys must match the ones read back in onCreate.
		outState.putInt("state_categoryid", mCategoryId);
		outState.putString("state_currentlanguage", mCurrentLang);
		outState.putString("state_baseurl", MyCityApplication.BASE_URL);
		outState.putString("state_secureurl", MyCityApplication.SECURE_URL);

		CMcDataManager dataManager = CMcDataManager.getInstance(this.getApplicationContext());
		if (dataManager != null) {
			dataManager.saveInstanceState();
		}

		// The WebView writes its history into the same bundle. onRestoreInstanceState reads it
		// back.
		if (mWebView != null) {
			mWebView.saveState(outState);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);

		// This runs after onStart. History is restored only if mWebView has been assigned by then;
		// otherwise nothing is restored.
		if (mWebView != null) {
			mWebView.restoreState(savedInstanceState);
		}
	}

	/** save and restore code end */
}
