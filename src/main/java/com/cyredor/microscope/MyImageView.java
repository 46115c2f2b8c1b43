/*
 * Shows one of two drawable resources depending on a flag, picking the resource at draw time, so
 * setActivado only needs to request a redraw.
 */
package com.cyredor.microscope;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageView extends ImageView {
    public static final int highlightColor = Color.parseColor("#FFF7EF05");
    int activeImageRes;
    int idleImageRes;
    Paint outlinePaint;
    /**
     * Separate from the View's own activated state; only setActivado changes it.
     */
    private boolean activated = false;

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        outlinePaint.setColor(highlightColor);
        outlinePaint.setStrokeWidth(1.0f);
        outlinePaint.setAlpha(70);
    }

    public int getIdleImageRes() {
        return idleImageRes;
    }
    public int getActiveImageRes() {
        return activeImageRes;
    }
    @Override
    protected void onDraw(Canvas canvas) {
        // A resource id of 0 counts as unset and leaves the current drawable in place; the active
        // image is used only when activated, and the idle one otherwise.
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
    }
    public void setActivado(boolean flag) {
        activated = flag;
        // postInvalidate lets callers on any thread trigger the onDraw that swaps the image.
        this.postInvalidate();
    }

    public void setIdleImageRes(int res) {
        this.idleImageRes = res;
    }
    public void setActiveImageRes(int res) {
        this.activeImageRes = res;
    }

}
