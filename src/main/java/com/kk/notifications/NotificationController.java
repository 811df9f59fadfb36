/*
 * Shows and hides three overlay windows through WindowManager: a floating bubble that displays how
 * many notification rows are stored, a notification list, and a remove-all button. One shared
 * instance comes from the static accessor. Touching the bubble adds the list and remove-button
 * windows, and touching it again, the back key or a tap on the list wrapper takes them away.
 * Counts come from querying NotificationProvider for rows whose _id is not "100". Boolean flags
 * record which windows are added and whether an appear or fade animation is running, and the show
 * and hide methods check them before calling addView or removeView.
 */
package com.kk.notifications;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.kk.notifications.provider.NotificationProvider;
import com.kk.notifications.provider.NotificationStore;
import com.kk.notifications.util.AppUtil;

public class NotificationController {
    private Context mContext;
    private WindowManager mWindowManager;

    private NotificationListView mNotificationListView;
    private ImageView mMessageFloatImageView;
    private ImageView mRemoveNotifiyImageView;
    private TextView mMessageFloatTextView;

    private FrameLayout mRemoveNotifyView;
    private FrameLayout mMessageView;

    /**
     * Shared instance handed out by getNotificationControllerInstance; destory sets it back to
     * null.
     */
    private static NotificationController mNotificationController;

    public static final long DEFAULT_APPEAR_DURATION = 300;

    /**
     * Window parameters for the list, bubble and remove button, built on first use by their
     * getters; setting one to null makes the next show build it again from the current
     * configuration.
     */
    private WindowManager.LayoutParams mNotifyParams = null;
    private WindowManager.LayoutParams mMessagesParams = null;
    private WindowManager.LayoutParams mRemoveNotifyParams = null;


    /**
     * Wrapper windows around the list, bubble and remove views, created on the first show and
     * reused for each later addView.
     */
    private FrameLayout mRemoveNotifyViewFrameLayout = null;
    private FrameLayout mMessageFrameLayout = null;
    private FrameLayout mNotifyListFrameLayout = null;
    /**
     * Each showing flag is true from a successful addView until removeView succeeds; the hide
     * methods return early while it is false.
     */
    public boolean mRemoveNotifyShowing;
    private boolean mMessageShowing;
    private boolean mNotifyListViewShowing;
    private LayoutInflater inflater;
    private String[] projection;
    private NotificationConfiguration mConfiguration;

    /**
     * Spacing S from AppUtil.dip2px(50, density), used as the list window's y offset and top
     * padding and, doubled, as its bottom padding.
     */
    private int mNotifyListSpaceSize = 0;

    /**
     * One pair of animation flags is shared by all three views, so a running animation on one view
     * also affects the early-return checks for the others.
     */
    private boolean isHideAnimRunning = false;
    private boolean isShowAnimRunning = false;

    public int mHandlePostTime;
    private final int mHideAnimDuration = 300;

    /**
     * Posting mHideMesageRunnable here removes the list and remove button at once, without fading;
     * opening the list and the back key both cancel any pending post so an open list is not closed
     * by an old timer.
     */
    public Handler mHideMessageHandler = new Handler();

    public Runnable mHideMesageRunnable = new Runnable() {
        @Override
        public void run() {
            hideNotify(true);
            hideRemoveNotifyView(true);
        }
    };

    /**
     * Configuration and spacing are read before initView because initView uses the opacity and
     * initNotifyListView uses the spacing for padding; setViewOnclick must come after initView
     * because it attaches listeners to the inflated views.
     */
    public NotificationController(Context context) {
        mContext = context;

        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        projection = NotificationStore.allColumns;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mConfiguration = NotificationConfiguration.getInstance(mContext);
        mHandlePostTime = mConfiguration.mHandlePostTime;

        mNotifyListSpaceSize = AppUtil.dip2px(50f,context.getResources().getDisplayMetrics().density);
        initView();

        setViewOnclick();
    }

    /**
     * The context is used only when the instance is first created; later calls return the existing
     * instance and ignore their argument.
     */
    public static NotificationController getNotificationControllerInstance(Context context) {
        if(mNotificationController == null) {
            mNotificationController = new NotificationController(context);
        }
        return mNotificationController;
    }

    /**
     * Cached window parameters are dropped so the next show uses the reloaded overlay width;
     * windows already added keep their old parameters until they are removed and added again.
     */
    public void refershPreferences() {
        mConfiguration.updatePrefs(PreferenceManager.getDefaultSharedPreferences(mContext));
        mHandlePostTime = mConfiguration.mHandlePostTime;
        mNotifyParams = null;
        mMessagesParams = null;
        mRemoveNotifyParams = null;
    }

    private void initView()
    {
        // Inflated with no parent so the view can later be placed in its own wrapper window.
        mMessageView = (FrameLayout) inflater.inflate(R.layout.notify_message_view, null, false);
        mMessageFloatTextView = (TextView) mMessageView.findViewById(R.id.text_float);
        mMessageFloatImageView = (ImageView) mMessageView.findViewById(R.id.img_float);
        // Opacity is stored as a percentage, so a value of 80 gives an alpha of 0.8.
        mMessageFloatImageView.setAlpha(mConfiguration.mOpacity.floatValue()/100f);

        /**
         * 设置气泡悬浮球颜色
         */
        int BubbleColor = PreferenceManager.getDefaultSharedPreferences(mContext).getInt("bubble_view_color", 0xff128474);
        // SRC_IN keeps the drawable's shape and replaces its colours with the chosen colour; the
        // remove icon below gets the same tint, so both match.
        Drawable bubbleDrawable = mContext.getResources().getDrawable(R.drawable.floating);
        bubbleDrawable.setColorFilter(BubbleColor, PorterDuff.Mode.SRC_IN);

        // setBackground exists only from API 16; older devices use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mMessageFloatImageView.setBackground(bubbleDrawable);
        } else {
            mMessageFloatImageView.setBackgroundDrawable(bubbleDrawable);
        }

        mRemoveNotifyView =  (FrameLayout) inflater.inflate(R.layout.notify_remove_view, null, false);
        mRemoveNotifiyImageView = (ImageView) mRemoveNotifyView.findViewById(R.id.img_remove_notifiy);

        Drawable RemoveNotifiyDrawable = mContext.getResources().getDrawable(R.drawable.notifiy_remove);
        RemoveNotifiyDrawable.setColorFilter(BubbleColor, PorterDuff.Mode.SRC_IN);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mRemoveNotifiyImageView.setBackground(RemoveNotifiyDrawable);
        } else {
            mRemoveNotifiyImageView.setBackgroundDrawable(RemoveNotifiyDrawable);
        }

        initNotifyListView();
    }

    private void initNotifyListView() {
        if (mNotificationListView == null) {
            // Back while the list is showing fades out the list and remove button, cancels the
            // pending auto-hide and calls showMessage so the bubble stays; any other key goes to
            // the normal handling.
            mNotificationListView = new NotificationListView(mContext, null, false) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    boolean ret = false;
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && mNotifyListViewShowing) {
                        hideNotify(false);
                        hideRemoveNotifyView(false);
                        mHideMessageHandler.removeCallbacks(mHideMesageRunnable);
                        showMessage();
                        ret = true;
                    } else {
                        ret = super.dispatchKeyEvent(event);
                    }

                    return ret;
                }
            };
        }
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mNotificationListView.setLayoutParams(params);
        // With spacing S, the list gets S above and 2S below its rows, for example 100 and 200
        // pixels when S is 100.
        int ListViewHeightPadding = mNotifyListSpaceSize * 2;
        mNotificationListView.setPadding(0, mNotifyListSpaceSize, 0, ListViewHeightPadding);
    }

    private void setViewOnclick() {
        /**
         * 清除通知栏
         */
        mRemoveNotifyView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN shows the pressed image and ACTION_UP restores it; returning true
                // for every event keeps the stream coming so ACTION_UP arrives.
                final int action = event.getAction();
                switch(action) {
                    case MotionEvent.ACTION_DOWN:
                        mRemoveNotifiyImageView.setImageDrawable(mContext.getResources()
                                .getDrawable(R.drawable.notifiy_remove_pressed));
                        break;
                    case MotionEvent.ACTION_UP:
                        mRemoveNotifiyImageView.setImageDrawable(mContext.getResources()
                                .getDrawable(R.drawable.notifiy_remove));

                        // The broadcast is sent only on API 18 or later; the provider rows and the
                        // list's in-memory data are cleared on every version.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                Intent newIntent = new Intent("key_remove_all_notification");
                                mContext.sendBroadcast(newIntent);
                        }

                        mContext.getContentResolver().delete(NotificationProvider.CONTENT_URI, null, null);
                        if(mNotificationListView != null) {
                            mNotificationListView.getNotificationHandler().removeAllNotificationSparseArrayData();
                        }
                        // All three windows are removed with their animations: the bubble slides
                        // left, the list and remove button fade.
                        hideMessage(false);
                        hideNotify(false);
                        hideRemoveNotifyView(false);
                        break;
                }
                return true;
            }
        });

        /**
         * 显示自定义通知列表
         */
        mMessageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                final int action = event.getAction();
                switch(action) {
                    case MotionEvent.ACTION_DOWN:
                        mMessageFloatImageView.setImageDrawable(mContext.getResources()
                                .getDrawable(R.drawable.floating_pressed));
                        break;
                    case MotionEvent.ACTION_UP:
                        mMessageFloatImageView.setImageDrawable(mContext.getResources()
                                .getDrawable(R.drawable.floating));
                        // Works as a toggle: when the list and remove button are both up they are
                        // removed at once and the bubble count is refreshed, otherwise both are
                        // opened.
                        if (mRemoveNotifyShowing && mNotifyListViewShowing) {
                            hideRemoveNotifyView(true);
                            hideNotify(true);
                            updateNotifyFloat();
                        }else {
                            mMessageView.setBackgroundColor(Color.TRANSPARENT);
                            showNotify();
                            showRemoveNotifyView();

                            // Broadcast sent each time the list opens, with
                            // key_notify_is_query_single set to false.
                            Intent intent = new Intent("com.kk.notifications.action_notifier_data_test")
                                    .putExtra("key_notify_is_query_single", false);
                            mContext.sendBroadcast(intent);

                            // Cancels the auto-hide so the list just opened is not removed by a
                            // callback posted earlier.
                            mHideMessageHandler.removeCallbacks(mHideMesageRunnable);
                        }
                        break;
                }
                return true;
            }
        });
    }

    private WindowManager.LayoutParams getNotifyListViewParams() {

        if (mNotifyParams == null) {
            // The list window uses the configured width, full height and the top offset S; unlike
            // the other two windows it is not marked FLAG_NOT_FOCUSABLE, so it can take focus and
            // receive the back key handled above.
            mNotifyParams = new WindowManager.LayoutParams(mConfiguration.getCurrentOverlayWidth(),
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT);
            mNotifyParams.gravity = Gravity.TOP;
            mNotifyParams.y = mNotifyListSpaceSize;
        }
        return mNotifyParams;
    }

    public WindowManager.LayoutParams getMessagesParams() {

        if (mMessagesParams == null) {
            // The bubble sits at the top-left, sized to its content, and never takes focus;
            // touches outside it go to the windows behind.
            mMessagesParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    PixelFormat.TRANSLUCENT);
            mMessagesParams.gravity = Gravity.TOP | Gravity.LEFT;
        }
        return mMessagesParams;
    }

    public WindowManager.LayoutParams getRemoveNotifyViewParams() {

        if (mRemoveNotifyParams == null) {
            // The remove button sits at the top-right, sized to its content, and does not take
            // focus.
            mRemoveNotifyParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            mRemoveNotifyParams.gravity = Gravity.TOP | Gravity.RIGHT;
        }
        return mRemoveNotifyParams;
    }

    public synchronized void showRemoveNotifyView() {

        // Returns only while the button is shown and an appear animation is running; in any other
        // case it runs the query and addView, and the catch block swallows any exception they
        // throw.
        if(mRemoveNotifyShowing && isShowAnimRunning) return;

        Cursor cursor = null;
        try {
            // A count of zero returns before anything is added; the finally block closes the
            // cursor on every path, including that early return.
            cursor = mContext.getContentResolver().query(NotificationProvider.CONTENT_URI, projection, "_id != ? ",
                    new String[]{"100"}, null);
            String NotifyCount = Integer.toString(cursor.getCount());
            if(NotifyCount == null || NotifyCount.equals("0")) return;

            if(mRemoveNotifyViewFrameLayout == null) {
                mRemoveNotifyViewFrameLayout = new FrameLayout(mContext);
                mRemoveNotifyViewFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mRemoveNotifyViewFrameLayout.addView(mRemoveNotifyView);
            }

            mWindowManager.addView(mRemoveNotifyViewFrameLayout, getRemoveNotifyViewParams());
            showAppearAnimation(mRemoveNotifyView);

            // The flags are set only after addView succeeds, so a failed add leaves the state
            // unchanged.
            mRemoveNotifyShowing = true;
            isShowAnimRunning = true;
            isHideAnimRunning = false;
        }catch (Exception e){
            return;
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void hideRemoveNotifyView(boolean isHideNow) {
        if(!mRemoveNotifyShowing) return;
        // Clearing the show flag lets a later show call get past its early-return check.
        isShowAnimRunning = false;

        if(isHideNow) {
            try {
                mWindowManager.removeView(mRemoveNotifyViewFrameLayout);
                mRemoveNotifyShowing = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {

            // A fade already running is not started again; isHideAnimRunning is set in
            // onAnimationStart and cleared only when the removal in onAnimationEnd succeeds.
            if(mRemoveNotifyViewFrameLayout == null) return;
            if(isHideAnimRunning) return;

            // 先创建AlphaAnimation，指定开始透明度和结束透明度
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            // Fades out over 300 ms; the window is removed and the flag cleared only in
            // onAnimationEnd.
            animation.setDuration(mHideAnimDuration);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isHideAnimRunning = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        mWindowManager.removeView(mRemoveNotifyViewFrameLayout);
                        mRemoveNotifyShowing = false;
                        isHideAnimRunning = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mRemoveNotifyView.startAnimation(animation);
        }
    }

    public synchronized void showMessage() {

        // While the bubble is shown and an appear animation is running, only its count is
        // refreshed.
        if (mMessageShowing && isShowAnimRunning) {
            updateNotifyFloat();
            return;
        }

        if(mContext == null) return;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(NotificationProvider.CONTENT_URI, projection, "_id != ? ", new String[]{"100"}, null);
            String NotifyCount = Integer.toString(cursor.getCount());

            if(NotifyCount == null || NotifyCount.equals("0")) return;

            // The count text is set before the window is added, so the bubble first appears with
            // the current number.
            mMessageFloatTextView.setText(NotifyCount);
            if(mMessageFrameLayout == null) {
                mMessageFrameLayout = new FrameLayout(mContext);
                mMessageFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mMessageFrameLayout.addView(mMessageView);
                // The wrapper adds 5 pixels on the left of the bubble.
                mMessageFrameLayout.setPadding(5, 0, 0, 0);
            }
            mWindowManager.addView(mMessageFrameLayout, getMessagesParams());
            showAppearAnimation(mMessageView);

            isShowAnimRunning = true;
            mMessageShowing = true;

        }catch (Exception e){
            e.printStackTrace();
        }finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    public synchronized void hideMessage(boolean isHideNow) {
        if(!mMessageShowing) return;

        if(isHideNow) {
            try {
                mWindowManager.removeView(mMessageFrameLayout);
                mMessageShowing = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            // Slides the bubble 100 pixels left over 200 ms.
            TranslateAnimation translateAnimation = new TranslateAnimation(0, -100, 0, 0);
            translateAnimation.setDuration(200);
            mMessageView.startAnimation(translateAnimation);

            // Removal is posted on a new Handler on the calling thread after the same 200 ms
            // rather than tied to the animation's end, so it runs even if the animation is not
            // drawn.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mWindowManager.removeView(mMessageFrameLayout);
                        mMessageShowing = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 200);
        }
    }

    /**
     * If the bubble is hidden this defers to showMessage, which itself returns when the count is
     * zero; if it is shown, a zero count removes the bubble and remove button, and any other count
     * updates the label.
     */
    public void updateNotifyFloat() {
        if(!mMessageShowing) {
            showMessage();
        }else {
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().
                        query(NotificationProvider.CONTENT_URI, projection, "_id != ? ",
                                new String[]{"100"}, null);
                String NotifyCount = Integer.toString(cursor.getCount());
                if(NotifyCount == null || NotifyCount.equals("0")) {
                    hideMessage(false);
                    hideRemoveNotifyView(false);
                }else {
                    if(mMessageFloatTextView != null) {
                        mMessageFloatTextView.setText(NotifyCount);
                    }
                }

            }catch (Exception e){
                e.printStackTrace();
            }finally{
                if(cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public synchronized void showNotify() {
        // Returns only while the list is showing and an appear animation is running.
        if(mNotifyListViewShowing && isShowAnimRunning) return;

        try {

            // The list view is built again if it is null.
            if(mNotificationListView == null) {
                initNotifyListView();
            }

            if(mNotifyListFrameLayout == null) {
                mNotifyListFrameLayout = new FrameLayout(mContext);
                mNotifyListFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                mNotifyListFrameLayout.addView(mNotificationListView);
                // A click on the wrapper fades out the list and remove button unless a fade is
                // already running.
                mNotifyListFrameLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(!isHideAnimRunning) {
                            hideRemoveNotifyView(false);
                            hideNotify(false);
                        }
                    }
                });
            }

            mWindowManager.addView(mNotifyListFrameLayout, getNotifyListViewParams());
            showAppearAnimation(mNotificationListView);
            isShowAnimRunning = true;
            mNotifyListViewShowing = true;
            // Clearing the hide flag lets later fade-outs start again after a new show.
            isHideAnimRunning = false;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Loads the appear animation for the given view; when it ends, mAppearRunnable clears the show
     * flag.
     */
    private void showAppearAnimation(View view) {
         Animation alphaYAnimation = AnimationUtils.loadAnimation(mContext, R.anim.appear_anim);

         alphaYAnimation.setAnimationListener(new Animation.AnimationListener() {
             @Override
             public void onAnimationStart(Animation animation) {

             }

             @Override
             public void onAnimationRepeat(Animation animation) {

             }

             @Override
             public void onAnimationEnd(Animation animation) {
                 mAppearRunnable.run();
             }
         });
         view.startAnimation(alphaYAnimation);

    }

    /**
     * After any appear animation ends, a missing bubble is brought back through updateNotifyFloat,
     * so opening the list also restores the bubble when there are rows to count.
     */
    private Runnable mAppearRunnable = new Runnable() {
        @Override
        public void run() {
            isShowAnimRunning = false;
            if(!mMessageShowing){
                updateNotifyFloat();
            }
        }
    };

    public synchronized void hideNotify(boolean isHideNow) {
        if(!mNotifyListViewShowing) return;
        // Same pattern as hideRemoveNotifyView: immediate removal, or a 300 ms fade whose end
        // removes the window.
        isShowAnimRunning = false;

        if(isHideNow) {
            try {
                mWindowManager.removeView(mNotifyListFrameLayout);
                mNotifyListViewShowing = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else {
            if(mNotificationListView == null) return;
            if(isHideAnimRunning) return;

            // 先创建AlphaAnimation，指定开始透明度和结束透明度
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setDuration(mHideAnimDuration);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    isHideAnimRunning = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        mWindowManager.removeView(mNotifyListFrameLayout);
                        mNotifyListViewShowing = false;
                        isHideAnimRunning = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            mNotificationListView.startAnimation(animation);
        }
    }

    /**
     * Reports only whether the list window is added, not the bubble or the remove button.
     */
    public boolean isShowing() {
        return mNotifyListViewShowing;
    }

    /**
     * The bubble, the list and the remove button are removed from the window here. Nulling the
     * static instance and the configuration singleton makes the next
     * getNotificationControllerInstance call build both again.
     */
    public void destory() {
        // Immediate removal runs before the fields are cleared, because the hide methods need the
        // window manager and wrapper layouts; the immediate path leaves no animation callback that
        // could use them after they are null.
        hideMessage(true);
        hideNotify(true);
        hideRemoveNotifyView(true);
        if(mNotificationListView != null) {
            mNotificationListView.destory();
        }

        mNotifyParams = null;
        mNotifyListFrameLayout = null;
        mNotificationListView = null;

        mMessagesParams = null;

        mRemoveNotifyView = null;
        mRemoveNotifiyImageView = null;
        mRemoveNotifyParams = null;
        mRemoveNotifyViewFrameLayout = null;

        mMessageFrameLayout = null;
        mMessageView = null;

        mWindowManager = null;
        mMessageFloatTextView = null;
        mMessageFloatImageView = null;

        mRemoveNotifyView = null;
        projection = null;
        mContext = null;
        mConfiguration = null;
        inflater = null;
        mNotificationController = null;
        // Clears the configuration's static instance field directly.
        NotificationConfiguration.mInstance = null;

    }

}
