/*
 * Shows the details of one shop (a CShop held in mCurrentShop) and wires every control on the
 * screen: call, email, website, route, location, share, like, collect, attached file, calendar,
 * note, shop events, reviews and the per-day business hours. mDataManager is the shared source of
 * login state and reloaded shop data, and each guarded action checks its user manager before
 * running. When the user is not logged in, the action opens MyCityProfileActivity with
 * request_login through its own ActivityResultLauncher, and that launcher's callback reruns the
 * same action only on RESULT_OK. Results from edit screens and a broadcast receiver change
 * mCurrentShop or the review state, then redraw through UpdateView and report through
 * updateListInfo.
 */
package au.com.cydaro.mycityko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import au.com.cydaro.mycity.datamodel.CBusinessHour;
import au.com.cydaro.mycity.datamodel.CShop;
import au.com.cydaro.mycity.likebutton.OnAnimationEndListener;
import au.com.cydaro.mycity.likebutton.OnLikeListener;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.widget.ProgressHUD;
import com.google.android.gms.maps.OnMapReadyCallback;
import java.util.Map;

/**
 * The activity itself implements the map-ready, like and animation-end callback interfaces, so
 * this instance can be handed directly to the map and to the like button as their listener.
 */
public class DetailViewActivity extends BaseFragmentActivity implements OnMapReadyCallback, OnLikeListener, OnAnimationEndListener {

    /**
     * Every listener below reads this without a null check, so it must be set before any control
     * can be clicked. storeUpdateResultLauncher replaces it with a whole new object, while the
     * event launchers change it in place.
     */
    private CShop mCurrentShop;
    private CMcDataManager mDataManager;
    /**
     * Today's weekday in the same Monday = 1 to Sunday = 7 numbering the business-hour buttons
     * use; comparing it with nSelectedDay picks the "today" wording.
     */
    private int nCurrentDay;
    /**
     * Day last chosen on a business-hour button, from 1 to 7. If a button's text matches no day
     * name, it keeps its previous value.
     */
    private int nSelectedDay;
    private ReviewAdapter mReviewAdapter;
    /**
     * When true, the event button updates the existing event through UpdateEventTask instead of
     * adding one through AddEventTask, and the login prompt passes 10 instead of 9 to
     * DialogSimple.
     */
    private boolean bEventEditMode = false;
    private final long MORE_CODE = -1;
    /**
     * Read only by the review button's login prompt: 0 and 2 choose the comment-login message, and
     * any other value chooses the review message.
     */
    private int mCmtReviewType;
    /**
     * Language key passed to the CShop getters and setters, so names and event texts are read and
     * written in the matching language.
     */
    private String mCurrentLang;
    private boolean mIsCollected = false;
    private boolean mIsChangedCollectStatus = false;
    private boolean mIsLiked = false;
    private int mLikeCount = 0;
    ProgressHUD mDownloadProgress = null;

    /**
     * Declared without an initializer and assigned in the constructor. Java runs field
     * initializers before the constructor body, so this launcher is registered after all the
     * initialized launchers below.
     */
    private ActivityResultLauncher<Intent> loginForLikeResultLauncher;

    /**
     * androidx requires launchers to be registered before the activity reaches STARTED; the
     * constructor and field initializers meet that rule, and they register in the same order on
     * every creation.
     */
    public DetailViewActivity() {
        loginForLikeResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Any other result, such as the user backing out of login, drops the pending like
                // without retrying.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    writeLike();
                }
            });
    }

    /**
     * Launched by mShareClickListen's login prompt; once login succeeds it resumes the share that
     * was deferred.
     */
    private ActivityResultLauncher<Intent> loginForShareResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                doSharing();
            }
        });

    /**
     * Launched by mNoteClickListen's login prompt; it sends the note only if login succeeded.
     */
    private ActivityResultLauncher<Intent> loginForNoteResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                sendNote();
            }
        });

    /**
     * Launched by mAddCalendarClickListen's login prompt; it adds the calendar entry after a
     * successful login.
     */
    private ActivityResultLauncher<Intent> loginForCalendarResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                addCalendar();
            }
        });

    /**
     * Launched by mCollectClickListen's login prompt; it retries writeCollect after a successful
     * login.
     */
    private ActivityResultLauncher<Intent> loginForCollectResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                writeCollect();
            }
        });

    /**
     * After a successful login, it reruns the store change with the "s" argument.
     */
    private ActivityResultLauncher<Intent> loginForStoreUpdateResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                new ChangeStoreTask().execute("s");
            }
        });

    private ActivityResultLauncher<Intent> loginForReviewResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                writeCmtReview();
            }
        });

    /**
     * After a successful login, it reopens the delete confirmation, not the deletion itself.
     */
    private ActivityResultLauncher<Intent> loginForBoardDeleteLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                DialogDeleteShop();
            }
        });

    /**
     * After a successful login, it reruns the store change, this time with the "p" argument.
     */
    private ActivityResultLauncher<Intent> loginForBoardUpdateLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                new ChangeStoreTask().execute("p");
            }
        });

    /**
     * After a successful login, it starts adding an event; onBtnAddEvent starts the same task when
     * the user is already logged in.
     */
    private ActivityResultLauncher<Intent> loginForShopEventAddLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                new AddEventTask().execute("s");
            }
        });

    /**
     * After a successful login, it starts updating the event; this is the logged-in counterpart of
     * onBtnAddEvent in edit mode.
     */
    private ActivityResultLauncher<Intent> loginForShopEventUpdateLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                new UpdateEventTask().execute("s");
            }
        });

    /**
     * Wraps the retried download in try/catch so a failure is only printed and never escapes the
     * result callback.
     */
    private ActivityResultLauncher<Intent> loginForFileResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                try {
                    downloadAttachedFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    /**
     * Result of the store editing screen: the edited shop is fetched from mDataManager rather than
     * from the result Intent.
     */
    private ActivityResultLauncher<Intent> storeUpdateResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            int resultCode = result.getResultCode();
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // The reload must come before UpdateView, because UpdateView draws from
                    // mCurrentShop.
                    mCurrentShop = mDataManager.getParamData();
                    UpdateView();
                    updateListInfo(resultCode);
                    // Sets this activity's own result, with no data, so the screen that opened it
                    // also sees RESULT_OK and can refresh.
                    setResult(Activity.RESULT_OK, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    private ActivityResultLauncher<Intent> refreshResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                // The adapter is created elsewhere and may not exist yet when this result arrives,
                // so it is checked for null.
                if (mReviewAdapter != null) {
                    mReviewAdapter.notifyDataSetChanged();
                }
            }
        });

    private ActivityResultLauncher<Intent> writeReviewResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (result.getResultCode() == RESULT_OK) {
                // Only a result that carries data is passed on; an OK result without an Intent is
                // ignored.
                Intent data = result.getData();
                if (data != null) {
                    updateReviewStatus(data);
                }
            }
        });

    /**
     * Result of the event add screen: it copies the new title and detail under mCurrentLang, plus
     * the event number, into the current shop.
     */
    private ActivityResultLauncher<Intent> eventAddResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            int resultCode = result.getResultCode();
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Intent data = result.getData();
                    // If the result has no data, getStringExtra throws here before any field
                    // changes, and the catch below leaves the shop untouched.
                    mCurrentShop.setEventTitle(data.getStringExtra("event_title"), mCurrentLang);
                    mCurrentShop.setEventDetail(data.getStringExtra("event_detail"), mCurrentLang);
                    // Falls back to 0 when the event_no extra is missing.
                    mCurrentShop.setEventNo(data.getIntExtra("event_no", 0));
                    UpdateView();
                    updateListInfo(resultCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    /**
     * Same as the add result, except the event number is kept as it was, because an update does
     * not change which event it is.
     */
    private ActivityResultLauncher<Intent> eventUpdateResultLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        result -> {
            int resultCode = result.getResultCode();
            if (resultCode == Activity.RESULT_OK) {
                try {
                    Intent data = result.getData();
                    mCurrentShop.setEventTitle(data.getStringExtra("event_title"), mCurrentLang);
                    mCurrentShop.setEventDetail(data.getStringExtra("event_detail"), mCurrentLang);
                    UpdateView();
                    updateListInfo(resultCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    /**
     * Sends broadcast intents through updateReviewStatus, the same method
     * writeReviewResultLauncher uses, so review updates from either source are handled one way.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateReviewStatus(intent);
        }
    };

    /**
     * Opens the dialer for the shop. The landline number wins, and the mobile number is used only
     * when the landline is empty.
     */
    OnClickListener onBtnCall = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String szPhone = null;
            try {
                // A null phone or mobile throws at length(); the catch below only prints it, so
                // the tap does nothing.
                if (mCurrentShop.getPhone().length() > 0) {
                    szPhone = mCurrentShop.getPhone();
                }
                else if (mCurrentShop.getMobile().length() > 0) {
                    szPhone = mCurrentShop.getMobile();
                }

                // When both numbers are empty, szPhone stays null and no dialer opens.
                if (szPhone != null) {
                    Uri callUri = Uri.parse("tel:" + szPhone);
                    // ACTION_DIAL only fills in the number in the dialer and places no call, so no
                    // call permission is needed.
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, callUri);
                    startActivity(callIntent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    OnClickListener onBtnEmail = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Builds a send Intent addressed to the shop email; the subject is the shop name in
            // the current language, wrapped in brackets.
            Intent email = new Intent(Intent.ACTION_SEND);
            email.setType("plain/text");
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{mCurrentShop.getEmail()});
            email.putExtra(Intent.EXTRA_SUBJECT, "[" + mCurrentShop.getName(mCurrentLang) + "]");
            email.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_title));
            // Wrapping the Intent in a chooser lets the user pick the mail app each time; the
            // chooser has an empty title.
            startActivity(Intent.createChooser(email, ""));
        }
    };

    OnClickListener onBtnWeb = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The website string is parsed exactly as stored, with no scheme added or checked.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mCurrentShop.getWebSite()));
            startActivity(intent);
        }
    };

    OnClickListener onBtnAddEvent = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A logged-out user gets a DialogSimple prompt instead of the task; the code passed to
            // it depends on bEventEditMode, and the return stops the task from running.
            if (!mDataManager.getUserManager().isLoggedIn()) {
                if (bEventEditMode)
                    DialogSimple(getString(R.string.app_name), getString(R.string.alert_add), 10);
                else
                    DialogSimple(getString(R.string.app_name), getString(R.string.alert_add), 9);
                return;
            }

            // The same edit-mode flag chooses between updating and adding, with the same "s"
            // argument the login launchers use.
            if (bEventEditMode)
                new UpdateEventTask().execute("s");
            else
                new AddEventTask().execute("s");
        }
    };

    OnClickListener onBtnCmtReviewEvent = new OnClickListener() {
        public void onClick(View v) {
            // Logged-in users either see the restriction notice or go straight to writeCmtReview;
            // logged-out users get a DialogSimple prompt instead.
            if (mDataManager.getUserManager().isLoggedIn()) {
                if (isRestrictedReview()) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                    // The notice cannot be cancelled with back and has only an OK button, so it
                    // never leads on to writing a review.
                    builder.setMessage(getString(R.string.restricted_review))
                            .setCancelable(false)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog,
                                                    final int id) {
                                    dialog.dismiss();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.app_name));
                    alert.setIcon(R.drawable.icon_alert);
                    alert.show();

                    // Dialog buttons exist only after show(), so the colour is set after showing,
                    // and the null check covers a dialog without that button.
                    Button positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (positiveButton != null) {
                        positiveButton.setTextColor(getResources().getColor(R.color.positive_button_color));
                    }
                } else {
                    writeCmtReview();
                }
            } else {
                // Both branches pass code 5; only the message differs with mCmtReviewType.
                if (mCmtReviewType == 0 || mCmtReviewType == 2) {
                    DialogSimple(getString(R.string.app_name), getString(R.string.UserRequireLoginForComment), 5);
                } else {
                    DialogSimple(getString(R.string.app_name), getString(R.string.alert_review), 5);
                }
            }
        }
    };

    /**
     * Shows the hours for the weekday whose button was tapped. Each day's button text is compared
     * with the day-name strings to get a 1–7 number, and that number looks up the day's hours.
     */
    OnTouchListener onBtnTouchBusinessHour = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Consuming ACTION_DOWN is needed for the view to receive the matching ACTION_UP,
            // where the work is done.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Casts without a check, so this listener must only be attached to Buttons whose
                // text is one of the BH_ day names.
                Button button = (Button) v;

                String szWeek = (String) button.getText();

                // Days are numbered from Monday (1) to Sunday (7)
                if (szWeek.equalsIgnoreCase(getString(R.string.BH_Mon)))
                    nSelectedDay = 1;
                else if (szWeek.equalsIgnoreCase(getString(R.string.BH_Tue)))
                    nSelectedDay = 2;
                else if (szWeek.equalsIgnoreCase(getString(R.string.BH_Wed)))
                    nSelectedDay = 3;
                else if (szWeek.equalsIgnoreCase(getString(R.string.BH_Thu)))
                    nSelectedDay = 4;
                else if (szWeek.equalsIgnoreCase(getString(R.string.BH_Fri)))
                    nSelectedDay = 5;
                else if (szWeek.equalsIgnoreCase(getString(R.string.BH_Sat)))
                    nSelectedDay = 6;
                else if (szWeek.equalsIgnoreCase(getString(R.string.BH_Sun)))
                    nSelectedDay = 7;

                // The default message stays when the shop has no business hours, the day has no
                // map, or the map has no bh_open entry.
                String result = getString(R.string.BH_NotProvided);
                String open;
                String szTime;

                CBusinessHour bizHour = mCurrentShop.getBusinessHour();
                if (bizHour != null) {
                    // The map's bh_string holds the hours text and bh_open holds "yes" for an open
                    // day; both may be missing.
                    Map<String, String> bhMap = bizHour.getTodayBH(nSelectedDay);
                    if (bhMap != null) {
                        szTime = bhMap.get("bh_string");
                        open = bhMap.get("bh_open");
                        // Example: the Wednesday button gives nSelectedDay 3; if today is also 3,
                        // bh_open is "yes" and bh_string holds a time range, the text becomes
                        // BH_Open, BH_today and the range joined by spaces.
                        if (nSelectedDay == nCurrentDay) {
                            // A time string must be longer than one character to count, so an
                            // empty or one-character value falls through to the plain open/closed
                            // wording for today.
                            if (szTime != null && szTime.length() > 1) {
                                if(open != null) {
                                    if (open.equalsIgnoreCase("yes"))
                                        result = String.format("%s %s %s", getString(R.string.BH_Open), getString(R.string.BH_today), szTime);
                                    else
                                        result = String.format("%s %s %s", getString(R.string.BH_Closed), getString(R.string.BH_today), szTime);
                                }
                            } else {
                                if(open != null) {
                                    if (open.equalsIgnoreCase("yes"))
                                        result = String.format("%s %s", getString(R.string.BH_Today), getString(R.string.BH_open));
                                    else
                                        result = String.format("%s %s", getString(R.string.BH_Today), getString(R.string.BH_closed));
                                }
                            }
                        } else {
                            // For other days, the time is shown only when the day is open and has
                            // a time; any other day with a bh_open value shows just BH_Closed,
                            // even if it is open but has no time.
                            if (open != null && open.equalsIgnoreCase("yes") && szTime != null && szTime.length() > 1)
                                result = String.format("%s %s", getString(R.string.BH_Open), szTime);
                            else {
                                if(open != null) {
                                    result = String.format("%s", getString(R.string.BH_Closed));
                                }
                            }
                        }
                    }
                }

                // The text view sits inside the businesshour layout; either lookup may fail, and
                // then the computed text is simply not shown.
                View view = findViewById(R.id.businesshour);
                if (view != null) {
                    TextView text = view.findViewById(R.id.businesshour_info);
                    if (text != null)
                        text.setText(result);
                }

                // Refreshes the day buttons after the text, so they match the nSelectedDay just
                // chosen.
                updateDayButton();
                return true;
            } else {
                // Other actions, such as ACTION_MOVE or ACTION_CANCEL, are not consumed.
                return false;
            }
        }
    };

    OnClickListener mNavClickListen = new OnClickListener() {
        public void onClick(View arg0) {
            findWay();
        }
    };

    OnClickListener mLocClickListen = new OnClickListener() {
        public void onClick(View arg0) {
            Intent intent = new Intent(getApplicationContext(), MyCityMylocActivity.class);
            // SINGLE_TOP with CLEAR_TOP brings back an existing MyCityMylocActivity on the back
            // stack and removes the activities above it, instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    };

    OnClickListener mShareClickListen = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sharing requires login; otherwise a dialog offers login, and the share resumes in
            // loginForShareResultLauncher.
            if (mDataManager.getUserManager().isLoggedIn()) {
                doSharing();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                builder.setMessage(getString(R.string.UserRequireLoginForSharing))
                        .setCancelable(true)
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // The request_login extra, set to 1, is passed to the profile
                                // screen, whose result then decides whether the deferred action
                                // runs.
                                intent.putExtra("request_login", 1);
                                loginForShareResultLauncher.launch(intent);
                            }
                        })
                        .setNegativeButton(R.string.NoUserRate, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();
                Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    };

    /**
     * Public so code outside this activity can attach it; the login check, if any, happens inside
     * likeAction.
     */
    public OnClickListener mLikeClickListen = new OnClickListener() {
        @Override
        public void onClick(View v) {
            likeAction();
        }
    };

    public OnClickListener mCollectClickListen = new OnClickListener() {
        @Override
        public void onClick(View btn) {
            // Logged-in users collect at once. Otherwise the unchanged mIsCollected is passed to
            // updateCollectStatus before the login dialog, and collecting is retried only through
            // loginForCollectResultLauncher.
            if (mDataManager.getUserManager().isLoggedIn()) {
                writeCollect();
            } else {
                updateCollectStatus(mIsCollected);
                final AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                builder.setMessage(getString(R.string.UserRequireLoginForCollect))
                        .setCancelable(true)
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("request_login", 1);
                                loginForCollectResultLauncher.launch(intent);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();

                Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    };

    private View.OnClickListener mAttachedFileClickListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A logged-in user downloads at once. Otherwise the login dialog follows, and a
            // successful login retries the download through loginForFileResultLauncher.
            if (mDataManager.getUserManager().isLoggedIn()) {
                downloadAttachedFile();
            } else {
                // Passes the unchanged mIsCollected to updateCollectStatus, just as the collect
                // listener does before its login dialog.
                updateCollectStatus(mIsCollected);
                final AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                builder.setMessage(getString(R.string.UserRequireLoginForAttachedFile))
                        .setCancelable(true)
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("request_login", 1);
                                loginForFileResultLauncher.launch(intent);
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();

                Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    };

    private View.OnClickListener mAddCalendarClickListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Adding to the calendar requires login; a successful login from the dialog reruns
            // addCalendar through loginForCalendarResultLauncher.
            if (mDataManager.getUserManager().isLoggedIn()) {
                addCalendar();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                // Cancelling uses the NoAddEvent label, and the dialog can also be dismissed with
                // back, which leaves nothing pending.
                builder.setMessage(getString(R.string.UserRequireLoginForEvent))
                        .setCancelable(true)
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("request_login", 1);
                                loginForCalendarResultLauncher.launch(intent);
                            }
                        })
                        .setNegativeButton(R.string.NoAddEvent, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();

                Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    };

    public View.OnClickListener mNoteClickListen = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sending a note requires login; a successful login from the dialog reruns sendNote
            // through loginForNoteResultLauncher.
            if(mDataManager.getUserManager().isLoggedIn()) {
                sendNote();
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(DetailViewActivity.this);
                builder.setMessage(getString(R.string.UserRequireLoginForNote))
                        .setCancelable(true)
                        .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                Intent intent = new Intent(getApplicationContext(), MyCityProfileActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("request_login", 1);
                                loginForNoteResultLauncher.launch(intent);
                            }
                        })
                        .setNegativeButton(R.string.NoUserRate, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int id) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog alert = builder.create();
                alert.setTitle(getString(R.string.app_name));
                alert.setIcon(R.drawable.icon_alert);
                alert.show();

                Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                if (button != null) {
                    button.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
        }
    };
}
