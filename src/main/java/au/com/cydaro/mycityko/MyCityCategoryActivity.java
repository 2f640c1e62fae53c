/*
 * Shows the child categories of one category, chosen by the "categoryId" intent extra, as a
 * vertical RecyclerView list. onCreate loads that category through the shared CMcDataManager and
 * requests its children for the current country and language. It hands them to CategoryAdapter,
 * which groups them into rows and binds each row to ListViewCategory or CardViewCategory views.
 * Every bound view carries its CCategory as its tag, and the shared mClickListen reads that tag to
 * open a sub-directory, a YouTube channel or playlist, a web page, a publisher screen or a shop
 * list. The search action opens the directory search screen.
 */
package au.com.cydaro.mycityko;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.widget.CardViewCategory;
import au.com.cydaro.mycity.widget.ListViewCategory;

import com.google.android.youtube.player.YouTubeIntents;

import java.util.ArrayList;
import java.util.Iterator;

public class MyCityCategoryActivity extends BaseFragmentActivity {

	private String mCurrentLang;
	private CMcDataManager mDataManager;
	/**
	 * Id of the category whose children are listed; onSaveInstanceState stores it under
	 * "state_categoryid".
	 */
	private int mCategoryId;
	private CCategory mCategory;
	private String mCountryCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.listview_category_list);

		// Any exception during setup, such as a failure while loading the category, is printed and
		// the screen closes instead of showing a partial list.
		try {
			// Check whether we're resuming a previously destroyed instance
			if (savedInstanceState != null) {
				if (mCategoryId == 0)
					mCategoryId = savedInstanceState.getInt("state_categoryid");

				mCurrentLang = savedInstanceState.getString("state_currentlanguage", "ko");
				mCountryCode = savedInstanceState.getString("state_countrycode", "au");
			}

			// Initialise ActionBar
			SetupActionBar();

			Intent data = getIntent();

			// The intent and the data manager are read after the saved state, so they set the
			// final values over what was restored above. The id falls back to
			// CMcConstant.CATEGORY_STORES when the extra is absent.
			mCategoryId = data.getIntExtra("categoryId", CMcConstant.CATEGORY_STORES);

			mDataManager = CMcDataManager.getInstance(getApplicationContext());
			mCurrentLang = mDataManager.getCurrentLang();
			mCountryCode = mDataManager.getCountryCode();
			mCategory = mDataManager.getCategory(mCategoryId);

			setCustomTitle(mCategory.getName(mCurrentLang));

			ImageButton mBtnBack = setCustomImageButton(R.drawable.btnback, false);
			if (mBtnBack != null) {
				mBtnBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});
			}

			RecyclerView recyclerView = (RecyclerView)findViewById(R.id.id_categorylist);
			recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

			// The adapter copies these children into its own row lists when it is built, so later
			// changes to this list do not reach the screen.
			ArrayList<CCategory> items = mCategory.getChildren(mCountryCode, mCurrentLang);
			recyclerView.setAdapter(new CategoryAdapter(this, items));

		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Stores the category id, language and country code so that onCreate can read them back when
	 * the activity is recreated.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		savedInstanceState.putInt("state_categoryid", mCategoryId);
		savedInstanceState.putString("state_currentlanguage", mCurrentLang);
		savedInstanceState.putString("state_countrycode", mCountryCode);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Installs the layout's toolbar as the action bar when the layout has one, and switches the
	 * bar to custom-view display only, before onCreate sets the custom title and back button.
	 */
	private void SetupActionBar() {
		Toolbar toolbar =  findViewById(R.id.toolbar);
		if(toolbar != null)
			setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.search_activity_actions, menu);

		menu.findItem(R.id.action_search);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The search item opens MyCitySearchActivity in the main-directory search mode; every
			// other item goes to the base class.
			case R.id.action_search:
				Intent i = new Intent(getApplicationContext(),
						MyCitySearchActivity.class);
				i.putExtra("search_type", CMcConstant.SEARCH_TYPE_DIRECTORY_MAIN);
				startActivity(i);

				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a CShop from a category's fields. The category id fills both the category and the
	 * store id, the store type comes from the category type, each language's name and the icon
	 * name are copied, and the ad and action types are fixed at 9 and 4.
	 */
	private CShop createShopObject(CCategory category) {
		CShop shop = new CShop();

		shop.setCategoryId(category.getCategoryId());
		shop.setStoreId(category.getCategoryId());
		shop.setStoreType(category.getCategoryType());
		shop.setAdType(9);
		shop.setActionType(4);
		shop.setNameKo(category.getNameKo());
		shop.setNameZhHans(category.getNameZhHans());
		shop.setNameZhHant(category.getNameZhHant());
		shop.setNameLocal(category.getNameLocal());
		shop.setImageName(category.getIconName());

		return shop;
	}

	/**
	 * One listener is shared by every item view the adapter binds, and the view's tag holds its
	 * CCategory; a view without a tag is ignored. The category is first passed to
	 * checkedInCategory. A category with children then opens this screen again for its id,
	 * while a leaf is routed by its action type.
	 */
	private View.OnClickListener mClickListen = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CCategory category = (CCategory)v.getTag();
			if (category == null)
				return;

			mDataManager.checkedInCategory(category);

			if (category.getChildren().size() > 0) {
				int categoryId = category.getCategoryId();
				Intent i = new Intent(getApplicationContext(),
						MyCityCategoryActivity.class);
				i.putExtra("categoryId", categoryId);
				startActivity(i);
			}
			else {
				int actionType = category.getActionType();
				// 1: YouTube, 2: external web, 10: publisher
				if (actionType == 1) {
					// For a YouTube entry the website URL is parsed into a video id, and the
					// matching YouTube intent is checked for a handler. videoAvailable stays true
					// for any other id type.
					String url = category.getWebsite();
					CMcHelper.CVideoId vid = CMcHelper.getVideoId(url);
					boolean videoAvailable = true;
					if (vid != null) {
						// video id type 1: user channel, 2: playlist
						if (vid.getType() == CMcConstant.VIDEO_ID_USER)
							videoAvailable = YouTubeIntents.canResolveUserIntent(MyCityCategoryActivity.this);
						else if (vid.getType() == CMcConstant.VIDEO_ID_PLAYLIST)
							videoAvailable = YouTubeIntents.canResolveOpenPlaylistIntent(MyCityCategoryActivity.this);
					}
					// Falls back to the in-app web view when the URL yields no id, the id is
					// invalid, or nothing can handle the YouTube intent. The page data goes
					// through setParamData on the data manager, not as an intent extra.
					if (vid == null || vid.isValidId() == false || videoAvailable == false) {
						CShop shop = new CShop();
						shop.setName(category.getName(mCurrentLang), mCurrentLang);
						shop.setCategoryId(category.getCategoryId());
						shop.setWebSite(url);

						mDataManager.setParamData(shop);
						Intent i = new Intent(getApplicationContext(), MyCityWebViewActivity.class);
						i.putExtra("favorite", true);
						startActivity(i);
					}
					else if (vid.getType() == CMcConstant.VIDEO_ID_USER) {
						Intent intent = YouTubeIntents.createUserIntent(MyCityCategoryActivity.this, vid.getId());
						startActivity(intent);
					}
					else if (vid.getType() == CMcConstant.VIDEO_ID_PLAYLIST) {
						Intent intent = YouTubeIntents.createOpenPlaylistIntent(MyCityCategoryActivity.this, vid.getId());
						startActivity(intent);
					}
				} else if (actionType == 2) {
					// Opens the parsed URI with whatever app handles ACTION_VIEW.
					Uri uri = Uri.parse(category.getWebsite());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}  else if (actionType == 10) {
					int categoryId = category.getCategoryId();
					Intent i = new Intent(getApplicationContext(),
							MyCityPublisherActivity.class);
					i.putExtra("categoryId", categoryId);
					startActivity(i);
				} else {
					// All remaining action types open the shop list for this category. CLEAR_TOP
					// with SINGLE_TOP reuses a MyCityListActivity already in the task and removes
					// the screens above it, instead of stacking a new one.
					Intent i = new Intent(getApplicationContext(), MyCityListActivity.class);
					i.putExtra("categoryId", category.getCategoryId());
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(i);
				}
			}
		}
	};

	/**
	 * Adapter whose positions are rows: mListItems holds one inner list per row. In list mode each
	 * row holds a single category. In box mode a row holds up to maxColoume categories, padded
	 * with placeholders whose id is -1.
	 */
	private class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

		private final TypedValue mTypedValue = new TypedValue();
		private int mBackground;
		private ArrayList<ArrayList<CCategory>> mListItems;
		private int maxColoume = 2;

		/**
		 * The constructor sets this to false, so only the single-column list path runs as the
		 * adapter stands.
		 */
		private boolean mIsBoxLayout = true;

		public CategoryAdapter(Context context, ArrayList<CCategory> items) {
			// Resolves the theme's selectable background once, so each item view created later can
			// reuse its resource id for touch feedback.
			context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
			/* set for standard list view */
			mIsBoxLayout = false;
			mBackground = mTypedValue.resourceId;
			mListItems = new ArrayList<ArrayList<CCategory>>();
			if (items != null && items.size() > 0) {
				for (CCategory item : items)
					add(item);
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.cell_cardview_list, parent, false);
			return new ViewHolder(view);
		}

		/**
		 * Recycled rows keep their child views, so a view is created only on first use and is
		 * otherwise rebound with setItem. The tag and listener are set again on every bind, so a
		 * recycled view never points at its previous category.
		 */
		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) {
			try {
				LinearLayout cellView = (LinearLayout) holder.mView;
				ArrayList<CCategory> categlists = mListItems.get(position);

				/* set for standard list view */
				if (mIsBoxLayout == false) {
					// A weight sum of 1, with one child of width 0 and weight 1, makes the single
					// item span the full row.
					cellView.setWeightSum(1);
					if (categlists.size() > 0) {
						CCategory category = categlists.get(0);

						ListViewCategory itemView = (ListViewCategory) cellView.getChildAt(0);
						if (itemView == null) {
							itemView = new ListViewCategory(MyCityCategoryActivity.this, category);

							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
							itemView.setLayoutParams(params);

							itemView.setBackgroundResource(mBackground);
							cellView.addView(itemView);
						}

						try {
							itemView.setItem(category, mCurrentLang);
						} catch (Exception e) {
							e.printStackTrace();
						}

						if (mClickListen != null) {
							itemView.setTag(category);
							itemView.setOnClickListener(mClickListen);
						}
					}
				}
				else {
					// Box mode pads short rows with id -1 placeholders so every row has maxColoume
					// cells, and the padding changes the stored row itself. For example, with 2
					// columns and categories A, B, C, add builds [A, B] and [C]. Binding the
					// second row makes it [C, -1], and the placeholder's view stays invisible, so
					// C still takes only half the width.
					int idx = 0;
					int items = categlists.size();
					if (items < maxColoume) {
						for (int j = 0; j < maxColoume - items; j++) {
							CCategory category = new CCategory();
							category.setCategoryId(-1);
							categlists.add(category);
						}
					}
					// The weight sum equals the column count and each cell has weight 1, so the
					// cells share the row equally.
					cellView.setWeightSum(maxColoume);
					for (CCategory category : categlists) {

						CardViewCategory itemView = (CardViewCategory) cellView.getChildAt(idx);
						if (itemView == null) {
							itemView = new CardViewCategory(MyCityCategoryActivity.this, category);
							if (category.getCategoryId() == -1) {
								itemView.setVisibility(View.INVISIBLE);
							}
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
							itemView.setLayoutParams(params);

							itemView.setCardViewBackgroundResource(mBackground);
							cellView.addView(itemView);
						}

						if (category.getCategoryId() == -1) {
							itemView.setVisibility(View.INVISIBLE);
						} else {
							itemView.setVisibility(View.VISIBLE);
							itemView.setItem(category, mCurrentLang);

							if (mClickListen != null) {
								itemView.setTag(category);
								itemView.setOnClickListener(mClickListen);
							}
						}
						idx++;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public int getItemCount() {
			return mListItems.size();
		}

		/**
		 * In list mode, or when there are no rows yet, each item starts a new row. In box mode
		 * rows are scanned in order: the item replaces an entry with the same id or a placeholder,
		 * otherwise it is appended if the row has fewer than maxColoume entries. If no row takes
		 * it, a new row is started, so a duplicate id overwrites an entry instead of adding one.
		 */
		public void add(CCategory item) {
			if (mListItems.size() == 0 || !mIsBoxLayout) {
				ArrayList<CCategory> subitems = new ArrayList<CCategory>();
				subitems.add(item);
				mListItems.add(subitems);
			} else {
				boolean addedItem = false;
				for (ArrayList<CCategory> subitems : mListItems) {
					int idx = 0;
					for (CCategory subCategory : subitems) {
						if (subCategory.getCategoryId() == item.getCategoryId()
								|| subCategory.getCategoryId() == -1) {
							subitems.set(idx, item);
							addedItem = true;
							break;
						}
						++idx;
					}

					if (addedItem) {
						break;
					} else {
						if (subitems.size() < maxColoume) {
							subitems.add(item);
							addedItem = true;
							break;
						}
					}
				}
				if (!addedItem) {
					ArrayList<CCategory> subitems = new ArrayList<CCategory>();
					subitems.add(item);
					mListItems.add(subitems);
				}
			}
		}

		/**
		 * Flattens the rows in order, placeholder entries included.
		 */
		public ArrayList<CCategory> getItems() {
			ArrayList<CCategory> list = new ArrayList<CCategory>();
			for (ArrayList<CCategory> subitems : mListItems) {
				for (CCategory subCategory : subitems) {
					list.add(subCategory);
				}
			}
			return list;
		}

		/**
		 * Counts the real categories and skips placeholders. Only when there are none does it fall
		 * back to the cell count: rows times maxColoume in box mode, or the number of rows in list
		 * mode. For example, rows [A, B] and [C, -1] give 3, and an adapter with no rows gives 0.
		 */
		public int getCount() {
			int count = 0;

			int arrayCnt = mListItems.size() * maxColoume;
			if (!mIsBoxLayout)
				arrayCnt = mListItems.size();

			for (ArrayList<CCategory> alist : mListItems) {
				for (CCategory category : alist) {
					if (category.getCategoryId() != -1) {
						count++;
					}
				}
			}
			if (count > 0)
				arrayCnt = count;
			return arrayCnt;
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			public final View mView;

			public ViewHolder(View view) {
				super(view);
				mView = view;
			}

		}
	}
}
