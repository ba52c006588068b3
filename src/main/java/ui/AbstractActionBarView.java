/*
 * Gives action-bar style containers a shared base. It keeps the bar height and an action-item
 * limit in step with the screen configuration, and it measures and places children centred in that
 * height. It also fades itself in and out. animateVisibility stores the running animator in
 * currentAnimation and the target visibility in one shared listener. That listener makes the view
 * visible when a fade starts and applies the target when the fade ends, unless a cancel came
 * first. Touch and hover events are always consumed, so they never reach views behind the bar.
 */
package ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import com.torlalor.macroon.R;

public abstract class AbstractActionBarView extends ViewGroup {
    public ActionMenuView menuView;
    public MenuPresenter menuPresenter;
    /**
     * Context for popups: themed with actionBarPopupTheme when the theme supplies one, otherwise
     * the view's own context.
     */
    public final Context popupContext;
    public boolean touchHandled;
    public boolean hoverHandled;
    /**
     * Bar height in pixels, read from the ActionBar style; 0 when the style sets none.
     */
    public int contentHeight;
    public int maxItems;
    /**
     * Animator of the fade in progress, or null when none runs; onAnimationEnd clears it, and
     * getAnimatedVisibility checks it.
     */
    public ViewPropertyAnimatorCompat currentAnimation;

    public final void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Re-reads the bar height from the default action bar style, since dimensions can differ
        // in the new configuration; the array must be recycled after use.
        TypedArray array = this.getContext().obtainStyledAttributes(null, R.styleable.ActionBar, R.attr.actionBarStyle, 0);
        setContentHeight(array.getLayoutDimension(R.styleable.ActionBar_height, 0));
        array.recycle();
        MenuPresenter presenter = this.menuPresenter;
        if (presenter != null) {
            // Picks how many action buttons fit the current screen size
            Configuration presenterConfig = this.getContext().getResources().getConfiguration();
            int widthDp = presenterConfig.screenWidthDp;
            int heightDp = presenterConfig.screenHeightDp;
            boolean large = false;
            // Thresholds are in dp. A 411x731 portrait screen gets 3 items because 411 >= 360. The
            // same screen in landscape (731x411) gets 5 because 731 > 600; 533x320 gets 4.
            if (presenterConfig.smallestScreenWidthDp > 600 || widthDp > 600 || widthDp > 960 && heightDp > 720 || widthDp > 720 && heightDp > 960) {
                large = true;
            }

            int maxItems;
            if (large) {
                maxItems = 5;
            } else if (widthDp >= 500 || widthDp > 640 && heightDp > 480 || widthDp > 480 && heightDp > 640) {
                maxItems = 4;
            } else if (widthDp >= 360) {
                maxItems = 3;
            } else {
                maxItems = 2;
            }

            // The library's ActionMenuPresenter (and its item limit) is not public: the number is
            // kept here for the subclass's presenter, which lays its buttons out again.
            this.maxItems = maxItems;
            // Asks the presenter to refresh its menu view so the buttons are laid out again
            // against the new limit.
            presenter.updateMenuView(true);
        }
    }

    public AbstractActionBarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractActionBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedValue value = new TypedValue();
        // The resolved value may carry no resource id, so both checks are needed before the
        // context is wrapped.
        if (context.getTheme().resolveAttribute(R.attr.actionBarPopupTheme, value, true) && value.resourceId != 0) {
            this.popupContext = new ContextThemeWrapper(context, value.resourceId);
        } else {
            this.popupContext = context;
        }

    }

    /**
     * While a fade runs, reports the visibility it will end at, since onAnimationStart forces
     * VISIBLE even during a fade-out.
     */
    public int getAnimatedVisibility() {
        return this.currentAnimation != null ? this.visibilityListener.visibility : this.getVisibility();
    }

    public final int measureChildView(View child, int availableWidth, int heightSpec) {
        // Measures the child with at most the space left, then returns the width still free, never
        // below zero: 300 px available and a 120 px child leave 180, and a wider child leaves 0.
        child.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), heightSpec);
        return Math.max(0, availableWidth - child.getMeasuredWidth());
    }

    public final int layoutChild(View child, int x, int y, int contentHeight, boolean reverse) {
        int childWidth = child.getMeasuredWidth();
        int childHeight = child.getMeasuredHeight();
        // Centres the child vertically in the content band that starts at y: content 56, child 24
        // and y 0 give a top of 16.
        int childTop = (contentHeight - childHeight) / 2 + y;
        if (reverse) {
            child.layout(x - childWidth, childTop, x, childTop + childHeight);
        } else {
            child.layout(x, childTop, x + childWidth, childTop + childHeight);
        }

        // Returns a signed advance that callers add to x: in reverse mode x is the right edge, so
        // the next position moves left.
        return reverse ? -childWidth : childWidth;
    }

    public int getContentHeight() {
        return this.contentHeight;
    }

    public final boolean onHoverEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // If super ignores the enter, the rest of the hover is skipped until exit or cancel.
        // Returning true keeps hover events from reaching views behind the bar.
        if (action == MotionEvent.ACTION_HOVER_ENTER) {
            // Each hover sequence starts fresh, so a view that ignored the last one is asked
            // again.
            this.hoverHandled = false;
        }

        boolean handled;
        if (!this.hoverHandled) {
            handled = super.onHoverEvent(event);
            if (action == MotionEvent.ACTION_HOVER_ENTER && !handled) {
                this.hoverHandled = true;
            }
        }

        if (action == MotionEvent.ACTION_HOVER_EXIT || action == MotionEvent.ACTION_CANCEL) {
            this.hoverHandled = false;
        }

        return true;
    }

    public final boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // If super ignores the down, the rest of the gesture is skipped until up or cancel.
        // Touches always stop here.
        if (action == MotionEvent.ACTION_DOWN) {
            // Each gesture starts fresh, so a view that ignored the last one is asked again.
            this.touchHandled = false;
        }

        boolean handled;
        if (!this.touchHandled) {
            handled = super.onTouchEvent(event);
            if (action == MotionEvent.ACTION_DOWN && !handled) {
                this.touchHandled = true;
            }
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            this.touchHandled = false;
        }

        return true;
    }

    public void setContentHeight(int height) {
        this.contentHeight = height;
        this.requestLayout();
    }

    public void setVisibility(int visibility) {
        // Only a real change cancels the fade; the cancel sets the listener's flag, so its end
        // callback does not overwrite the visibility set here.
        if (visibility != this.getVisibility()) {
            ViewPropertyAnimatorCompat running = this.currentAnimation;
            if (running != null) {
                running.cancel();
            }

            super.setVisibility(visibility);
        }

    }

    public final ViewPropertyAnimatorCompat animateVisibility(int visibility, long duration) {
        ViewPropertyAnimatorCompat running = this.currentAnimation;
        // A new fade replaces any running one, and the cancel keeps the old target from being
        // applied when that animator ends.
        if (running != null) {
            running.cancel();
        }

        ViewPropertyAnimatorCompat animator;
        if (visibility == View.VISIBLE) {
            if (this.getVisibility() != View.VISIBLE) {
                // Starting a fade-in from a hidden view at alpha 0 avoids showing it at full
                // opacity first; an already visible view fades from its current alpha.
                this.setAlpha(0.0F);
            }

            animator = ViewCompat.animate(this);
            animator.alpha(1.0F);
            animator.setDuration(duration);
            this.currentAnimation = animator;
            // The shared listener holds only the latest target, which is why the previous animator
            // is cancelled first.
            this.visibilityListener.visibility = visibility;
            animator.setListener(this.visibilityListener);
        } else {
            animator = ViewCompat.animate(this);
            animator.alpha(0.0F);
            animator.setDuration(duration);
            this.currentAnimation = animator;
            this.visibilityListener.visibility = visibility;
            animator.setListener(this.visibilityListener);
        }

        return animator;
    }

    public final VisibilityListener visibilityListener = new VisibilityListener();

    public final class VisibilityListener implements ViewPropertyAnimatorListener {
        /**
         * Set by a cancel and cleared at each start, so only an animation that runs to its end
         * applies its target visibility.
         */
        public boolean cancelled = false;
        public int visibility;

        public final void onAnimationEnd(View view) {
            if (!this.cancelled) {
                AbstractActionBarView.this.currentAnimation = null;
                // Bypasses the overridden setVisibility so no animation gets cancelled
                AbstractActionBarView.super.setVisibility(this.visibility);
            }

        }

        public final void onAnimationCancel(View view) {
            cancelled = true;
        }

        public final void onAnimationStart(View view) {
            // Keeps the view shown for the whole fade, including a fade-out, so the alpha change
            // can be seen; super is called so no running animation is cancelled.
            AbstractActionBarView.super.setVisibility(View.VISIBLE);
            this.cancelled = false;
        }
    }
}
