/*
 * Collects advertisement actions per sequence number in memory and uploads them together in one
 * background request. addItem finds or creates the item for a sequence number and passes the
 * action to it; sendResult starts an AsyncTask that flattens every item into numbered request
 * parameters and calls updateAdvLog. While the task runs, bSending diverts new actions into
 * pendingList, so the background thread reads itemList without it changing. When the task ends,
 * onPostExecute clears the list after a successful upload, keeps it after a failure so the next
 * sendResult sends it again, and then replays the pending actions.
 */
package au.com.cydaro.mycity.serverapi;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import au.com.cydaro.mycity.datamodel.CAdItem;

import java.util.ArrayList;
import java.util.Iterator;

public class CMcAdvertiseManager
{
    private Context mContext = null;

    private ArrayList<CAdItem> itemList = new ArrayList<CAdItem>();

    // Actions recorded while an upload is running; applied to itemList once it finishes.
    private ArrayList<Pair<Integer, String>> pendingList = new ArrayList<Pair<Integer, String>>();

    /**
     * True from the moment sendResult starts a task until that task's onPostExecute; it blocks a
     * second upload and sends addItem calls to pendingList.
     */
    private boolean bSending = false;


    private CMcAdvertiseManager( Context context )
    {
        mContext = context;
    }

    private volatile static CMcAdvertiseManager instance = null;

    /**
     * Lazily created singleton; the volatile field and the second null check inside the lock keep
     * two threads from each building an instance. Only the context passed on the very first call
     * is stored; later arguments are ignored.
     */
    public static CMcAdvertiseManager getInstance(Context context) {
        if (instance == null) {
            synchronized (CMcAdvertiseManager.class) {
                if (instance == null) {
                    instance = new CMcAdvertiseManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Linear search by sequence number that never returns null: a missing seqno gets a new item
     * appended. E.g. with items 5 and 7 stored, find(9) adds a third item with seqno 9 and returns
     * it.
     */
    private CAdItem find( int nSeqno)
    {
        CAdItem item = null;

        Iterator<CAdItem> iter = itemList.iterator();
        while ( iter.hasNext() )
        {
            item = iter.next();
            if ( item.getSeqNo() == nSeqno )
            {
                break;
            }
            else
            {
                // Reset so that, if the loop ends with no match, item is null and a new one is
                // created below.
                item = null;
            }
        }

        if ( null == item )
        {
            item = new CAdItem();
            item.setSeqNo(nSeqno);
            itemList.add( item );
        }

        return item;
    }

    public void addItem(int nSeqno, String szAction)
    {
        // During an upload the action is only queued, so itemList is not changed under the
        // background thread; onPostExecute applies it later.
        if ( bSending )
        {
            pendingList.add( new Pair<Integer, String>( nSeqno, szAction ) );
            return;
        }
        CAdItem item = find(nSeqno);
        item.add(szAction);
    }

    public void sendResult()
    {
        // Empty list: no request is made.
        if ( itemList.size() < 1 )
        {
            return;
        }

        // A call made while an upload runs is dropped; the running task already covers the list.
        if ( bSending )
        {
            return;
        }

        // Set before the task starts so every addItem from now on is queued instead of touching
        // itemList.
        bSending = true;
        new SendAdResultTask().execute();
    }

    class SendAdResultTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set when the upload throws; onPostExecute reads it to decide whether to keep the items.
         */
        boolean bError = false;

        @Override
        protected Void doInBackground(Void... voids) {

            McHttpApi api = new McHttpApi( "ko" );

            ArrayList<McHttpParam> apiParams = new ArrayList<>();
            apiParams.add( new McHttpParam( "d_type", "android" ) );

            String szLoginId = CMcDataManager.getInstance( mContext ).getUserManager().getCurrentUserId();
            // A null user id is sent as an empty string, so the userid field is always present.
            if ( szLoginId == null )
            {
                szLoginId = "";
            }
            apiParams.add( new McHttpParam( "userid", szLoginId ) );

            apiParams.add( new McHttpParam( "total", String.valueOf( itemList.size() ) ) );
            // Field suffixes start at 1: the item at index 0 yields seqno_1, disp_1 and so on, so
            // 3 items give total=3 and suffixes 1 to 3.
            int inx = 0;
            for( int i=0; i<itemList.size(); i++ )
            {
                CAdItem item = itemList.get( i );

                inx++;

                String szSeqnoField = "seqno_" + inx;
                String szDispField = "disp_" + inx;
                String szClickField = "click_" + inx;
                String szCallField = "call_" + inx;
                String szMailField = "email_" + inx;
                String szUrlField = "url_" + inx;

                apiParams.add(new McHttpParam(szSeqnoField, String.valueOf(item.getSeqNo())));
                // Counters of zero or less are left out; only the seqno field is sent for every
                // item.
                if ( item.getActionDisp() > 0 ) apiParams.add( new McHttpParam( szDispField, String.valueOf( item.getActionDisp() ) ) );
                if ( item.getActionClick() > 0 ) apiParams.add( new McHttpParam( szClickField, String.valueOf( item.getActionClick() ) ) );
                if ( item.getActionCall() > 0 ) apiParams.add( new McHttpParam( szCallField, String.valueOf( item.getActionCall() ) ) );
                if ( item.getActionEmail() > 0 ) apiParams.add( new McHttpParam( szMailField, String.valueOf( item.getActionEmail() ) ) );
                if ( item.getActionUrl() > 0 ) apiParams.add( new McHttpParam( szUrlField, String.valueOf( item.getActionUrl() ) ) );
            }

            try
            {
                api.updateAdvLog( apiParams );
            }
            catch ( Exception e )
            {
                Log.e( "sendResult", e.getMessage(), e );
                // The failure is only logged and flagged; the items stay for the next sendResult.
                bError = true;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The list is cleared on the UI thread only after a successful upload; items added
            // while the task runs are held aside and applied afterwards.
            if ( bError == false )
            {
                itemList.clear();
            }
            bSending = false;
            // bSending is already false here, so each replayed action goes through find into
            // itemList instead of being queued again.
            for ( Pair<Integer, String> p : pendingList )
            {
                addItem( p.first, p.second );
            }
            pendingList.clear();
        }
    }
}
