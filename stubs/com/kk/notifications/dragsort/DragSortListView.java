/*
 * Stand-in for the third-party DragSortListView widget, which no registry serves as a jar.
 * Written here from the app's own calls, with only the members it uses: a row swiped sideways
 * well past a threshold is removed, a row long-pressed and dragged is dropped where the finger
 * lifts, and a drag near the top or bottom edge scrolls the list at the profile's speed.
 */
package com.kk.notifications.dragsort;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface DragScrollProfile {
        /**
         * @param w how deep the finger is in the edge zone, 0 to 1
         * @param t milliseconds since the last move
         * @return pixels to scroll per millisecond
         */
        float getSpeed(float w, long t);
    }

    private DropListener mDropListener;
    private RemoveListener mRemoveListener;
    private DragScrollProfile mScrollProfile;

    private final int mTouchSlop;
    private int mDownPosition = INVALID_POSITION;
    private View mTouchedRow;
    private float mDownX;
    private float mDownY;
    private long mLastMoveTime;
    private boolean mSwiping;
    private boolean mDragging;

    private final Runnable mStartDrag = new Runnable() {
        @Override
        public void run() {
            if (mDropListener != null && mTouchedRow != null) {
                mDragging = true;
                cancelListGesture();
            }
        }
    };

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    public void setRemoveListener(RemoveListener listener) {
        mRemoveListener = listener;
    }

    public void setDragScrollProfile(DragScrollProfile profile) {
        mScrollProfile = profile;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastMoveTime = ev.getEventTime();
                mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
                mTouchedRow = mDownPosition == INVALID_POSITION ? null
                        : getChildAt(mDownPosition - getFirstVisiblePosition());
                mSwiping = false;
                mDragging = false;
                postDelayed(mStartDrag, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && !mSwiping && mTouchedRow != null && mRemoveListener != null
                        && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    mSwiping = true;
                    cancelListGesture();
                } else if (!mDragging && Math.hypot(dx, dy) > mTouchSlop) {
                    // a plain move: no long press any more
                    removeCallbacks(mStartDrag);
                }
                if (mSwiping) {
                    mTouchedRow.setTranslationX(dx);
                    return true;
                }
                if (mDragging) {
                    mTouchedRow.setTranslationY(dy);
                    scrollNearEdge(ev);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(mStartDrag);
                boolean lifted = ev.getActionMasked() == MotionEvent.ACTION_UP;
                if (mSwiping || mDragging) {
                    mTouchedRow.setTranslationX(0);
                    mTouchedRow.setTranslationY(0);
                }
                if (mSwiping) {
                    mSwiping = false;
                    if (lifted && Math.abs(dx) > getWidth() / 3f) {
                        mRemoveListener.remove(mDownPosition);
                    }
                    return true;
                }
                if (mDragging) {
                    mDragging = false;
                    int to = positionAt(ev.getY());
                    if (lifted && to != mDownPosition) {
                        mDropListener.drop(mDownPosition, to);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** The row whose top is the last one above y: a divider or the space below counts as the row above. */
    private int positionAt(float y) {
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getTop() <= y) {
                index = i;
            }
        }
        return getFirstVisiblePosition() + index;
    }

    private void scrollNearEdge(MotionEvent ev) {
        long dt = ev.getEventTime() - mLastMoveTime;
        mLastMoveTime = ev.getEventTime();
        float zone = getHeight() / 4f;
        if (mScrollProfile == null || zone <= 0) {
            return;
        }
        float y = ev.getY();
        if (y < zone) {
            scrollListBy(-(int) (mScrollProfile.getSpeed((zone - y) / zone, dt) * dt));
        } else if (y > getHeight() - zone) {
            scrollListBy((int) (mScrollProfile.getSpeed((y - getHeight() + zone) / zone, dt) * dt));
        }
    }

    /** Ends the list's own tap, long-press and scroll handling of the current gesture. */
    private void cancelListGesture() {
        long now = SystemClock.uptimeMillis();
        MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, mDownX, mDownY, 0);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }
}
