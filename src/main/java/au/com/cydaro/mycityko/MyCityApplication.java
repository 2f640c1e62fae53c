/*
 * Runs app-wide setup and tracks how long the app stays in the background. At startup it asks the
 * Maps SDK for its latest renderer, keeps a static application context, and records whichever
 * activity was most recently started or resumed. Process lifecycle events drive the rest: going to
 * the background stamps the time and broadcasts "app_background_action". Coming back after more
 * than the allowed interval broadcasts "app_foreground_action" and closes the current activity if
 * it is one of five detail, share, web or PDF screens.
 */
package au.com.cydaro.mycityko;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;

import au.com.cydaro.mycity.serverapi.CMcConstant;
import au.com.cydaro.mycity.serverapi.CMcDataManager;

import com.artifex.mupdf.MuPDFActivity;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;

import java.util.Calendar;
import java.util.Date;

public class MyCityApplication extends Application implements LifecycleObserver, OnMapsSdkInitializedCallback {

    /**
     * Application context shared statically; it is null until onCreate sets it.
     */
    public static Context mContext;
    public static String BASE_URL;
    public static String SECURE_URL;
    public static String INIT_URL;

    /**
     * Time of the last process ON_STOP; it stays null until the app first goes to the background.
     */
    private Date mStartDate;

    /**
     * Only read and written through isManual and setManualStatus.
     */
    private boolean bManual = false;

    /**
     * Last activity started or resumed; an activity that is only stopped stays here.
     */
    public static Activity mCurrentActivity;

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // Only logs which renderer the SDK actually chose; any other enum value is ignored.
        switch (renderer) {
            case LATEST:
                Log.d(CMcConstant.TAG, "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d(CMcConstant.TAG, "The legacy version of the renderer is used.");
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // LATEST is only a request, and the result arrives in onMapsSdkInitialized.
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

        mContext = getApplicationContext();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                mCurrentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // The identity check keeps a newer activity in place when an older one is
                // destroyed later, e.g. B resumes, then A is destroyed, and B stays current.
                if (mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }
        });

        // Makes the ON_START and ON_STOP handlers fire for the whole process rather than for each
        // activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate, so classes in secondary dex files can be loaded during startup.
        MultiDex.install(this);
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onBecameForeground() {
        try {
            boolean bForeground = false;

            Calendar toDate = Calendar.getInstance();
            toDate.setTime(new Date());

            // On a cold start there is no background time yet, so the duration is 0 and no
            // foreground broadcast is sent.
            if(mStartDate == null) {
                mStartDate = new Date();
            }

            Calendar fromDate = Calendar.getInstance();
            fromDate.setTime(mStartDate);

            // seconds spent in the background
            long duration = (toDate.getTimeInMillis() - fromDate.getTimeInMillis()) / 1000;

            // Used only when the data manager is null; the interval is compared directly with the
            // seconds value.
            long limit = 180;
            CMcDataManager manager = CMcDataManager.getInstance(mContext);
            if(manager != null)
                limit = manager.getInitInterval();

            // The check is strict, so with a limit of 180, 180 seconds away does nothing and 181
            // seconds triggers the refresh.
            if(duration > limit) {
                bForeground = true;
            }

            if(bForeground) {

                // Broadcast to local receivers before any activity is finished.
                Intent localIntent = new Intent("app_foreground_action");
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);

                if (mCurrentActivity != null) {
                    // Only these screen types are closed; any other current activity is left open.
                    if (mCurrentActivity instanceof DetailViewActivity ||
                            mCurrentActivity instanceof DetailPollViewActivity ||
                            mCurrentActivity instanceof MyCityShareActivity ||
                            mCurrentActivity instanceof MyCityWebViewActivity ||
                            mCurrentActivity instanceof MuPDFActivity) {
                        mCurrentActivity.finish();
                        Log.d(CMcConstant.TAG, "MyCityApplication- Activity finished!");
                    }
                }

                Log.d(CMcConstant.TAG, "MyCityApplication-onBecameForeground");
            }
        } catch(Exception e)
        {
            // Failures are printed and swallowed, so the lifecycle callback never throws.
            e.printStackTrace();
        }

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onBecameBackground() {
        try {
            // Overwritten on every stop, so the duration counts only the latest background
            // stretch.
            mStartDate = new Date();

            Intent localIntent = new Intent("app_background_action");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(localIntent);

            Log.d(CMcConstant.TAG, "MyCityApplication-onBecameBackground");
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean isManual() {
        return bManual;
    }

    public void setManualStatus(boolean manual) {
        bManual = manual;
    }

}
