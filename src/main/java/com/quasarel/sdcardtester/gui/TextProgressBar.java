package com.quasarel.sdcardtester.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Extends ProgressBar to put text in a centered position in the middle
 * of the ProgressBar
 */
public class TextProgressBar extends ProgressBar {

    private Paint   textPaint;
    private String  text = "";
    private Rect    textBounds;

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        textPaint = createTextPaint();
        textBounds = new Rect();
    }

    /**
     * Assigns the field and also returns it: white, centre-aligned text.
     */
    private Paint createTextPaint() {
        textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        return textPaint;
    }

    public String getText() {
        return text;
    }


    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        // Size is 0.9 of the height, and the baseline sits at 0.9 of the height. For example, 40
        // px gives size 36 drawn at y 36.
        textPaint.setTextSize((float)(getHeight() *  0.9));
        // horizontal center, computed with integer division
        int middle = getWidth() / 2;
        float baseline = (float) (getHeight() * 0.9);

        // With center alignment, middle is the middle of the text.
        canvas.drawText(text, middle, baseline, textPaint);
    }

    public synchronized void setText(String text) {
        this.text = text;
        drawableStateChanged();
    }


    public void setTextColor(int color) {
        textPaint.setColor(color);
        drawableStateChanged();
    }
}
