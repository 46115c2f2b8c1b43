/*
 * Draws a microscope screen (panel, background, knob, scope image, zoom label and a moving ocular)
 * and turns touches into power toggles and focus requests. onMeasure turns fixed width and height
 * fractions into pixel edges, surfaceCreated builds the three renderers and sets ready, and an
 * outside clock calls onTimeUpdate to advance them and request redraws. A controller drives an
 * ocular swap by calling setEstado, the index setters, prepareAnimation and then setDelta with
 * progress from 0 to 1, which moves the ocular between its tray slot and the scope rectangle.
 */
package com.cyredor.microscope;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.DecelerateInterpolator;

import engine.ImageLoader;
import engine.KnobRenderer;
import engine.OcularRenderer;
import engine.PanelRenderer;
import engine.TimeListener;

public class DrawView extends SurfaceView implements TimeListener, SurfaceHolder.Callback {
    /**
     * Top-left corners of the three tray slots, as fractions of view width and height, indexed by
     * ocular (0 for 5x, 1 for 10x, 2 for 20x); computeLayout scales them, so on a 720-wide view
     * slot 1 starts at x = (int)(0.36666667 * 720) = 264.
     */
    public static final PointF[] TRAY_POINTS_TOP_RATIO = {
            new PointF(0.033333335f, 0.75208336f), new PointF(0.36666667f, 0.75208336f), new PointF(0.7f, 0.75208336f)
    };
    /**
     * Matching bottom-right corners; each lies 0.2667 of the width to the right of and 0.15 of the
     * height below its top-left, so every slot has the same size.
     */
    public static final PointF[] TRAY_POINTS_BOTTOM_RATIO = {
            new PointF(0.3f, 0.90208334f), new PointF(0.6333333f, 0.90208334f), new PointF(0.96666664f, 0.90208334f)
    };
    static final int accentColor = Color.parseColor("#FFCEBF5D");
    /**
     * Static, so every instance shares the last font loaded; it stays null in edit mode unless an
     * earlier instance set it.
     */
    static Typeface font;
    Context context;
    KnobRenderer knobRenderer;
    OcularRenderer ocularRenderer;
    PanelRenderer renderer;
    CustomEventListener eventListener;
    public interface CustomEventListener {
        public void onFlashButtonPressed();
        public void onFocusRequested();
    }
    boolean poweredOn;
    /**
     * Index of the ocular in the scope; it selects the zoom label and, while REMOVING, the tray
     * slot the ocular flies to. It must stay within 0..2 because it indexes three-element arrays.
     */
    int currentOcular = 0;
    /**
     * Index of the ocular being swapped in; used for the tray slot while PLACING.
     */
    int nextOcular = 0;
    String[] zoomLabels = {"5x", "10x", "20x"};
    float density;
    Paint bitmapPaint;
    Paint textPaint;
    Rect bounds;
    int viewWidth, viewHeight;
    int labelX, labelY;
    int lensCenterX, lensCenterY;
    int imageLeft, imageTop, imageRight, imageBottom;
    int panelLeft, panelTop, panelRight, panelBottom;
    int zoneLeft, zoneTop, zoneRight, zoneBottom;
    int lensRadius;
    Point[] trayPointsBottom;
    int button1Left;
    int button1Top;
    int button1Right;
    int button1Bottom;
    int button2Left;
    int button2Top;
    int button2Right;
    int button2Bottom;
    /**
     * Raw animation progress as last passed to setDelta, before easing.
     */
    float delta = 0.0f;
    Point[] trayPointsTop;
    /**
     * Start and end corners of the ocular's flight, set by prepareAnimation; the current pair
     * below is the eased blend that drawPointer paints.
     */
    Point startTopLeft = new Point();
    Point startBottomRight = new Point();
    Point endTopLeft = new Point();
    Point endBottomRight = new Point();
    Point currentTopLeft = new Point();
    Point currentBottomRight = new Point();
    public float animationTime = 0.0f;
    /**
     * Id of the pointer whose down started tracking; only one pointer is tracked at a time.
     */
    int activePointerId;
    /**
     * One of the ViewState values; it decides which images onDraw paints and which ocular the
     * renderer animates.
     */
    private int state;
    /**
     * False until surfaceCreated has built the renderers; onTimeUpdate does nothing while it is
     * false.
     */
    boolean ready;
    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        state = DrawView.ViewState.NORMAL;
        ready = false;
        this.context = context;
        getHolder().addCallback(this);
        // scaledDensity follows the user's font scale, so the 30 text size grows with it: at 2.0
        // the label is 60 px.
        density = getResources().getDisplayMetrics().scaledDensity;
        bitmapPaint = new Paint();
        bitmapPaint.setColor(Color.GRAY);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        // Asset loading is skipped in the layout editor.
        if (!isInEditMode()) {
            loadFont();
        }
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        textPaint.setColor(accentColor);
        textPaint.setTextSize(30.0f * density);
        textPaint.setTypeface(font);
        // 180 of 255, so the label is partly see-through.
        textPaint.setAlpha(180);
        bounds = new Rect();
        touchPoints = new SparseArray<>();
        // A SurfaceView does not call onDraw by default; clearing this flag makes the view's own
        // onDraw run.
        setWillNotDraw(false);
    }
    /**
     * Index values for the three oculars; they match the order of zoomLabels and the tray point
     * arrays.
     */
    public static class Codes {
        public static int OCULAR_5X = 0;
        public static int OCULAR_10X = 1;
        public static int OCULAR_20X = 2;
    }
    String lastMessage = "";
    private SparseArray<PointF> touchPoints;
    public boolean isPoweredOn() {
        return poweredOn;
    }
    /**
     * NORMAL paints the idle scope with its label; REMOVING and PLACING paint the powered image
     * with the moving ocular.
     */
    public static class ViewState {
        public static int NORMAL = 1;
        public static int REMOVING = 2;
        public static int PLACING = 3;
    }
    public int getEstado() {
        return state;
    }
    /**
     * Unlike a tap on the knob, this sets the flag without vibrating or redrawing; the next frame
     * picks it up.
     */
    public void setEncendido(boolean encendido) {
        poweredOn = encendido;
    }
    /**
     * Uses postInvalidate, so callers off the UI thread can use it.
     */
    public void setEstado(int state) {
        this.state = state;
        postInvalidate();
    }
    /**
     * Call after computeLayout (the tray arrays are null before it) and after setEstado and the
     * index setters. REMOVING flies from the scope rectangle to the current ocular's slot, and
     * PLACING flies from the new ocular's slot into the scope; any other state keeps the previous
     * start and end. It then resets progress to 0 and puts the current corners at the start.
     */
    void prepareAnimation() {
        delta = 0.0f;
        if (this.state == DrawView.ViewState.REMOVING) {
            startTopLeft.x = imageLeft;
            startTopLeft.y = imageTop;
            startBottomRight.x = imageRight;
            startBottomRight.y = imageBottom;
            endTopLeft.x = trayPointsTop[currentOcular].x;
            endTopLeft.y = trayPointsTop[currentOcular].y;
            endBottomRight.x = trayPointsBottom[currentOcular].x;
            endBottomRight.y = trayPointsBottom[currentOcular].y;
        } else if (this.state == DrawView.ViewState.PLACING) {
            startTopLeft.x = trayPointsTop[nextOcular].x;
            startTopLeft.y = trayPointsTop[nextOcular].y;
            startBottomRight.x = trayPointsBottom[nextOcular].x;
            startBottomRight.y = trayPointsBottom[nextOcular].y;
            endTopLeft.x = imageLeft;
            endTopLeft.y = imageTop;
            endBottomRight.x = imageRight;
            endBottomRight.y = imageBottom;
        }
        currentTopLeft.x = startTopLeft.x;
        currentTopLeft.y = startTopLeft.y;
        currentBottomRight.x = startBottomRight.x;
        currentBottomRight.y = startBottomRight.y;
    }
    public int getIndexOcularNuevo() {
        return nextOcular;
    }
    public void setIndexOcularActual(int indice) {
        currentOcular = indice;
    }
    public void setIndexOcularNuevo(int indice) {
        nextOcular = indice;
    }
    public int getIndexOcularActual() {
        return currentOcular;
    }
    public void setOnCustomEventListener(CustomEventListener eventListener) {
        this.eventListener = eventListener;
    }
    public float getDelta() {
        return delta;
    }
    /**
     * Eases progress with DecelerateInterpolator(1), which is 1 - (1 - t)^2, then blends each
     * corner linearly and truncates to int. Example: t = 0.5 eases to 0.75, so an x going from 20
     * to 264 becomes (int)(20 + 244 * 0.75) = 203.
     */
    public void setDelta(float progress) {
        delta = progress;
        DecelerateInterpolator interp = new DecelerateInterpolator(1.f);
        float deltainterpolate = interp.getInterpolation(delta);
        currentTopLeft.x = (int) (startTopLeft.x + ((endTopLeft.x - startTopLeft.x) * deltainterpolate));
        currentTopLeft.y = (int) (startTopLeft.y + ((endTopLeft.y - startTopLeft.y) * deltainterpolate));
        currentBottomRight.x = (int) (startBottomRight.x + ((endBottomRight.x - startBottomRight.x) * deltainterpolate));
        currentBottomRight.y = (int) (startBottomRight.y + ((endBottomRight.y - startBottomRight.y) * deltainterpolate));
        lastMessage = ("delta=" + progress + ", deltainterpolate=" + deltainterpolate);
        // Logs every call, which happens on every clock tick while the ocular is in flight.
        Log.i("DrawView", lastMessage);
        postInvalidate();
    }

    /**
     * Needs the VIBRATE permission in the manifest; the duration is in milliseconds.
     */
    private void vibrate(int duration) {
        Vibrator vibrator = (Vibrator) (context.getSystemService(Context.VIBRATOR_SERVICE));
        vibrator.vibrate(duration);

    }

    /**
     * On each clock tick this advances the panel animation and passes the power flag to the knob.
     * It animates the ocular only while one is moving, using the index of the ocular in flight.
     */
    @Override
    public void onTimeUpdate(long time) {
        if (!ready) {
            return;
        }
        animationTime += 2.0f;
        if (renderer != null) {
            renderer.update(time);
        }
        if (knobRenderer != null) {
            knobRenderer.update(poweredOn);
        }
        if (ocularRenderer != null) {
            if (state == DrawView.ViewState.REMOVING) {
                ocularRenderer.update(time, currentOcular);
            } else if (state == DrawView.ViewState.PLACING) {
                ocularRenderer.update(time, nextOcular);
            }
        }

        postInvalidate();
    }

    void loadFont() {
        font = Typeface.createFromAsset(getContext().getAssets(), "fonts/Rajdhani-Bold.ttf");
    }

    /**
     * Turns the stored fractions into pixel edges for the scope image, panel, knob zone, both
     * buttons and the lens circle. For a 720 x 1280 view the lens centre is (354, 337) and its
     * radius is 333; the radius scales with width only.
     */
    void computeLayout() {
        final int w = viewWidth;
        final int h = viewHeight;
        lensCenterX = (int) (w * 0.4925926f);
        lensCenterY = (int) (h * 0.26354167f);
        labelX = (int) (w * 0.5092593f);
        labelY = (int) (h * 0.038541667f);
        imageLeft = (int) (w * 0.027777778f);
        imageTop = (int) (h * 0.0072916667f);
        imageRight = (int) (w * 0.9851852f);
        imageBottom = (int) (h * 0.54375f);
        // Sized from the ratio tables, so there are three entries each.
        trayPointsTop = new Point[TRAY_POINTS_TOP_RATIO.length];
        trayPointsBottom = new Point[TRAY_POINTS_BOTTOM_RATIO.length];
        int i;
        for (i = 0; i < TRAY_POINTS_TOP_RATIO.length; i++) {
            trayPointsTop[i] = new Point(
                    (int) (TRAY_POINTS_TOP_RATIO[i].x * viewWidth),
                    (int) (TRAY_POINTS_TOP_RATIO[i].y * viewHeight)
            );
        }
        for (i = 0; i < TRAY_POINTS_BOTTOM_RATIO.length; i++) {
            trayPointsBottom[i] = new Point(
                    (int) (TRAY_POINTS_BOTTOM_RATIO[i].x * viewWidth),
                    (int) (TRAY_POINTS_BOTTOM_RATIO[i].y * viewHeight)
            );
        }
        panelLeft = (int) (w * 0.035185184f);
        panelTop = (int) (h * 0.46875f);
        panelRight = (int) (w * 0.962963f);
        panelBottom = (int) (h * 0.7114583f);
        zoneLeft = (int) (w * 0.33333334f);
        zoneTop = (int) (h * 0.57604164f);
        zoneRight = (int) (w * 0.6574074f);
        zoneBottom = (int) (h * 0.671875f);
        button1Left = (int) (w * 0.044444446f);
        button1Top = (int) (h * 0.46458334f);
        button1Right = (int) (w * 0.2777778f);
        button1Bottom = (int) (h * 0.73125f);
        button2Left = (int) (w * 0.71666664f);
        button2Top = (int) (h * 0.46458334f);
        button2Right = (int) (w * 0.95f);
        button2Bottom = (int) (h * 0.73125f);
        lensRadius = (int) (w * 0.46296296f);
    }

    /**
     * Clears power, gives a 15 ms buzz and redraws.
     */
    private void turnOff() {
        poweredOn = false;
        Log.d("DrawView", lastMessage = ("encendido=" + poweredOn));
        vibrate(15);
        invalidate();
    }

    /**
     * Edges are inclusive; this rectangle is the knob area.
     */
    private boolean isInToggleZone(float pointerX, float pointerY) {
        return pointerX >= zoneLeft &&
                pointerX <= zoneRight &&
                pointerY >= zoneTop &&
                pointerY <= zoneBottom;
    }

    /**
     * && binds tighter than ||, so the test is: inside button 1, inside button 2, or within the
     * lens circle. The circle test compares squared distances; on a 720 x 1280 view, (354, 600) is
     * 263 px below the centre, and 263^2 = 69169 <= 333^2 = 110889, so it counts.
     */
    private boolean isInButtonZone(float pointerX, float pointerY) {
        return pointerX >= button1Left && pointerX <= button1Right && pointerY >= button1Top && pointerY <= button1Bottom ||
                pointerX >= button2Left && pointerX <= button2Right && pointerY >= button2Top && pointerY <= button2Bottom ||
                Math.pow(pointerX - lensCenterX, 2) + Math.pow(pointerY - lensCenterY, 2) <= Math.pow(lensRadius, 2);
    }

    /**
     * The background is stretched over the whole view, because a null source rect takes the whole
     * bitmap; nothing is drawn if the loader returns null.
     */
    void drawBackground(Canvas canvas) {
        bounds.set(0, 0, viewWidth, viewHeight);
        if (ImageLoader.loadBackground(context, viewWidth, viewHeight) != null) {
            canvas.drawBitmap(ImageLoader.loadBackground(context, viewWidth, viewHeight), null, bounds, bitmapPaint);
        }
    }

    /**
     * Paints the NORMAL frame into any canvas, computing every edge from the canvas size instead
     * of the measured fields. The order is panel, background, scope image, knob, then label, so
     * the knob goes above the scope here, while onDraw paints it below. The panel and knob
     * renderers must already exist.
     */
    public void drawScene(final Canvas canvas) {
        final int viewWidth = canvas.getWidth();
        final int viewHeight = canvas.getHeight();
        final int panelLeft = (int) (0.035185184f * viewWidth);
        final int panelTop = (int) (0.46875f * viewHeight);
        final int panelRight = (int) (0.962963f * viewWidth);
        final int panelBottom = (int) (0.7114583f * viewHeight);
        renderer.draw(canvas, panelLeft, panelTop, panelRight, panelBottom);
        bounds.set(0, 0, viewWidth, viewHeight);
        if (ImageLoader.loadBackground(context, viewWidth, viewHeight) != null) {
            canvas.drawBitmap(ImageLoader.loadBackground(context, viewWidth, viewHeight), null, bounds, bitmapPaint);
        }
        final int imageLeft = (int) (0.027777778f * viewWidth);
        final int imageTop = (int) (0.0072916667f * viewHeight);
        final int imageRight = (int) (0.9851852f * viewWidth);
        final int imageBottom = (int) (0.54375f * viewHeight);
        bounds.set(imageLeft, imageTop, imageRight, imageBottom);
        if (ImageLoader.loadIdleScope(context) != null) {
            canvas.drawBitmap(ImageLoader.loadIdleScope(context), null, bounds, bitmapPaint);
        }
        final int zoneLeft = (int) (0.33333334f * viewWidth);
        final int zoneTop = (int) (0.57604164f * viewHeight);
        final int zoneRight = (int) (0.6574074f * viewWidth);
        final int zoneBottom = (int) (0.671875f * viewHeight);
        knobRenderer.draw(canvas, zoneLeft, zoneTop, zoneRight, zoneBottom);
        final int labelX = (int) (0.5092593f * viewWidth);
        final int labelY = (int) (0.038541667f * viewHeight);
        // The label shows the ocular in the scope, not the one being selected.
        drawCenteredText(canvas, textPaint, zoomLabels[currentOcular], labelX, labelY);
    }

    void drawKnob(Canvas canvas) {
        knobRenderer.draw(canvas, zoneLeft, zoneTop, zoneRight, zoneBottom);
    }

    void drawIdleScope(Canvas canvas) {
        bounds.set(imageLeft, imageTop, imageRight, imageBottom);
        if (ImageLoader.loadIdleScope(context) != null) {
            canvas.drawBitmap(ImageLoader.loadIdleScope(context), null, bounds, bitmapPaint);
        }
        drawCenteredText(canvas, textPaint, zoomLabels[currentOcular], labelX, labelY);
    }

    /**
     * Draws the ocular at the eased corners from setDelta.
     */
    void drawPointer(Canvas canvas) {
        ocularRenderer.draw(canvas, currentTopLeft.x, currentTopLeft.y, currentBottomRight.x, currentBottomRight.y);
    }

    void drawPoweredImage(Canvas canvas) {
        bounds.set(imageLeft, imageTop, imageRight, imageBottom);
        if (ImageLoader.loadPoweredImage(context) != null) {
            canvas.drawBitmap(ImageLoader.loadPoweredImage(context), null, bounds, bitmapPaint);
        }
    }

    void drawPanel(Canvas canvas) {
        renderer.draw(canvas, panelLeft, panelTop, panelRight, panelBottom);
    }

    /**
     * Later layers cover earlier ones, so the panel painted before the background shows only where
     * the background lets it through. In edit mode only the background is painted.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInEditMode()) {
            drawPanel(canvas);
        }
        drawBackground(canvas);
        if (!isInEditMode()) {
            drawKnob(canvas);
        }
        if (!isInEditMode()) {
            if (state == DrawView.ViewState.NORMAL) {
                drawIdleScope(canvas);
            } else if (state == DrawView.ViewState.PLACING || state == DrawView.ViewState.REMOVING) {
                drawPoweredImage(canvas);
                drawPointer(canvas);
            }
        }
    }

    /**
     * Takes the raw spec sizes rather than the measured dimension and recomputes the layout on
     * every measure pass.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        computeLayout();
    }

    /**
     * Only a down with no tracked pointer is acted on, so a second finger neither toggles nor
     * focuses. The down cases fall through into ACTION_MOVE, which refreshes tracked positions. It
     * always returns true so the view keeps receiving the gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerId;
        float pointerX, pointerY;
        final int pointerIndex = event.getActionIndex();
        pointerId = event.getPointerId(pointerIndex);
        int maskedAction = event.getActionMasked();
        switch (maskedAction) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (touchPoints.size() == 0) {
                    activePointerId = pointerId;
                    PointF f = new PointF();
                    f.x = event.getX(pointerIndex);
                    f.y = event.getY(pointerIndex);
                    Log.d("DrawView", "x=" + f.x + ",y=" + f.y);
                    touchPoints.put(pointerId, f);

                    // Both branches notify the listener the same way; it can read isPoweredOn for
                    // the new state.
                    if (isInToggleZone(f.x, f.y)) {
                        if (!poweredOn) {
                            turnOn();
                            if (eventListener != null) {
                                eventListener.onFlashButtonPressed();
                            }
                        } else {
                            turnOff();
                            if (eventListener != null) {
                                eventListener.onFlashButtonPressed();
                            }
                        }
                    }
                    // Not an else: a tap inside both zones would toggle power and also request
                    // focus.
                    if (isInButtonZone(f.x, f.y)) {
                        if (renderer != null) {
                            renderer.onTouch();
                        }
                        if (eventListener != null) {
                            eventListener.onFocusRequested();
                        }
                    }
                }
                // continúa en ACTION_MOVE para actualizar los punteros

            case MotionEvent.ACTION_MOVE:
                final int pointerCount = event.getPointerCount();
                // Loops over every pointer in the event but only updates those already tracked.
                for (int i = 0; i < pointerCount; i++) {
                    pointerId = event.getPointerId(i);
                    PointF point = touchPoints.get(pointerId);
                    if (point != null) {
                        pointerX = event.getX(i);
                        pointerY = event.getY(i);
                        point.x = pointerX;
                        point.y = pointerY;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting an untracked pointer leaves the map alone.
                if (pointerId == activePointerId) {
                    touchPoints.remove(pointerId);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                // A cancel ends every pointer, whatever index the tracked one has.
                touchPoints.remove(activePointerId);
                break;
        }
        // invalidate rather than postInvalidate, because touch events arrive on the UI thread.
        invalidate();
        return true;
    }


    /**
     * Builds fresh renderers on every surface creation; ready is set last, so onTimeUpdate's guard
     * passes only once all three exist.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        renderer = new PanelRenderer();
        renderer.init(getContext(), 240, 540, 100, 4);
        knobRenderer = new KnobRenderer();
        knobRenderer.init(getContext(), 71, 153);
        ocularRenderer = new OcularRenderer();
        ocularRenderer.init(getContext());
        ready = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    public boolean isReady() {
        return ready;
    }

    /*
     * Metodos compartidos
     */

    /**
     * Centra los textos
     */
    public static void drawCenteredText(Canvas canvas, Paint paint, String text, int cx, int cy) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int x = cx - bounds.width() / 2;
        int y = cy + bounds.height() / 2;
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Sets power, gives a 15 ms buzz and redraws, the same steps as turnOff.
     */
    private void turnOn() {
        poweredOn = true;
        Log.d("DrawView", lastMessage = ("encendido=" + poweredOn));
        vibrate(15);
        invalidate();
    }
}
