/*
 * Draws a vertically dragged wheel of string items that wraps around at both ends. Its state is
 * the data list, the index of the centered item and a drag offset. onTouchEvent moves the index
 * whenever the offset passes half a row and zeroes the offset on release. onDraw paints the
 * centered item and its neighbours at that offset, and onMeasure derives both font sizes from the
 * view height.
 */
package com.torvarel.zalmeto.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 上下滑动的滚动选择器：中间一行是选中项（字大、颜色深），上下各项越远字越小越淡，首尾相接循环滚动。
 * 松手后停在离中间最近的一项。
 */
public class PickerView extends View {
    /** 相邻两项的间距是小字号的倍数 */
    private static final float MARGIN_ALPHA = 2.8f;
    private static final int SELECTED_COLOR = Color.rgb(51, 51, 51);
    private static final int OTHER_COLOR = Color.rgb(150, 150, 150);

    /**
     * Holds a copy of the caller's list, so later changes to that list do not reach the wheel.
     */
    private List<String> mDataList = new ArrayList<>();
    /** 选中项在mDataList中的下标 */
    private int mCurrentSelected = 0;
    private Paint mPaint;
    /**
     * These defaults hold until the first measure with a nonzero height replaces them.
     */
    private float mMaxTextSize = 40;
    private float mMinTextSize = 20;
    private int mViewHeight;
    private int mViewWidth;
    /**
     * Updated on every move, so each move event adds only its own delta.
     */
    private float mLastDownY;
    /** 手指拖动的偏移，向下为正 */
    private float mMoveLen = 0;

    public PickerView(Context context) {
        super(context);
        init();
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setData(List<String> datas) {
        mDataList = new ArrayList<>(datas);
        // The wheel starts at the middle, e.g. index 2 of 5 items; an empty list leaves index 0,
        // and getSelectValue returns "".
        mCurrentSelected = mDataList.size() / 2;
        mMoveLen = 0;
        invalidate();
    }

    /**
     * 选中值为mSelectItem的一项，不在列表中时不变
     */
    public void setSelected(String mSelectItem) {
        int index = mDataList.indexOf(mSelectItem);
        if (index >= 0) {
            mCurrentSelected = index;
            mMoveLen = 0;
            invalidate();
        }
    }

    public String getSelectValue() {
        if (mDataList.isEmpty()) {
            return "";
        }
        return mDataList.get(mCurrentSelected);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mViewHeight = getMeasuredHeight();
        mViewWidth = getMeasuredWidth();
        // 字号按高度定：中间一行为高度的1/4，最小为其一半
        if (mViewHeight > 0) {
            // For example, a height of 400 px gives 100 px center text, a 50 px minimum, and a row
            // spacing of 2.8 × 50 = 140 px.
            mMaxTextSize = mViewHeight / 4.0f;
            mMinTextSize = mMaxTextSize / 2f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mDataList.isEmpty()) {
            return;
        }
        float spacing = MARGIN_ALPHA * mMinTextSize;
        // 中间选中项
        drawText(canvas, mCurrentSelected, mMoveLen, SELECTED_COLOR);
        // 上下其余项，只画到视图边缘，且不重复画同一项
        int size = mDataList.size();
        // i counts rows away from the center. The first bound makes each other item appear once,
        // and the second stops once a row falls beyond the view edge. With 5 items, i = 1 and 2
        // draw four neighbours. With 4 items, i = 2 draws only the upper row, so the item opposite
        // the center is not drawn twice.
        for (int i = 1; i <= (size - 1) / 2 + 1 && i * spacing - Math.abs(mMoveLen) < mViewHeight / 2f + spacing; i++) {
            if (2 * i - 1 <= size - 1) {
                // Adding size × i before the modulo keeps the index non-negative. With selected 0
                // of 5 and i = 1, (0 - 1 + 5) % 5 = 4, so the last item wraps in above the first.
                drawText(canvas, (mCurrentSelected - i + size * i) % size, mMoveLen - i * spacing, OTHER_COLOR);
            }
            if (2 * i <= size - 1) {
                drawText(canvas, (mCurrentSelected + i) % size, mMoveLen + i * spacing, OTHER_COLOR);
            }
        }
    }

    /**
     * 距中心offset处画第index项，离中心越远字越小越淡
     */
    private void drawText(Canvas canvas, int index, float offset, int color) {
        // Scale goes from 1 at the center to 0 a quarter of the height away. At height 400, offset
        // 50 gives 0.75, so size 87.5 and alpha 210. Offset 140 gives 0, so size 50 and alpha 76.
        float scale = parabola(mViewHeight / 4.0f, offset);
        float size = (mMaxTextSize - mMinTextSize) * scale + mMinTextSize;
        mPaint.setTextSize(size);
        mPaint.setColor(color);
        mPaint.setAlpha((int) (255 * (0.3f + 0.7f * scale)));
        float x = mViewWidth / 2.0f;
        float y = mViewHeight / 2.0f + offset;
        Paint.FontMetricsInt fmi = mPaint.getFontMetricsInt();
        // top is negative and bottom positive, so subtracting their midpoint puts the glyphs'
        // vertical center on y.
        float baseline = y - (fmi.bottom / 2.0f + fmi.top / 2.0f);
        canvas.drawText(mDataList.get(index), x, baseline, mPaint);
    }

    /**
     * 抛物线：x为0时1，|x|达到zero时0
     */
    private float parabola(float zero, float x) {
        // Before measuring, the height is 0, so this returns full scale rather than divide by
        // zero.
        if (zero <= 0) {
            return 1;
        }
        float f = (float) (1 - Math.pow(x / zero, 2));
        return f < 0 ? 0 : f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDataList.isEmpty()) {
                    break;
                }
                mMoveLen += (event.getY() - mLastDownY);
                mLastDownY = event.getY();
                float spacing = MARGIN_ALPHA * mMinTextSize;
                int size = mDataList.size();
                // 往下拖过半个间距，上一项成为选中项；往上拖同理
                while (mMoveLen > spacing / 2) {
                    mCurrentSelected = (mCurrentSelected - 1 + size) % size;
                    mMoveLen -= spacing;
                }
                while (mMoveLen < -spacing / 2) {
                    mCurrentSelected = (mCurrentSelected + 1) % size;
                    mMoveLen += spacing;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 停在离中间最近的一项
                mMoveLen = 0;
                invalidate();
                break;
        }
        // Returning true for every action keeps the move and up events of the gesture coming to
        // this view.
        return true;
    }
}
