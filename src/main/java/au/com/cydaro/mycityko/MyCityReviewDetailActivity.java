/*
 * Shows one user review passed in through the launching Intent and lets the viewer act on it
 * according to who they are. The review's author can edit its comment and star rating or delete
 * it; another logged-in user can send the author a note; any viewer can block or unblock the
 * author and report or un-report the review from the options menu. Network work runs in AsyncTask
 * subclasses or through mDataManager with mThreadUGCHandler, and results come back to the main
 * thread. Server-side changes end by setting RESULT_OK, and edits or deletes also send a local
 * "update_user_review_action" broadcast so earlier screens can refresh.
 */
package au.com.cydaro.mycityko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.com.cydaro.mycity.datamodel.CCategory;
import au.com.cydaro.mycity.datamodel.CNote;
import au.com.cydaro.mycity.datamodel.CReview;
import au.com.cydaro.mycity.datamodel.CReviewResult;
import au.com.cydaro.mycity.datamodel.CUGCRestrictedData;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.PhotoView;
import au.com.cydaro.mycity.widget.ProgressHUD;

import java.net.URL;

/**
 * Activity for a single review, built around mCurrentReview, which onCreate reads once from the
 * Intent and every other method then reads. It also listens to its own rating bar, but only when
 * the viewer owns the review.
 */
public class MyCityReviewDetailActivity extends BaseFragmentActivity 
        implements RatingBar.OnRatingBarChangeListener
{
	/**
	 * Built in onCreate on the main looper, so handleMessage may touch views directly. Passed to
	 * mDataManager.doReportContent, which posts its outcome as Message.what.
	 */
	private Handler mThreadUGCHandler;                       //-- Handler for the UGC report thread
	
    /**
     * HUD for the report flow only. The AsyncTask inner classes declare their own mProgressHUD
     * field, which hides this one inside them.
     */
    private ProgressHUD mProgressHUD;	
	/**
	 * Index of the chosen report reason, 0 to 8 to match the nine entries built in
	 * selectReportType. Set to 0 in onCreate and changed only when the user taps an entry in the
	 * report dialog.
	 */
	private int mSelectedReportType;

    /**
     * Shared data manager obtained in onCreate. It provides the user manager, category lookup, UGC
     * block and report state, and date formatting.
     */
    private CMcDataManager mDataManager;
    /**
     * The review on screen, deserialized from the "review" Intent extra. The modify button writes
     * the new comment and rate into this same object before sending it to the server.
     */
    private CReview mCurrentReview;	
    
    /**
     * Set by updateUserProfileImage every time it runs, so it always refers to the current
     * layout's profile image view.
     */
    private PhotoView mUserPhotoView;
    private CMcUserManager mUserManager;
    
    /**
     * Rating to send when the owner taps modify. It starts at the review's stored rate and is
     * changed only by onRatingChanged, which is attached only for the owner's own rateable review.
     */
    private float mUserRating;
    
    /**
     * Sets up the layout once and picks one of two bottom bars by viewer role. A logged-in viewer
     * who is not the author gets a note reply bar. The logged-in author gets the modify and delete
     * bar. Anyone not logged in gets neither.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.detail_user_cmt_review);
        // Everything after the layout is set sits in this try. Any exception, such as a missing
        // "review" extra causing a NullPointerException at getUserName, closes the screen in the
        // catch below.
        try {
            //-- create an action bar to use Material design
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if(toolbar != null) {
                setSupportActionBar(toolbar);
            }
            //-- get action bar
            ActionBar actionBar = getSupportActionBar();
            //-- set display options
            if (actionBar != null) {
                // DISPLAY_SHOW_CUSTOM alone replaces the default title area, so setCustomTitle and
                // setCustomImageButton below supply the visible bar content.
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            }
        
        // Assigns mDataManager and mUserManager in one statement. Both must be set before the
        // handler, ownership check and menu code use them.
        mUserManager = (mDataManager = CMcDataManager.getInstance(getApplicationContext())).getUserManager();
    
        mSelectedReportType = 0;
        
        Intent inIntent = getIntent();        
    
        // No null check here. A missing extra fails at the first use of mCurrentReview and is
        // handled by the outer catch.
        mCurrentReview = (CReview)inIntent.getSerializableExtra("review");
       
        String titleText = inIntent.getStringExtra("title");
        
        // The custom title is set only for a non-empty "title" extra; otherwise whatever the
        // layout shows stays.
        if (titleText != null && titleText.length() > 0){
            setCustomTitle(titleText);
        }

        ImageButton btnBack = setCustomImageButton(R.drawable.btnback, false);
        if (btnBack != null){
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    
                    // Returns RESULT_OK with no data Intent. Unlike the update and delete paths,
                    // the caller gets no star or count values from a plain back press.
                    setResult(Activity.RESULT_OK, null);
                    
                    finish();
                }
            });
        }
        
        // Only two what codes matter. Both -1 and 3 dismiss the report HUD, but only 3 goes on to
        // refresh the screen and show the confirmation. Any other code leaves the HUD showing.
        mThreadUGCHandler = new Handler(Looper.getMainLooper()){
            
            @Override
            public void handleMessage(Message inputMessage){
                if (isDestroyed()) {
                    return;
                }
                
                //-- 3: report work done
                if (inputMessage.what == -1 || 
                        inputMessage.what == 3){
                    
                    if (mProgressHUD != null){
                        
                        mProgressHUD.dismiss();
                    }
                }
                
                if (inputMessage.what != -1){
                    
                    if (inputMessage.what == 3){
                       
                        // The user id is read again at this point rather than captured earlier, so
                        // the ownership check in updateOptionMenuAndReviewText uses the login
                        // state when the report finishes.
                        String userId = mUserManager.getCurrentUserId();
                        
                        updateOptionMenuAndReviewText(userId);
                        
                        // The result message fills the ugc_report_result format with the
                        // ugc_report_comment string as its single argument.
                        String msg = String.format(getString(R.string.ugc_report_result), 
                                getString(R.string.ugc_report_comment));
                        
                        AlertDialog.Builder builder = new AlertDialog.Builder(MyCityReviewDetailActivity.this);
                        builder.setTitle(getString(R.string.app_name))
                        .setMessage(msg)
                        .setIcon(R.drawable.icon_alert)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int id) 
                            {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog dlg = builder.create();
                        dlg.show();
                        
                        // getButton returns a button only after show() has built the dialog views,
                        // which is why the colour is applied after dlg.show(). The same order is
                        // used for every dialog in this class.
                        Button btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (btn != null){
                            int dark_color = getResources().getColor(R.color.positive_button_color);
                            btn.setTextColor(dark_color);
                        }
                    }              
                }
            }
        };

        TextView tvUserId = (TextView)findViewById(R.id.userid);
        tvUserId.setText(mCurrentReview.getUserName());
        
        //-- show review date
        final TextView tvReviewDate = (TextView)findViewById(R.id.review_date);
        tvReviewDate.setText(getReviewDate(mCurrentReview.getReviewDate()));
        
        // Default used when the review's category is not found. Only the value 2 changes behaviour
        // below.
        int rateCommentType = 10;
        
        boolean bOwnReview = false;
        String userId = mUserManager.getCurrentUserId();
        // isLoggedIn is tested first, so the && short-circuits and the id comparison is never
        // reached for a logged-out viewer. The comparison ignores case.
        if (mUserManager.isLoggedIn() && 
        		userId.equalsIgnoreCase(mCurrentReview.getUserId())){
        	
        	bOwnReview = true;
        }
        
        // The category supplies the rate/comment type. A null category keeps the default of 10,
        // which counts as a rateable category.
        CCategory currentCategory = mDataManager.getCategory(mCurrentReview.getCategoryId());
        if (currentCategory != null){
        	
        	rateCommentType = currentCategory.getRateCommentType();
        }
        
        RatingBar ratingBar = (RatingBar)findViewById(R.id.review_ratingBar);
        if (ratingBar != null){
        	
        	mUserRating = mCurrentReview.getRate();
        	
            ratingBar.setRating(mUserRating);
            
            //-- type 2: comment only, no rating
            if (bOwnReview == true && rateCommentType != 2){
            	
            	ratingBar.setOnRatingBarChangeListener(this);
            }
            else{
            	
            	ratingBar.setOnRatingBarChangeListener(null);
            	// setIsIndicator makes the bar display-only, so taps by non-owners cannot change
            	// the shown rating.
            	ratingBar.setIsIndicator(true);
            	
            	if (rateCommentType == 2){
            		ratingBar.setVisibility(View.GONE);
            	}
            }            
        }
        
        int nReviewCount = mCurrentReview.getReviewCount();
        
        // The plural string is used only above one. Example: 1 gives "1 " plus ReviewText_En, 3
        // gives "3 " plus ReviewsText_En, and 0 also takes the singular text.
        String strReviewCount = String.format("%d %s", 
                nReviewCount, (nReviewCount > 1? 
                        getString(R.string.ReviewsText_En) : 
                            getString(R.string.ReviewText_En)));
        
        TextView tvReviewCount = (TextView)findViewById(R.id.review_count);
        tvReviewCount.setText(strReviewCount);

        // Passing bOwnReview puts the comment into the editable field for the owner and into the
        // read-only text view for everyone else.
        updateReviewText(bOwnReview);
                
        CMcUserManager userMgr = mDataManager.getUserManager();
        
        // Reply bar path: a logged-in viewer looking at someone else's review.
        if (userMgr.isLoggedIn() == true && bOwnReview == false){
            
            EditText editText = (EditText)findViewById(R.id.note_reply_text);
            
            editText.addTextChangedListener(new TextWatcher() {
                
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                    
                    try {

                        Button btn = (Button)findViewById(R.id.btn_note_add);

                        // Keeps the send button's enabled state in step with the field. It is
                        // enabled exactly while the field holds at least one character, and any
                        // lookup failure is only logged.
                        btn.setEnabled(s.length() > 0);
                    }
                    catch (Exception e) {
     
                        e.printStackTrace();
                    }
                }
            });
            
            Button btnAddNote = (Button)findViewById(R.id.btn_note_add);
            
            if (btnAddNote != null){
                
                // The button starts disabled, because afterTextChanged runs only after the first
                // edit.
                btnAddNote.setEnabled(false);
                
                btnAddNote.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        
                        try {
                            
                            String srcStr = getString(R.string.sendnote_confirm);
                            
                            // The review author's id is both the note recipient and the value
                            // placed into the sendnote_confirm format string.
                            String userId = mCurrentReview.getUserId();
                            
                            String msg = String.format(srcStr, userId);
                            
                            AlertDialog.Builder builder = new AlertDialog.Builder(MyCityReviewDetailActivity.this);
                            builder.setTitle(getString(R.string.app_name));
                            builder.setCancelable(true);
                            builder.setMessage(msg).setIcon(R.drawable.icon_alert)
                                    .setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {

                                                    // The text is read again when OK is pressed, so
                                                    // edits made while the dialog was open are not lost.
                                                    EditText editText = (EditText) findViewById(R.id.note_reply_text);

                                                    String noteText = null;

                                                    if (editText != null) {

                                                        noteText = editText.getText().toString();
                                                    }

                                                    // A note is built only for non-empty text. If the
                                                    // field is empty or missing, OK just closes the
                                                    // dialog and sends nothing.
                                                    if (noteText != null && !(noteText != null && noteText.length() < 1)) {

                                                        CNote sendNote = new CNote();

                                                        sendNote.setUserId(mCurrentReview.getUserId());
                                                        sendNote.setNoteText(noteText);

                                                        // A fresh task is created for each send, because an
                                                        // AsyncTask instance can be executed only once.
                                                        SendNoteTask sendTask = new SendNoteTask();

                                                        sendTask.execute(sendNote);
                                                    }
                                                }
                                            });
                            builder.setNegativeButton(getString(R.string.no), 
                                    new DialogInterface.OnClickListener() 
                            {
                                public void onClick(DialogInterface dialog, int id) 
                                {
                                    dialog.dismiss();
                                }
                            });
                            final AlertDialog dlg = builder.create();
                            dlg.show();
                            
                            Button btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                            if (btn != null){
                                int dark_color = getResources().getColor(R.color.positive_button_color);
                                btn.setTextColor(dark_color);
                            }
                        }
                        catch (Exception e) {

                            e.printStackTrace();
                        }                        
                    }
                });
            }
        }
        else{
            
            // Covers logged-out viewers and the author. The reply bar is hidden in both cases, and
            // the modify bar is shown below only for the logged-in author.
            LinearLayout parentLayout = (LinearLayout)findViewById(R.id.bottom_layout);
            
            if (parentLayout != null){
                
                parentLayout.setVisibility(View.GONE);
            }  
            
            if (userMgr.isLoggedIn() && bOwnReview){
                
                LinearLayout modifyLayout = (LinearLayout)findViewById(R.id.bottom_modify_layout);
                
                if (modifyLayout != null){
                    
                    modifyLayout.setVisibility(View.VISIBLE);
                }  
                
                Button btnDelete = (Button)findViewById(R.id.btn_delete);
                if (btnDelete != null){
                    
                    btnDelete.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            
                            AlertDialog.Builder builder = new AlertDialog.Builder(MyCityReviewDetailActivity.this);
                            builder.setCancelable(true);
                            // Deletion starts only from the "yes" button. The negative button and
                            // cancelling just close the confirmation.
                            builder.setPositiveButton(
                                    getString(R.string.yes),
                                    new DialogInterface.OnClickListener() 
                            {
                                public void onClick(DialogInterface dialog, int id) 
                                {
                                    // The whole review object is passed to the task. On success
                                    // the task broadcasts the new totals and finishes the
                                    // activity.
                                    DeleteReviewTask task = new DeleteReviewTask();
                                    task.execute(mCurrentReview);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.no), 
                                    new DialogInterface.OnClickListener() 
                            {
                                public void onClick(DialogInterface dialog, int id) 
                                {
                                    dialog.dismiss();
                                }
                            });
                            builder.setMessage(getString(R.string.confirm_delete));
                            
                            AlertDialog dlg = builder.create();
                            dlg.show();
                            
                            Button btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                            if (btn != null){
                                int dark_color = getResources().getColor(R.color.positive_button_color);
                                btn.setTextColor(dark_color);
                            }
                        }
                    });
                }
                
                Button btnModify = (Button)findViewById(R.id.btn_modify);
                if (btnModify != null){
                    
                    btnModify.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            
                            // Both views must exist before anything is sent. The comment is taken
                            // from the edit text and the rating from mUserRating, not read from
                            // the bar at this moment.
                            EditText text = (EditText)findViewById(R.id.cmt_review_edittext);
                            RatingBar ratingBar = (RatingBar)findViewById(R.id.review_ratingBar);
                            
                            if (text != null && ratingBar != null){
                                
                                text.setVisibility(View.VISIBLE);
                                
                                TextView tv = (TextView)findViewById(R.id.cmt_review_textview);
                                if (tv != null){
                                    
                                    tv.setVisibility(View.GONE);
                                }

                                String comment = text.getText().toString();
                                
                                // The in-memory review is changed before the server call, so it
                                // keeps the edited values even if UpdateReviewTask gets null back
                                // and the screen stays open.
                                mCurrentReview.setComment(comment);
                                mCurrentReview.setRate(mUserRating);
                                
                                UpdateReviewTask task = new UpdateReviewTask();
                                
                                task.execute(mCurrentReview);
                            }
                        }
                    });
                }
            }
        }
        }
        catch(Exception e){
            // Logs the exception and closes the activity, so a half-initialised screen is never
            // left showing.
            e.printStackTrace();
            finish();
        }
    }
	
    /**
     * Registered only for the owner's rateable review, so mUserRating changes only there. The
     * value is used later by the modify button.
     */
    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) 
    {
        mUserRating = rating;
        
        Log.d("Rating", String.format("UserRating: %f", rating));
    }
    
    /**
     * Builds the overflow menu from the current block and report state. invalidateOptionsMenu in
     * updateOptionMenuAndReviewText makes it run again, so the menu item visibility matches the
     * data manager after each change.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        try {
            
            //-- Use XML Layout to add menu items
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.more_ugc_actions, menu);
            
            MenuItem block = menu.findItem(R.id.action_user_block);
            MenuItem unBlock = menu.findItem(R.id.action_user_unblock);
            
            MenuItem report = menu.findItem(R.id.action_ugc_report);
            MenuItem unReport = menu.findItem(R.id.action_ugc_un_report);
            
            // Un-report starts hidden and is then set again from the stored report state further
            // down.
            if (unReport != null){
                unReport.setVisible(false);
            }
            
            // The lookup key is this review's sequence number, the viewer's id when one exists,
            // and the review author as the blocked user. The same three fields are built again in
            // onOptionsItemSelected.
            CUGCRestrictedData r_data = new CUGCRestrictedData();      
            r_data.setReviewSeqno(mCurrentReview.getReviewSeqno());
            
            String userId = mUserManager.getCurrentUserId();
            
            if (userId != null && userId.length() > 0){

                r_data.setUserId(userId);
            }
            
            r_data.setBlockedUserId(mCurrentReview.getUserId());
            
            // Exactly one item of each pair is visible at a time. Example: if the author is
            // already blocked, "unblock" shows and "block" is hidden.
            boolean bBlocked = mDataManager.isBlockedUserIdUGC(r_data);
            
            block.setVisible(!bBlocked);
            
            unBlock.setVisible(bBlocked);
            
            boolean bReported = mDataManager.isReportedUGC(r_data);
            
            report.setVisible(!bReported);
            
            unReport.setVisible(bReported);
        }
        catch (Exception e) {

            // If building the menu fails, the error is only logged and the inflated items keep
            // whatever visibility they had reached.
            e.printStackTrace();
        }
        
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Handles the four UGC menu items. Blocking asks for confirmation; unblocking and un-reporting
     * act at once; reporting opens the reason picker. Each completed change refreshes the text,
     * image, menu and activity result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        try {
            
            String userId = mUserManager.getCurrentUserId();
            
            // Handle all the buttons of action menu
            final int id = item.getItemId();
            if (id == R.id.action_user_block || id == R.id.action_user_unblock){
                
                CUGCRestrictedData r_data = new CUGCRestrictedData();  
                
                r_data.setReviewSeqno(mCurrentReview.getReviewSeqno());
               
                if (userId != null && userId.length() > 0){

                    r_data.setUserId(userId);
                }
                
                r_data.setBlockedUserId(mCurrentReview.getUserId());
                
                // Only blocking asks for confirmation. The block is saved, and the screen
                // refreshed, only from the positive button.
                if (id == R.id.action_user_block){
                    
                    String msg = String.format(getString(R.string.ugc_block_user_info), 
                            getString(R.string.ugc_report_comment));
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.ugc_block_title))
                    .setMessage(msg)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ugc_do_block, new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) 
                        {
                            // r_data and userId are used from the enclosing method inside this
                            // listener. The refresh that follows re-renders the comment, which may
                            // now show the blocked status text in gray.
                            mDataManager.blockUserIdUGC(r_data);
                            
                            updateOptionMenuAndReviewText(userId);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id) 
                        {
                            dialog.cancel();
                        }
                    });
  
                    AlertDialog dlg = builder.create();
                    dlg.show();
                    
                    Button btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (btn != null){
                        int dark_color = getResources().getColor(R.color.positive_button_color);
                        btn.setTextColor(dark_color);
                    }
                }
                else if (id == R.id.action_user_unblock){
                    
                    // Unblocking needs no confirmation. The change is applied and the screen
                    // refreshed at once.
                    mDataManager.unBlockUserIdUGC(r_data);
                    
                    updateOptionMenuAndReviewText(userId);  
                }               
            }
            else if (id == R.id.action_ugc_report){
                
                // Reporting needs a reason, so it goes through the choice dialog and finishes
                // asynchronously through mThreadUGCHandler.
                selectReportType();
            }
            else if (id == R.id.action_ugc_un_report){
                
                CUGCRestrictedData r_data = new CUGCRestrictedData();  
                r_data.setReviewSeqno(mCurrentReview.getReviewSeqno());
               
                if (userId != null && userId.length() > 0){

                    r_data.setUserId(userId);
                }
                
                r_data.setBlockedUserId(mCurrentReview.getUserId());
                // Un-reporting sends the same key as blocking, with the reported flag set as well.
                r_data.setReported(true);
                
                mDataManager.unReportUGC(r_data);
                
                updateOptionMenuAndReviewText(userId); 
            }
        }
        catch (Exception e) {

            e.printStackTrace();
        }
        
        // Always passes the item on to the base class, even for items handled above.
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Refreshes the screen after a block, unblock, report or un-report. It works out ownership
     * again, re-renders the comment and photo, asks the system to rebuild the menu, and sets
     * RESULT_OK. A null userId counts as not the owner.
     */
    private void updateOptionMenuAndReviewText(String userId){
        
        boolean bOwnReview = false;
        
        if (mUserManager.isLoggedIn() && userId != null && 
                userId.equalsIgnoreCase(mCurrentReview.getUserId())){
            
            bOwnReview = true;
        }
        
        updateReviewText(bOwnReview);
        
        invalidateOptionsMenu();
        
        // RESULT_OK is set without finishing, so the caller sees a change when the user later
        // leaves by any route.
        setResult(Activity.RESULT_OK, null);        
    }
    
    /**
     * Shows the author's picture, or the placeholder when bBlocked is true or the review has no
     * picture name. A cached bitmap is used first; otherwise PhotoView loads it from the review's
     * picture server URL.
     */
    private void updateUserProfileImage(boolean bBlocked){
        
        mUserPhotoView = (PhotoView)findViewById(R.id.user_profile_image);
        
        if (mUserPhotoView != null){
            
            mUserPhotoView.setRoundedCorner(true);
            mUserPhotoView.setErrorImageResourceID(R.drawable.profile_icon);
            
            try {
                
                Bitmap placeHolderBmp = BitmapFactory.decodeResource(
                        getResources(), R.drawable.profile_icon);
                if (placeHolderBmp != null){       
                    
                    // The placeholder bitmap is decoded and rounded on every call, even when the
                    // real picture is used instead.
                    placeHolderBmp = CMcHelper.getRoundedBitmap(placeHolderBmp);
                }
                
                String userPicName = mCurrentReview.getUserPictureName();
                
                if (userPicName != null && userPicName.length() > 0 && bBlocked == false){
                    
                    Bitmap dstBmp = CMcHelper.getCachedBitmap(this, userPicName);
                    
                    if (dstBmp == null){
                        
                        // A malformed picture server address throws here and is caught below. In
                        // that case the view keeps whatever image it had.
                        URL dst = new URL(mCurrentReview.getPictureServer());
                        
                        mUserPhotoView.setImageURL(dst, userPicName, true, 
                                getResources().getDrawable(R.drawable.profile_icon));
                    }
                    else{
                        
                        mUserPhotoView.setImageBitmap(dstBmp);
                    }
                }
                else{
                    
                    if (placeHolderBmp != null){
                        
                        mUserPhotoView.setImageBitmap(placeHolderBmp);
                    }
                }
            }
            catch (Exception e) {
               
                e.printStackTrace();
            }            
        }
    }
    
    /**
     * Shows a single-choice list of nine report reasons, where the tapped index becomes
     * mSelectedReportType. The positive button then starts the report using that index.
     */
    private void selectReportType(){
        
        String[] types = new String[9];
        
        types[0] = getString(R.string.ugc_report_type1);
        types[1] = getString(R.string.ugc_report_type2);
        types[2] = getString(R.string.ugc_report_type3);
        types[3] = getString(R.string.ugc_report_type4);
        types[4] = getString(R.string.ugc_report_type5);
        types[5] = getString(R.string.ugc_report_type6);
        types[6] = getString(R.string.ugc_report_type7);
        types[7] = getString(R.string.ugc_report_type8);
        types[8] = getString(R.string.ugc_report_type9);
        
        String title = getString(R.string.ugc_report_title);
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
       
        // Item 0 is shown as checked. mSelectedReportType changes only when the user taps an item,
        // so pressing report without tapping sends the value it already holds.
        builder.setSingleChoiceItems(types, 0, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
                mSelectedReportType = whichButton;
            }
        });
        
        builder.setPositiveButton(
                getString(R.string.ugc_do_report),
                new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
                // Nothing is checked here; doReportContent does the work and shows its own
                // progress HUD.
                doReportContent();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), 
                new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int whichButton) 
            {
                dialog.dismiss();
            }
        });
        
        final AlertDialog dlg = builder.create();
        dlg.show();
        
        Button btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
        if (btn != null){
            int dark_color = getResources().getColor(R.color.positive_button_color);
            btn.setTextColor(dark_color);
        }
    }
    
    /**
     * Starts the report on mDataManager with the review's author, category, sequence number and
     * chosen reason. The HUD stays up until mThreadUGCHandler gets what -1 or 3, or until this
     * method's catch dismisses it after a synchronous failure.
     */
    private void doReportContent(){
        
        try {

            if (mThreadUGCHandler != null){
                
                mProgressHUD = ProgressHUD.show(this, getString(R.string.progress), true, true, null);
                
                // Argument order: reported user id, category id, the literal 0, review sequence
                // number, then reason index.
                mDataManager.doReportContent(mThreadUGCHandler, mCurrentReview.getUserId(), 
                        mCurrentReview.getCategoryId(), 0, mCurrentReview.getReviewSeqno(), 
                        mSelectedReportType);
            }
        }
        catch (Exception e) {

            e.printStackTrace();
            
            if (mProgressHUD != null) {

                mProgressHUD.dismiss();
            }
        }          
    }
    
    /**
     * Keeps only the text before the first space and passes it to getBetweenDates. Example: "day
     * time" becomes "day", while a value with no space is passed through whole. A null date gives
     * the empty string.
     */
    private String getReviewDate(String reviewDate){
        
        String dstDate = "";
        
        if (reviewDate != null){
            
            String[] tokens = reviewDate.split(" ", 2);
            
            reviewDate = (tokens.length == 2? tokens[0].toString() : reviewDate);
            
            dstDate = mDataManager.getBetweenDates(reviewDate, false);
        }
        
        return dstDate;
    }
    
    /**
     * Puts the comment into the edit text when bCanModify is true and into the read-only text view
     * otherwise, hiding the other view. It also greys blocked or reported comments and refreshes
     * the profile image to match.
     */
    private void updateReviewText(boolean bCanModify){
        
        EditText text = (EditText)findViewById(R.id.cmt_review_edittext);
        TextView tv = (TextView)findViewById(R.id.cmt_review_textview);
        
        int textColor = getResources().getColor(R.color.black);
        
        // The comment comes through the data manager, which can return a status string in place of
        // the text. Matching either status string, ignoring case, marks the review as blocked for
        // colour and picture.
        String comment = mCurrentReview.getComment(mDataManager);
        
        //-- blocked or reported reviews are shown in gray with the placeholder picture
        boolean bBlocked = false;
        if (comment.equalsIgnoreCase(getString(R.string.ugc_review_blocked_status)) || 
                comment.equalsIgnoreCase(getString(R.string.ugc_review_reported_status))){
            
            textColor = getResources().getColor(R.color.detail_gray_text_color);
            bBlocked = true;
        }
        
        tv.setTextColor(textColor);
        
        updateUserProfileImage(bBlocked);
        
        if (bCanModify == false){
            
            if (tv != null){
                
                tv.setVisibility(View.VISIBLE);
                tv.setText(comment);
            }
            
            if (text != null){
                
                text.setVisibility(View.GONE);
            }
        }
        else{
            
            if (text != null){
                
                text.setVisibility(View.VISIBLE);
                text.setText(comment);
            }
            
            if (tv != null){
                
                tv.setVisibility(View.GONE);
            }
        }
    }
    	
    /**
     * Deletes the review off the main thread with a HUD showing. On success it broadcasts the
     * updated totals, returns them as the result Intent and closes the screen.
     */
    class DeleteReviewTask extends AsyncTask<CReview, Void, CReviewResult>
    {
        ProgressHUD mProgressHUD;

        @Override
        protected CReviewResult doInBackground(CReview... params) 
        {
            try
            {
                CReview cmtReview = params[0];

                // Any exception is turned into a null result, which onPostExecute treats as
                // failure.
                CReviewResult rc_value = mUserManager.deleteReviewItem(cmtReview);

                return rc_value;
            }
            catch(Exception e)
            {
                return null;
            }
        }

        protected void onPreExecute() 
        {
            // getString and the activity context come from the enclosing activity. The HUD is
            // stored in the task's own field so onPostExecute dismisses this one.
            mProgressHUD = ProgressHUD.show(MyCityReviewDetailActivity.this, getString(R.string.progress), true, true, null);

            super.onPreExecute();
        }

        protected void onPostExecute(CReviewResult ret) 
        {
            if (mProgressHUD != null){

                mProgressHUD.dismiss();
            }

            // A null result only removes the HUD, and the user stays on the screen with no
            // message.
            if (ret != null){
                //-- notify to update
                Intent broadcastIntent = new Intent("update_user_review_action");
                // "star" and "r_cnt" carry the result's value and review count. The same Intent
                // goes to local broadcast receivers and to setResult.
                broadcastIntent.putExtra("star", ret.getValue());
                broadcastIntent.putExtra("r_cnt", ret.getReviewCount());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                setResult(Activity.RESULT_OK, broadcastIntent);

                //-- finish current activity
                finish();
            }
        }
    }

    /**
     * Same flow as DeleteReviewTask, but it saves the changed comment and rating through
     * updateReviewItem. It runs on mCurrentReview after the modify button has already written the
     * new values into it.
     */
    class UpdateReviewTask extends AsyncTask<CReview, Void, CReviewResult>
    {
        ProgressHUD mProgressHUD;

        @Override
        protected CReviewResult doInBackground(CReview... params) 
        {
            try
            {
                CReview updateItem = params[0];

                CReviewResult rc_value = mUserManager.updateReviewItem(updateItem);

                return rc_value;
            }
            catch(Exception e)
            {
                // Failure gives null, which leaves the screen open with no message, while
                // mCurrentReview still holds the edited values.
                return null;
            }
        }

        protected void onPreExecute() 
        {
            mProgressHUD = ProgressHUD.show(MyCityReviewDetailActivity.this, getString(R.string.progress), true, true, null);

            super.onPreExecute();
        }

        protected void onPostExecute(CReviewResult ret) 
        {
            if (mProgressHUD != null){

                mProgressHUD.dismiss();
            }

            // Success sends the same "update_user_review_action" broadcast and result as a delete,
            // then closes the screen.
            if (ret != null){
                //-- notify to update
                Intent broadcastIntent = new Intent("update_user_review_action");
                broadcastIntent.putExtra("star", ret.getValue());
                broadcastIntent.putExtra("r_cnt", ret.getReviewCount());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
                setResult(Activity.RESULT_OK, broadcastIntent);

                //-- finish current activity
                finish();
            }
        }
    }

    /**
     * Sends a note to the review's author. It is also the cancel listener of its own HUD, so
     * cancelling the HUD stops the task and closes the activity.
     */
    class SendNoteTask extends AsyncTask<CNote, Void, Boolean> 
    implements DialogInterface.OnCancelListener
    {
        ProgressHUD mProgressHUD;

        @Override
        protected Boolean doInBackground(CNote... params) 
        {
            try
            {
                CNote noteInfo = params[0];
                // The note's user id is the recipient, set from the review author in the send
                // button handler.
                boolean result = mUserManager.sendNote(noteInfo.getUserId(), noteInfo.getNoteText());

                return result;
            }
            catch(Exception e)
            {
                // Exceptions count as a failed send and lead to the connection-failure dialog.
                return false;
            }
        }

        /**
         * Runs when the cancellable HUD is dismissed by the user. cancel(true) requests an
         * interrupt, and finish() leaves the screen whatever the send's outcome.
         */
        @Override
        public void onCancel(DialogInterface dialog){

            this.cancel(true);

            if (mProgressHUD != null){

                mProgressHUD.dismiss();
            }

            finish();
        }

        protected void onPreExecute() 
        {
            // Passing this as the listener is what links HUD cancellation to onCancel above.
            mProgressHUD = ProgressHUD.show(MyCityReviewDetailActivity.this, 
                    getString(R.string.LableText_Sending), true, true, this);

            super.onPreExecute();
        }

        protected void onPostExecute(Boolean ret) 
        {
            // Handles a completion that arrives after the task was cancelled: it removes the HUD
            // and returns without showing a result dialog.
            if (isCancelled() == true){

                if (mProgressHUD != null){
                    mProgressHUD.dismiss();

                    return;
                }
            }

            if (mProgressHUD != null){
                mProgressHUD.dismiss();
            }

            AlertDialog.Builder builder;

            // A true result shows the success dialog, whose OK closes the activity. False or null
            // shows the connection-failure dialog, whose OK only dismisses it so the user can try
            // again.
            if (ret != null && ret.booleanValue() == true){
                builder = new AlertDialog.Builder(MyCityReviewDetailActivity.this);
                builder.setTitle(getString(R.string.app_name));
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.sendnote_success))
                .setIcon(R.drawable.icon_alert)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id) 
                    {                     
                        finish();
                    }
                });
            }
            else{
                builder = new AlertDialog.Builder(MyCityReviewDetailActivity.this);
                builder.setTitle(getString(R.string.app_name));
                builder.setCancelable(true);
                builder.setMessage(getString(R.string.error_connect_fail))
                .setIcon(R.drawable.icon_alert)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id) 
                    {                     
                        dialog.dismiss();
                    }
                });
            }

            final AlertDialog dlg = builder.create();
            dlg.show();

            Button btn = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
            if (btn != null){
                int dark_color = getResources().getColor(R.color.positive_button_color);
                btn.setTextColor(dark_color);
            }               
        }
    }
    
}
