package com.cyredor.microscope;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows one of two drawable resources, chosen on every draw by the activated flag.
 */
public class MyImageView extends ImageView {
    public static final int highlightColor = Color.parseColor("#FFF7EF05");
    int activeImageRes;
    int idleImageRes;
    Paint outlinePaint;
    private boolean activated = false;

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        outlinePaint = new Paint(1);
        outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        outlinePaint.setColor(highlightColor);
        outlinePaint.setStrokeWidth(1.0f);
        outlinePaint.setAlpha(70);
    }

    public int getScr1() {
        return idleImageRes;
    }
    public int getScr2() {
        return activeImageRes;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // A resource id of 0 counts as unset, and then the current image stays.
        if (!activated && idleImageRes != 0) {
            setImageResource(idleImageRes);
        } else if (activated) {
            if (activeImageRes != 0) {
                setImageResource(activeImageRes);
            }
        }
        super.onDraw(canvas);

    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
    }
    /**
     * Requests a redraw so that onDraw applies the matching resource. It may be called from any
     * thread.
     */
    public void setActivado(boolean flag) {
        activated = flag;
        this.postInvalidate();
    }

    public void setScr1(int res) {
        this.idleImageRes = res;
    }
    public void setScr2(int res) {
        this.activeImageRes = res;
    }

}
