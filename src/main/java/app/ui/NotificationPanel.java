/*
 * Touch listener for a notification ListView that lets a row be swiped off sideways or tapped.
 * ACTION_DOWN hit-tests the rows and starts a VelocityTracker. ACTION_MOVE marks horizontal
 * movement past touchSlop as a swipe, cancels the list's own touch handling, and drags and fades
 * the row. ACTION_UP slides the row off or back after a swipe or scroll, and for a tap sends the
 * row's notification id to the host activity. The gesture fields carry state between events and
 * are reset on ACTION_UP. animateDismiss collapses a row's height and records it in
 * pendingDismissals.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.taldalio.client.NuboClientActivity;
import com.taldalio.util.Log;

import app.client.support.MenuListBinder;

import java.util.ArrayList;

public final class NotificationPanel implements View.OnTouchListener {

    /**
     * The system's short animation time, used both for the slide-off and for the height collapse.
     */
    public final long animationDuration;
    public final MenuCallback callback;
    /**
     * The row under the finger, found on ACTION_DOWN and cleared on ACTION_UP.
     */
    public View swipeView;
    /**
     * Raw screen coordinates of the press. Move and up deltas are measured from them.
     */
    public float downX;
    public float downY;
    public int downPosition;
    /**
     * Set once horizontal travel exceeds touchSlop. From then on, moves drag the row.
     */
    public boolean swiping;
    /**
     * Set once vertical travel exceeds touchSlop. The row is not dragged, but ACTION_UP still runs
     * the dismiss test.
     */
    public boolean scrolling;
    /**
     * While true, ACTION_DOWN returns false and moves are ignored.
     */
    public boolean paused;

    /**
     * Created only when ACTION_DOWN hit a row, so a non-null tracker also means swipeView is set.
     */
    public VelocityTracker velocityTracker;
    public final ListView listView;
    public final int touchSlop;
    public final int minFlingVelocity;
    public final int maxFlingVelocity;
    public int viewWidth = 1; // 1 and not 0 to prevent dividing by zero

    /**
     * Rows whose height collapse is running. animateDismiss adds to it before starting the
     * animator.
     */
    public final ArrayList<PendingDismiss> pendingDismissals = new ArrayList<>();

    /**
     * callback is a MenuListBinder stored as a MenuCallback. The tap path casts it back.
     */
    public NotificationPanel(ListView listView, MenuListBinder callback) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = listView.getContext().getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        this.listView = listView;
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The width is read lazily because the list may not be laid out at construction. While it
        // stays 0 or 1, it is re-read on every event.
        if (viewWidth < 2) {
            viewWidth = listView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (paused) {
                    return false;
                }

                // Find the child view that was touched (perform a hit test)
                Rect rect = new Rect();
                int childCount = listView.getChildCount();
                int[] listViewCoordinates = new int[2];
                listView.getLocationOnScreen(listViewCoordinates);
                // Converts raw screen coordinates into the list's own coordinates, the space that
                // getHitRect reports child bounds in.
                int x = (int) motionEvent.getRawX() - listViewCoordinates[0];
                int y = (int) motionEvent.getRawY() - listViewCoordinates[1];
                View child;
                for (int i = 0; i < childCount; i++) {
                    child = listView.getChildAt(i);
                    child.getHitRect(rect);
                    if (rect.contains(x, y)) {
                        swipeView = child;
                        break;
                    }
                }

                if (swipeView != null) {
                    downX = motionEvent.getRawX();
                    downY = motionEvent.getRawY();
                    downPosition = listView.getPositionForView(swipeView);
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(motionEvent);
                }
                // Forwarding the event lets the list keep its own handling, such as press state
                // and scrolling. Returning true keeps this listener receiving the rest of the
                // gesture.
                view.onTouchEvent(motionEvent);
                return true;
            }

            case MotionEvent.ACTION_UP: {
                // No tracker means the press missed every row or the panel was paused.
                if (velocityTracker == null) {
                    break;
                }

                if (swiping || scrolling) {
                    float deltaX = motionEvent.getRawX() - downX;
                    velocityTracker.addMovement(motionEvent);
                    // Velocities are in pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = Math.abs(velocityTracker.getXVelocity());
                    float velocityY = Math.abs(velocityTracker.getYVelocity());
                    boolean dismiss = false;
                    boolean dismissRight = false;
                    // Example: with viewWidth 1080, more than 540 px of travel dismisses.
                    // Otherwise a fling between the system's min and max velocity that is more
                    // horizontal than vertical dismisses, in the direction of its signed velocity.
                    if (Math.abs(deltaX) > viewWidth / 2) {
                        dismiss = true;
                        dismissRight = deltaX > 0;
                    } else if (minFlingVelocity <= velocityX && velocityX <= maxFlingVelocity
                            && velocityY < velocityX) {
                        dismiss = true;
                        dismissRight = velocityTracker.getXVelocity() > 0;
                    }
                    if (dismiss) {
                        // Slides the row a full width off to the chosen side while fading it.
                        // RemoveViewOnAnimationEnd receives the row and its position.
                        swipeView.animate().translationX(dismissRight ? viewWidth : -viewWidth).alpha(0)
                                .setDuration(animationDuration)
                                .setListener(new RemoveViewOnAnimationEnd(this, swipeView, downPosition));
                    } else {
                        // cancel
                        swipeView.animate().translationX(0).alpha(1).setDuration(animationDuration)
                                .setListener(null);
                    }
                    // Resets the gesture state, so the next ACTION_DOWN starts clean.
                    velocityTracker = null;
                    downX = 0;
                    swipeView = null;
                    downPosition = ListView.INVALID_POSITION;
                    swiping = false;
                    scrolling = false;

                } else {
                    // Relies on the callback being a MenuListBinder and the row tag holding a
                    // PlatformNotification. The item id is sent as a command before the panel is
                    // hidden.
                    MenuListBinder binder = (MenuListBinder) callback;
                    binder.activity.notificationClicked = true;
                    // swipeView is non-null here because the tracker exists, and its tag must be a
                    // PlatformNotification.
                    PlatformNotification item = (PlatformNotification) swipeView.getTag();
                    NuboClientActivity activity = binder.activity;
                    if (activity.connection == null) {
                        Log.e("nubo.Debugger",
                                "NuboClientActivity::setupNuboPlatformNotification. error: mNuboOutputStreamMgr == null");
                    } else {
                        int processId = activity.getProcessId();
                        // Sends command byte 23 with the process id and the notification id, then
                        // hides the panel.
                        activity.connection.sendCmd((byte) 23, processId, item.notificationId);
                        activity.hideNotifications();
                    }
                    velocityTracker = null;
                    swipeView = null;
                    downPosition = ListView.INVALID_POSITION;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Moves are ignored when no row was pressed or the panel is paused.
                if (velocityTracker == null || paused) {
                    break;
                }

                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // Once the swipe starts, the parent may not intercept, and the list gets a cancel
                // copy of the event so it drops its own press and scroll handling.
                if (Math.abs(deltaX) > touchSlop) {
                    swiping = true;
                    listView.requestDisallowInterceptTouchEvent(true);
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                            | (motionEvent.getActionIndex()
                            << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    listView.onTouchEvent(cancelEvent);
                }
                if (Math.abs(deltaY) > touchSlop) {
                    scrolling = true;
                }

                if (swiping) {
                    swipeView.setTranslationX(deltaX);
                    // Fades the row as it is dragged, clamped to 0..1. With viewWidth 1000, a
                    // deltaX of 250 gives 1 − 0.5 = 0.5, and 500 px or more gives fully
                    // transparent.
                    swipeView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Consuming the move keeps the list from scrolling during a swipe.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Animates the row's height from its current value down to 1 px over animationDuration. For
     * example, a 120 px row goes 120→1. HeightAnimatorUpdateListener applies each value through
     * lp, and DismissAnimationEndListener receives the original height.
     */
    public static void animateDismiss(final NotificationPanel swipeListener, final View dismissView,
                                      int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();

        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(
                swipeListener.animationDuration);
        animator.addListener(new DismissAnimationEndListener(swipeListener, originalHeight));
        animator.addUpdateListener(new HeightAnimatorUpdateListener(lp, dismissView));
        swipeListener.pendingDismissals.add(new PendingDismiss(dismissPosition, dismissView));
        animator.start();
    }
}
