/*
 * Adds a clear control to an EditText by swapping its right compound drawable in and out. init
 * picks the drawable once. setClearIconVisible puts it, or null, in the right slot and keeps the
 * other three slots. Focus and text changes decide when it is visible, and a touch release over
 * that slot empties the text.
 */
package com.torvarel.zalmeto.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带清空按钮的输入框：有焦点且有内容时右侧显示清空按钮，点它清空内容。
 * 按钮用布局里的drawableRight，没有时用一个灰色圆点。
 */
public class ClearEditText extends EditText {
    private Drawable mClearDrawable;

    public ClearEditText(Context context) {
        super(context);
        init(context);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Index 2 is the right-hand compound drawable from the layout; when absent, a 20 dp grey
        // oval is built instead.
        mClearDrawable = getCompoundDrawables()[2];
        if (mClearDrawable == null) {
            int size = (int) (20 * context.getResources().getDisplayMetrics().density);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.OVAL);
            drawable.setColor(Color.rgb(170, 170, 170));
            drawable.setSize(size, size);
            mClearDrawable = drawable;
        }
        // setCompoundDrawables draws a drawable within its existing bounds, so they are set to its
        // intrinsic size here.
        mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
        // Hidden until the field has both focus and text.
        setClearIconVisible(false);
    }

    /**
     * 抬起的位置落在清空按钮上时清空内容
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The right slot is non-null only while the icon is shown, so tapping where a hidden icon
        // would be clears nothing.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            // The hit zone runs from where the total right padding begins to where the plain right
            // padding begins, which is the icon plus its drawable padding.
            boolean touchable = event.getX() > (getWidth() - getTotalPaddingRight())
                    && event.getX() < (getWidth() - getPaddingRight());
            if (touchable) {
                setText("");
            }
        }
        // The event still reaches EditText, so cursor placement and focus handling go on as usual.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Losing focus hides the icon; gaining focus shows it only if there is already text.
        setClearIconVisible(focused && getText().length() > 0);
    }

    private void setClearIconVisible(boolean visible) {
        Drawable right = visible ? mClearDrawable : null;
        Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // 父类构造时设文字也会走到这里，那时清空按钮还没准备好
        if (mClearDrawable != null) {
            // The setText("") from the touch handler comes back here with length 0 and hides the
            // icon.
            setClearIconVisible(hasFocus() && text.length() > 0);
        }
    }
}
