package com.taldalio.util.speedtest;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.taldalio.login.R;

/**
 * Circular progress gauge of the network test: a ring that fills clockwise with the progress and
 * the percent in its middle. start() grows the ring and fades the text in; reaching 100% plays
 * the end animation, which fills the inside of the ring. reset() returns to an empty ring.
 */
public class FreshDownloadView extends View {

    /** Fill of the ring, 0 to 1. */
    public float progress;
    /** Opacity of the percent text, 0 to 1 (FreshDownloadAlphaListener). */
    public float alphaValue = 1f;
    /** Size of the ring relative to its full radius, 0 to 1 (FreshDownloadScaleListener). */
    public float scaleValue = 1f;
    /** Fill of the inside of the ring during the end animation, 0 to 1 (FreshDownloadOffsetListener). */
    public float offsetValue;
    /** True while an animation of this view runs (FreshDownloadFlagListener). */
    public boolean animating;
    /** 0 before start, 1 while the start animation runs, 2 after it (FreshDownloadStateListener). */
    public int animationState;
    /** 2 once the end animation finished (FreshDownloadEndListener), else 0. */
    public int endState;

    public final int circularColor;
    public final int progressColor;
    public final float radius;
    public final float circularWidth;
    public final float textSize;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    private AnimatorSet startAnimator;
    private ValueAnimator endAnimator;

    public FreshDownloadView(Context context) {
        this(context, null);
    }

    public FreshDownloadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FreshDownloadView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FreshDownloadView, defStyleAttr, 0);
        circularColor = a.getColor(R.styleable.FreshDownloadView_circular_color,
                context.getResources().getColor(R.color.default_circular_color));
        progressColor = a.getColor(R.styleable.FreshDownloadView_circular_progress_color,
                context.getResources().getColor(R.color.default_circular_progress_color));
        radius = a.getDimension(R.styleable.FreshDownloadView_circular_radius,
                context.getResources().getDimension(R.dimen.default_radius));
        circularWidth = a.getDimension(R.styleable.FreshDownloadView_circular_width,
                context.getResources().getDimension(R.dimen.default_circular_width));
        textSize = a.getDimension(R.styleable.FreshDownloadView_progress_text_size,
                context.getResources().getDimension(R.dimen.default_text_size));
        a.recycle();

        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(circularWidth);
        ringPaint.setColor(circularColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(circularWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(progressColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(progressColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setColor(progressColor);
    }

    /**
     * Plays the start animation: the ring grows from nothing and the percent text fades in.
     */
    public void start() {
        cancelAnimations();
        ValueAnimator scale = ValueAnimator.ofFloat(0f, 1f);
        scale.addUpdateListener(new FreshDownloadScaleListener(this));
        scale.addListener(new FreshDownloadStateListener(this));
        ValueAnimator alpha = ValueAnimator.ofFloat(0f, 1f);
        alpha.addUpdateListener(new FreshDownloadAlphaListener(this));
        startAnimator = new AnimatorSet();
        startAnimator.setDuration(300);
        startAnimator.playTogether(scale, alpha);
        startAnimator.addListener(new FreshDownloadFlagListener(this));
        startAnimator.start();
    }

    /**
     * Sets the fill of the ring (0 to 1, clamped). Reaching 1 plays the end animation once.
     */
    public void setProgressInternal(float progress) {
        this.progress = Math.max(0f, Math.min(1f, progress));
        if (this.progress >= 1f && endState != 2 && endAnimator == null) {
            endAnimator = ValueAnimator.ofFloat(0f, 1f);
            endAnimator.setDuration(300);
            endAnimator.addUpdateListener(new FreshDownloadOffsetListener(this));
            endAnimator.addListener(new FreshDownloadFlagListener(this));
            endAnimator.addListener(new FreshDownloadEndListener(this));
            endAnimator.start();
        }
        invalidate();
    }

    /**
     * Back to an empty ring at full size, with no animation running.
     */
    public void reset() {
        cancelAnimations();
        progress = 0f;
        alphaValue = 1f;
        scaleValue = 1f;
        offsetValue = 0f;
        animating = false;
        animationState = 0;
        endState = 0;
        invalidate();
    }

    private void cancelAnimations() {
        if (startAnimator != null) {
            startAnimator.cancel();
            startAnimator = null;
        }
        if (endAnimator != null) {
            endAnimator.cancel();
            endAnimator = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) (2 * radius + 2 * circularWidth);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(radius, Math.min(cx, cy) - circularWidth / 2) * scaleValue;
        if (r <= 0) {
            return;
        }
        bounds.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawCircle(cx, cy, r, ringPaint);
        canvas.drawArc(bounds, -90f, 360f * progress, false, progressPaint);
        if (offsetValue > 0f) {
            fillPaint.setAlpha((int) (64 * offsetValue));
            canvas.drawCircle(cx, cy, (r - circularWidth / 2) * offsetValue, fillPaint);
        }
        textPaint.setAlpha((int) (255 * alphaValue));
        float baseline = cy - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(Math.round(progress * 100) + "%", cx, baseline, textPaint);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        FreshDownloadStatus status = new FreshDownloadStatus(super.onSaveInstanceState());
        status.progress = progress;
        status.endState = endState;
        return status;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof FreshDownloadStatus)) {
            super.onRestoreInstanceState(state);
            return;
        }
        FreshDownloadStatus status = (FreshDownloadStatus) state;
        super.onRestoreInstanceState(status.getSuperState());
        progress = status.progress;
        endState = status.endState;
        offsetValue = endState == 2 ? 1f : 0f;
        invalidate();
    }

    /**
     * Saved state of the gauge: its fill and whether the end animation has run.
     */
    public static class FreshDownloadStatus extends View.BaseSavedState {
        public static final Parcelable.Creator<FreshDownloadStatus> CREATOR = new FreshDownloadStatusCreator();

        public float progress;
        public int endState;

        public FreshDownloadStatus(Parcelable superState) {
            super(superState);
        }

        public FreshDownloadStatus(Parcel in) {
            super(in);
            progress = in.readFloat();
            endState = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(progress);
            out.writeInt(endState);
        }
    }
}
