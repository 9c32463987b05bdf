/*
 * Draws a CheckBox as a pill-shaped switch with a round thumb, sizing itself from dp constants.
 * init runs in every constructor to read the screen density and drop the default box drawable.
 * onMeasure and onDraw both depend on that density. The checked and enabled states are read at
 * each draw.
 */
package com.torvarel.zalmeto.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * 开关样式的CheckBox：选中时滑块在右、底色为绿，未选中时滑块在左、底色为灰。
 * 点击切换与OnCheckedChangeListener都沿用CheckBox。
 */
public class CheckSwitchButton extends CheckBox {
    private static final int WIDTH_DP = 52;
    private static final int HEIGHT_DP = 30;
    private static final int COLOR_ON = Color.rgb(76, 175, 80);
    private static final int COLOR_OFF = Color.rgb(200, 200, 200);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectF = new RectF();
    private float density;

    public CheckSwitchButton(Context context) {
        super(context);
        init(context);
    }

    public CheckSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CheckSwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Read here so onMeasure can convert the dp sizes before the first layout.
        density = context.getResources().getDisplayMetrics().density;
        // 不画CheckBox自带的勾选框，由onDraw画开关
        setButtonDrawable(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The preferred size is 52 by 30 dp plus padding, e.g. 104 by 60 px at density 2 before
        // padding; resolveSize lets an exact or tighter parent spec override it.
        int width = resolveSize((int) (WIDTH_DP * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize((int) (HEIGHT_DP * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        float height = bottom - top;
        // A radius of half the inner height rounds the track ends fully and also sizes the thumb.
        float radius = height / 2;
        // 底
        paint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
        rectF.set(left, top, right, bottom);
        canvas.drawRoundRect(rectF, radius, radius, paint);
        // 滑块
        float margin = 2 * density;
        // The thumb center sits one radius in from the right end when checked and from the left
        // end otherwise. Its radius is 2 dp smaller than the track's, so a ring of track colour
        // shows around it. A disabled switch gets a light grey thumb.
        float cx = isChecked() ? right - radius : left + radius;
        paint.setColor(isEnabled() ? Color.WHITE : Color.rgb(235, 235, 235));
        canvas.drawCircle(cx, top + radius, radius - margin, paint);
    }
}
