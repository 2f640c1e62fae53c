/*
 * Shows the user's profile screen as a RecyclerView list whose rows depend on the login state.
 * Logged-in users get a header row with picture, name and location, then counted rows, action rows
 * and logout; logged-out users get login, register and settings rows. updateView picks the item
 * list and replaces the adapter, and the logged-in path calls refreshProfile, whose counts come
 * back as messages on mCountThreadHandler and are written into ListItem objects before the list is
 * rebound. Row taps go through startActivityForProfile, and results from login, profile change,
 * account deletion and image picking return through activity result launchers. A picked or
 * captured picture is shown, saved as a PNG in the cache directory and handed to the user manager
 * for upload.
 */
package au.com.cydaro.mycityko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.cydaro.mycity.datamodel.CUser;
import au.com.cydaro.mycity.datamodel.CUserCount;
import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.BadgeView;
import au.com.cydaro.mycity.widget.CustomSwipeToRefresh;
import au.com.cydaro.mycity.widget.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainProfileFragment extends BaseFragment {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder: TYPE_CELL
     * for a ListItem row, TYPE_DUMMY for a Header spacer row, TYPE_HEADER for the profile header
     * at position 0 when logged in.
     */
    private static final int TYPE_CELL = 1;
    private static final int TYPE_DUMMY = 2;
    private static final int TYPE_HEADER = -1;
    /**
     * Read from the host activity's "request_login" extra, 0 when absent; 1 makes a successful
     * login finish the host activity with RESULT_OK instead of rebuilding this list.
     */
    private int mRequestLogin;
    private CustomSwipeToRefresh mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private CMcUserManager mUserManager;
    private ProfileAdapter mProfileAdapter;
    private Context mContext;
    /**
     * Both handlers are built on the main looper, so replies from the user manager can touch views
     * directly.
     */
    private Handler mProfileImageThreadHandler;
    private Handler mCountThreadHandler;
    /**
     * Last picked or captured picture after scaling to CUser.mMaxProfileImageSize.
     */
    private Bitmap mProfileBitmap;
    /**
     * Absolute path of the file the camera app writes into; set by createImageFile and carried
     * across recreation through onSaveInstanceState so the camera result can still find the file.
     */
    private String mCurrentPhotoPath;
    /**
     * Set from the last count reply; true hides the progress bar on every list row in
     * onBindViewHolder.
     */
    private boolean mbCountError = false;

    public MainProfileFragment() {
        // Required empty public constructor
    }

    public static MainProfileFragment newInstance() {
        Bundle args = new Bundle();
        MainProfileFragment fragment = new MainProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the camera file path survives if the fragment is recreated while the camera app
        // is in front; onCreate reads it back.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }

        // Every list decision below reads isLoggedIn from this manager at the time of the call
        // rather than caching the login state.
        mUserManager = CMcDataManager.getInstance(getActivity()).getUserManager();

        Intent intent = getActivity().getIntent();
        mRequestLogin = intent.getIntExtra("request_login", 0);
        mContext = getActivity().getApplicationContext();

        // Receives the reply to registerUserProfilePicture sent from addUpdateImage; code 3
        // rebinds the list, which makes the header reload the picture through
        // setProfileHeaderInfo. Other codes are ignored.
        mProfileImageThreadHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message inputMessage) {
                // parsing data
                if (inputMessage.what == 3) {
                    String data = (String) inputMessage.obj;

                    if (mProfileAdapter != null) {
                        mProfileAdapter.notifyDataSetChanged();
                    }
                }
            }
        };

        // Receives replies to userGetMyCount sent by refreshProfile. Code 1 puts every bound row
        // into its loading state, code 3 carries a CUserCount with new numbers, and code -1
        // carries an error text shown as a toast. Other codes do nothing.
        mCountThreadHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message inputMessage)
            {
                CUserCount rUserCount = null;
                boolean bError = false;
                switch( inputMessage.what )
                {
                    case 1:
                        if( mProfileAdapter != null ) {
                            mProfileAdapter.initCounts();
                        }
                        break;
                    case 3:
                        rUserCount = (CUserCount)inputMessage.obj;
                        break;
                    case -1:
                        bError = true;
                        String strErrMsg = (String)inputMessage.obj;
                        Toast.makeText(mContext, strErrMsg, Toast.LENGTH_SHORT).show();
                        break;
                }

                // Only codes 3 and -1 reach updateProfileListItem, and only while the fragment is
                // added, so a late reply is dropped. Example: code 3 gives (count, false); code -1
                // gives (null, true), which keeps the stored counts and hides the progress bars.
                if( (inputMessage.what == -1  || inputMessage.what == 3) && isAdded()) {
                    updateProfileListItem(rUserCount, bError);
                }
            }
        };

        // Registered here and unregistered in onDestroy, so the receiver lives for the whole
        // fragment lifetime, not only while the view exists.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                new IntentFilter("update_user_profile_action"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.user_profile, container, false);

        mSwipeRefreshLayout = (CustomSwipeToRefresh)view.findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.fab_color,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Pull to refresh stays off until updateLoggedInView enables it; updateLoginView turns it
        // off again.
        mSwipeRefreshLayout.setEnabled(false);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads only the counts; the item list and adapter are kept.
                refreshProfile();
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.profile_config_list);
        mRecyclerView = recyclerView;

        // No adapter is set here; onViewCreated builds one through updateView.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView so that mRecyclerView and mSwipeRefreshLayout, which updateView
        // needs, already exist.
        updateView();
    }

    /**
     * Spacer row; getItemViewType maps any Header to TYPE_DUMMY, which binds nothing.
     */
    private class Header implements Item {
        private final String name;

        public Header(String name) {
            this.name = name;
        }

        @Override
        public int getViewType() {
            return RowType.HEADER_ITEM.ordinal();
        }
    }

    /**
     * Tappable row with an icon, a title and an optional count. The icon id picks the action in
     * startActivityForProfile and the title picks which CUserCount field updateCounts writes, so
     * both must match the resources used when the list is built.
     */
    public class ListItem implements Item {
        /**
         * -1 means no count has arrived yet; onBindViewHolder shows the count text only for values
         * of 0 or more.
         */
        private int userCount = -1;
        private int userUnReadCount = 0;
        private final int imageId;
        private final String title;

        /**
         * Holder this row was last bound to, set in onBindViewHolder so initCounts can change the
         * row's views without a rebind; null until the first bind.
         */
        private ProfileAdapter.ViewHolder mViewHolder;

        public ListItem(int imageId, String title) {
            this.imageId = imageId;
            this.title = title;
            this.mViewHolder = null;

        }

        public void setViewHolder(ProfileAdapter.ViewHolder vh) {
            mViewHolder = vh;
        }

        public ProfileAdapter.ViewHolder getViewHolder() {
            return mViewHolder;
        }

        public void setUserCount(int userCount) {
            this.userCount = userCount;
        }

        public int getUserCount() {
            return userCount;
        }

        public String getUserCountText() {
            return CMcHelper.formatNumberWithoutRounding(userCount);
        }

        public String getTitle() {
            return title;
        }

        public int getImageId() {
            return imageId;
        }

        @Override
        public int getViewType() {
            return RowType.LIST_ITEM.ordinal();
        }
    }

    /**
     * Maps a tapped row to its screen by icon resource id. Counted rows (tap point, boards,
     * reviews, collection, received and sent notes) open only when their count is not 0; a count
     * still at -1 before the first reply passes this test. Login and register go through
     * loginActivityResultLauncher so their result can rebuild the list, and logout asks for
     * confirmation first.
     */
    private void startActivityForProfile(ListItem lItem)
    {
        int imageId = lItem.getImageId();
        switch(imageId) {
            case R.drawable.profile_tap_point_icon:
                if (lItem.getUserCount() != 0) {
                    Intent intent = new Intent(getActivity(), MyTapPointInfoActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an instance of the target activity already
                    // in the task instead of stacking a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // The tap point screen receives the current count, e.g. 120 for a user with
                    // 120 points.
                    intent.putExtra("tappoint", lItem.getUserCount());
                    startActivity(intent);
                }
                break;
            case R.drawable.profile_referral_icon:
            {
                Intent intent = new Intent(getActivity(), MyReferralActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
                break;
            case R.drawable.profile_board_icon:
                if (lItem.getUserCount() != 0) {
                    Intent intent = new Intent(getActivity(), MyBoardListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                break;
            case R.drawable.profile_review_icon:
                if (lItem.getUserCount() != 0) {
                    Intent intent = new Intent(getActivity(), MyCityMyReviewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                break;
            case R.drawable.profile_collection_icon:
                if (lItem.getUserCount() != 0) {
                    Intent intent = new Intent(getActivity(), CollectionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                break;
            case R.drawable.profile_recv_note_icon:
                if (lItem.getUserCount() != 0) {
                    Intent intent = new Intent(getActivity(), MyCityMyNoteActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Received and sent notes open the same activity; the note_type extra "recv"
                    // or "sent" picks which list it shows.
                    intent.putExtra("note_type", "recv");
                    startActivity(intent);
                }
                break;
            case R.drawable.profile_sent_note_icon:
                if (lItem.getUserCount() != 0) {
                    Intent intent = new Intent(getActivity(), MyCityMyNoteActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("note_type", "sent");
                    startActivity(intent);
                }
                break;
            case R.drawable.profile_mycity_login_icon:
            {
                // The launcher, not the context used to build the intent, delivers the result back
                // to this fragment.
                Intent intent = new Intent(mContext, MyCityLoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                loginActivityResultLauncher.launch(intent);
            }
                break;
            case R.drawable.profile_setting_icon:
            {
                Intent intent = new Intent(getActivity(), MyCitySettingsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
                break;
            case R.drawable.profile_reg_icon:
            {
                Intent intent = new Intent(mContext, RegisterUserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                loginActivityResultLauncher.launch(intent);
            }
                break;
            case R.drawable.logout_icon:
                String strTitle = getResources().getString(R.string.app_name);
                String strMessage = getResources().getString(R.string.confirm_logout);
                String strOKButton = getResources().getString(R.string.ok);
                String strCancel = getResources().getString(R.string.cancel);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(strTitle).setMessage(strMessage).setIcon(R.drawable.icon_alert)
                    .setPositiveButton(strOKButton, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           // userLogout must run before updateView, because updateView chooses the
                           // logged-out list from isLoggedIn.
                           mUserManager.userLogout();

                           updateView();

                           // broadcast the logout
                           Intent intent = new Intent("login_logout_message_action");
                           LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                       }
                   }).setNegativeButton(strCancel, null);

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // getButton returns a button only once the dialog has been shown, which is why the
                // colour is set after show().
                Button buttonOK = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (buttonOK != null) {
                    buttonOK.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
                break;
        }
    }

    /**
     * Listens on "update_user_profile_action". Only while logged in, and only for a message extra
     * equal to "unreadnotecount-update-event" in any letter case, it rebinds the list so
     * onBindViewHolder rereads getUnReadNoteCount for the badge.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            if( mUserManager.isLoggedIn() ) {
                String message = intent.getStringExtra("message");

                if ((message != null) && (message.equalsIgnoreCase("unreadnotecount-update-event"))) {

                    mProfileAdapter.notifyDataSetChanged();

                }
            }
        }
    };

    /**
     * Launchers are registered as field initializers because registerForActivityResult must be
     * called before the fragment is created; registering later, e.g. in a click handler, throws.
     * This one reloads the counts when the profile edit screen returns RESULT_OK and ignores any
     * other result.
     */
    private ActivityResultLauncher<Intent> changeProfileActivityResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // user may have changed data, we need refresh profile
                if (result.getResultCode() == Activity.RESULT_OK) {
                    refreshProfile();
                }
            }
        });

    /**
     * When the delete account screen returns RESULT_OK, runs the same logout, rebuild and
     * broadcast steps as the logout dialog, in the same order.
     */
    private ActivityResultLauncher<Intent> deleteAccountActivityResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                // account was deleted, log the user out
                if (result.getResultCode() == Activity.RESULT_OK) {
                    mUserManager.userLogout();

                    updateView();

                    // broadcast the logout
                    Intent intent = new Intent("login_logout_message_action");
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
            }
        });

    /**
     * Shared by the login and register rows. On RESULT_OK with mRequestLogin 1 the host activity
     * is given RESULT_OK and closed; otherwise the list is rebuilt and now shows the logged-in
     * rows. A cancelled result changes nothing.
     */
    private ActivityResultLauncher<Intent> loginActivityResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {

                if (result.getResultCode() == Activity.RESULT_OK) {

                    if (mRequestLogin == 1) {
                        getActivity().setResult(Activity.RESULT_OK, null);
                        getActivity().finish();
                    }
                    else {
                        updateView();
                    }
                }
            }
        });

    /**
     * Hides the pull to refresh spinner at once rather than when the reply arrives, then asks for
     * the current user's counts; replies come later on mCountThreadHandler. An exception from the
     * request is printed and the old counts stay on screen.
     */
    private void refreshProfile() {
        try {
            if( mSwipeRefreshLayout != null )
                mSwipeRefreshLayout.setRefreshing(false);

            mUserManager.userGetMyCount(mCountThreadHandler, mUserManager.getCurrentUser());
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Binds the logged-in header. The picture's click listener is attached on every bind, before
     * the user check, so it exists even without a current user. Name and location are written only
     * when non-empty, otherwise the views keep whatever text they hold. The picture key is the
     * text after the URL's last slash, e.g. a path ending "/p/77.png" gives "77.png"; a URL ending
     * in a slash gives an empty key and no load.
     */
    private void setProfileHeaderInfo(ProfileAdapter.HeaderHolder holder) {

        if( holder.mRoundedImageView != null ) {
            holder.mRoundedImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Index 0 is the camera and index 1 the album, matching the indexes handled in
                    // the listener below.
                    final String[] items = new String[] {getString(R.string.image_source_camera), getString(R.string.image_source_album)};

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.EditProfileImage));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int item) {

                            if (item == 0) {
                                selectImageAtCamera();
                            } else if (item == 1) {
                                selectImageAtAlbum();
                            }

                            dialogInterface.dismiss();
                        }
                    });

                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog dialog = builder.create();

                    dialog.show();

                    Button buttonSubmmit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                    if( buttonSubmmit != null)
                    {
                        buttonSubmmit.setTextColor(getResources().getColor(R.color.positive_button_color));
                    }
                }
            });
        }

        CUser currentUser = mUserManager.getCurrentUser();
        // Without a current user nothing besides the click listener is bound.
        if( currentUser == null )
            return;

        String userName = currentUser.getUserName();
        if( (userName != null) && (userName.length()>0) && (holder.mUserNameView != null) ) {
            holder.mUserNameView.setText(userName);
        }

        String userLocation = currentUser.getLocation();
        if( (userLocation != null) && (userLocation.length()>0) && (holder.mUserLocView != null) ) {
            holder.mUserLocView.setText(userLocation);
        }

        // A malformed picture URL throws from new URL, is printed, and leaves the picture as it
        // was.
        if( mUserManager.isLoggedIn() ) {
            try {
                String userPicture = currentUser.getUserPicture();
                if( userPicture != null && userPicture.length()>0) {
                    URL url = new URL(userPicture);
                    String key = userPicture.substring(userPicture.lastIndexOf("/")+1);
                    if( key != null && key.length()>0) {
                        holder.mRoundedImageView.setImageURL(url, key, true, getResources().getDrawable(R.drawable.profile_icon));
                    }
                }
            } catch( Exception ex ) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Opens the system picker for a single image. Before KitKat ACTION_GET_CONTENT is used; from
     * KitKat on ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE limits results to content that can be
     * opened as a stream. The chooser result goes to selectImageActivityResultLauncher.
     */
    private void selectImageAtAlbum() {

        Intent intent;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        intent.setType("image/*");
        Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.title_imageselect));

        selectImageActivityResultLauncher.launch(chooser);
    }

    /**
     * Creates an empty file in the app's external pictures directory for the camera to write into.
     * createTempFile inserts a unique number between the "JPEG_" plus yyyyMMdd_HHmmss prefix and
     * ".jpg", so two photos in the same second still get different names. IOException goes to the
     * caller.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",         /* suffix */
            storageDir      /* directory */
        );

        // Remember the path for the camera result
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Starts the camera with EXTRA_OUTPUT pointing at a fresh file, so the full-size photo lands
     * at mCurrentPhotoPath instead of coming back in the result. If no app handles
     * ACTION_IMAGE_CAPTURE, or the file cannot be created, nothing happens.
     */
    private void selectImageAtCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }

            if( photoFile != null )
            {
                try {

                    Uri imageUri;
                    // From Android N on, a file URI handed to another app throws
                    // FileUriExposedException, so a FileProvider content URI is used; its
                    // authority must match the provider declared for the app. Older versions take
                    // the plain file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        imageUri = FileProvider.getUriForFile(getActivity(), "au.com.cydaro.mycityko.fileProvider", photoFile);

                    } else {
                        imageUri = Uri.fromFile(new File(mCurrentPhotoPath));
                    }

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                    takeCameraActivityResultLauncher.launch(takePictureIntent);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the album pick: the chosen URI is decoded, scaled and passed to addUpdateImage. A
     * missing result intent or a decoding error throws inside the try and is only printed.
     */
    private ActivityResultLauncher<Intent> selectImageActivityResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {

                if (result.getResultCode() == Activity.RESULT_OK) {

                    try {
                        Intent data = result.getData();
                        Uri imageUri = data.getData();
                        Bitmap bitmap = CMcHelper.getBitmapFromUri(mContext, imageUri);
                        if(bitmap != null) {
                            // The picked image is resized to CUser.mMaxProfileImageSize. If
                            // decoding fails, nothing is uploaded.
                            mProfileBitmap = CMcHelper.resizeBitmapImage(bitmap, CUser.mMaxProfileImageSize);
                            addUpdateImage(mProfileBitmap);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

    /**
     * The camera result intent carries nothing used here; the photo is read back from
     * mCurrentPhotoPath, decoded no larger than CUser.mMaxProfileImageSize. A null or empty path,
     * e.g. after createImageFile failed, skips the update.
     */
    private ActivityResultLauncher<Intent> takeCameraActivityResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {

                if (result.getResultCode() == Activity.RESULT_OK) {

                    try {

                        if (mCurrentPhotoPath != null && mCurrentPhotoPath.length() > 0) {

                            mProfileBitmap = CMcHelper.safeDecodeBitmapFile(mCurrentPhotoPath, CUser.mMaxProfileImageSize);
                            addUpdateImage(mProfileBitmap);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });

    /**
     * Shows the new picture at once, then writes it to the cache directory and starts the upload;
     * the list is rebound when mProfileImageThreadHandler gets code 3. The image view is looked up
     * through the activity by R.id.profile_image; a missing view or null bitmap skips only the
     * display step.
     */
    public void addUpdateImage(Bitmap imageBitmap) {

        try {

            ImageView imageView = (ImageView) getActivity().findViewById(R.id.profile_image);
            if (imageView != null && imageBitmap != null) {
                imageView.setImageBitmap(imageBitmap);
            }

            File cacheDir = getActivity().getCacheDir();
            CUser cuser = mUserManager.getCurrentUser();
            // The file name is the user id, so each new picture for the same user overwrites the
            // last one, e.g. user id 42 gives the cache file named 42.
            String fullPath = cacheDir + "/" + cuser.getUserId();

            File file = new File(fullPath);
            // close runs in finally so the stream is released even if compress or flush throws;
            // the exception still reaches the outer catch and the upload is skipped.
            FileOutputStream outStream = new FileOutputStream(file);
            try {
                // PNG is lossless, so the quality value 100 does not change the output.
                imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
            } finally {
                outStream.close();
            }

            mUserManager.registerUserProfilePicture(mProfileImageThreadHandler, fullPath);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Adapter over one item list from updateLoggedInView or updateLoginView. When logged in a
     * header row comes first, so adapter position p maps to mItems index p - 1; logged out the
     * mapping is direct. A new adapter is built whenever updateView re-reads the login state,
     * keeping the offset in step with the list.
     */
    private class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<Item> mItems;

        public ProfileAdapter(MainProfileFragment fragment, List<Item> items) {
            mItems = items;
        }

        /**
         * Holder for Header spacer rows; nothing is bound to it.
         */
        public class DummyHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public DummyHolder(View view) {
                super(view);
                mView = view;
            }
        }

        /**
         * Holder for the profile header. Its two buttons get their click listeners once here; the
         * picture's listener is set on each bind in setProfileHeaderInfo.
         */
        public class HeaderHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final PhotoView mRoundedImageView;
            public final TextView mUserNameView;
            public final TextView mUserLocView;
            public final ImageButton mChangeProfileButton;
            public final ImageButton mSettingButton;

            public HeaderHolder(View view) {
                super(view);
                mView = view;

                mRoundedImageView = (PhotoView) view.findViewById(R.id.profile_image);
                mRoundedImageView.setRoundedCorner(true);
                mRoundedImageView.setErrorImageResourceID(R.drawable.profile_icon);
                mUserNameView = (TextView) view.findViewById(R.id.profile_username);
                mUserLocView = (TextView) view.findViewById(R.id.profile_userloc);

                mChangeProfileButton = (ImageButton) view.findViewById(R.id.btnChangeProfile);
                if( mChangeProfileButton != null )
                {
                    mChangeProfileButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            CUser cuser = mUserManager.getCurrentUser();
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            // User type 1 gets three actions including password change, other
                            // types get two, so indexes differ: with type 1 index 2 deletes the
                            // account, otherwise index 1 does. Profile edits return through
                            // changeProfileActivityResultLauncher to reload counts, deletion
                            // through deleteAccountActivityResultLauncher to log out; password
                            // change expects no result.
                            if( cuser.getType() == 1 ) {
                                final String[] items = new String[]{getString(R.string.EditMyProfile), getString(R.string.ChangePassword), getString(R.string.account_delete)};

                                builder.setTitle(getString(R.string.account_manage));
                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int item) {

                                        if (item == 0) {
                                            Intent intent = new Intent(getActivity(), MyCityChangeProfileActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            changeProfileActivityResultLauncher.launch(intent);

                                        } else if (item == 1) {
                                            Intent intent = new Intent(getActivity(), MyCityChangePasswordActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            startActivity(intent);
                                        } else if (item == 2) {
                                            Intent intent = new Intent(getActivity(), DeleteAccountActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            deleteAccountActivityResultLauncher.launch(intent);
                                        }

                                        dialogInterface.dismiss();
                                    }
                                });
                            }
                            else {
                                final String[] items = new String[]{getString(R.string.EditMyProfile), getString(R.string.account_delete)};

                                builder.setTitle(getString(R.string.account_manage));
                                builder.setItems(items, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int item) {

                                        if (item == 0) {
                                            Intent intent = new Intent(getActivity(), MyCityChangeProfileActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            changeProfileActivityResultLauncher.launch(intent);

                                        } else if (item == 1) {
                                            Intent intent = new Intent(getActivity(), DeleteAccountActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            deleteAccountActivityResultLauncher.launch(intent);
                                        }

                                        dialogInterface.dismiss();
                                    }
                                });
                            }

                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                            AlertDialog dialog = builder.create();

                            dialog.show();

                            Button buttonSubmmit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            if( buttonSubmmit != null)
                            {
                                buttonSubmmit.setTextColor(getResources().getColor(R.color.positive_button_color));
                            }
                        }
                    });
                }

                mSettingButton = (ImageButton) view.findViewById(R.id.btnSetting);
                if( mSettingButton != null )
                {
                    mSettingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), MyCitySettingsActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    });
                }
            }
        }

        /**
         * Holder for a ListItem row. Count and progress bar start hidden; onBindViewHolder and
         * initCounts decide when they appear.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final ImageView mImageView;
            public final TextView mTitleView;
            public final TextView mUnreadCountView;
            public final TextView mCountView;
            public final ProgressBar mProgressBar;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mImageView = (ImageView) view.findViewById(R.id.profileImage);
                mTitleView = (TextView) view.findViewById(R.id.profileName);
                mUnreadCountView = (TextView) view.findViewById(R.id.profileUnReadCount);
                mCountView = (TextView) view.findViewById(R.id.profileCount);
                if (mCountView != null) {
                    mCountView.setVisibility(View.GONE);
                }

                mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
                if (mProgressBar != null) {
                    mProgressBar.setVisibility(View.GONE);
                }

            }
        }

        /**
         * Layout per view type: cell_profile_list for TYPE_CELL, cell_profile_header for
         * TYPE_DUMMY spacers, profile_header for TYPE_HEADER. Any other type returns null.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder viewHolder = null;

            if( viewType == TYPE_CELL) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_profile_list, parent, false);
                viewHolder = new ViewHolder(view);

            } else if( viewType == TYPE_DUMMY) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_profile_header, parent, false);
                viewHolder = new DummyHolder(view);

            } else if( viewType == TYPE_HEADER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_header, parent, false);
                viewHolder = new HeaderHolder(view);

            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // Holders are recycled between rows, so every state a list row can set (count,
            // progress bar, badge, click listener) is reset or set again on each bind.
            if( holder instanceof HeaderHolder )
            {
                // This is cell for header
                HeaderHolder headerHolder = (HeaderHolder) holder;
                setProfileHeaderInfo(headerHolder);
                return;
            }
            else if( holder instanceof DummyHolder )
            {
                DummyHolder dummyHolder = (DummyHolder) holder;
                return;
            }

            // holder shuld be viewHolder
            ViewHolder itemHolder = (ViewHolder)holder;

            final Item item = getItem(position);
            if( item == null )
            {
                return;
            }

            if( item instanceof ListItem )
            {
                final ListItem lItem = (ListItem)item;
                // Stored so initCounts can later reach this row's views directly.
                lItem.setViewHolder(itemHolder);

                String strTitle = lItem.getTitle();
                itemHolder.mTitleView.setText(strTitle);

                itemHolder.mImageView.setImageResource(lItem.getImageId());

                itemHolder.mCountView.setVisibility(View.GONE);
                // Example: a count of 0 shows "0" while startActivityForProfile ignores taps on
                // counted rows; -1 keeps the count hidden and leaves the progress bar as
                // initCounts last set it.
                if( lItem.getUserCount() >= 0 )
                {
                    itemHolder.mProgressBar.setVisibility(View.GONE);
                    itemHolder.mCountView.setText(lItem.getUserCountText());
                    itemHolder.mCountView.setVisibility(View.VISIBLE);
                }

                // After a failed count request, and always for the referral and logout rows, which
                // never get a count, the progress bar is hidden.
                if( mbCountError || strTitle.equalsIgnoreCase(getString(R.string.referral_code)) || strTitle.equalsIgnoreCase(getString(R.string.logout)) ) {
                    itemHolder.mProgressBar.setVisibility(View.GONE);
                }

                // The BadgeView is cached in the unread view's tag so a recycled holder reuses one
                // badge; it is hidden first so a badge from a previous row does not carry over.
                BadgeView badge = (BadgeView)itemHolder.mUnreadCountView.getTag();
                if( badge != null ) {
                    itemHolder.mUnreadCountView.setVisibility(View.GONE);
                    badge.hide();
                }

                // Only the received notes row gets a badge, showing the user manager's unread
                // count; a count of 0 leaves it hidden.
                if( lItem.getImageId() == R.drawable.profile_recv_note_icon ) {

                    int unReadCount = mUserManager.getUnReadNoteCount();

                    if( badge == null ) {
                        badge = new BadgeView(getActivity(), itemHolder.mUnreadCountView);
                        badge.setBadgePosition(5);
                        badge.setTextColor(Color.WHITE);
                        badge.setBadgeBackgroundColor(getResources().getColor(R.color.unread_color));
                        badge.setTextSize(16.0f);
                        badge.hide();

                        itemHolder.mUnreadCountView.setTag(badge);
                    }

                    if( unReadCount > 0 ) {

                        itemHolder.mUnreadCountView.setVisibility(View.VISIBLE);
                        badge.setText(String.format("%d", unReadCount));

                        badge.show();
                    }
                }

                // The listener captures this row's ListItem, so it is replaced on each bind of a
                // recycled holder.
                itemHolder.mView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityForProfile(lItem);
                    }
                });
            }
        }


        /**
         * Example, logged in with nine items: position 0 is TYPE_HEADER, position 1 reads
         * mItems[0] giving TYPE_CELL, position 3 reads mItems[2], a Header, giving TYPE_DUMMY.
         * Logged out, position 0 reads the leading Header and gives TYPE_DUMMY.
         */
        @Override
        public int getItemViewType(int position) {
            // if logged, we always have header
            if( mUserManager.isLoggedIn() && position == 0 )
                return TYPE_HEADER;

            if( getItem(position) instanceof Header ) {
                return TYPE_DUMMY;
            }

            return TYPE_CELL;
        }

        @Override
        public int getItemCount() {
            // One extra row for the header when logged in: nine items give ten rows, while the
            // logged-out list of four gives four.
            int count = mUserManager.isLoggedIn()?1:0;
            return mItems.size() + count;
        }

        public Item getItem(int position) {

            // Subtracts the header offset, so while logged in position 0 must not be passed;
            // getItemViewType and onBindViewHolder handle the header before calling this.
            int t = mUserManager.isLoggedIn()?1:0;
            return mItems.get(position-t);
        }

        /**
         * Puts each row that has been bound into its loading state: count cleared and hidden,
         * progress bar shown, except the referral and logout rows. Rows never bound have no holder
         * and are skipped; stored counts are not changed.
         */
        public void initCounts() {

            for( int i = 0; i<mItems.size(); ++i ) {

                Item item = mItems.get(i);
                if( item == null )
                    continue;

                if( item instanceof ListItem ) {
                    ListItem lItem = (ListItem) item;

                    ViewHolder viewHolder = lItem.getViewHolder();
                    if( viewHolder != null ) {
                        viewHolder.mCountView.setText("");
                        viewHolder.mCountView.setVisibility(View.GONE);

                        String title = lItem.getTitle();

                        if( title.equalsIgnoreCase(getString(R.string.referral_code)) || title.equalsIgnoreCase(getString(R.string.logout)) ) {
                            viewHolder.mProgressBar.setVisibility(View.GONE);
                        }
                        else {
                            viewHolder.mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }

                }
            }
        }

        /**
         * Copies four counts from the reply into rows matched by title, ignoring case: TapPoint,
         * MyBoards, MyReviews and Mycollection. Other rows keep their count. No views change here;
         * the caller's notifyDataSetChanged shows the numbers.
         */
        public void updateCounts(CUserCount rCount) {

            for( int i = 0; i<mItems.size(); ++i ) {

                Item item = mItems.get(i);
                if( item == null )
                    continue;

                if( item instanceof ListItem ) {
                    ListItem lItem = (ListItem) item;

                    String title = lItem.getTitle();
                    if( title.equalsIgnoreCase(getString(R.string.TapPoint)) ) {
                        lItem.setUserCount(rCount.getTapPoint());
                    } else if( title.equalsIgnoreCase(getString(R.string.MyBoards)) ) {
                        lItem.setUserCount(rCount.getBoardCount());
                    } else if( title.equalsIgnoreCase(getString(R.string.MyReviews)) ) {
                        lItem.setUserCount(rCount.getReviewCount());
                    } else if( title.equalsIgnoreCase(getString(R.string.Mycollection)) ) {
                        lItem.setUserCount(rCount.getCollectionCount());
                    }
                }
            }
        }
    }

    /**
     * Builds the logged-in list of nine items: counted rows and referral grouped by three Header
     * spacers, with logout last; the adapter puts the header row in front. Counts are requested at
     * once because new ListItems start at -1.
     */
    private void updateLoggedInView() {

        Log.d(CMcConstant.TAG, "updateLoggedInView");

        mSwipeRefreshLayout.setEnabled(true);

        List<Item> items = new ArrayList<Item>();
        items.add(new ListItem(R.drawable.profile_tap_point_icon, getString(R.string.TapPoint)));
        items.add(new ListItem(R.drawable.profile_referral_icon, getString(R.string.referral_code)));

        items.add(new Header(""));
        items.add(new ListItem(R.drawable.profile_board_icon, getString(R.string.MyBoards)));
        items.add(new ListItem(R.drawable.profile_review_icon, getString(R.string.MyReviews)));

        items.add(new Header(""));
        items.add(new ListItem(R.drawable.profile_collection_icon, getString(R.string.Mycollection)));

        items.add(new Header(""));
        items.add(new ListItem(R.drawable.logout_icon, getString(R.string.logout)));

        mProfileAdapter = new ProfileAdapter(MainProfileFragment.this, items);
        mRecyclerView.setAdapter(mProfileAdapter);

        // first time load, we need load counter
        refreshProfile();
    }

    /**
     * Builds the logged-out list: a leading spacer, then login, register and settings. No counts
     * are requested.
     */
    private void updateLoginView() {

        mSwipeRefreshLayout.setEnabled(false);

        List<Item> items = new ArrayList<Item>();
        items.add(new Header("")); // dummy
        items.add(new ListItem(R.drawable.profile_mycity_login_icon, getString(R.string.login)));
        items.add(new ListItem(R.drawable.profile_reg_icon, getString(R.string.RegisterUser)));
        items.add(new ListItem(R.drawable.profile_setting_icon, getString(R.string.settings)));

        mProfileAdapter = new ProfileAdapter(MainProfileFragment.this, items);
        mRecyclerView.setAdapter(mProfileAdapter);
    }

    /**
     * Each call replaces the adapter, discarding stored counts and holders from the previous list.
     */
    private void updateView() {

        if( mUserManager.isLoggedIn() ) {
            updateLoggedInView();
        }
        else {
            updateLoginView();
        }
    }

    /**
     * Applies a count reply. The error flag is stored before the detach check so later binds use
     * it. On success the counts are copied in; then the host activity, when it is a
     * MyCityServerInterfaceActivity, updates its notification count and the list is rebound.
     * Exceptions are printed and leave the list as it was.
     */
    private void updateProfileListItem(CUserCount rUserCount, boolean bError) {

        try {
            mbCountError = bError;

            if (isDetached()) {
                return;
            }

            if( bError == false && rUserCount != null ) {
                mProfileAdapter.updateCounts(rUserCount);
            }

            FragmentActivity activity = getActivity();

            if( (activity != null) && (activity instanceof MyCityServerInterfaceActivity)) {
                ((MyCityServerInterfaceActivity)activity).updateNotificationCount();
            }

            mProfileAdapter.notifyDataSetChanged();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return;
    }

    /**
     * Row model shared by Header and ListItem; getViewType returns a RowType ordinal, LIST_ITEM 0
     * or HEADER_ITEM 1. The adapter picks its view types with instanceof and the TYPE_ constants.
     */
    private interface Item {
        public int getViewType();
    }

    private enum RowType {
        LIST_ITEM,
        HEADER_ITEM
    }

    @Override
    public void fragmentClicked()
    {
        // Rebuilds the list from the current login state, and when logged in requests the counts
        // again.
        updateView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }
}
