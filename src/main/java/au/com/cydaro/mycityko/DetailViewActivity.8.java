/*
 * Shows one shop's details with a swipeable photo gallery. Four nested background tasks check an
 * owner's auth code for the current shop, then open an editor, open an event screen or delete the
 * listing. Each task shows a cancelable progress HUD from onPreExecute, runs the server check in
 * doInBackground and handles the result on the UI thread in onPostExecute. The tasks and the
 * gallery adapter share the activity's mDataManager, mCurrentShop and mCurrentLang, so those must
 * be set before any task runs or any page is bound. Tapping a gallery page opens a video player or
 * a full-screen photo viewer, depending on the image's type.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.datamodel.CShopImage;
import au.com.cydaro.mycity.likebutton.OnAnimationEndListener;
import au.com.cydaro.mycity.likebutton.OnLikeListener;
import au.com.cydaro.mycity.serverapi.CMcAdvertiseManager;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.PhotoView;
import au.com.cydaro.mycity.widget.ProgressHUD;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

public class DetailViewActivity extends BaseFragmentActivity
        implements OnMapReadyCallback, OnLikeListener, OnAnimationEndListener {
    /**
     * Gives the tasks the user manager for auth checks, carries the shop to the store editor
     * through setParamData, and performs the personal-ad deletion.
     */
    private CMcDataManager              mDataManager = null;
    private CMcAdvertiseManager         mAdManager = null;
    /**
     * The shop on screen. Every task reads its store id, and the gallery click handler indexes
     * into its image list.
     */
    private CShop                       mCurrentShop = null;
    private String                      mCurrentLang = null;
    /**
     * Held weakly, so this field alone does not keep the pager alive. When it is null, a photo tap
     * always uses index 0.
     */
    private WeakReference<ViewPager2>   mGalleryReference = null;

    /**
     * Each launcher is used by exactly one task below, and only after that task's auth check
     * returns true.
     */
    private ActivityResultLauncher<Intent> storeUpdateResultLauncher;
    private ActivityResultLauncher<Intent> eventAddResultLauncher;
    private ActivityResultLauncher<Intent> eventUpdateResultLauncher;

    /**
     * Checks the auth code passed to execute() for the current shop. On success it opens a store
     * editor. A plain refusal leads to sendRequestMail(), and an unexpected failure is shown in an
     * alert.
     */
    class ChangeStoreTask extends AsyncTask<String, Void, Boolean> implements DialogInterface.OnCancelListener {
        /**
         * Set only by the generic Exception branch. It is how onPostExecute tells a crash apart
         * from a refused code.
         */
        boolean bError = false;
        ProgressHUD mProgressHUD;
        String errMsg = null;

        @Override
        protected Boolean doInBackground(String... arg0) {
            boolean ret = false;
            String authCode = arg0[0];
            CMcUserManager   mUserManager = mDataManager.getUserManager();
            try {
                // A McUserManagerException is caught on its own and leaves bError false. Such a
                // server-side rejection is therefore handled like a refused code, not like a
                // crash.
                ret = mUserManager.checkAuthShop(mCurrentShop.getStoreId(), authCode);
            } catch (CMcUserManager.McUserManagerException e) {
                ret = false;
                errMsg = e.getMessage();
            } catch (Exception e) {
                bError = true;
                errMsg = e.getMessage();
                e.printStackTrace();
            }

            return  ret;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling the HUD stops the task, removes the HUD and also closes this whole
            // activity, not just the dialog.
            cancel(true);
            mProgressHUD.dismiss();
            finish();
        }

        @Override
        protected void onPreExecute() {
            String msg = getString(R.string.checking);
            // The HUD is shown with this task as its cancel listener, which is how a user cancel
            // reaches onCancel above.
            mProgressHUD = ProgressHUD.show(DetailViewActivity.this, msg, true, true, this);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            // The HUD is dismissed before the cancel check, so it closes on every path.
            mProgressHUD.dismiss();
            // If this task was cancelled, we should get out of here..
            if (isCancelled()) return;
            if (ret) {
                pauseScroll();
                // The title in the current language picks which editor to open. For example, a
                // title containing HTML tags goes to RegisterContentActivity, while a plain or
                // empty title goes to MyCityUpdateShopActivity.
                boolean bContentFilter = false;
                String storeName = mCurrentShop.getTitle(mCurrentLang);
                if (storeName !=null && storeName.length() > 0) {
                    bContentFilter = CMcHelper.hasHTMLTags(storeName);
                }
                Intent intent;
                if (bContentFilter) {
                    intent = new Intent(getApplicationContext(), RegisterContentActivity.class);
                } else {
                    intent = new Intent(getApplicationContext(), MyCityUpdateShopActivity.class);
                }
                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity
                // instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // The shop reaches the editor through the data manager, not as an intent extra. It
                // is stored before launch so the value is in place when the editor starts.
                mDataManager.setParamData(mCurrentShop);

                storeUpdateResultLauncher.launch(intent);
            } else if (!ret && !bError) {
                sendRequestMail();
            } else {
                // Generic failure: show the exception message in a non-cancelable alert that only
                // closes through its OK button.
                AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                builder.setMessage(errMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                Dialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();
                // The button exists only after show(), which is why it is looked up and recolored
                // here rather than on the builder.
                Button posButton = ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE);
                if (posButton != null) {
                    posButton.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    }

    /**
     * Same auth check as ChangeStoreTask. On success it opens the add-event screen for this shop.
     * Unlike ChangeStoreTask, every false result, including a refused code, ends in the error
     * alert.
     */
    class AddEventTask extends AsyncTask<String, Void, Boolean> implements DialogInterface.OnCancelListener {
        boolean bError = false;
        ProgressHUD mProgressHUD;
        String errMsg = null;

        @Override
        protected Boolean doInBackground(String... arg0) {
            boolean ret = false;
            String authCode = arg0[0];
            CMcUserManager   mUserManager = mDataManager.getUserManager();
            try {
                // Only the auth check runs in the background. The event itself is created by the
                // launched screen.
                ret = mUserManager.checkAuthShop(mCurrentShop.getStoreId(), authCode);
            } catch (CMcUserManager.McUserManagerException e) {
                ret = false;
                errMsg = e.getMessage();
            } catch (Exception e) {
                bError = true;
                errMsg = e.getMessage();
                e.printStackTrace();
            }

            return  ret;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // As in the other tasks, cancelling also finishes the activity.
            cancel(true);
            mProgressHUD.dismiss();
            finish();
        }

        @Override
        protected void onPreExecute() {
            String msg = getString(R.string.checking);
            mProgressHUD = ProgressHUD.show(DetailViewActivity.this, msg, true, true, this);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            mProgressHUD.dismiss();
            // If this task was cancelled, we should get out of here..
            if (isCancelled()) return;
            if (ret) {
                Intent intent = new Intent(getApplicationContext(), MyCityAddEventActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The add-event screen gets only the store id. The event fields start empty there.
                intent.putExtra("shopId", mCurrentShop.getStoreId());
                eventAddResultLauncher.launch(intent);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                builder.setMessage(errMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                Dialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();
                Button posButton = ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE);
                if (posButton != null) {
                    posButton.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    }


    /**
     * Same auth flow as AddEventTask, but it opens the update-event screen prefilled with the
     * shop's current event.
     */
    class UpdateEventTask extends AsyncTask<String, Void, Boolean> implements DialogInterface.OnCancelListener {
        boolean bError = false;
        ProgressHUD mProgressHUD;
        String errMsg = null;

        @Override
        protected Boolean doInBackground(String... arg0) {
            boolean ret = false;
            String authCode = arg0[0];
            CMcUserManager   mUserManager = mDataManager.getUserManager();
            try {
                // The code passed to execute() is checked against the store id of mCurrentShop as
                // it is when the background thread runs.
                ret = mUserManager.checkAuthShop(mCurrentShop.getStoreId(), authCode);
            } catch (CMcUserManager.McUserManagerException e) {
                ret = false;
                errMsg = e.getMessage();
            } catch (Exception e) {
                bError = true;
                errMsg = e.getMessage();
                e.printStackTrace();
            }

            return  ret;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling stops the task, dismisses the HUD and finishes the activity.
            cancel(true);
            mProgressHUD.dismiss();
            finish();
        }

        @Override
        protected void onPreExecute() {
            String msg = getString(R.string.checking);
            mProgressHUD = ProgressHUD.show(DetailViewActivity.this, msg, true, true, this);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            // Dismissal comes first, so the HUD never outlives the task, whatever the result.
            mProgressHUD.dismiss();
            // If this task was cancelled, we should get out of here..
            if (isCancelled()) return;
            if (ret) {
                Intent intent = new Intent(getApplicationContext(), MyCityUpdateEventActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Event number, title and detail are read on the UI thread after the check, the
                // text ones in the current language, so the editor opens with the existing values.
                intent.putExtra("shopId", mCurrentShop.getStoreId());
                intent.putExtra("event_no", mCurrentShop.getEventNo());
                intent.putExtra("event_title", mCurrentShop.getEventTitle(mCurrentLang));
                intent.putExtra("event_detail", mCurrentShop.getEventDetail(mCurrentLang));

                eventUpdateResultLauncher.launch(intent);
            } else {
                // Any false result, whether a refused code or an exception, shows errMsg.
                AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                builder.setMessage(errMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                Dialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();
                Button posButton = ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE);
                if (posButton != null) {
                    posButton.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    }

    /**
     * Checks the auth code and, only if it passes, deletes the shop's personal ad in the same
     * background run. On success a confirmation dialog returns the shop id to the caller and
     * closes this screen.
     */
    class DeletePersonalAdTask extends AsyncTask<String, Void, Boolean> implements DialogInterface.OnCancelListener {
        boolean bError = false;
        ProgressHUD mProgressHUD;
        String errMsg = null;

        @Override
        protected Boolean doInBackground(String... arg0) {
            boolean ret = false;
            String authCode = arg0[0];
            CMcUserManager   mUserManager = mDataManager.getUserManager();
            try {
                // The short-circuit matters: when the code is refused, deletePersonalAd is never
                // called and ret stays false.
                ret = mUserManager.checkAuthShop(mCurrentShop.getStoreId(), authCode);
                if (ret) {
                    // ret now reflects the deletion's own result, so a valid code whose deletion
                    // returns false still reaches the error branch.
                    ret = mDataManager.deletePersonalAd(mCurrentShop);
                }
            } catch (CMcUserManager.McUserManagerException e) {
                ret = false;
                errMsg = e.getMessage();
            } catch (Exception e) {
                bError = true;
                errMsg = e.getMessage();
                e.printStackTrace();
            }

            return  ret;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling stops the task, removes the HUD and closes the screen, as in the other
            // tasks.
            cancel(true);
            mProgressHUD.dismiss();
            finish();
        }

        @Override
        protected void onPreExecute() {
            String msg = getString(R.string.checking);
            mProgressHUD = ProgressHUD.show(DetailViewActivity.this, msg, true, true, this);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            // The HUD closes before the cancel check, so it never stays on screen.
            mProgressHUD.dismiss();
            // If this task was cancelled, we should get out of here..
            if (isCancelled()) return;
            if (ret) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                builder.setTitle(R.string.app_name)
                        .setMessage(R.string.complete_delete)
                        .setIcon(R.drawable.icon_alert)
                        .setPositiveButton(getString(R.string.ok),(d, id) -> {
                            Intent intent = new Intent();
                            intent.putExtra("shop_seq_no", mCurrentShop.getStoreId());
                            setResult(RESULT_OK, intent);
                            finish();
                        });
                AlertDialog alert = builder.create();
                alert.show();
                Button posButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (posButton != null) {
                    posButton.setTextColor(getResources().getColor(R.color.positive_button_color));
                }

            } else {
                // Refused codes and failures alike end here, with a non-cancelable alert closed
                // through OK.
                AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                builder.setMessage(errMsg)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, (d, id) -> d.dismiss());

                Dialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();
                Button posButton = ((AlertDialog) alert).getButton(DialogInterface.BUTTON_POSITIVE);
                if (posButton != null) {
                    posButton.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    }

    // ======== Adapter Class ========
    private class PhotoPagerAdapter extends RecyclerView.Adapter {
        private ArrayList<CShopImage>           mShopImages;
        private Drawable                        mEmptyDrawable = null;

        public PhotoPagerAdapter(ArrayList<CShopImage> fragments) {
            mShopImages = fragments;
            // One placeholder is loaded up front and shared by every page while its remote image
            // is still loading.
            mEmptyDrawable = getResources().getDrawable(R.drawable.photo_placeholder);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.photo_item, parent, false);
            // Each page is inflated from photo_item. The holder looks up the PhotoView and
            // attaches the tap handler once, at creation.
            return new PhotoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Any failure while binding, such as a malformed URL, is caught and printed. The page
            // then keeps whatever it showed before.
            try {
                CShopImage  shopImage = mShopImages.get(position);
                PhotoViewHolder phOldHolder = (PhotoViewHolder)holder;
                if (shopImage != null) {
                    String downloadLink = shopImage.getImageDownloadPath();
                    // A link must be longer than one character to count as remote. For example, ""
                    // or a single character falls through to the local-path branch.
                    if (downloadLink != null && downloadLink.length() > 1) {
                        URL image_url = new URL(downloadLink);
                        String imageName = shopImage.getImageName();
                        phOldHolder.mPhotoView.setImageURL(image_url, imageName,
                                                true, mEmptyDrawable );
                    } else {
                        String localPath = shopImage.getImageFullPath();
                        if (localPath != null) {
                            // Local images are decoded through CMcHelper.resizeBitmap with 2048 as
                            // its bound. An image with neither a link nor a local path leaves the
                            // page unchanged.
                            Bitmap srcBitmap = CMcHelper.resizeBitmap(localPath, 2048);
                            phOldHolder.mPhotoView.setImageBitmap(srcBitmap);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // The page count is the size of the list given to the constructor.
            return mShopImages.size();
        }

        @Override
        public long getItemId(int position) {
            // Each page's id is the image's sequence number rather than its position.
            return (mShopImages.get(position)).getImageSeqNo();
        }


        /**
         * Holds a page's PhotoView. Its click handler decides, from the image type at the pager's
         * current position, whether a tap plays a video or opens the full-screen viewer.
         */
        private class PhotoViewHolder extends RecyclerView.ViewHolder {
            PhotoView mPhotoView;

            public PhotoViewHolder(View itemView) {
                super(itemView);
                mPhotoView = itemView.findViewById(R.id.photoview);
                mPhotoView.setOnClickListener(v -> {
                    // Gallery scrolling is paused before any screen is opened or any handling
                    // starts.
                    pauseScroll();
                    int itemPos = 0;
                    if (mGalleryReference != null) {
                        ViewPager2 viewPager2 = mGalleryReference.get();
                        // The tapped image is taken from the pager's current item rather than from
                        // this holder's adapter position.
                        itemPos = viewPager2.getCurrentItem();
                    }
                    CShopImage shopImage = mCurrentShop.getImages().get(itemPos);
                    // Type 10 images are recorded with the ad manager under their sequence number
                    // before the normal tap handling continues. The type 100 check below still
                    // runs independently.
                    if (shopImage.getImageType() == 10) {
                        mAdManager.addItem(shopImage.getImageSeqNo(), "C");
                    }
                    // Type 100 pages open the video player. Every other type opens the full-screen
                    // photo viewer.
                    if (shopImage.getImageType() == 100) {
                        String videoID = "";
                        String videoLink = mCurrentShop.getVideoLink();
                        // An empty video link falls back to the shop website, kept only when
                        // CMcHelper accepts it as a video link. For example, an empty link and an
                        // invalid website leave "" and the tap does nothing.
                        if (videoLink.length() < 1) {
                            videoLink = mCurrentShop.getWebSite();
                            if (!CMcHelper.isValidVideoLink(videoLink)) videoLink = "";
                        }
                        if (videoLink.length() > 1) {
                            Intent intent = new Intent(getApplicationContext(), MyCityYoutubePlayerActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // Only the video id pulled from the link is passed to the player, not
                            // the full URL.
                            videoID = CMcHelper.extractVideoIdFromUrl(videoLink);
                            intent.putExtra("video_id", videoID);
                            startActivity(intent);
                        }
                    } else {
                        Intent intent = new Intent(getApplicationContext(), MyCityPhotoFullActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        // Collects the names of images that have one, skipping null or empty
                        // names. The list can therefore be shorter than the image list passed
                        // alongside it.
                        ArrayList<String> fileList = new ArrayList<String>();
                        for (CShopImage shopImage_ : mCurrentShop.getImages()) {
                            String local_image = shopImage_.getImageName();
                            if (local_image != null && local_image.length() > 0)
                                fileList.add(local_image);
                        }
                        String store_name = mCurrentShop.getName(mCurrentLang);
                        intent.putExtra("title", store_name);
                        intent.putExtra("shopimages", mCurrentShop.getImages());
                        intent.putExtra("imageArray", fileList);
                        // The tapped index lets the viewer open on the same image that was shown
                        // in the gallery.
                        intent.putExtra("position_image", itemPos);
                        startActivity(intent);
                    }
                });
            }
        }
    }
}
