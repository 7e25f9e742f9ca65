package com.taldalio.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.taldalio.login.R;

import app.ui.ProgressAnimatorListener;

/**
 * Horizontal bar filled up to the progress, with a mark at the goal. The filled part takes the
 * "reached" colour once the progress is at or past the goal (e.g. a volume above its normal
 * maximum shows in the other colour).
 */
public class GoalProgressBar extends View {

    public static final int INDICATOR_LINE = 0;
    public static final int INDICATOR_CIRCLE = 1;
    public static final int INDICATOR_SQUARE = 2;

    public int max = 100;
    public int goal;
    public int progress;

    public final float barThickness;
    public final float goalIndicatorHeight;
    public final float goalIndicatorThickness;
    public final int goalReachedColor;
    public final int goalNotReachedColor;
    public final int unfilledSectionColor;
    public final int indicatorType;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;

    public GoalProgressBar(Context context) {
        this(context, null);
    }

    public GoalProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GoalProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GoalProgressBar, defStyleAttr, 0);
        barThickness = a.getDimension(R.styleable.GoalProgressBar_barThickness, 4 * dp);
        goalIndicatorHeight = a.getDimension(R.styleable.GoalProgressBar_goalIndicatorHeight, 12 * dp);
        goalIndicatorThickness = a.getDimension(R.styleable.GoalProgressBar_goalIndicatorThickness, 2 * dp);
        goalReachedColor = a.getColor(R.styleable.GoalProgressBar_goalReachedColor, Color.rgb(0xE5, 0x39, 0x35));
        goalNotReachedColor = a.getColor(R.styleable.GoalProgressBar_goalNotReachedColor, Color.rgb(0x1E, 0x88, 0xE5));
        unfilledSectionColor = a.getColor(R.styleable.GoalProgressBar_unfilledSectionColor, Color.rgb(0xB0, 0xBE, 0xC5));
        indicatorType = a.getInt(R.styleable.GoalProgressBar_indicatorType, INDICATOR_LINE);
        a.recycle();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setGoal(int goal) {
        this.goal = goal;
        invalidate();
    }

    /**
     * With animate the bar fills from 0 up to the progress (ProgressAnimatorListener); without it
     * the progress is shown at once.
     */
    public void setProgress(int progress, boolean animate) {
        if (animate) {
            if (animator != null) {
                animator.cancel();
            }
            animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(300);
            animator.addUpdateListener(new ProgressAnimatorListener(this, progress));
            animator.start();
        } else {
            this.progress = progress;
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) Math.max(barThickness, goalIndicatorHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float cy = getHeight() / 2f;
        float top = cy - barThickness / 2;
        float bottom = cy + barThickness / 2;
        int range = max > 0 ? max : 1;
        float progressX = left + width * Math.max(0, Math.min(progress, range)) / range;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(unfilledSectionColor);
        canvas.drawRect(progressX, top, left + width, bottom, paint);
        paint.setColor(progress >= goal ? goalReachedColor : goalNotReachedColor);
        canvas.drawRect(left, top, progressX, bottom, paint);

        if (goal > 0 && goal <= range) {
            float goalX = left + width * goal / range;
            float half = goalIndicatorHeight / 2;
            paint.setColor(progress >= goal ? goalReachedColor : goalNotReachedColor);
            switch (indicatorType) {
                case INDICATOR_CIRCLE:
                    canvas.drawCircle(goalX, cy, half, paint);
                    break;
                case INDICATOR_SQUARE:
                    canvas.drawRect(goalX - half, cy - half, goalX + half, cy + half, paint);
                    break;
                default:
                    canvas.drawRect(goalX - goalIndicatorThickness / 2, cy - half,
                            goalX + goalIndicatorThickness / 2, cy + half, paint);
            }
        }
    }
}
