/*
 * Shows the signed-in user's received or sent notes in a paged RecyclerView, chosen by the
 * note_type extra. NoteListTask fetches each page in the background and appends it to NoteAdapter,
 * while a loading footer row is shown during the fetch. A scroll listener starts the next fetch
 * near the end of the list, and mLoadingMore stops fetching once the adapter holds the server's
 * total. A local broadcast marks one note as read and refreshes the unread count in the title. A
 * long press offers deletion through DeleteNoteItemTask, and the back button then returns
 * RESULT_OK.
 */
package au.com.cydaro.mycityko;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.cydaro.mycity.datamodel.CNote;
import au.com.cydaro.mycity.datamodel.CNoteListRet;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcShopManager;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.PhotoView;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class MyCityMyNoteActivity extends BaseFragmentActivity {

    /**
     * Set in onCreate and used by both background tasks, the date formatter and the unread-count
     * store, so it must exist before any task runs.
     */
    private CMcDataManager mDataManager;
    private CMcUserManager mUserManager;
    private LinearLayoutManager mLinearLayoutManager;
    private RecyclerView mRecyclerView;

    /**
     * Holds the most recently started fetch; a new task replaces the reference without cancelling
     * an earlier one.
     */
    private NoteListTask mNoteListTask;

    /**
     * Written by doInBackground on a worker thread and read by onPostExecute, which runs after it,
     * so each fetch resets it in onPreExecute before the work starts.
     */
    private boolean mbError;
    private String mErrorMsg;

    /**
     * Scroll metrics refreshed on every onScrolled call and read only by the paging test in the
     * same call.
     */
    int mTotalItemCount;
    int mVisibleItemCount;
    int mFirstVisibleItem;
    private NoteAdapter mNoteAdapter;
    private static final int TYPE_FOOTER = -1;
    private static final int TYPE_NORMAL = 1;

    /**
     * Set after any successful delete so the back button reports RESULT_OK to the caller.
     */
    private boolean mbDeleted = false;
    /**
     * 1 means received notes and 2 means sent notes; the value is passed to the server call and
     * stamped on each loaded note.
     */
    private int mNoteType = 1;
    /**
     * True once the adapter holds at least the server's total count, which stops scroll-triggered
     * fetches.
     */
    private boolean mLoadingMore = false;
    /**
     * The first visible position and item count at the last scroll-triggered fetch; starting at -1
     * lets the first trigger always pass.
     */
    private int mLastSavedFirstVisibleItem = -1;
    private int mLastSavedCount = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_board_list);

        try {

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            }

            mDataManager = CMcDataManager.getInstance(getApplicationContext());
            mUserManager = mDataManager.getUserManager();

            LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("update_user_profile_action"));

            Intent intent = getIntent();

            // Only a value of recv, ignoring case, selects received notes; any other value selects
            // sent notes.
            String noteType = intent.getStringExtra("note_type");
            if (noteType.equalsIgnoreCase("recv")) {
                setCustomTitle(R.string.RecvNoteFolder);
                mNoteType = 1;

            } else {
                setCustomTitle(R.string.SentNoteFolder);
                mNoteType = 2;
            }

            ImageButton back = setCustomImageButton(R.drawable.btnback, /*bRefresh*/false);
            if (back != null) {
                back.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports RESULT_OK only if a note was deleted in this session; otherwise
                        // the result stays at the default.
                        if (mbDeleted){
                            setResult(RESULT_OK, null);
                        }
                        finish();
                    }
                });
            }

            mRecyclerView = (RecyclerView) findViewById(R.id.user_board_listview);

            mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
            mRecyclerView.setLayoutManager(mLinearLayoutManager);

            // Starts empty; NoteListTask fills it one page at a time through add.
            mNoteAdapter = new NoteAdapter(getApplicationContext(), new ArrayList<CNote>());

            mRecyclerView.setAdapter(mNoteAdapter);

            // Load the next page when the list is scrolled close to its end
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    mVisibleItemCount = mRecyclerView.getChildCount();
                    mTotalItemCount = mLinearLayoutManager.getItemCount();
                    mFirstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

                    // Triggers when the last visible row is within three of the end and the list
                    // is longer than one screen. Example: 20 items, 8 visible, first visible 10
                    // gives 18 >= 17 and 8 < 20, so it fires.
                    if ((mFirstVisibleItem + mVisibleItemCount >= mTotalItemCount - 3) && (mVisibleItemCount < mTotalItemCount)) {

                        if (!mLoadingMore) {
                            int count = mNoteAdapter.getItemCount();
                            // A fetch starts only when both the first visible position and the
                            // item count differ from the last trigger, so repeated scroll events
                            // at the same spot do not launch duplicate fetches.
                            if ((mFirstVisibleItem != mLastSavedFirstVisibleItem) && (count != mLastSavedCount)) {
                                mLastSavedFirstVisibleItem = mFirstVisibleItem;
                                mLastSavedCount = count;
                                mNoteListTask = new NoteListTask();
                                // The current item count is sent as the page argument; the footer
                                // is hidden after each fetch, so this equals the number of notes
                                // already loaded.
                                mNoteListTask.execute(mNoteAdapter.getItemCount());
                            }
                        }
                    }
                }
            });

            LinearLayout bottomLayout = (LinearLayout) findViewById(R.id.bottom_layout);
            if (bottomLayout != null) {
                bottomLayout.setVisibility(View.GONE);
            }

            // The first fetch uses 0, which matches an empty adapter.
            mNoteListTask = new NoteListTask();
            mNoteListTask.execute(0);

        } catch (Exception e) {
        }
    }

    /**
     * Uses the same TextView as the empty-list message, so hiding it also clears any earlier "no
     * items" text from view.
     */
    private void showError(boolean bShow) {

        TextView errorText = (TextView) findViewById(R.id.comment_review_empty_txt);

        if (errorText != null) {
            if (bShow) {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(mErrorMsg);
            }
            else {
                errorText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns an empty string for a null input; otherwise the text before the first space is
     * passed to the data manager for display formatting.
     */
    private String getNoteDate(String dateString) {

        String parsedDate = "";

        if (dateString != null) {

            // The limit of 2 splits only at the first space. For example, "A B C" gives ["A", "B
            // C"], and noteDate becomes "A"; text with no space is used whole.
            String[] dateInfo = dateString.split(" ", 2);
            String noteDate;
            if (dateInfo.length == 2) {
                noteDate = dateInfo[0].toString();
            } else {
                noteDate = dateString;
            }

            parsedDate = mDataManager.getBetweenDates(noteDate, false);
        }

        return parsedDate;
    }

    /**
     * Counts every loaded note whose read flag is n, ignoring case, stores that count, and writes
     * it into the title for received notes only.
     */
    private void updateTitleText() {

        String titleText;

        int unReadCnt = 0;
        for (CNote note : mNoteAdapter.mItems) {

            String read = note.getRecvRead();
            if (read != null && read.length() > 0) {
                if (read.equalsIgnoreCase("n")) {
                    unReadCnt++;
                }
            }
        }

        // Stores the count even for the sent folder, where the loop still counts notes whose read
        // flag is n.
        mUserManager.saveUnReadNoteCount(unReadCnt);

        // Sent notes always show the plain folder title; received notes show "(count)" only when
        // the count is above zero.
        titleText = getString(R.string.SentNoteFolder);
        if (mNoteType == 1) {

            if (unReadCnt > 0) {
                titleText = String.format("%s (%d)", getString(R.string.RecvNoteFolder), unReadCnt);
            } else {
                titleText = getString(R.string.RecvNoteFolder);
            }
        }

        setCustomTitle(titleText);
    }

    // Marks a note as read when an unread note count update is broadcast
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extract data included in the Intent
            String action = intent.getStringExtra("message");
            // Other messages arriving on the same action are ignored; only the unread-count event
            // updates a note.
            if (action != null && action.equalsIgnoreCase("unreadnotecount-update-event")) {

                // A missing seqno defaults to 0, and the check below then skips the update; every
                // loaded note with a matching seqno is marked read.
                int noteSeqNo = intent.getIntExtra("note_seqno", 0);
                if (noteSeqNo > 0) {
                    for (CNote note : mNoteAdapter.mItems) {

                        if (note.getNoteSeqno() == noteSeqNo) {
                            note.setRecvRead("y");
                        }
                    }

                    updateTitleText();
                    mNoteAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    // Called when this activity is completely destroyed
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver no longer touches the adapter
        // after the activity is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Fetches one page of notes off the UI thread: onPreExecute shows the footer, doInBackground
     * calls the server, and onPostExecute hides the footer and then either shows the error or
     * appends the notes.
     */
    class NoteListTask extends AsyncTask<Integer, Void, CNoteListRet> {

        @Override
        protected CNoteListRet doInBackground(Integer... posts) {

            CNoteListRet retData = null;
            int page = 0;

            // Only the first argument is read; it holds the number of notes already loaded.
            page = posts[0];

            try {
                retData = mUserManager.getNoteList(page, mNoteType);
                // A null result here throws, and the catch-all below turns that into the same
                // connect-failure error.
                retData.setPage(page);

            } catch (CMcShopManager.McShopManagerException e) {
                // Every failure type gets the same message; retData stays null, so onPostExecute
                // must check mbError before using the result.
                mbError = true;
                mErrorMsg = getString(R.string.error_connect_fail);
            } catch (UnknownHostException e) {
                mbError = true;
                mErrorMsg = getString(R.string.error_connect_fail);
            } catch (MalformedURLException e) {
                mbError = true;
                mErrorMsg = getString(R.string.error_connect_fail);
            } catch (Exception e) {
                mbError = true;
                mErrorMsg = getString(R.string.error_connect_fail);
            }

            return retData;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Cleared here because the flag is shared across fetches and a previous failure would
            // otherwise block this result.
            mbError = false;

            if (mNoteAdapter != null) {
                // Passing false adds the footer row, so a loading indicator appears at the end of
                // the list while the fetch runs.
                mNoteAdapter.setHidden(false);
            }

            showError(false);
        }

        @Override
        protected void onPostExecute(CNoteListRet result) {

            if (mNoteAdapter != null) {
                mNoteAdapter.setHidden(true);
            }

            // On failure the footer is already hidden and the list is left as it was, so a later
            // scroll can retry.
            if (mbError) {
                showError(true);
                return;
            }

            ArrayList<CNote> data = result.getNoteList();
            int total = result.getCount();

            // The "no items" text is shown only when nothing has been loaded before and this page
            // is empty.
            if (mNoteAdapter.getItemCount() == 0 && (data == null || (data != null && data.size() == 0))) {
                TextView errorText = (TextView)findViewById(R.id.comment_review_empty_txt);
                errorText.setText(getString(R.string.no_item_data));
                errorText.setVisibility(View.VISIBLE);
            }
            else {
                int totalUnReadCount = 0;
                // Each note is stamped with the folder type, which the delete dialog later copies
                // into the delete request.
                for (CNote item : data) {

                    if (mNoteType == 1) {
                        String read = item.getRecvRead();
                        if (read != null && read.length() > 0) {
                            if (read.equalsIgnoreCase("n")) {
                                totalUnReadCount++;
                            }
                        }
                        item.setNoteType(1);
                    } else {
                        item.setNoteType(2);
                    }

                    mNoteAdapter.add(item);
                }

                // The title count here covers only the notes in this page, unlike updateTitleText,
                // which counts the whole list.
                if (mNoteType == 1) {

                    if (totalUnReadCount > 0) {
                        String newTitle = String.format("%s (%d)", getString(R.string.RecvNoteFolder), totalUnReadCount);
                        setCustomTitle(newTitle);
                    } else {
                        String newTitle = getString(R.string.RecvNoteFolder);
                        setCustomTitle(newTitle);
                    }
                }

                // Example: with a total of 45, after loading 20 and then 40 notes the flag stays
                // false; once 45 are loaded it stays true and scrolling no longer fetches.
                mLoadingMore = true;
                if (mNoteAdapter.getItemCount() < total) {
                    mLoadingMore = false;
                }
            }
        }
    }

    /**
     * Deletes one note on the server and, on success, removes the first loaded note with the same
     * seqno.
     */
    class DeleteNoteItemTask extends AsyncTask<CNote, Void, Boolean> {

        private CNote mNote;

        @Override
        protected Boolean doInBackground(CNote... params) {

            CNote note = params[0];
            mNote = note;
            boolean bSuccess = true;

            try {
                // Any exception counts as failure, and the list is then left unchanged.
                bSuccess = mUserManager.deleteNoteItem(note);

            } catch (Exception e) {
                bSuccess = false;
            }

            return bSuccess;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean bSuccess) {

            if (bSuccess == true)
            {
                mbDeleted = true;
                // Matching uses the seqno, not the adapter position, because the request note is a
                // fresh copy built in the dialog.
                for (int i = 0; i < mNoteAdapter.mItems.size(); i++) {
                    if (mNoteAdapter.mItems.get(i).getNoteSeqno() == mNote.getNoteSeqno()) {
                        mNoteAdapter.remove(i);
                        break;
                    }
                }
                mNoteAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the notes followed by an optional loading footer; the footer sits at position
     * mItems.size() and exists only while mFooterHidden is false.
     */
    private class NoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context mContext;
        private ArrayList<CNote> mItems;
        private boolean mFooterHidden = false;
        private Bitmap mDefaultProfileBm;
        private Drawable mDefaultProfileDrawable = null;

        public NoteAdapter(Context context, ArrayList<CNote> items) {
            super();

            mContext = context;
            mItems = items;
            // The bitmap is shown when a note has no picture server or picture name, and the
            // drawable is handed to PhotoView as its default image.
            mDefaultProfileBm = BitmapFactory.decodeResource(context.getResources(), R.drawable.profile_icon);

            mDefaultProfileDrawable = mContext.getResources().getDrawable(R.drawable.profile_icon);

            // Ids are positions (see getItemId), so a row's id changes when a note before it is
            // removed.
            setHasStableIds(true);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            RecyclerView.ViewHolder vh;
            // TYPE_FOOTER comes from getItemViewType for the position just past the last note.
            if (viewType == TYPE_FOOTER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_loading, parent, false);
                vh = new NoteAdapter.FooterHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.cell_note_list, parent, false);
                vh = new NoteAdapter.ViewHolder(view);
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            // FooterHolder gets its visibility from the adapter flag; every other holder is a note
            // row.
            if (holder instanceof FooterHolder) {
                FooterHolder footerHolder = (FooterHolder) holder;
                footerHolder.setHidden(mFooterHidden);
            } else if (holder instanceof ViewHolder) {

                final ViewHolder viewHolder = (ViewHolder) holder;
                // Safe only for positions below mItems.size(), which the view type check
                // guarantees for note rows.
                final CNote itemData = mItems.get(position);
                boolean bLoadDefaultProfile = false;

                if (itemData != null) {

                    // unread image
                    if (mNoteType == 1) {
                        // The indicator is shown for a read flag of n, ignoring case, and hidden
                        // for any other value, including empty or null.
                        String read = itemData.getRecvRead();
                        if (read != null && read.length() > 0) {
                            if (read.equalsIgnoreCase("n")) {
                                viewHolder.unReadImageView.setVisibility(View.VISIBLE);
                            } else {
                                viewHolder.unReadImageView.setVisibility(View.GONE);
                            }
                        } else {
                            viewHolder.unReadImageView.setVisibility(View.GONE);
                        }
                    }

                    //profile image
                    try {
                        // A bad server string throws MalformedURLException, which is caught below,
                        // so that row keeps whatever image it showed before.
                        String profileServer = itemData.getPictureServer();
                        if (profileServer != null && profileServer.length() > 0) {
                            URL server = new URL(profileServer);

                            String profileName =  itemData.getUserPictureName();
                            if (profileName != null && profileName.length() > 0) {
                                viewHolder.userPictureImageView.setImageURL(server, profileName, true, mDefaultProfileDrawable);
                            } else {
                                bLoadDefaultProfile = true;
                            }
                        } else {
                            bLoadDefaultProfile = true;
                        }

                        // Set when either the server or the picture name is missing or empty.
                        if (bLoadDefaultProfile) {
                            //Default Image
                            viewHolder.userPictureImageView.setImageBitmap(mDefaultProfileBm);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //user id
                    String userId = itemData.getUserName();
                    if (userId != null && userId.length() > 0) {
                        viewHolder.userId.setText(userId);
                    } else {
                        viewHolder.userId.setText("");
                    }

                    //date
                    String formattedDate = getNoteDate(itemData.getNoteDate());
                    // getNoteDate returns an empty string for a null date, so the field is
                    // cleared.
                    if (formattedDate != null && formattedDate.length() > 0) {
                        viewHolder.noteDate.setText(formattedDate);
                    } else {
                        viewHolder.noteDate.setText("");
                    }

                    //note text
                    String noteText = itemData.getNoteText();
                    if (noteText != null && noteText.length() > 0) {
                        viewHolder.noteText.setText(noteText);
                    } else {
                        viewHolder.noteText.setText("");
                    }

                    // Notes with a seqno of zero or less do not open the detail screen.
                    viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Uses the position captured at bind time; getItem returns null if
                            // that position is no longer in the list.
                            CNote item = getItem(position);
                            if (item != null) {
                                if (item.getNoteSeqno() <= 0) {
                                    return;
                                }

                                Intent intent = new Intent(getApplicationContext(), MyCityMyNoteDetailActivity.class);
                                intent.putExtra("note", item);
                                startActivity(intent);
                            }
                        }
                    });

                    // Long press asks for confirmation, and only Yes starts DeleteNoteItemTask;
                    // returning true consumes the event so the normal click does not also fire.
                    viewHolder.mView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {

                            CNote item = getItem(position);
                            if (item == null) {
                                return false;
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(MyCityMyNoteActivity.this);

                            builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The delete request carries only the seqno and note type of
                                    // the pressed item.
                                    CNote note = new CNote();

                                    CNote item = getItem(position);
                                    if (item != null)
                                    {
                                        note.setNoteSeqno(item.getNoteSeqno());
                                        note.setNoteType(item.getNoteType());
                                        new DeleteNoteItemTask().execute(note);
                                    }
                                }
                            });
                            builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setMessage(getString(R.string.confirm_delete));

                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                            // The button exists only after show(), so the color is applied after
                            // the dialog is displayed.
                            final Button button = (Button)alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            if (button != null)
                            {
                                button.setTextColor(getResources().getColor(R.color.positive_button_color));
                            }

                            return true;
                        }
                    });
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The footer is the row just past the last note; when it is hidden, getItemCount never
            // reaches this position.
            if (position == mItems.size()) {
                return TYPE_FOOTER;
            } else {
                return TYPE_NORMAL;
            }
        }

        @Override
        public int getItemCount() {

            // Example: 20 notes give 21 rows while loading and 20 once the footer is hidden.
            int cnt = mItems.size() + 1; //footer cnt = 1

            return mFooterHidden ? mItems.size() : cnt;
        }

        // Shows or hides the loading footer
        public void setHidden(boolean hidden) {

            // Rebinds every row, so the footer is added or removed in a single refresh.
            mFooterHidden = hidden;
            notifyDataSetChanged();
        }

        public void add(CNote item) {

            mItems.add(item);
        }

        public void remove(int position) {
            // Out-of-range positions are ignored instead of throwing; callers must still notify
            // the adapter after a removal.
            if (mItems.size() <= 0 || position >= mItems.size()) {
                return;
            }

            mItems.remove(position);
        }

        public void clear() {

            mItems.clear();
        }

        public CNote getItem(int position) {
            // Returns null for positions past the end, such as the footer row or a stale captured
            // position.
            if (mItems.size() <= 0 || position >= mItems.size()) {
                return null;
            }

            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions.
            return position;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public View mView;
            public ImageView unReadImageView;
            public PhotoView userPictureImageView;
            public TextView userId;
            public TextView noteDate;
            public TextView noteText;

            /**
             * Each view must be a cell_note_list layout; the PhotoView is given the profile icon
             * as its error image and rounded corners.
             */
            public ViewHolder(View v) {

                super(v);
                mView = v;

                unReadImageView = (ImageView) v.findViewById(R.id.notelist_unread_image);
                userPictureImageView = (PhotoView) v.findViewById(R.id.notelist_image);
                userPictureImageView.setErrorImageResourceID(R.drawable.profile_icon);
                userPictureImageView.setRoundedCorner(true);
                userId = (TextView) v.findViewById(R.id.note_userid);
                noteDate = (TextView) v.findViewById(R.id.note_date);
                noteText= (TextView) v.findViewById(R.id.note_text);
            }
        }

        public class FooterHolder extends RecyclerView.ViewHolder {
            public View mView;

            public FooterHolder(View v) {
                super(v);
                mView = v;
            }

            /**
             * GONE collapses the row so it takes no space when hidden.
             */
            public void setHidden(boolean hidden) {
                if (hidden) {
                    mView.setVisibility(View.GONE);
                } else {
                    mView.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
