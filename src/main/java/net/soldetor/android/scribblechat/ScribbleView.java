package net.soldetor.android.scribblechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** View to draw dots on a bitmap in response to screen touch events. */
public class ScribbleView extends View {
    /** The bitmap being scribbled on. */
    protected Bitmap mBitmap;

    /** The canvas used to hold the scribble bitmap. */
    private Canvas mCanvas;

    /** Paint object used when drawing dots and lines on the bitmap. */
    private final Paint mPaint;

    /** Rectangle used to hold scribble bounds (for redrawing). */
    private final Rect mRect = new Rect();

    /** Previous X coordinate of drawing line. */
    private float mPreX;

    /** Previous Y coordinate of drawing line. */
    private float mPreY;

    /** Current X coordinate of drawing point. */
    private float mCurX;

    /** Current Y coordinate of drawing point. */
    private float mCurY;

    /** Scrolled X coordinate. */
    private float sX;

    /** Scrolled Y coordinate. */
    private float sY;

    /**
     * Sole constructor.
     * @param c Activity context
     * @param attrs Attribute set from XML
     */
    public ScribbleView(final Context c, final AttributeSet attrs) {
        super(c, attrs);
        // Needed so requestFocus() in onTrackballEvent can take focus.
        setFocusable(true);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setARGB(255, 255, 255, 255);

        mPreX = 0;
        mPreY = 0;

        sX = 0;
        sY = 0;
    }

    /**
     * Sets the bitmap used to hold scribbles.
     * @param b The bitmap to scribble on.
     */
    public void setBitmap(final Bitmap b) {
        if (b != null) {
            mBitmap = b;

            // CHECKSTYLE:OFF
            onSizeChanged(0, 0, 0, 0); // force recreation of the canvas
            // CHECKSTYLE:ON
        }

        // Reset even when b is null, so the offsets match the bitmap's origin.
        sX = 0;
        sY = 0;
        scrollTo(0, 0);
    }

    /**
     * Gets the bitmap being used to hold scribbles.
     * @return The bitmap
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /**
     * Clears the scribble portion of the bitmap.
     */
    public void clear() {
        if (mCanvas != null) {
            mPaint.setARGB(255, 0, 0, 0);
            // Fills the whole bitmap black, including areas scrolled out of view.
            mCanvas.drawPaint(mPaint);
            invalidate();

            mPreX = 0;
            mPreY = 0;
        }
    }

    /**
     * Called when the size of the view has changed.
     * Re-creates the bitmap at least as large as the view and copies the old scribbles into it.
     * @see View
     * @param w New width of the view (pixels)
     * @param h New height of the view (pixels)
     * @param oldw Old width of the view (pixels)
     * @param oldh Old height of the view (pixels)
     */
    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        int curW = 0;
        if (mBitmap != null) {
            curW = mBitmap.getWidth();
        }
        int curH = 0;
        if (mBitmap != null) {
            curH = mBitmap.getHeight();
        }

        // The bitmap only grows, to the larger of its own size and the view's, so scribbles
        // outside the current view are kept.
        if (curW < w) {
            curW = w;
        }
        if (curH < h) {
            curH = h;
        }

        // RGB_565 has no alpha channel; the old bitmap is copied in at the origin.
        Bitmap newBitmap = Bitmap.createBitmap(curW, curH, Bitmap.Config.RGB_565);
        Canvas newCanvas = new Canvas();
        newCanvas.setBitmap(newBitmap);
        if (mBitmap != null) {
            newCanvas.drawBitmap(mBitmap, 0, 0, null);
        }

        // update old bitmap/canvas
        mBitmap = newBitmap;
        mCanvas = newCanvas;
    }

    /**
     * Called when the view is being redrawn.
     * @see View
     * @param canvas Canvas on which we are drawing
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }

    /**
     * Scrolls the bitmap in response to trackball motions.
     * @see View
     * @param event Trackball event
     * @return true if the event was handled
     */
    @Override
    public boolean onTrackballEvent(final MotionEvent event) {
        requestFocus();

        // Largest scroll offsets; each step below is clamped so sX stays within 0..w and sY within
        // 0..h.
        final int w = mBitmap.getWidth() - getWidth();
        final int h = mBitmap.getHeight() - getHeight();

        int historySize = event.getHistorySize();

        // Trackball units are scaled to pixels by the reported precision times 10.
        float scaleX = event.getXPrecision() * 10;
        float scaleY = event.getYPrecision() * 10;

        float x;
        float y;

        // process historical events
        for (int i = 0; i < historySize; i++) {
            x = event.getHistoricalX(i) * scaleX;
            if (sX + x < 0) {
                x = -sX;
            }
            if (sX + x > w) {
                x = w - sX;
            }

            y = event.getHistoricalY(i) * scaleY;
            if (sY + y < 0) {
                y = -sY;
            }
            if (sY + y > h) {
                y = h - sY;
            }

            // Scrolls the view and keeps the tracked offset that drawPoint uses in step.
            scrollBy((int) x, (int) y);
            sX += (int) x;
            sY += (int) y;
        }

        // process current events
        x = event.getX() * scaleX;
        if (sX + x < 0) {
            x = -sX;
        }
        if (sX + x > w) {
            x = w - sX;
        }

        y = event.getY() * scaleY;
        if (sY + y < 0) {
            y = -sY;
        }
        if (sY + y > h) {
            y = h - sY;
        }

        scrollBy((int) x, (int) y);
        sX += (int) x;
        sY += (int) y;

        return true;
    }

    /**
     * Records scribbles in response to touches.
     * @see View
     * @param event Touch event
     * @return true if the event was handled
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP
                && event.getAction() != MotionEvent.ACTION_CANCEL) {
            int historySize = event.getHistorySize();
            // Batched points are drawn in order, so fast strokes come out as one joined line.
            for (int i = 0; i < historySize; i++) {
                mCurX = event.getHistoricalX(i);
                mCurY = event.getHistoricalY(i);
                drawPoint(mCurX, mCurY,
                        event.getHistoricalPressure(i),
                        event.getHistoricalSize(i));
            }
            mCurX = event.getX();
            mCurY = event.getY();
            drawPoint(mCurX, mCurY, event.getPressure(), event.getSize());
        } else {
            mPreX = 0;
            mPreY = 0;
        }

        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    /** Draws dots based on coordinates and touch info.
     * @param x X coordinate of the touch.
     * @param y Y coordinate of the touch.
     * @param pressure The pressure of the touch (0 = finger barely on the screen; higher numbers
     *                 indicate more pressure will be counted more heavily in the scribble).
     * @param size The size of the touch as reported by the screen (not used).
     */
    private void drawPoint(final float x, final float y, final float pressure, final float size) {
        // The view is scrolled by (sX, sY), so adding it turns view coordinates into bitmap
        // coordinates.
        float x1 = x + sX;
        float y1 = y + sY;

        if (mBitmap != null) {
            float r = 5 * pressure; // radius of dot
            // Reset to white on every dot because clear() leaves the paint black.
            mPaint.setARGB(255, 255, 255, 255);
            // A previous x of 0 means no earlier point in this stroke; touch up, cancel and
            // clear() reset it, so a new touch never joins the last one.
            if (mPreX > 0) {
                double hypotenuse = Math.hypot(x1 - mPreX, y1 - mPreY);
                // Each step has length r along the line to the new point. From (10,10) to (40,50)
                // with r = 5: hypotenuse 50, dx = 3, dy = 4, giving dots at (13,14), (16,18) and
                // so on.
                double dx = (r * (x1 - mPreX)) / hypotenuse;
                double dy = (r * (y1 - mPreY)) / hypotenuse;
                while (true) {
                    mPreX += dx;
                    // negated comparisons so that a NaN step also ends the line; a vertical line
                    // steps along y
                    if (dx == 0 && dy != 0 ? (dy > 0 ? !(mPreY + dy < y1) : !(mPreY + dy > y1))
                            : dx > 0 ? !(mPreX < x1) : !(mPreX > x1)) {
                        break;
                    }
                    mPreY += dy;
                    mCanvas.drawCircle(mPreX, mPreY, r, mPaint);
                    // Two pixels past the radius so the anti-aliased edge of the dot falls inside
                    // the redrawn area.
                    mRect.set((int) (mPreX - r - 2), (int) (mPreY - r - 2),
                            (int) (mPreX + r + 2), (int) (mPreY + r + 2));
                    invalidate(mRect);
                }
            }
            mCanvas.drawCircle(x1, y1, r, mPaint);
            mRect.set((int) (x1 - r - 2), (int) (y1 - r - 2),
                    (int) (x1 + r + 2), (int) (y1 + r + 2));
            invalidate(mRect);
            mPreX = x1;
            mPreY = y1;
        }
    }
}
