/*
 * Second page of MainNotificationFragment, shown to a logged-in user: the notes the user has
 * received, newest first, under a line with their count and how many are unread. Notes come from
 * CMcUserManager.getNoteList (type 1, received) a page at a time as the list scrolls to its end;
 * the parent pushes fresh counts in through updateNoteCount. Tapping a note opens
 * MyCityMyNoteDetailActivity, whose read broadcast marks it read here.
 */
package au.com.cydaro.mycityko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.com.cydaro.mycity.datamodel.CNote;
import au.com.cydaro.mycity.datamodel.CNoteListRet;
import au.com.cydaro.mycity.datamodel.CUserCount;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcUserManager;
import au.com.cydaro.mycity.widget.PhotoView;

import java.net.URL;
import java.util.ArrayList;

/**
 * The adapter's list holds the loaded notes, and two counters hold the totals. NoteListTask
 * appends pages using the number of loaded notes as the offset. The receiver and updateNoteCount
 * change the counters, and each change redraws the count line.
 */
public final class InboxFragment extends BaseFragment {
    /** Note type of the received folder in CMcUserManager.getNoteList. */
    private static final int NOTE_TYPE_RECV = 1;

    private CMcDataManager mDataManager;
    private CMcUserManager mUserManager;
    private View mInboxView;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private NoteAdapter mAdapter;

    /**
     * Starts at 0, so scrolling asks for no further page until a fetched result or updateNoteCount
     * sets the real total.
     */
    private int mTotalCount = 0;
    private int mUnReadCount = 0;
    /** True while a page is being fetched, so scrolling does not ask for it twice. */
    private boolean mLoading = false;

    public static InboxFragment newInstance() {
        return new InboxFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            mDataManager = CMcDataManager.getInstance(getActivity().getApplicationContext());
            mUserManager = mDataManager.getUserManager();
            // Seeds the unread figure from the user manager's count until fresher counts arrive.
            mUnReadCount = mUserManager.getUnReadNoteCount();
            mAdapter = new NoteAdapter();

            // Registered here and removed in onDestroy, so notes can be marked read while the
            // fragment exists, even when it has no view.
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
                    new IntentFilter("update_user_profile_action"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInboxView = inflater.inflate(R.layout.inbox_fragment, container, false);

        mRecyclerView = mInboxView.findViewById(R.id.inbox_list);
        mLinearLayoutManager = new LinearLayoutManager(mRecyclerView.getContext());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The next page is asked for once the last loaded note comes into view.
                int count = mAdapter.getItemCount();
                // For example, with 20 of 45 notes loaded and row 19 visible, the next request
                // starts at offset 20. mLoading stops repeat requests while one is running, and
                // none are made once the total is reached.
                if (!mLoading && count < mTotalCount
                        && mLinearLayoutManager.findLastVisibleItemPosition() == count - 1) {
                    new NoteListTask().execute(count);
                }
            }
        });

        // Draws the stored counts right away, before the first page returns.
        updateCountText();
        // Each new view starts the list again from offset 0.
        refreshList();
        return mInboxView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
    }

    @Override
    public void scrollToTop() {
        // Null until onCreateView has run.
        if (mRecyclerView != null) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Takes the received and unread note counts that came with the notification list.
     */
    public void updateNoteCount(CUserCount userCount) {
        // The counts passed in replace the ones held here; mTotalCount also limits how far
        // scrolling pages.
        mTotalCount = userCount.getRecvNoteCount();
        mUnReadCount = userCount.getRecvUnReadNoteCount();
        updateCountText();
    }

    private void refreshList() {
        // Old rows are cleared and redrawn away before the first page is requested, so they cannot
        // mix with the new results.
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        new NoteListTask().execute(0);
    }

    private void updateCountText() {
        // Without a view the counts are only stored; onCreateView draws them later.
        if (mInboxView != null) {
            TextView countView = mInboxView.findViewById(R.id.inbox_count);
            countView.setText(getString(R.string.inbox_note_count, mTotalCount, mUnReadCount));
        }
    }

    private void showError(String msg, boolean bShow) {
        if (mInboxView != null) {
            // The same line shows connection failures and the empty-inbox message.
            TextView errView = mInboxView.findViewById(R.id.inbox_error);
            if (bShow) {
                errView.setText(msg);
                errView.setVisibility(View.VISIBLE);
            } else {
                errView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The note detail screen reports a note it has marked read; it loses its unread mark here and
     * the unread count drops by one.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("message");
            // Other messages sent on this action are ignored.
            if (action != null && action.equalsIgnoreCase("unreadnotecount-update-event")) {
                int noteSeqNo = intent.getIntExtra("note_seqno", 0);
                for (CNote note : mAdapter.mItems) {
                    // Only a note still marked unread is changed, so a repeated broadcast for the
                    // same note does not lower the count again.
                    if (note.getNoteSeqno() == noteSeqNo && "n".equalsIgnoreCase(note.getRecvRead())) {
                        note.setRecvRead("y");
                        // The count does not go below zero.
                        if (mUnReadCount > 0)
                            mUnReadCount--;
                        // The new count is saved through the user manager, so the value onCreate
                        // reads next time matches.
                        mUserManager.saveUnReadNoteCount(mUnReadCount);
                        updateCountText();
                        mAdapter.notifyDataSetChanged();

                        // Lets the host activity refresh its notification count when this fragment
                        // sits in it.
                        if (getActivity() instanceof MyCityServerInterfaceActivity)
                            ((MyCityServerInterfaceActivity) getActivity()).updateNotificationCount();
                    }
                }
            }
        }
    };

    /**
     * The argument is the offset of the first note to fetch. The background step only fetches;
     * every list and view change happens in onPostExecute on the main thread.
     */
    class NoteListTask extends AsyncTask<Integer, Void, CNoteListRet> {
        /**
         * Set by the background step when the fetch throws, and read in onPostExecute.
         */
        private boolean mbError = false;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the fetch, so the scroll listener sees the flag at
            // once.
            mLoading = true;
            showError(null, false);
        }

        @Override
        protected CNoteListRet doInBackground(Integer... params) {
            try {
                return mUserManager.getNoteList(params[0], NOTE_TYPE_RECV);
            } catch (Exception e) {
                mbError = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(CNoteListRet result) {
            // Cleared before the attach check, so a later scroll can still fetch.
            mLoading = false;
            // A detached fragment cannot reach its resources or views, so getString would fail
            // here.
            if (!isAdded())
                return;
            if (mbError || result == null) {
                showError(getString(R.string.error_connect_fail), true);
                return;
            }

            // The server's total replaces the local one and sets where paging stops.
            mTotalCount = result.getCount();
            ArrayList<CNote> notes = result.getNoteList();
            if (notes != null) {
                for (CNote note : notes) {
                    // Each note is marked with the received type before it joins the list.
                    note.setNoteType(NOTE_TYPE_RECV);
                    mAdapter.mItems.add(note);
                }
            }
            mAdapter.notifyDataSetChanged();
            updateCountText();

            // The empty message appears only when no note at all has loaded.
            if (mAdapter.getItemCount() == 0) {
                showError(getString(R.string.no_item_data), true);
            }
        }
    }

    private class NoteAdapter extends RecyclerView.Adapter<NoteAdapter.ViewHolder> {
        private final ArrayList<CNote> mItems = new ArrayList<>();
        /**
         * One default picture is loaded per adapter and shared by all rows.
         */
        private final Drawable mDefaultProfileDrawable = getResources().getDrawable(R.drawable.profile_icon);

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_note_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            final CNote note = mItems.get(position);

            // A read flag of "n", in any case, marks a note as unread.
            holder.unReadImageView.setVisibility("n".equalsIgnoreCase(note.getRecvRead()) ? View.VISIBLE : View.GONE);

            // Rows are reused, so the default picture goes in first; otherwise an earlier note's
            // picture could show while a new one loads or when the note has none.
            holder.userPictureImageView.setImageDrawable(mDefaultProfileDrawable);
            try {
                String profileServer = note.getPictureServer();
                String profileName = note.getUserPictureName();
                // Both the picture server and the picture name must be present before a download
                // is started.
                if (profileServer != null && profileServer.length() > 0 && profileName != null && profileName.length() > 0) {
                    holder.userPictureImageView.setImageURL(new URL(profileServer), profileName, true, mDefaultProfileDrawable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.userId.setText(note.getUserName());
            holder.noteDate.setText(getNoteDate(note.getNoteDate()));
            holder.noteText.setText(note.getNoteText());

            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Notes with a sequence number of 0 or below do not open.
                    if (note.getNoteSeqno() > 0) {
                        Intent intent = new Intent(getActivity(), MyCityMyNoteDetailActivity.class);
                        intent.putExtra("note", note);
                        startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        public void clear() {
            mItems.clear();
        }

        /** "2024-03-05 17:42:10" is shown by its day, as the note folders show it. */
        private String getNoteDate(String dateString) {
            if (dateString == null)
                return "";
            // Keeps the part before the first space and passes it to the data manager for display;
            // a value with no space is passed whole.
            return mDataManager.getBetweenDates(dateString.split(" ", 2)[0], false);
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final View mView;
            final ImageView unReadImageView;
            final PhotoView userPictureImageView;
            final TextView userId;
            final TextView noteDate;
            final TextView noteText;

            ViewHolder(View v) {
                super(v);
                mView = v;
                unReadImageView = v.findViewById(R.id.notelist_unread_image);
                userPictureImageView = v.findViewById(R.id.notelist_image);
                // The picture view is set to rounded corners once, when the holder is made.
                userPictureImageView.setRoundedCorner(true);
                userId = v.findViewById(R.id.note_userid);
                noteDate = v.findViewById(R.id.note_date);
                noteText = v.findViewById(R.id.note_text);
            }
        }
    }
}
