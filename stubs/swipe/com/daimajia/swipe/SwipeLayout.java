/*
 * Stand-in for the swipe-row library's SwipeLayout, which no registry serves; it holds only what
 * ExamListAdapter and ScheduleListAdapter use. A FrameLayout whose first child is the bottom view
 * (the row's buttons) and whose last child is the surface view that covers it. Dragging the
 * surface sideways reveals the bottom view; close() covers it again. Listeners are told of each
 * step.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final int touchSlop;
    private VelocityTracker velocityTracker;
    private float downX, downY;
    private int startOffset;
    private boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 1) {
            getChildAt(0).setVisibility(INVISIBLE);
        }
    }

    private View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    private View getBottomView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private int getOffset() {
        return (int) getSurfaceView().getTranslationX();
    }

    /**
     * The offset is clamped to the range from minus the bottom view's width up to zero, so only a
     * leftward drag reveals it, whereas the library lets the drag edge and show mode be chosen.
     */
    private void setOffset(int offset) {
        View bottom = getBottomView();
        int width = bottom == null ? 0 : bottom.getWidth();
        offset = Math.max(-width, Math.min(0, offset));
        if (bottom != null) {
            bottom.setVisibility(offset == 0 ? INVISIBLE : VISIBLE);
        }
        getSurfaceView().setTranslationX(offset);
        for (SwipeListener listener : swipeListeners) {
            listener.onUpdate(this, offset, 0);
        }
    }

    /**
     * The library's open() is public and animated; here it is private, runs only when a release
     * leaves the surface past half the bottom view's width, and jumps straight to the open offset.
     */
    private void open() {
        View bottom = getBottomView();
        if (bottom == null) {
            return;
        }
        if (getOffset() == 0) {
            for (SwipeListener listener : swipeListeners) {
                listener.onStartOpen(this);
            }
        }
        setOffset(-bottom.getWidth());
        for (SwipeListener listener : swipeListeners) {
            listener.onOpen(this);
        }
    }

    /**
     * Unlike the library, whose close() slides the surface back with an animation by default, this
     * stub sets the offset at once, so onStartClose and onClose both fire within this one call.
     */
    public void close() {
        if (getOffset() == 0) {
            return;
        }
        for (SwipeListener listener : swipeListeners) {
            listener.onStartClose(this);
        }
        setOffset(0);
        for (SwipeListener listener : swipeListeners) {
            listener.onClose(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            beginDrag(event);
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = event.getX() - downX;
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
                startDrag();
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                beginDrag(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!dragging && Math.abs(dx) > touchSlop) {
                    startDrag();
                }
                if (dragging) {
                    velocityTracker.addMovement(event);
                    setOffset(startOffset + (int) dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    for (SwipeListener listener : swipeListeners) {
                        listener.onHandRelease(this, velocityTracker.getXVelocity(), velocityTracker.getYVelocity());
                    }
                    View bottom = getBottomView();
                    if (bottom != null && getOffset() < -bottom.getWidth() / 2) {
                        open();
                    } else {
                        close();
                    }
                }
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void beginDrag(MotionEvent event) {
        downX = event.getX();
        downY = event.getY();
        startOffset = getOffset();
        dragging = false;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.clear();
        velocityTracker.addMovement(event);
    }

    private void startDrag() {
        dragging = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        if (startOffset == 0) {
            for (SwipeListener listener : swipeListeners) {
                listener.onStartOpen(this);
            }
        }
    }
}
