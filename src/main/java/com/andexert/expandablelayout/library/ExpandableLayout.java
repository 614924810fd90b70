/*
 * Builds a vertical header-over-content widget whose content height is animated open and shut. The
 * constructor can inflate the header and content layouts into wrapper frames; once inflation
 * finishes, child 0 becomes the header and child 1 the content. show and hide flip the shared
 * isOpened flag and hand a start and end height to animateHeight. The end of the animation puts
 * the content back to wrap-content and tells the listener. Only the most recent animation reports
 * its end.
 */
package com.andexert.expandablelayout.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.lorriro.R;

/**
 * Header with a content part below it that opens and closes, animated over the height. A tap
 * on the header toggles it, and show and hide do the same from code. The header and the content
 * come from the el_headerLayout and el_contentLayout layouts, or else are the first and second
 * child views. The content starts closed.
 */
public class ExpandableLayout extends LinearLayout {

    private View headerView;
    private View contentView;
    private int duration;
    private boolean isOpened = false;
    private ValueAnimator animator;
    private ExpandListener expandListener;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExpandableLayout);
        int headerId = typedArray.getResourceId(R.styleable.ExpandableLayout_el_headerLayout, 0);
        int contentId = typedArray.getResourceId(R.styleable.ExpandableLayout_el_contentLayout, 0);
        // When el_duration is not set, the platform's short animation time is used.
        duration = typedArray.getInt(R.styleable.ExpandableLayout_el_duration,
                getResources().getInteger(android.R.integer.config_shortAnimTime));
        typedArray.recycle();
        LayoutInflater inflater = LayoutInflater.from(context);
        if (headerId != 0) {
            // Each inflated layout goes into its own FrameLayout so the part is exactly one child.
            // This keeps the header at index 0 and the content at index 1, whatever the layout's
            // root holds.
            FrameLayout headerLayout = new FrameLayout(context);
            inflater.inflate(headerId, headerLayout, true);
            addView(headerLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        if (contentId != 0) {
            FrameLayout contentLayout = new FrameLayout(context);
            inflater.inflate(contentId, contentLayout, true);
            addView(contentLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both indexes are read only after inflation, so children declared in XML count too. With
        // both attributes set, the two wrappers take indexes 0 and 1.
        headerView = getChildAt(0);
        contentView = getChildAt(1);
        if (contentView != null) {
            contentView.setVisibility(GONE);
        }
        if (headerView != null) {
            headerView.setOnClickListener(v -> {
                if (isOpened) {
                    hide();
                } else {
                    show();
                }
            });
        }
    }

    public void setExpandListener(ExpandListener expandListener) {
        this.expandListener = expandListener;
    }

    public void show() {
        if (isOpened || contentView == null) {
            return;
        }
        // The flag is set before animateHeight runs, because animateHeight reads it to record the
        // direction.
        isOpened = true;
        if (expandListener != null) {
            expandListener.onStartExpanding(this);
        }
        // A collapse that is still running leaves the content visible at a partial height, so
        // opening resumes from that height. For example, a hide stopped at 60 of 120 px opens from
        // 60 to 120. A GONE view starts from 0.
        int startHeight = contentView.getVisibility() == VISIBLE ? contentView.getHeight() : 0;
        // Measuring at the laid-out inner width gives wrapped text its real height. Before the
        // first layout the width is 0, so the width is left unspecified.
        int widthSpec = getWidth() > 0
                ? MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        contentView.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The start height is set before the view becomes visible. Without this, the content would
        // flash at full size for one frame.
        contentView.getLayoutParams().height = startHeight;
        contentView.setVisibility(VISIBLE);
        animateHeight(startHeight, contentView.getMeasuredHeight());
    }

    public void hide() {
        if (!isOpened || contentView == null) {
            return;
        }
        isOpened = false;
        if (expandListener != null) {
            expandListener.onStartCollapsing(this);
        }
        // Starting from the current height lets a hide that interrupts an opening shrink from
        // where the opening stopped.
        animateHeight(contentView.getHeight(), 0);
    }

    /**
     * Runs the content's height from one value to the other. A transition that is still running
     * is stopped where it is, and only the last one reports its end.
     */
    private void animateHeight(int from, int to) {
        if (animator != null) {
            animator.cancel();
        }
        // The direction is captured when the animation is created, because isOpened may change
        // before this animation ends.
        final boolean opening = isOpened;
        animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> {
            contentView.getLayoutParams().height = (Integer) animation.getAnimatedValue();
            contentView.requestLayout();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator calls onAnimationEnd after onAnimationCancel. This per-animation flag
            // keeps an interrupted run from restoring the layout or firing the listener.
            private boolean cancelled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                // Going back to WRAP_CONTENT lets the open content resize later. After a collapse
                // the view is GONE, so the restored height does not show it.
                contentView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                if (!opening) {
                    contentView.setVisibility(GONE);
                }
                contentView.requestLayout();
                if (expandListener != null) {
                    if (opening) {
                        expandListener.onExpanded(ExpandableLayout.this);
                    } else {
                        expandListener.onCollapsed(ExpandableLayout.this);
                    }
                }
            }
        });
        animator.start();
    }
}
