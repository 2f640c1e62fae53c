/*
 * Shows a swipeable full-screen gallery of shop images that arrive as a serialized list in the
 * launching intent, with a page counter and top, bottom and arrow toolbars. Showing the toolbars
 * starts a repeating three-second timer whose tick is posted back through the handler to hide them
 * again, while swiping, dragging or selecting a page hides them at once and tapping a photo
 * toggles them. The footer offers dialing, a website view, sharing by email and saving to a
 * user-chosen document, each acting on the page currently shown. Cached image files are read from
 * the app cache directory, so a photo must already be cached there before it can be shared or
 * saved.
 */
package au.com.cydaro.mycityko;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopImage;
import au.com.cydaro.mycity.gesturephotoview.GesturePhotoView;
import au.com.cydaro.mycity.serverapi.CMcAdvertiseManager;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Expects the intent extras "shopimages" (an ArrayList of CShopImage), "position_image" and
 * "title"; most methods index mShopImages by the pager's current item, so the list must be
 * non-null and non-empty for the toolbars and actions to work.
 */
public class MyCityPhotoFullActivity extends BaseFragmentActivity {
    /**
     * SHOW and HIDE force the toolbars' state, while AUTO toggles it from the top toolbar's
     * current visibility.
     */
    private enum ShowType {
        SHOW,
        HIDE,
        AUTO
    }

    /**
     * Built with the no-argument constructor during activity construction on the main thread, so
     * posted runnables run on the UI thread where views may be touched.
     */
    private final Handler mHandler = new Handler();

    private ViewPager2 mGalleryViewPager;
    /**
     * Zero-based index of the first image to show, taken from the intent; the pager's current item
     * is the live value afterwards.
     */
    private int mCurrentPositon;

    private ArrayList<CShopImage> mShopImages;

    private CMcDataManager mDataManager;

    private String mCurrentLang;

    private String mTitleString;

    /**
     * Cache directory path ending in "/", prefixed to an image name to find its cached file.
     */
    private String PATH;
    /**
     * Non-null only while the auto-hide countdown is running; replaced on each show and cleared by
     * pauseTimer.
     */
    private Timer mTimer;

    private CMcAdvertiseManager mAdManager;
    /**
     * Receives the result of the create-document request from savePhoto; it reads the page shown
     * when the result arrives, not when the request was made, and writes that image's cached file
     * into the chosen document.
     */
    private ActivityResultLauncher<Intent> selectImageActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    try {
                        Intent data = result.getData();
                        int i = mGalleryViewPager.getCurrentItem();
                        CShopImage shopImage = mShopImages.get(i);
                        String localName = PATH + shopImage.getImageName();
                        // Loads the cached file through resizeBitmap with a 2048 bound rather than
                        // copying the file bytes, so the saved file is a re-encoded image.
                        Bitmap bitmap = CMcHelper.resizeBitmap(localName, 2048);
                        OutputStream outputStream = getContentResolver().openOutputStream(data.getData());
                        try {
                            // PNG is lossless, so the quality argument of 100 has no effect on the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        } finally {
                            // Closed in finally so the document stream is released even when
                            // compress throws.
                            outputStream.close();
                        }

                        Toast.makeText(MyCityPhotoFullActivity.this, getString(R.string.saved_photo), Toast.LENGTH_SHORT).show();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(MyCityPhotoFullActivity.this, getString(R.string.failed_saving_photo), Toast.LENGTH_SHORT).show();
                    }
                }
            });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception during setup is only logged, which can leave the screen partly wired, for
        // example without the adapter.
        try {
            setContentView(R.layout.photo_fullscreen);
            Intent it = getIntent();

            mCurrentPositon = it.getIntExtra("position_image", 0);

            mDataManager = CMcDataManager.getInstance(getApplicationContext());
            mTitleString = it.getStringExtra("title");
            mShopImages = (ArrayList<CShopImage>) it.getSerializableExtra("shopimages");
            mCurrentLang = mDataManager.getCurrentLang();

            mAdManager = CMcAdvertiseManager.getInstance(getApplicationContext());

            // The same directory is used by the share and save paths to find cached images by
            // name.
            PATH = getApplicationContext().getCacheDir().getAbsolutePath();
            PATH += "/";

            mGalleryViewPager = findViewById(R.id.gallery_full);

            mGalleryViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                }

                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);

                    // The counter is one-based: selecting index 2 of 5 images shows "3/5".
                    setPage(position + 1);
                    // Each page change hides the toolbars, which also stops the auto-hide timer.
                    updateVisibleButtons(ShowType.HIDE);
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    super.onPageScrollStateChanged(state);

                    if (state == ViewPager2.SCROLL_STATE_DRAGGING)
                        updateVisibleButtons(ShowType.HIDE);
                }
            });

            LinearLayout layoutBack = findViewById(R.id.layout_back_id);
            layoutBack.setOnClickListener((view) -> goBack());

            ImageButton btnBack = findViewById(R.id.btn_back);
            btnBack.setOnClickListener((view) -> goBack());

            LinearLayout layoutForward = findViewById(R.id.layout_foward_id);
            layoutForward.setOnClickListener((view) -> goForward());

            ImageButton btnForward = findViewById(R.id.btn_forward);
            btnForward.setOnClickListener((view) -> goForward());

            ImageButton btnClose = findViewById(R.id.btnClose);
            btnClose.setOnClickListener((view) -> {
                MyCityPhotoFullActivity.this.finish();
            });

            LinearLayout layoutPhone = findViewById(R.id.layout_phone_id);
            layoutPhone.setOnClickListener((view) -> {
                phoneCall();
            });

            ImageButton btnPhone = findViewById(R.id.btn_phone);
            btnPhone.setOnClickListener((view) -> {
                phoneCall();
            });

            LinearLayout layoutWebsite = findViewById(R.id.layout_website_id);
            layoutWebsite.setOnClickListener((view) -> {
                goWebsite();
            });

            ImageButton btnWebsite = findViewById(R.id.btn_website);
            btnWebsite.setOnClickListener((view) -> {
                goWebsite();
            });

            LinearLayout layoutEmail = findViewById(R.id.layout_email_id);
            layoutEmail.setOnClickListener((view) -> {
                sendEmail();
            });

            ImageButton btnEmail = findViewById(R.id.btn_email);
            btnEmail.setOnClickListener((view) -> {
                sendEmail();
            });

            LinearLayout layoutCameroRoll = findViewById(R.id.layout_cameraroll_id);
            layoutCameroRoll.setOnClickListener((view) -> {
                savePhoto();
            });

            ImageButton btnCameroRoll = findViewById(R.id.btn_cameraroll);
            btnCameroRoll.setOnClickListener((view) -> {
                savePhoto();
            });

            ImageAdapter mImageAdapter = new ImageAdapter();

            mGalleryViewPager.setAdapter(mImageAdapter);

            // Jumps without animation so the starting image appears directly rather than scrolling
            // from the first page.
            mGalleryViewPager.setCurrentItem(mCurrentPositon, false);

            setPage(mCurrentPositon + 1);

            // Shows the toolbars initially, which starts the three-second auto-hide countdown.
            updateVisibleButtons(ShowType.SHOW);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves one page left unless already on the first page; the counter update here repeats what
     * onPageSelected will also do.
     */
    private void goBack() {
        int current = mGalleryViewPager.getCurrentItem() - 1;
        if (current >= 0) {
            mGalleryViewPager.setCurrentItem(current, true);
            setPage(current + 1);
        }

    }

    private void goForward(){
        int current = mGalleryViewPager.getCurrentItem() + 1;
        // Stops at the last index: with 4 images and current item 3, current becomes 4 and nothing
        // happens.
        if (current >= 1 && current < mShopImages.size()){
            mGalleryViewPager.setCurrentItem(current, true);
            setPage(current+1);
        }
    }

    private void setPage(int pos) {
        TextView txtPage = findViewById(R.id.txtPage);
        // When the list is missing the total falls back to pos itself, giving a counter such as
        // "1/1".
        int max = (mShopImages != null) ? mShopImages.size() : pos;
        txtPage.setText(String.format("%d/%d", pos, max));
    }

    private void updateVisibleButtons(final ShowType type)
    {
        try {
            // Read first so an empty or missing list throws here and is logged before any view is
            // animated.
            int imageType = mShopImages.get(mGalleryViewPager.getCurrentItem()).getImageType();
            final RelativeLayout topToolbar = findViewById(R.id.photo_top_toolbar);
            final int nV;
            float nAlpha;
            if (type == ShowType.HIDE){
                nAlpha = 0.0f;
                nV = View.GONE;
            } else {
                // AUTO hides when the top toolbar is currently shown and shows it otherwise;
                // visibility changes only when the previous fade ends, so the decision follows the
                // last finished animation.
                nV = (type == ShowType.AUTO && topToolbar.getVisibility() != View.GONE) ? View.GONE: View.VISIBLE;
                nAlpha = 1.0f;
            }
            // Hiding stops the countdown; showing restarts it, so the toolbars disappear three
            // seconds after each show.
            if (nV == View.GONE) {
                pauseTimer();
            } else if (nV == View.VISIBLE) {
                createShowTimer();
            }
            // The fade runs first and the visibility is set in the end callback, so the view stays
            // laid out while it fades.
            topToolbar.animate().alpha(nAlpha).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    topToolbar.setVisibility(nV);
                }
            });
            // Image type 10 keeps the footer always visible
            final int nVforFooter = (imageType == 10) ? View.VISIBLE : nV;
            float nAlphaForFooter = (imageType == 10) ? 1.0f : nAlpha;
            final RelativeLayout bottomToolbar = findViewById(R.id.photo_bottom_toolbar);
            bottomToolbar.animate().alpha(nAlphaForFooter).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    bottomToolbar.setVisibility(nVforFooter);
                }
            });

            // back, forward
            ImageButton backButton = findViewById(R.id.btn_back);
            backButton.animate().alpha(nAlpha).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    backButton.setVisibility(nV);
                }
            });

            ImageButton forwardButton = findViewById(R.id.btn_forward);
            forwardButton.animate().alpha(nAlpha).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    forwardButton.setVisibility(nV);
                }
            });

            // Refreshed on every call because the footer layout depends on the image type and
            // position of the current page.
            updateFooterButtons();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any running timer first so only one countdown is ever active; the task first fires
     * after 3000 ms and then every 3000 ms.
     */
    private void createShowTimer() {
        try {
            pauseTimer();
            TimerTask task = new TimerTask() {
                public void run() {
                    // Runs on the Timer's background thread, so it must not touch views and
                    // instead posts to the handler.
                    runnableOnNext();
                }
            };

            mTimer = new Timer();
            mTimer.schedule(task, 3000, 3000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A cancelled Timer cannot be rescheduled, which is why createShowTimer always builds a new
     * one.
     */
    private void pauseTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    // Posts the hiding of the buttons to the UI thread
    private void runnableOnNext() {
        try {
            Runnable task = this::callback;
            mHandler.post(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Call back for runnable
    private void callback() {
        // Hiding also cancels the timer through updateVisibleButtons, so the repeating schedule
        // normally fires once per show.
        updateVisibleButtons(ShowType.HIDE);
    }

    /**
     * Set visibility for buttons
     */
    private void updateFooterButtons() {
        try {
            // Hide camera or phone button
            int i = mGalleryViewPager.getCurrentItem();
            CShopImage shopImage = mShopImages.get(i);

            int imageType = shopImage.getImageType();

            // Counts the footer slots that share the footer weight: 2 by default and 4 for type
            // 10, less one when a type 10 image has no website and less one below API 19; a type
            // 10 image with an empty URL on API 21 gives 3.
            int numOfItems = 2;
            if (imageType == 10) {
                numOfItems = 4;
            }

            LinearLayout layoutPhone = findViewById(R.id.layout_phone_id);
            layoutPhone.setVisibility(View.VISIBLE);
            // Type 0 images never offer the phone action.
            if (imageType == 0) {
                layoutPhone.setVisibility(View.GONE);
            }

            LinearLayout layoutWebsite = findViewById(R.id.layout_website_id);
            layoutWebsite.setVisibility(View.VISIBLE);
            String url = shopImage.getImageUrl();
            // The website entry is hidden when the URL is null or empty or when the image type is
            // 0.
            if (url == null || (url != null && url.length() == 0) || imageType == 0) {
                layoutWebsite.setVisibility(View.GONE);
                if (imageType == 10)
                    numOfItems -= 1;
            }

            LinearLayout layoutCameraRoll = findViewById(R.id.layout_cameraroll_id);
            if (Build.VERSION.SDK_INT < 19) {
                // Set to INVISIBLE rather than GONE, so the slot keeps its space while the weight
                // sum drops by one.
                layoutCameraRoll.setVisibility(View.INVISIBLE);
                numOfItems -= 1;
            }

            LinearLayout layoutFooter = findViewById(R.id.layout_footer_id);
            layoutFooter.setWeightSum(numOfItems);

            // The back area is hidden on the first page and the forward area on the last, so with
            // a single image both are hidden.
            int nVBack = (i == 0) ? View.GONE : View.VISIBLE;
            LinearLayout layoutBack = findViewById(R.id.layout_back_id);
            layoutBack.setVisibility(nVBack);

            int nVForward = (i == mGalleryViewPager.getAdapter().getItemCount() - 1) ? View.GONE : View.VISIBLE;
            LinearLayout layoutForward = findViewById(R.id.layout_foward_id);
            layoutForward.setVisibility(nVForward);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Open phone dial screen
     */
    private void phoneCall() {
        try {
            int i = mGalleryViewPager.getCurrentItem();
            CShopImage shopImage = mShopImages.get(i);

            // ACTION_DIAL only opens the dialer with the number filled in and does not place the
            // call itself.
            Uri callUri = Uri.parse("tel:" + shopImage.getImagePhone());
            Intent callIntent = new Intent(Intent.ACTION_DIAL, callUri);
            startActivity(callIntent);

            // Records the dial action with the code "A" under the image's sequence number; "U" and
            // "E" are used for website and email.
            mAdManager.addItem(shopImage.getImageSeqNo(), "A");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void goWebsite() {
        try {
            int i = mGalleryViewPager.getCurrentItem();
            CShopImage shopImage = mShopImages.get(i);

            String url = shopImage.getImageUrl();
            // The website address is passed inside a CShop through the data manager's parameter
            // slot, which is set before MyCityWebViewActivity starts.
            CShop shop = new CShop();

            shop.setName(getString(R.string.website), mCurrentLang);
            // Category -1 is the value given to this placeholder shop; the name uses the localized
            // "website" string for the current language.
            shop.setCategoryId(-1);
            shop.setWebSite(url);
            mDataManager.setParamData(shop);
            Intent it = new Intent(getApplicationContext(), MyCityWebViewActivity.class);
            startActivity(it);

            mAdManager.addItem(shopImage.getImageSeqNo(), "U");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Send email with image
     */
    private void sendEmail() {
        try {
            int i = mGalleryViewPager.getCurrentItem();
            CShopImage shopImage = mShopImages.get(i);

            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("image/*");

            String email = shopImage.getImageEmail();
            // Recipient and subject are added, and the email action recorded, only when the
            // address has at least two characters; otherwise the share goes out without them.
            if (email != null && email.length() > 1) {
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_title));
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});

                mAdManager.addItem(shopImage.getImageSeqNo(), "E");
            }

            Uri uri = null;
            String localName = PATH + shopImage.getImageName();

            Bitmap bitmap = CMcHelper.resizeBitmap(localName, 2048);

            // Inserts the resized bitmap into the shared media store to get a content URI that
            // other apps can read; insertImage returns null on failure, in which case no
            // attachment is added.
            String url = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", "");
            if (url != null)
                uri = Uri.parse(url);

            if (uri != null)
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
            // A chooser lets the user pick any app that accepts the image type, not only email
            // clients.
            this.startActivity(Intent.createChooser(emailIntent, ""));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Save photo to camera roll
     */
    private void savePhoto() {
        try {
            int i = mGalleryViewPager.getCurrentItem();
            CShopImage shopImage = mShopImages.get(i);

            // ACTION_CREATE_DOCUMENT exists from API 19 (KITKAT); below that this does nothing,
            // matching the camera-roll slot being hidden in updateFooterButtons.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent mCreateDocIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                mCreateDocIntent.addCategory(Intent.CATEGORY_OPENABLE);

                mCreateDocIntent.setType("image/png");
                // Suggests the cached image name as the file name; the user may change it in the
                // picker.
                mCreateDocIntent.putExtra(Intent.EXTRA_TITLE, shopImage.getImageName());

                selectImageActivityResultLauncher.launch(mCreateDocIntent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Walks the gallery view tree to detach drawable callbacks and empty the containers
            // before the views are released.
            unbindDrawables(findViewById(R.id.gallery_full_view));

            System.gc();
            // Cancelling here stops pending ticks from posting hide work after the activity is
            // destroyed.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Recurses depth-first, detaching each background drawable's callback, then removing the
     * children of each group after they have been visited.
     */
    private void unbindDrawables(View view) {
        if (view == null)
            return;

        if (view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            // Some ViewGroup subclasses, such as AdapterView, throw from removeAllViews, so the
            // exception is ignored.
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Feeds the pager one page per image, loading each page's photo by URL and cache name into its
     * GesturePhotoView.
     */
    public class ImageAdapter extends RecyclerView.Adapter {
        // Placeholder shown while an image loads
        private Drawable mEmptyDrawable;

        public ImageAdapter() {
            super();

            // Get default image
            mEmptyDrawable = getResources().getDrawable(R.drawable.large_photo_placeholder);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.photo_full_item, parent, false);
            return new PhotoFullViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            try {
                CShopImage shopImage = mShopImages.get(position);

                // Null entries leave the recycled page showing whatever it displayed before.
                if (shopImage != null) {
                    String path = shopImage.getImageDownloadPath();
                    // A malformed download path throws here and is only logged, so that page is
                    // not given a new image.
                    URL imageDataURL = new URL(path);

                    // The image name is the same name PATH is joined with by the share and save
                    // actions.
                    String localName = shopImage.getImageName();

                    // Display
                    ((PhotoFullViewHolder) holder).mGesturePhotoView.setImageURL(
                            imageDataURL,
                            localName,
                            true,
                            mEmptyDrawable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return mShopImages.size();
        }

        @Override
        public long getItemId(int position) {
            // Uses the image sequence number as the item id.
            return mShopImages.get(position).getImageSeqNo();
        }

        public class PhotoFullViewHolder extends RecyclerView.ViewHolder {
            GesturePhotoView mGesturePhotoView;
            public PhotoFullViewHolder(View itemView) {
                super(itemView);
                mGesturePhotoView = itemView.findViewById(R.id.photoview);
                // Tapping a photo toggles the toolbars instead of forcing them visible.
                mGesturePhotoView.setOnClickListener(view -> {
                    // show/hide footer
                    updateVisibleButtons(ShowType.AUTO);
                });
            }


        }
    }
}
