/*
 * Stand-in for com.zhy.view.HorizontalProgressBarWithNumber of the progress-bar library whose R
 * (com.zhy.library.view.R) is in src/main/java; the library itself is not served by the registries.
 * A horizontal ProgressBar drawn as a reached bar, the percent as text, and an unreached bar. It
 * reads the library's attributes through com.zhy.library.view.R; attributes it does not find keep
 * the defaults below.
 */
package com.zhy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.zhy.library.view.R;

public class HorizontalProgressBarWithNumber extends ProgressBar {
	private static final int DEFAULT_TEXT_SIZE = 10; // sp
	private static final int DEFAULT_TEXT_COLOR = 0xFF2E7D32;
	private static final int DEFAULT_REACHED_COLOR = 0xFF43A047;
	private static final int DEFAULT_UNREACHED_COLOR = 0xFFD3D6DA;
	private static final int DEFAULT_BAR_HEIGHT = 2; // dp
	private static final int DEFAULT_TEXT_OFFSET = 10; // dp
	/** progress_text_visibility: 0 visible, 1 invisible */
	private static final int TEXT_VISIBLE = 0;

	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected int mTextColor = DEFAULT_TEXT_COLOR;
	protected int mTextSize = sp2px(DEFAULT_TEXT_SIZE);
	protected int mTextOffset = dp2px(DEFAULT_TEXT_OFFSET);
	protected int mReachedBarHeight = dp2px(DEFAULT_BAR_HEIGHT);
	protected int mReachedBarColor = DEFAULT_REACHED_COLOR;
	protected int mUnReachedBarHeight = dp2px(DEFAULT_BAR_HEIGHT);
	protected int mUnReachedBarColor = DEFAULT_UNREACHED_COLOR;
	protected boolean mIfDrawText = true;
	/** width between the paddings */
	protected int mRealWidth;

	public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs) {
		// the horizontal style makes it a determinate bar, so setProgress takes effect
		this(context, attrs, android.R.attr.progressBarStyleHorizontal);
	}

	public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		obtainStyledAttributes(attrs);
		mPaint.setTextSize(mTextSize);
		mPaint.setColor(mTextColor);
	}

	private void obtainStyledAttributes(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.HorizontalProgressBarWithNumber);
		mTextColor = a.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_text_color, DEFAULT_TEXT_COLOR);
		mTextSize = (int) a.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_text_size, mTextSize);
		mReachedBarColor = a.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_reached_color, mTextColor);
		mUnReachedBarColor = a.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_unreached_color, DEFAULT_UNREACHED_COLOR);
		mReachedBarHeight = (int) a.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_reached_bar_height, mReachedBarHeight);
		mUnReachedBarHeight = (int) a.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_unreached_bar_height, mUnReachedBarHeight);
		mTextOffset = (int) a.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_text_offset, mTextOffset);
		mIfDrawText = a.getInt(R.styleable.HorizontalProgressBarWithNumber_progress_text_visibility, TEXT_VISIBLE) == TEXT_VISIBLE;
		a.recycle();
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
		mRealWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
	}

	private int measureHeight(int measureSpec) {
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			return specSize;
		}
		float textHeight = mPaint.descent() - mPaint.ascent();
		int result = (int) (getPaddingTop() + getPaddingBottom()
				+ Math.max(Math.max(mReachedBarHeight, mUnReachedBarHeight), Math.abs(textHeight)));
		if (specMode == MeasureSpec.AT_MOST) {
			result = Math.min(result, specSize);
		}
		return result;
	}

	/**
	 * The percent of the progress, e.g. 30 of a max of 100 gives "30%".
	 */
	private String getPercentText() {
		int max = getMax();
		int percent = max > 0 ? (int) (getProgress() * 100L / max) : 0;
		return percent + "%";
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.save();
		canvas.translate(getPaddingLeft(), getHeight() / 2);

		int max = getMax();
		float ratio = max > 0 ? getProgress() * 1.0f / max : 0;
		float progressPosX = (int) (mRealWidth * ratio);
		String text = getPercentText();
		float textWidth = mIfDrawText ? mPaint.measureText(text) : 0;
		float textCenter = (mPaint.descent() + mPaint.ascent()) / 2;
		float gap = mIfDrawText ? mTextOffset / 2f : 0;

		// the text keeps inside the bar; at the end there is no unreached part left
		boolean noUnreached = false;
		if (progressPosX + textWidth > mRealWidth) {
			progressPosX = mRealWidth - textWidth;
			noUnreached = true;
		}

		// reached bar
		float endX = progressPosX - gap;
		if (endX > 0) {
			mPaint.setColor(mReachedBarColor);
			mPaint.setStrokeWidth(mReachedBarHeight);
			canvas.drawLine(0, 0, endX, 0, mPaint);
		}
		// percent text
		if (mIfDrawText) {
			mPaint.setColor(mTextColor);
			canvas.drawText(text, progressPosX, -textCenter, mPaint);
		}
		// unreached bar
		if (!noUnreached) {
			float start = progressPosX + gap + textWidth;
			mPaint.setColor(mUnReachedBarColor);
			mPaint.setStrokeWidth(mUnReachedBarHeight);
			canvas.drawLine(start, 0, mRealWidth, 0, mPaint);
		}
		canvas.restore();
	}

	protected int dp2px(int dpVal) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal,
				getResources().getDisplayMetrics());
	}

	protected int sp2px(int spVal) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spVal,
				getResources().getDisplayMetrics());
	}
}
