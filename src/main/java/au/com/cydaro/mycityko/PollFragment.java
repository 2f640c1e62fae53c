/*
 * Runs a screen for composing a poll and submitting it through the data manager. When the poll
 * type is 2 it shows a two-sided versus form that holds either two images or two texts; any other
 * type shows a general form with a title, a description, up to four question images, two required
 * answers and three optional answer rows, each answer with its own image slot. Tapping an image
 * slot records the selection in two index fields, and a camera or album pick then flows through
 * the result launchers into addImage, which writes a PNG and attaches it to that slot. The make
 * button builds a CPoll, validatePollData checks and fills it, and addPoll reports back through
 * mThreadHandler, whose success message finishes the activity.
 */
package au.com.cydaro.mycityko;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;

import au.com.cydaro.mycity.datamodel.CDate;
import au.com.cydaro.mycity.datamodel.CImageView;
import au.com.cydaro.mycity.datamodel.CPoll;
import au.com.cydaro.mycity.datamodel.CPollAnswer;
import au.com.cydaro.mycity.datamodel.CShopImage;
import au.com.cydaro.mycity.serverapi.CMcDataManager;
import au.com.cydaro.mycity.serverapi.CMcHelper;
import au.com.cydaro.mycity.widget.DateTimePickerDialog;
import au.com.cydaro.mycity.widget.PhotoView;
import au.com.cydaro.mycity.widget.ProgressHUD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Hosts the poll form and listens both for date picker results and for the progress HUD being
 * cancelled.
 */
public class PollFragment extends BaseFragment
        implements
        DateTimePickerDialog.DateTimePickerDialogListener,
        DialogInterface.OnCancelListener {
    /**
     * Shared data manager, fetched in onCreate; it supplies the language and the country code, and
     * it performs the addPoll call.
     */
    private CMcDataManager mDataManager;

    /**
     * Category sent with the poll; it is -1 when the arguments carry no category.
     */
    private int mCategoryId;
    /**
     * Chooses the layout: 2 selects the versus form, and any other value selects the general form
     * with optional answers.
     */
    private int mPollType;
    /**
     * Today's date, handed to the start date picker as its lower bound.
     */
    private CDate mToday;
    /**
     * The poll period starts as today through today plus MIN_PERIOD days, and
     * onFinishDateTimePickerDialog moves the end whenever a new start reaches it.
     */
    private CDate mStartDate;
    private CDate mEndDate;
    private String mCurrentLang;
    private Button mBtnStartDate;
    private Button mBtnEndDate;
    /**
     * Root view kept so that validation and updateAddLayout can look up fields after onCreateView
     * returns.
     */
    private View mPollView;

    /**
     * Main-looper handler that receives the outcome of addPoll: what -1 is an error, with an
     * optional message text in obj, and what 3 means the poll was added.
     */
    private Handler mThreadHandler;
    /**
     * Progress HUD shown during the save; both the handler and onCancel dismiss it.
     */
    private ProgressHUD mProgressHUD;

    /* 对战投票的imageLayout和textLayout，用于显示图片或者文字 */
    private LinearLayout mImageLayout;
    /**
     * Set only for poll type 2. The radio group toggles which of the two layouts is visible, and
     * validatePollData reads the visibility of mImageLayout to choose image mode or text mode.
     */
    private LinearLayout mTextLayout;

    /**
     * Four question image slots in the general form; they are never built for poll type 2.
     */
    private ArrayList<CImageView> mQuestionImages;
    /**
     * Answer image slots. For poll type 2 these are the two versus images; otherwise there are
     * five slots, where indices 0 and 1 belong to the required answers and indices 2 to 4 belong
     * to optional rows 3 to 5.
     */
    private ArrayList<CImageView> mAnswerImages;

    /**
     * Slot that receives the next picked image, where -1 means none. Each image click listener
     * sets its own index and resets the other to -1, so getCurrentSelectedImage resolves to a
     * single slot.
     */
    private int mCurrentQuestionImageIndex;
    private int mCurrentAnwerImageIndex;

    /**
     * Holders for optional answer rows 3, 4 and 5, in that order. The order matches answer image
     * indices 2 to 4 and decides which hidden row the add button reveals first. The list stays
     * empty for poll type 2.
     */
    private ArrayList<ViewHolder> mAnswerArray;

    /**
     * Path of the file the camera writes into. It is saved in the instance state because the
     * fragment can be re-created while the camera app is open, and the camera result launcher
     * reads it back.
     */
    private String mCurrentPhotoPath;

    /**
     * Default number of days between the start and end dates, used at creation and whenever a new
     * start date reaches the end date.
     */
    private static int MIN_PERIOD = 7;

    /**
     * Values go into the arguments, so a fragment that the system re-creates through the no-arg
     * constructor keeps its category and poll type.
     */
    public static PollFragment newInstance(int categoryId, int pollType){
        PollFragment frag = new PollFragment();
        Bundle args = new Bundle();
        args.putInt("category_id", categoryId);
        args.putInt("poll_type", pollType);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Leaves mCategoryId at -1. onCreate overwrites it from the arguments, so the arguments must
     * be set before creation, as newInstance does.
     */
    public PollFragment(){
        mCategoryId = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the pending camera file path so the photo can still be decoded after
        // re-creation; onCreate restores it.
        outState.putString("mCurrentPhotoPath", mCurrentPhotoPath);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing category falls back to -1. The poll type defaults to 0, which selects the
        // general form.
        mCategoryId = getArguments().getInt("category_id", -1);
        mPollType = getArguments().getInt("poll_type");

        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("mCurrentPhotoPath");
        }

        // Any exception in this block is printed and swallowed, which can leave later fields such
        // as mDataManager or mThreadHandler unset.
        try {
            mDataManager = CMcDataManager.getInstance(getActivity().getApplicationContext());
            mCurrentLang = mDataManager.getCurrentLang();

            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get((Calendar.MONTH));
            int day = cal.get(Calendar.DAY_OF_MONTH);

            // The month comes straight from Calendar, which counts from 0, and is passed unchanged
            // to CDate. The end date adds MIN_PERIOD to the day value, so day 10 becomes 17.
            mToday = new CDate(year, month, day);
            mStartDate = new CDate(year, month, day);
            mEndDate = new CDate(year, month, day+MIN_PERIOD);

            mAnswerArray = new ArrayList<>();

            mThreadHandler = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                // The message can arrive after the fragment has detached; getActivity() is then
                // null and the result is dropped.
                if (getActivity() == null) {
                    return;
                }
                switch (msg.what) {
                // Error: hide the HUD and show the alert only when obj carries a message text;
                // bError true keeps the activity open.
                case -1:
                    if (mProgressHUD != null) {
                        mProgressHUD.dismiss();
                    }

                    if (msg.obj != null) {
                        String title = getActivity().getString(R.string.app_name);
                        String errMsg = (String)msg.obj;
                        showErrorAlert(title, errMsg, true);
                    }
                    break;

                case 3:
                    // 增加投票
                    if (mProgressHUD != null) {
                        mProgressHUD.dismiss();
                    }

                    // Success: passing bError false makes the alert's OK button return RESULT_OK
                    // and finish the activity.
                    String title = getActivity().getString(R.string.app_name);
                    String errMsg = getActivity().getString(R.string.poll_add_ok);

                    showErrorAlert(title, errMsg, false);
                    break;
                }
                }

                ;
            };
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.poll_fragment, container, false);


        // Versus form: hide the question card and the general answer card, show the versus card,
        // and set the question index to -1 so that picked images go to the two versus slots in
        // mAnswerImages.
        if (mPollType == 2) {
            mCurrentQuestionImageIndex = -1;

            CardView cardviewQuestion = rootView.findViewById(R.id.cardview_question);
            if (cardviewQuestion != null) {
                cardviewQuestion.setVisibility(View.GONE);
            }

            CardView cardviewVS = rootView.findViewById(R.id.cardview_vs);
            if (cardviewVS != null) {
                cardviewVS.setVisibility(View.VISIBLE);
            }

            CardView cardviewAnswer = rootView.findViewById(R.id.cardview_answer);
            if (cardviewAnswer != null) {
                cardviewAnswer.setVisibility(View.GONE);
            }

            initVSImageView(rootView);

            mImageLayout = rootView.findViewById(R.id.type_image_layout);
            mTextLayout = rootView.findViewById(R.id.type_text_layout);

            // The listener is attached after check(), so this initial selection does not run it;
            // the starting visibility of the two layouts comes from the inflated layout.
            RadioGroup radioGroup = rootView.findViewById(R.id.poll_vs_radio_group);
            if (radioGroup != null) {
                radioGroup.check(R.id.poll_radio_image);
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int checkedID) {
                        switch (checkedID) {
                        case R.id.poll_radio_image:
                            mImageLayout.setVisibility(View.VISIBLE);
                            mTextLayout.setVisibility(View.GONE);
                            break;

                        case R.id.poll_radio_text:
                            mImageLayout.setVisibility(View.GONE);
                            mTextLayout.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                });
            }
        }
        else {
            // General form: set up the question images, the add-row controls and the answer image
            // slots, then build a holder for each optional row that is found.
            initQuestionImageView(rootView);

            // The row container, the button and the label share one listener, so tapping any part
            // of the add row reveals the next hidden row.
            LinearLayout btnLayout = rootView.findViewById(R.id.button_layout);
            if (btnLayout != null) {
                btnLayout.setOnClickListener(mAddClickListen);
            }

            ImageButton btnAdd = rootView.findViewById(R.id.poll_answer_add_button);
            if (btnAdd != null) {
                btnAdd.setOnClickListener(mAddClickListen);
            }

            TextView btnAddText = rootView.findViewById(R.id.poll_answer_add_text);
            if (btnAddText != null) {
                btnAddText.setOnClickListener(mAddClickListen);
            }

            initAnswerImageView(rootView);

            // Each optional row's delete button carries its holder as a tag, which
            // mDelBtnClickListener reads back. The order of the three adds fixes the order of
            // mAnswerArray.
            LinearLayout answerLayout3 = rootView.findViewById(R.id.answer_layout3);
            if (answerLayout3 != null) {
                ViewHolder holder = new ViewHolder();
                holder.mLayout = answerLayout3;
                holder.mEditText = answerLayout3.findViewById(R.id.poll_answer_title3);
                holder.mImageButton = answerLayout3.findViewById(R.id.poll_answer_del_button3);
                if (holder.mImageButton != null) {
                    holder.mImageButton.setTag(holder);
                    holder.mImageButton.setOnClickListener(mDelBtnClickListener);
                }
                mAnswerArray.add(holder);
            }

            LinearLayout answerLayout4 = rootView.findViewById(R.id.answer_layout4);
            if (answerLayout4 != null) {
                ViewHolder holder = new ViewHolder();
                holder.mLayout = answerLayout4;
                holder.mEditText = answerLayout4.findViewById(R.id.poll_answer_title4);
                holder.mImageButton = answerLayout4.findViewById(R.id.poll_answer_del_button4);
                if (holder.mImageButton != null) {
                    holder.mImageButton.setTag(holder);
                    holder.mImageButton.setOnClickListener(mDelBtnClickListener);
                }
                mAnswerArray.add(holder);
            }

            LinearLayout answerLayout5 = rootView.findViewById(R.id.answer_layout5);
            if (answerLayout5 != null) {
                ViewHolder holder = new ViewHolder();
                holder.mLayout = answerLayout5;
                holder.mEditText = answerLayout5.findViewById(R.id.poll_answer_title5);
                holder.mImageButton = answerLayout5.findViewById(R.id.poll_answer_del_button5);
                if (holder.mImageButton != null) {
                    holder.mImageButton.setTag(holder);
                    holder.mImageButton.setOnClickListener(mDelBtnClickListener);
                }
                mAnswerArray.add(holder);
            }
        }

        // Both date buttons are looked up without null checks, so both forms must contain them.
        // They start out showing the initial start and end dates in the current language.
        mBtnStartDate = rootView.findViewById(R.id.poll_btn_startdate);
        mBtnStartDate.setOnClickListener(mStartBtnClickListener);

        mBtnEndDate = rootView.findViewById(R.id.poll_btn_enddate);
        mBtnEndDate.setOnClickListener(mEndBtnClickListener);

        mBtnStartDate.setText(mStartDate.getDateString(mCurrentLang));
        mBtnEndDate.setText(mEndDate.getDateString(mCurrentLang));

        Button btnMake = rootView.findViewById(R.id.poll_btn_make);
        if (btnMake != null) {
            btnMake.setOnClickListener(mMakeBtnClickListener);
        }

        Activity act = getActivity();
        // Keeps the soft keyboard hidden when the screen opens.
        act.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mPollView = rootView;
        return rootView;
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the user cancels the progress HUD. It only hides the HUD; mThreadHandler stays
        // in place, so a later result is still handled.
        if (mProgressHUD != null) {
            mProgressHUD.dismiss();
        }
    }

    /*
     * 显示错误提示框
     * @param title 提示框的标题
     * @param errMessage 提示框的内容
     * @return none
     */
    private void showErrorAlert(String title, String errMessage, final boolean bError) {
        // Shows a single-button alert. With bError false, pressing OK also sets RESULT_OK and
        // finishes the hosting activity, which is how a successful save ends the screen.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(errMessage)
                .setIcon(R.drawable.icon_alert)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                        if (!bError) {
                            getActivity().setResult(Activity.RESULT_OK, null);
                            getActivity().finish();
                        }
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();

        // The alert's buttons exist only after show(), so the colour is applied here rather than
        // on the builder.
        Button posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        if (posButton != null) {
            posButton.setTextColor(getResources().getColor(R.color.positive_button_color));
        }
    }

    /**
     * Returns 1 when srcDate falls on an earlier day than destDate, 0 on the same day, and -1 when
     * later. The millisecond gap is rounded to the nearest whole day, so a 23- or 25-hour gap
     * across a daylight-saving change still counts as one day. For example, src three days before
     * dest gives diff -3 and returns 1.
     */
    private int compareDate(CDate srcDate, CDate destDate){
        Date date1 = srcDate.getDate();
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(destDate.getDate());

        long diff = Math.round((cal1.getTimeInMillis() - cal2.getTimeInMillis()) / (1000.0 * 24 * 60 * 60));
        if (diff == 0) {
            return 0;
        }
        else if (diff < 0) {
            return 1;
        }

        return -1;
    }

    private void showDateTimePicker(boolean isStart) {
        // The start picker receives today and the current start; the end picker receives the
        // current start and the current end, which ties the choice of end to the start rather than
        // to today. onFinishDateTimePickerDialog gets an isStart flag that tells it which date to
        // replace.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        DateTimePickerDialog dtpDialog = new DateTimePickerDialog();
        dtpDialog.setDateTimePickerDialogListener(this);
        dtpDialog.setType(isStart);
        if (isStart) {
            dtpDialog.setDates(mToday, mStartDate);
        }
        else {
            dtpDialog.setDates(mStartDate, mEndDate);
        }
        dtpDialog.show(fm, "datetime");
    }

    private void updateAddLayout() {
        // Shows the add row while at least one optional row is hidden, and hides it once all three
        // rows are visible. For example, with rows 3 and 4 visible and row 5 gone, bHidden is true
        // and the add row stays.
        boolean bHidden = false;
        for (ViewHolder holder : mAnswerArray) {
            if (holder.mLayout.getVisibility() == View.GONE) {
                bHidden = true;
                break;
            }
        }

        LinearLayout btnLayout = mPollView.findViewById(R.id.button_layout);
        if (!bHidden) {
            if (btnLayout != null) btnLayout.setVisibility(View.GONE);
        }
        else {
            if (btnLayout != null) btnLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Maps a tapped answer image, general or versus, to its slot index; the two versus images
     * share indices 0 and 1 with the first two general slots. A filled slot asks whether to delete
     * its image, and an empty slot opens the source picker, whose result addImage places into that
     * slot.
     */
    View.OnClickListener mAnswerImageClickListener =  new View.OnClickListener() {
        public void onClick(View v) {
            // Clearing the question index makes getCurrentSelectedImage use the answer index.
            mCurrentQuestionImageIndex = -1;
            if ((v.getId() == R.id.answer_imageView1) || (v.getId() == R.id.vs_answer_imageView1)) {
                mCurrentAnwerImageIndex = 0;
            }
            else if ((v.getId() == R.id.answer_imageView2) || (v.getId() == R.id.vs_answer_imageView2)) {
                mCurrentAnwerImageIndex = 1;
            }
            else if (v.getId() == R.id.answer_imageView3) {
                mCurrentAnwerImageIndex = 2;
            }
            else if (v.getId() == R.id.answer_imageView4) {
                mCurrentAnwerImageIndex = 3;
            }
            else if (v.getId() == R.id.answer_imageView5) {
                mCurrentAnwerImageIndex = 4;
            }

            final CImageView imageView = mAnswerImages.get(mCurrentAnwerImageIndex);
            if (imageView.hasImage()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.confirm_delete_photo))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Removes the image through the captured imageView directly, not
                                // through the current selection.
                                imageView.removeImage();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();

                Button posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                if (posButton != null) {
                    posButton.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
            else
                selectImageSource();
        }
    };

    /**
     * Same flow for the four question images. Here the answer index is cleared, and deletion goes
     * through RemoveImage, which acts on the current selection.
     */
    View.OnClickListener mImageClickListener =  new View.OnClickListener() {
        public void onClick(View v) {
            mCurrentAnwerImageIndex = -1;
            if (v.getId() == R.id.imageView1) {
                mCurrentQuestionImageIndex = 0;
            }
            else if (v.getId() == R.id.imageView2) {
                mCurrentQuestionImageIndex = 1;
            }
            else if (v.getId() == R.id.imageView3) {
                mCurrentQuestionImageIndex = 2;
            }
            else if (v.getId() == R.id.imageView4) {
                mCurrentQuestionImageIndex = 3;
            }

            CImageView imageView = mQuestionImages.get(mCurrentQuestionImageIndex);
            if (imageView.hasImage()) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage(getString(R.string.confirm_delete_photo))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                RemoveImage();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();

                Button posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                if (posButton != null) {
                    posButton.setTextColor(getResources().getColor(R.color.positive_button_color));
                }
            }
            else
                selectImageSource();
        }
    };

    /**
     * Reveals the first hidden optional row in mAnswerArray order and focuses its text field. If
     * no row is hidden, the only effect is the call to updateAddLayout.
     */
    public View.OnClickListener mAddClickListen = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            for (ViewHolder holder : mAnswerArray) {
                if (holder.mLayout.getVisibility() == View.GONE) {
                    holder.mLayout.setVisibility(View.VISIBLE);
                    holder.mEditText.requestFocus();

                    break;
                }
            }

            updateAddLayout();
        }
    };

    /**
     * Hides an optional row, clears its text and removes its image. Delete buttons 3 to 5 map to
     * answer image slots 2 to 4, and hidden rows are skipped when the poll is built.
     */
    private View.OnClickListener mDelBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ViewHolder holder = (ViewHolder)v.getTag();
            if (holder != null) {
                if (v.getId() == R.id.poll_answer_del_button3) {
                    mCurrentAnwerImageIndex = 2;
                }
                else if (v.getId() == R.id.poll_answer_del_button4) {
                    mCurrentAnwerImageIndex = 3;
                }
                else if (v.getId() == R.id.poll_answer_del_button5) {
                    mCurrentAnwerImageIndex = 4;
                }

                holder.mLayout.setVisibility(View.GONE);
                // The index set above also stays behind as the current answer selection.
                CImageView imageView = mAnswerImages.get(mCurrentAnwerImageIndex);
                if (imageView != null) {
                    imageView.removeImage();
                }
                holder.mEditText.setText("");
            }

            updateAddLayout();
        }
    };

    private View.OnClickListener mStartBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showDateTimePicker(true);
        }
    };

    private View.OnClickListener mEndBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            showDateTimePicker(false);
        }
    };

    /**
     * Builds the two versus slots in mAnswerImages and switches both of them on at once.
     */
    private void initVSImageView(View rootView) {
        mAnswerImages = new ArrayList<>();

        PhotoView iv1 = rootView.findViewById(R.id.vs_answer_imageView1);
        iv1.setOnClickListener(mAnswerImageClickListener);

        PhotoView iv2 = rootView.findViewById(R.id.vs_answer_imageView2);
        iv2.setOnClickListener(mAnswerImageClickListener);

        CImageView function1 = new CImageView(iv1);
        CImageView function2 = new CImageView(iv2);

        function1.on();
        function2.on();

        mAnswerImages.add(function1);
        mAnswerImages.add(function2);
    }

    /**
     * Builds the four question slots. Only the first is switched on, and each slot is linked to
     * the next through setNext.
     */
    private void initQuestionImageView(View rootView) {
        mQuestionImages = new ArrayList<>();

        PhotoView iv1 = rootView.findViewById(R.id.imageView1);
        iv1.setOnClickListener(mImageClickListener);

        PhotoView iv2 = rootView.findViewById(R.id.imageView2);
        iv2.setOnClickListener(mImageClickListener);

        PhotoView iv3 = rootView.findViewById(R.id.imageView3);
        iv3.setOnClickListener(mImageClickListener);

        PhotoView iv4 = rootView.findViewById(R.id.imageView4);
        iv4.setOnClickListener(mImageClickListener);

        CImageView function1 = new CImageView(iv1);
        CImageView function2 = new CImageView(iv2);
        CImageView function3 = new CImageView(iv3);
        CImageView function4 = new CImageView(iv4);

        function1.setNext(function2);
        function2.setNext(function3);
        function3.setNext(function4);

        function1.on();

        mQuestionImages.add(function1);
        mQuestionImages.add(function2);
        mQuestionImages.add(function3);
        mQuestionImages.add(function4);
    }

    /**
     * Builds the five answer slots and switches all of them on; positions 0 to 4 match the index
     * mapping in mAnswerImageClickListener.
     */
    private void initAnswerImageView(View rootView) {
        mAnswerImages = new ArrayList<>();

        PhotoView iv1 = rootView.findViewById(R.id.answer_imageView1);
        iv1.setOnClickListener(mAnswerImageClickListener);

        PhotoView iv2 = rootView.findViewById(R.id.answer_imageView2);
        iv2.setOnClickListener(mAnswerImageClickListener);

        PhotoView iv3 = rootView.findViewById(R.id.answer_imageView3);
        iv3.setOnClickListener(mAnswerImageClickListener);

        PhotoView iv4 = rootView.findViewById(R.id.answer_imageView4);
        iv4.setOnClickListener(mAnswerImageClickListener);

        PhotoView iv5 = rootView.findViewById(R.id.answer_imageView5);
        iv5.setOnClickListener(mAnswerImageClickListener);

        CImageView function1 = new CImageView(iv1);
        CImageView function2 = new CImageView(iv2);
        CImageView function3 = new CImageView(iv3);
        CImageView function4 = new CImageView(iv4);
        CImageView function5 = new CImageView(iv5);

        function1.on();
        function2.on();
        function3.on();
        function4.on();
        function5.on();

        mAnswerImages.add(function1);
        mAnswerImages.add(function2);
        mAnswerImages.add(function3);
        mAnswerImages.add(function4);
        mAnswerImages.add(function5);
    }

    /**
     * Returns the question slot when a question index is set, otherwise the answer slot, or null
     * when both indices are negative.
     */
    private CImageView getCurrentSelectedImage() {
        CImageView imgView = null;

        if (mCurrentQuestionImageIndex >= 0) {
            imgView = mQuestionImages.get(mCurrentQuestionImageIndex);
        }
        else if (mCurrentAnwerImageIndex >= 0) {
            imgView = mAnswerImages.get(mCurrentAnwerImageIndex);
        }

        return imgView;
    }

    /**
     * Writes the bitmap as a full-quality PNG into a new temp file in the cache directory,
     * recycles the bitmap and hands the file path to the selected slot. A null bitmap, such as one
     * from an undecodable pick, is ignored.
     */
    private void addImage(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        CImageView imgView = getCurrentSelectedImage();

        File dir = getActivity().getCacheDir();
        // Fallback path, used when the temp file cannot be created.
        String strDirectory = dir + "/temp_img";
        File file = null;
        try {
            file = File.createTempFile("img", "png", dir);
            strDirectory = file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The File is rebuilt from strDirectory, so in both the temp-file case and the fallback
        // case the data goes to the same path that is later given to the slot.
        file = new File(strDirectory);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } finally {
                // Closing in finally releases the stream even when compress or flush throws.
                fos.close();
            }

            // The bitmap is recycled only after a successful write, and the slot keeps the path
            // rather than the bitmap.
            bitmap.recycle();
            imgView.setImage(strDirectory);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the image from whichever slot getCurrentSelectedImage returns; nothing happens when
     * no slot is selected.
     */
    private void RemoveImage() {
        CImageView imgView = getCurrentSelectedImage();
        if (imgView != null) {
            imgView.removeImage();
        }
    }

    /**
     * Offers the camera as item 0 and the album as item 1. The slot chosen before this call stays
     * in the index fields until the picked image arrives.
     */
    private void selectImageSource() {
        String[] itemsList = new String[2];

        itemsList[0] = getString(R.string.image_source_camera);
        itemsList[1] = getString(R.string.image_source_album);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.image_source));
        builder.setItems(itemsList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which)
                {
                case 0: // 照相机
                    selectImageAtCamera();
                    break;

                case 1: // 相册
                    selectImageAtAlbum();
                    break;
                }

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();

        alert.show();

        Button posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
        if (posButton != null) {
            posButton.setTextColor(getResources().getColor(R.color.positive_button_color));
        }
    }

    private void selectImageAtAlbum() {
        Intent intent;

        // Below API 19 the generic get-content action is used. From API 19 on, the document picker
        // is used, limited to openable content, so the returned URI can be opened as a stream.
        if (Build.VERSION.SDK_INT < 19) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
        }
        else {
            intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }

        intent.setType("image/*");

        // Both routes go through a chooser, and the result arrives in
        // selectImageActivityResultLauncher.
        Intent chooser = Intent.createChooser(intent, getResources().getString(R.string.title_imageselect));
        selectImageActivityResultLauncher.launch(chooser);
    }

    /**
     * Creates a unique, timestamped .jpg in the app's external pictures directory and records its
     * path in mCurrentPhotoPath before the camera launches, since the camera result is read back
     * from that path.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. It decodes the picked URI, passes the bitmap to resizeBitmapImage
     * with 2048 and adds it to the selected slot; a cancelled pick or any exception leaves the
     * slot unchanged.
     */
    private ActivityResultLauncher<Intent> selectImageActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            try {
                Uri uri = result.getData().getData();

                Bitmap bm = CMcHelper.getBitmapFromUri(getContext(), uri);
                if (bm != null) {
                    bm = CMcHelper.resizeBitmapImage(bm, 2048);
                    addImage(bm);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    );

    /**
     * Does nothing when no app can handle image capture or when the target file cannot be created.
     */
    private void selectImageAtCamera() {
        Intent cameIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (cameIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                try {
                    Uri photoURI;
                    // From API 24 on, passing a file URI to another app throws
                    // FileUriExposedException, so a content URI from FileProvider is used instead;
                    // its authority has to match the provider declared in the manifest.
                    if (Build.VERSION.SDK_INT >= 24) {
                        photoURI = FileProvider.getUriForFile(getActivity(),
                                "au.com.cydaro.mycityko.fileProvider",
                                photoFile);
                    } else {
                        photoURI = Uri.fromFile(new File(mCurrentPhotoPath));
                    }

                    // EXTRA_OUTPUT makes the camera write the full-size photo into that file
                    // instead of returning only a thumbnail.
                    cameIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

                    takeCameraActivityResultLauncher.launch(cameIntent);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * On success, decodes the photo at mCurrentPhotoPath through safeDecodeBitmapFile with 2048
     * and adds it to the selected slot; a null or empty path skips this step.
     */
    private ActivityResultLauncher<Intent> takeCameraActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Bitmap bm = null;
            if (mCurrentPhotoPath != null && mCurrentPhotoPath.length() > 0) {
                try {
                    bm = CMcHelper.safeDecodeBitmapFile(mCurrentPhotoPath, 2048);
                    addImage(bm);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }
    );

    /**
     * Reports whether two non-empty texts in the given rows are exactly equal, with case counted.
     * Empty texts, such as rows cleared by the delete button, are ignored. For example, Red and
     * Red give true, while Red and red give false. Answers 1 and 2 are not in this list;
     * validatePollData compares them separately.
     */
    private boolean hasDuplicates(ArrayList<ViewHolder> answerArray) {
        ArrayList<String> strArray = new ArrayList<>();
        for (ViewHolder holder : answerArray) {
            String strAnswer = holder.mEditText.getText().toString();
            if (strAnswer != null && strAnswer.length() > 0) {
                if (strArray.contains(strAnswer) == true) {
                    return true;
                }
                else {
                    strArray.add(strAnswer);
                }
            }
        }

        return false;
    }

    /**
     * Checks the form and fills pollData in one pass. At the first failed rule it shows a toast,
     * sometimes focuses the field, and returns false, leaving pollData partly filled. Length
     * limits apply to trimmed text: titles and required answers need at least 2 characters, and
     * the general description needs at least 4, so " a " fails while "ab" passes.
     */
    private boolean validatePollData(CPoll pollData) {
        if (mPollType == 2) {
            EditText editText = mPollView.findViewById(R.id.poll_vs_question_title);
            if (editText.getText().toString().trim().length() < 2) {
                Toast toast = Toast.makeText(getActivity(), R.string.poll_must_input_title, Toast.LENGTH_SHORT);
                toast.show();

                return false;
            }
            pollData.setQuestionTitle(editText.getText().toString());

            // Image mode sets vs type 1 and requires both versus images; text mode sets vs type 2
            // and requires both texts.
            if (mImageLayout.getVisibility() == View.VISIBLE) {
                pollData.setVsType(1);

                String answerImage1 = mAnswerImages.get(0).getImagePath();
                String answerImage2 = mAnswerImages.get(1).getImagePath();

                // A path of length 0 or 1 counts as no image.
                if ((answerImage1 == null || answerImage1.length() <= 1) ||
                        (answerImage2 == null || answerImage2.length() <= 1)) {
                    // 如果有一张图片没有，提示错误！
                    Toast toast = Toast.makeText(getActivity(), R.string.poll_must_input_vs_image, Toast.LENGTH_SHORT);
                    toast.show();

                    return false;
                }

                // Both paths have passed the check above, so the image guards below always hold
                // and each versus answer carries its image.
                ArrayList<CPollAnswer> answerList = new ArrayList<CPollAnswer>();
                pollData.setAnswerList(answerList);

                CPollAnswer pa1 = new CPollAnswer();
                if (answerImage1 != null && answerImage1.length() > 1) {
                    CShopImage shopImage = new CShopImage();
                    shopImage.setImageFullPath(mAnswerImages.get(0).getImagePath());
                    shopImage.setImageName(mAnswerImages.get(0).getImageName());
                    shopImage.setFlag(1);

                    pa1.setAnswerImage(shopImage);
                }

                pollData.getAnswerList().add(pa1);

                CPollAnswer pa2 = new CPollAnswer();
                if (answerImage2 != null && answerImage2.length() > 1) {
                    CShopImage shopImage = new CShopImage();
                    shopImage.setImageFullPath(mAnswerImages.get(1).getImagePath());
                    shopImage.setImageName(mAnswerImages.get(1).getImageName());
                    shopImage.setFlag(1);

                    pa2.setAnswerImage(shopImage);
                }
                pollData.getAnswerList().add(pa2);
            }
            else {
                pollData.setVsType(2);

                EditText aText1 = mPollView.findViewById(R.id.poll_vs_text1);
                EditText aText2 = mPollView.findViewById(R.id.poll_vs_text2);
                if (aText1.getText().toString().trim().length() < 2 ||
                        aText2.getText().toString().trim().length() < 2) {
                    // 如果有一个选项没有文字，提示错误！
                    Toast toast = Toast.makeText(getActivity(), R.string.poll_must_input_vs_text, Toast.LENGTH_SHORT);
                    toast.show();

                    return false;
                }

                // 不能答案内容相同
                String strAnswer1 = aText1.getText().toString();
                String strAnswer2 = aText2.getText().toString();
                // The two versus texts must differ when case is ignored, so Yes and yes are
                // rejected. The length checks here always pass after the trimmed-length test
                // above.
                if (strAnswer1 != null && strAnswer1.length() > 0 &&
                        strAnswer2 != null && strAnswer2.length() > 0) {
                    if (strAnswer1.equalsIgnoreCase(strAnswer2) == true) {
                        Toast toast = Toast.makeText(getActivity(), R.string.poll_must_deffer_input_answer, Toast.LENGTH_SHORT);
                        toast.show();

                        return false;
                    }
                }

                ArrayList<CPollAnswer> answerList = new ArrayList<CPollAnswer>();
                pollData.setAnswerList(answerList);

                CPollAnswer pa1 = new CPollAnswer();
                pa1.setAnswerText(aText1.getText().toString());

                pollData.getAnswerList().add(pa1);

                CPollAnswer pa2 = new CPollAnswer();
                pa2.setAnswerText(aText2.getText().toString());

                pollData.getAnswerList().add(pa2);
            }
        }
        else {
            EditText editText = mPollView.findViewById(R.id.poll_general_question_title);
            if (editText.getText().toString().trim().length() < 2) {
                Toast toast = Toast.makeText(getActivity(), R.string.poll_must_input_title, Toast.LENGTH_SHORT);
                toast.show();

                return false;
            }
            pollData.setQuestionTitle(editText.getText().toString());

            editText = mPollView.findViewById(R.id.poll_general_question_desc);
            if (editText.getText().toString().trim().length() < 4) {
                editText.requestFocus();

                Toast toast = Toast.makeText(getActivity(), R.string.poll_must_input_desc, Toast.LENGTH_SHORT);
                toast.show();

                return false;
            }
            pollData.setQuestionDesc(editText.getText().toString());

            // Only question slots that hold an image are sent, in slot order.
            pollData.setImages(new ArrayList<CShopImage>());
            for (CImageView iv : mQuestionImages) {
                if (iv.hasImage() == true) {
                    CShopImage shopImage = new CShopImage();
                    shopImage.setImageFullPath(iv.getImagePath());
                    shopImage.setImageName(iv.getImageName());
                    shopImage.setFlag(1);

                    pollData.getImages().add(shopImage);
                }
            }

            // 前面2个答案是必须的
            EditText answer1 = mPollView.findViewById(R.id.poll_answer_title1);
            EditText answer2 = mPollView.findViewById(R.id.poll_answer_title2);

            // Focus goes to the first of the two required answers that is too short.
            if ((answer1.getText().toString().trim().length() < 2) ||
                    (answer2.getText().toString().trim().length() < 2)) {
                // 如果第一个或第二个答案没有文字，提示错误！
                if (answer1.getText().toString().trim().length() < 2) {
                    answer1.requestFocus();
                }
                else if (answer2.getText().toString().trim().length() < 2) {
                    answer2.requestFocus();
                }

                Toast toast = Toast.makeText(getActivity(), R.string.poll_must_input_answer, Toast.LENGTH_SHORT);
                toast.show();

                return false;
            }

            // 不能答案内容相同
            String strAnswer1 = answer1.getText().toString();
            String strAnswer2 = answer2.getText().toString();
            // Answers 1 and 2 are compared ignoring case, while the optional rows are compared
            // exactly in hasDuplicates.
            if (strAnswer1 != null && strAnswer1.length() > 0 &&
                    strAnswer2 != null && strAnswer2.length() > 0) {
                if (strAnswer1.equalsIgnoreCase(strAnswer2) == true) {
                    Toast toast = Toast.makeText(getActivity(), R.string.poll_must_deffer_input_answer, Toast.LENGTH_SHORT);
                    toast.show();

                    return false;
                }
            }

            // 不能有重复的答案
            if (hasDuplicates(mAnswerArray) == true) {
                Toast toast = Toast.makeText(getActivity(), R.string.poll_must_deffer_input_answer, Toast.LENGTH_SHORT);
                toast.show();

                return false;
            }

            ArrayList<CPollAnswer> answerList = new ArrayList<CPollAnswer>();
            pollData.setAnswerList(answerList);

            // Images 0 and 1 are optional for answers 1 and 2; each answer carries its text and,
            // when present, its image.
            String answerImage1 = mAnswerImages.get(0).getImagePath();
            String answerImage2 = mAnswerImages.get(1).getImagePath();

            CPollAnswer pa1 = new CPollAnswer();
            // 第一个答案
            if (answerImage1 != null && answerImage1.length() > 1) {
                CShopImage shopImage = new CShopImage();
                shopImage.setImageFullPath(mAnswerImages.get(0).getImagePath());
                shopImage.setImageName(mAnswerImages.get(0).getImageName());
                shopImage.setFlag(1);

                pa1.setAnswerImage(shopImage);
            }
            pa1.setAnswerText(answer1.getText().toString());
            pollData.getAnswerList().add(pa1);

            CPollAnswer pa2 = new CPollAnswer();
            // 第二个答案
            if (answerImage2 != null && answerImage2.length() > 1) {
                CShopImage shopImage = new CShopImage();
                shopImage.setImageFullPath(mAnswerImages.get(1).getImagePath());
                shopImage.setImageName(mAnswerImages.get(1).getImageName());
                shopImage.setFlag(1);

                pa2.setAnswerImage(shopImage);
            }
            pa2.setAnswerText(answer2.getText().toString());
            pollData.getAnswerList().add(pa2);

            // 后面的答案可选的
            int imgIdx = 2;
            for (ViewHolder holder : mAnswerArray) {
                if (holder.mLayout.getVisibility() == View.VISIBLE) {
                    CPollAnswer tempAnswer = new CPollAnswer();
                    if (holder.mEditText != null && holder.mEditText.getText() != null) {
                        tempAnswer.setAnswerText(holder.mEditText.getText().toString());
                    }

                    if (imgIdx < mAnswerImages.size()) {
                        CImageView iv = mAnswerImages.get(imgIdx);

                        String strImagePath = iv.getImagePath();
                        if (strImagePath != null && strImagePath.length() > 1) {
                            CShopImage shopImage = new CShopImage();
                            shopImage.setImageFullPath(strImagePath);
                            shopImage.setImageName(iv.getImageName());
                            shopImage.setFlag(1);

                            tempAnswer.setAnswerImage(shopImage);
                        }
                    }

                    pollData.getAnswerList().add(tempAnswer);
                }

                imgIdx++;
            }
        }

        return true;
    }

    /**
     * Builds the poll header from fragment state, with fixed category type 600 and ad type 9 and
     * the dates in server format, then sends the poll only if validation passes. The HUD is shown
     * before addPoll so the handler has it to dismiss; it is cancelable, with this fragment as its
     * cancel listener.
     */
    private View.OnClickListener mMakeBtnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                CPoll pollData = new CPoll();
                pollData.setCategoryId(mCategoryId);
                pollData.setCategoryType(600);
                pollData.setAdType(9);
                pollData.setPollType(mPollType);

                pollData.setStartDate(mStartDate.getDateServerFormat());
                pollData.setEndDate(mEndDate.getDateServerFormat());

                pollData.setCountryCode(mDataManager.getCountryCode());

                if (validatePollData(pollData) == true) {
                    mProgressHUD = ProgressHUD.show(getActivity(),
                            getString(R.string.on_saving), true, true, PollFragment.this);
                    mDataManager.addPoll(mThreadHandler, pollData);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Stores the picked day as a fresh CDate. When a new start falls on or after the end,
     * compareDate returns 0 or -1 and the end moves to the start plus MIN_PERIOD days. For
     * example, with the end on day 10, a new start on day 12 gives -1, so the end becomes day 19.
     * A new end is taken as given.
     */
    @Override
    public void onFinishDateTimePickerDialog(CDate inputDateTime, boolean isStart) {
        if (isStart) {
            mStartDate = new CDate(inputDateTime.getYear(),
                    inputDateTime.getMonth(), inputDateTime.getDay());

            mBtnStartDate.setText(mStartDate.getDateString(mCurrentLang));

            if (compareDate(mStartDate, mEndDate) <= 0) {
                mEndDate = new CDate(mStartDate.getYear(),
                        mStartDate.getMonth(), mStartDate.getDay() + MIN_PERIOD);

                mBtnEndDate.setText(mEndDate.getDateString(mCurrentLang));
            }
        }
        else {
            mEndDate = new CDate(inputDateTime.getYear(),
                    inputDateTime.getMonth(), inputDateTime.getDay());

            mBtnEndDate.setText(mEndDate.getDateString(mCurrentLang));
        }
    }

    /**
     * Empty: this form takes no action when the fragment is clicked.
     */
    @Override
    public void fragmentClicked() {
    }

    /**
     * One optional answer row: its container, whose visibility marks the row as active; its text
     * field; and its delete button, which carries this holder as its tag.
     */
    class ViewHolder{
        LinearLayout mLayout;
        EditText mEditText;
        ImageButton mImageButton;
    }
}
