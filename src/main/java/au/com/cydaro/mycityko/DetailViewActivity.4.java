package au.com.cydaro.mycityko;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;
import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CTab;
import au.com.cydaro.mycity.datamodel.CUGCRestrictedData;
import au.com.cydaro.mycity.likebutton.OnAnimationEndListener;
import au.com.cydaro.mycity.likebutton.OnLikeListener;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.ProgressHUD;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.ArrayList;

public class DetailViewActivity extends BaseFragmentActivity implements OnMapReadyCallback, OnLikeListener, OnAnimationEndListener {
	private int mCategoryId;
	private CShop mCurrentShop;
	private String mCurrentLang;
	private boolean mIsChangedCollectStatus;

	private ProgressHUD mUGCProgressHUD;
	private Handler mThreadUGCHandler;
	private int mSelectedReportType;
	private RecyclerView mTextAdvRecyclerView;
	private LinearLayoutManager mTextAdvLinearLayoutManager;
	private TextAdvAdapter mTextAdvAdapter;
	private RecyclerView mRankingNewsRecyclerView;
	private LinearLayoutManager mRankingLinearLayoutManager;
	private RankingNewsAdapter mRankingNewsAdapter;
	WebView mWebView;
	private CMcDataManager mDataManager;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.more_activity_actions, menu);
			MenuItem menuItemUpdate = menu.findItem(R.id.action_update);
			if(menuItemUpdate != null)
				menuItemUpdate.setVisible(false);
			MenuItem menuItemDelete = menu.findItem(R.id.action_delete);
			if(menuItemDelete != null)
				menuItemDelete.setVisible(false);

			MenuItem menuItemBlock = menu.findItem(R.id.action_user_block);
			MenuItem menuItemUnBlock = menu.findItem(R.id.action_user_unblock);
			MenuItem menuItemReport = menu.findItem(R.id.action_ugc_report);
			MenuItem menuItemUnReport = menu.findItem(R.id.action_ugc_un_report);
			if(menuItemBlock != null)
				menuItemBlock.setVisible(false);
			if(menuItemUnBlock != null)
				menuItemUnBlock.setVisible(false);
			if(menuItemReport != null)
				menuItemReport.setVisible(false);
			if(menuItemUnReport != null)
				menuItemUnReport.setVisible(false);

			MenuItem menuItemInquire = menu.findItem(R.id.action_ad_inquire);
			if(menuItemInquire != null)
				menuItemInquire.setVisible(false);

			boolean isModifyEnabled = false;
			if(menuItemUpdate != null && menuItemDelete != null)
			{
				String userId = mCurrentShop.getUserid();
				CMcUserManager userManager = mDataManager.getUserManager();
				if(userManager.isLoggedIn() && userId != null && userId.length() > 0 && userId.equalsIgnoreCase(userManager.getCurrentUserId()))
				{
					isModifyEnabled = true;
					menuItemDelete.setVisible(true);
					menuItemUpdate.setVisible(true);
					menuItemUpdate.setTitle(getString(R.string.request_update_info));
					menuItemDelete.setTitle(getString(R.string.request_delete_info));
				}
			}

			if(mCurrentShop.getStoreType() == 1)
			{
				if(menuItemUpdate != null)
					menuItemUpdate.setVisible(true);
			}
			if(mCurrentShop.getAdType() < 9)
			{
				// 광고 인경우
				if(menuItemInquire != null)
				{
					menuItemInquire.setVisible(true);
					SpannableString s = new SpannableString(getString(R.string.adv_inquiry));
					s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), 0, s.length(), 0);
					menuItemInquire.setTitle(s);
				}
			}
			else
			{
				if(isModifyEnabled == false)
				{
					if(menuItemBlock != null)
						menuItemBlock.setVisible(true);
					if(menuItemUnBlock != null)
						menuItemUnBlock.setVisible(true);
					if(menuItemReport != null)
						menuItemReport.setVisible(true);

					CUGCRestrictedData rdata = new CUGCRestrictedData();
					rdata.setBoardSeqno(mCurrentShop.getStoreId());
					String userId = mDataManager.getUserManager().getCurrentUserId();
					if(userId != null && userId.length() > 0)
						rdata.setUserId(userId);
					boolean isBlocked = mDataManager.isBlockedBoardIdUGC(rdata);
					menuItemBlock.setVisible(!isBlocked);
					menuItemUnBlock.setVisible(isBlocked);
					boolean isReported = mDataManager.isReportedUGC(rdata);
					if(isReported)
					{
						menuItemBlock.setEnabled(false);
						SpannableString s = new SpannableString(menuItemBlock.getTitle());
						s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.detail_gray_text_color)), 0, s.length(), 0);
						menuItemBlock.setTitle(s);
					}
					else
					{
						menuItemBlock.setEnabled(true);
						menuItemBlock.setTitle(getString(R.string.ugc_board_block));
					}
					menuItemReport.setVisible(!isReported);
					menuItemUnReport.setVisible(isReported);
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		try {
			CMcUserManager userManager = mDataManager.getUserManager();

			// Handle item selection
			int id = item.getItemId();
			// Block or unblock this board item
			if(id == R.id.action_user_block || id == R.id.action_user_unblock)
			{
				CUGCRestrictedData rdata = new CUGCRestrictedData();
				rdata.setBoardSeqno(mCurrentShop.getStoreId());
				String userId = userManager.getCurrentUserId();
				if(userId != null && userId.length() > 0)
					rdata.setUserId(userId);

				if(id == R.id.action_user_block)
				{
					String promptTemp = getString(R.string.ugc_block_info);
					String prompt = String.format(promptTemp, getString(R.string.ugc_report_board));
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.ugc_block_title))
							.setMessage(prompt)
							.setCancelable(true)
							.setPositiveButton(R.string.ugc_do_block, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									mDataManager.blockBoardIdUGC(rdata);
									UpdateView();
									invalidateOptionsMenu();
								}
							})
							.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
					final AlertDialog dialog = builder.create();


					dialog.show();
					Button yesBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
					if(yesBtn != null)
						yesBtn.setTextColor(getResources().getColor(R.color.positive_button_color));
				}
				else
				{
					mDataManager.unBlockBoardIdUGC(rdata);
					UpdateView();
					invalidateOptionsMenu();
				}
			}
			else if(id == R.id.action_ugc_report)
			{
				selectReportType();
			}
			else if(id == R.id.action_ugc_un_report)
			{
				CUGCRestrictedData rdata = new CUGCRestrictedData();
				rdata.setBoardSeqno(mCurrentShop.getStoreId());
				String userId = userManager.getCurrentUserId();
				if(userId != null && userId.length() > 0)
					rdata.setUserId(userId);
				rdata.setReported(true);
				mDataManager.unReportUGC(rdata);
				UpdateView();
				invalidateOptionsMenu();
			}
			else if(id == R.id.action_update)
			{
				String storeType = "p";
				int requestCode = 8;
				if(mCurrentShop.getStoreType() == 1)
				{
					storeType = "s";
					requestCode = 4;
				}
				if(userManager.isLoggedIn() == false)
				{
					DialogSimple(getString(R.string.app_name), getString(R.string.alert_add), requestCode);
				}
				else
				{
					new ChangeStoreTask().execute(storeType);
				}
			}
			else if(id == R.id.action_delete)
			{
				if(userManager.isLoggedIn() == false)
					DialogSimple(getString(R.string.app_name), getString(R.string.alert_delete), 7);
				else
					DialogDeleteShop();
			}
			else if(id == R.id.action_ad_inquire)
			{
				String subject = getString(R.string.adv_inquiry);
				String body = getString(R.string.adv_inquiry_email_body);
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.ad_email) });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));
				startActivity(Intent.createChooser(emailIntent, ""));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    if(keyCode==KeyEvent.KEYCODE_BACK)
	    {
	    	if(mIsChangedCollectStatus)
	    	{
	    		setResult(RESULT_OK, null);
	    	}
	    }
	    return super.onKeyDown(keyCode, event);
	}
	private void selectReportType()
	{
		String list[] = 
			{
				getString(R.string.ugc_report_type1),
				getString(R.string.ugc_report_type2),
				getString(R.string.ugc_report_type3),
				getString(R.string.ugc_report_type4),
				getString(R.string.ugc_report_type5),
				getString(R.string.ugc_report_type6),
				getString(R.string.ugc_report_type7),
				getString(R.string.ugc_report_type8),
				getString(R.string.ugc_report_type9)
			};
		String title = getString(R.string.ugc_report_title);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setSingleChoiceItems(list, 0, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int whichButton) {
            	 // whichButton 클릭한 item의 position을 가져옵니다.
            	 mSelectedReportType = whichButton;
             }
        });
        
        builder.setPositiveButton(getString(R.string.ugc_do_report), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	doReportContent();
            }
        })
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
        Button yesBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if(yesBtn != null)
			yesBtn.setTextColor(getResources().getColor(R.color.positive_button_color));
	}

	private void doReportContent()
	{
		try {
			if (mThreadUGCHandler != null) {
				mUGCProgressHUD = ProgressHUD.show(this, getString(R.string.progress), true, true, null);
				mDataManager.doReportContent(mThreadUGCHandler, mCurrentShop.getUserid(),
						mCurrentShop.getCategoryId(), mCurrentShop.getStoreId(), 0, mSelectedReportType);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			if(mUGCProgressHUD != null)
				mUGCProgressHUD.dismiss();
		}
	}
	private void initView()
	{
		try {
			int storeType = mCurrentShop.getStoreType();
			if(storeType == 1)
				setContentView(R.layout.detail_shop_store);
			else if(storeType == 5)
				setContentView(R.layout.detail_realestate);
			else if(storeType == 100)
				setContentView(R.layout.detail_shop_common);
			else
				setContentView(R.layout.detail_shop_news_board);

			// set toolbar, scrollview listener
			final Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
			}
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			}
			NestedScrollView scrollView = findViewById(R.id.detail_scrollview);
			if (scrollView != null) {
				final View galleryViewLayout = findViewById(R.id.detail_image_gallery);
				scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
					@Override
					public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
						int toolbarHeight = toolbar != null ? toolbar.getHeight() : 0;
						int galleryHeight = galleryViewLayout != null && galleryViewLayout.isShown() ? galleryViewLayout.getHeight() : 0;
						if (galleryHeight > 0) {
							if (scrollY > (galleryHeight + toolbarHeight)) {
								pauseScroll();
							}
							else {
								resumeScroll();
							}
						}
					}
				});
			}

			// text adv
			mTextAdvRecyclerView = findViewById(R.id.detail_text_adv_recyclerview);
			if (mTextAdvRecyclerView != null) {
				mTextAdvRecyclerView.setVisibility(View.GONE);
				mTextAdvLinearLayoutManager = new LinearLayoutManager(mTextAdvRecyclerView.getContext());
				mTextAdvRecyclerView.setLayoutManager(mTextAdvLinearLayoutManager);
				mTextAdvAdapter = new TextAdvAdapter(getApplicationContext(), new ArrayList<>());
				mTextAdvRecyclerView.setAdapter(mTextAdvAdapter);
			}

			// ranking news
			mRankingNewsRecyclerView = findViewById(R.id.ranking_news_recyclerview);
			if (mRankingNewsRecyclerView != null) {
				mRankingNewsRecyclerView.setVisibility(View.GONE);
				mRankingLinearLayoutManager = new LinearLayoutManager(mRankingNewsRecyclerView.getContext());
				mRankingNewsRecyclerView.setLayoutManager(mRankingLinearLayoutManager);
				mRankingNewsAdapter = new RankingNewsAdapter(getApplicationContext(), new ArrayList<>());
				mRankingNewsRecyclerView.setAdapter(mRankingNewsAdapter);
			}

			// web view
			mWebView = findViewById(R.id.detail_webview);
			if (mWebView != null) {
				mWebView.setVerticalScrollBarEnabled(false);
				mWebView.setHorizontalScrollBarEnabled(false);
				mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
				mWebView.getSettings().setJavaScriptEnabled(true);
				mWebView.getSettings().setBuiltInZoomControls(false);
				mWebView.getSettings().setLoadWithOverviewMode(true);
				mWebView.getSettings().setUseWideViewPort(true);
				mWebView.addJavascriptInterface(new WebAppInterface(this), "imagelistner");
				mWebView.getSettings().setDomStorageEnabled(true);
				mWebView.setWebChromeClient(new WebChromeClient() {
					private View mCustomView;
					private WebChromeClient.CustomViewCallback mCustomViewCallback;
					private int mOriginalOrientation;
					private int mOriginalSystemUiVisibility;

					@Override
					public Bitmap getDefaultVideoPoster() {
						if (DetailViewActivity.this == null) {
							return null;
						}
						return BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.icon);
					}

					@Override
					public void onHideCustomView() {
						((FrameLayout) getWindow().getDecorView()).removeView(this.mCustomView);
						this.mCustomView = null;
						getWindow().getDecorView().setSystemUiVisibility(this.mOriginalSystemUiVisibility);
						setRequestedOrientation(this.mOriginalOrientation);
						this.mCustomViewCallback.onCustomViewHidden();
						this.mCustomViewCallback = null;
					}

					@Override
					public void onShowCustomView(View paramView, WebChromeClient.CustomViewCallback paramCustomViewCallback) {
						if (this.mCustomView != null) {
							onHideCustomView();
							return;
						}
						this.mCustomView = paramView;
						this.mOriginalSystemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
						this.mOriginalOrientation = getRequestedOrientation();
						this.mCustomViewCallback = paramCustomViewCallback;
						FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
						View decorView = getWindow().getDecorView();
						((FrameLayout)decorView).addView(this.mCustomView, layoutParameters);
						decorView.setSystemUiVisibility(3846);
						setRequestedOrientation(4);
					}
				});
				mWebView.setWebViewClient(new WebViewClient() {
					boolean mIsHttpError = false;
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						return handleUri(Uri.parse(url));
					}
					@TargetApi(Build.VERSION_CODES.N)
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
						return handleUri(request.getUrl());
					}
					private boolean handleUri(final Uri uri) {
						String host = uri.getHost();
						String scheme = uri.getScheme();
						String baseURL = getString(R.string.baseURL);

						if(baseURL != null)
							baseURL = baseURL.replace("https://", "");
						else
							baseURL = "";

						if(host != null && host.equals(baseURL))
						{ // Own site: open it externally and also let the WebView load the page
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							return false;
						}
						else
						{ // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
						return true;
					}
					@TargetApi(Build.VERSION_CODES.LOLLIPOP)
					@Override
					public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
						return super.shouldInterceptRequest(view, request);
					}
					@Override
					public void onPageStarted(WebView view, String url, Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
					}
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						if (mIsHttpError == false) {
							String javascript = "javascript:(function(){var objs = document.getElementsByTagName(\"img\"); for(var i=0;i<objs.length;i++)  {    objs[i].onclick=function()      {          window.imagelistner.openImage(this.src);      }  }})()";
							view.loadUrl(javascript);
						}
					}
					public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
					}
					@TargetApi(Build.VERSION_CODES.M)
					@Override
					public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
						super.onReceivedHttpError(view, request, errorResponse);
						mIsHttpError = true;
					}
				});
				updateWebViewNightMode();
				mWebView.setVisibility(View.GONE);
			}

			UpdateView();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			finish();
		}
	}
	private void updateWebViewNightMode() {
		if (mWebView != null && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
			int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
			switch (nightModeFlags) {
				case Configuration.UI_MODE_NIGHT_UNDEFINED:
				case Configuration.UI_MODE_NIGHT_NO:
					mWebView.setBackgroundColor(0x00FFFFFF);
					WebSettingsCompat.setForceDark(mWebView.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
					break;
				case Configuration.UI_MODE_NIGHT_YES:
					mWebView.setBackgroundColor(Color.TRANSPARENT);
					WebSettingsCompat.setForceDark(mWebView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
					break;
				default:
					break;
			}
		}
	}
	private String getBoardTitleText()
	{
		String boardTitle = null;
		CCategory category = mDataManager.getCategory(mCategoryId);
		if(category == null)
		{
			boardTitle = mCurrentShop.getName(mCurrentLang);
		}
		else
		{
			String boardSubcategoryName = mCurrentShop.getSubCategoryName();
			if(boardSubcategoryName == null || (boardSubcategoryName != null && boardSubcategoryName.length() == 0))
				boardSubcategoryName = category.getName(mCurrentLang);

			if(category.getCategoryType() == 5 || mCurrentShop.getStoreType() == 5) // 부동산 이면
			{
				ArrayList<CTab> tabArray = category.getTabList();
				if(tabArray != null && tabArray.size() > 0)
				{
					for(int i = 0; i < tabArray.size(); i++)
					{
						CTab tabItem = tabArray.get(i);
						if(tabItem != null)
						{
							if(mCurrentShop.getTabId() == tabItem.getTabId())
							{
								// 부동산 탭타이틀이 있으면
								boardSubcategoryName = tabItem.getTabTitle(mCurrentLang);
								break;
							}
						}
					}
				}
			}
			else
			{
				String v = mCurrentShop.getNameTitle();
				if(v != null && v.length() > 0)
					boardSubcategoryName = v;
			}

			if(boardSubcategoryName == null || (boardSubcategoryName != null && boardSubcategoryName.length() == 0))
			{
				CCategory cat = mDataManager.getCategory(category.getParentCategoryId());
				boardSubcategoryName = cat.getName(mCurrentLang);
			}
			boardTitle = boardSubcategoryName;
		}
		return boardTitle;
	}
}
