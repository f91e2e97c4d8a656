/*
 * Collects finger strokes into one Path and draws it as a black 10-pixel round stroke over the
 * border background. onTouch extends the path and invalidates the view, onDraw paints it,
 * getBitmap renders the same path onto a white bitmap, and clear() drops it so the next touch
 * starts a new path.
 */
package jp.co.syrator.carewing2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 手書き入力画像それぞれに対して設定
 */
public class PictureView extends View implements View.OnTouchListener {

    /**
     * Minimum movement in pixels along either axis before a move adds a curve segment; smaller
     * moves are ignored.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private Paint paint;
    private int type = 0;
    private float posx = 0;
    private float posy = 0;
    private Path path = null;
    private Bitmap bitmap = null;

    public PictureView(Context context) {
        super(context);
        setBackgroundResource(R.drawable.border);
        setOnTouchListener(this);
        init();
    }

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.drawable.border);
        setOnTouchListener(this);
        init();
    }

    public PictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundResource(R.drawable.border);
        setOnTouchListener(this);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(255, 0, 0, 0));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(10.0f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

    }

    /**
     * posx/posy are updated only after the switch, so each case sees the point of the previous
     * drawn event. A move within the tolerance keeps that point, so slow strokes still add up.
     */
    public boolean onTouch(View v, MotionEvent event) {
        try{
            type = event.getAction();
            float x = event.getX();
            float y = event.getY();
            switch (type) {
                case MotionEvent.ACTION_DOWN:
                    // The path is created only when none exists, so later strokes join the same
                    // path until clear() is called.
                    if (path == null) {
                        path = new Path();
                    }
                    path.moveTo(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(x - posx);
                    float dy = Math.abs(y - posy);
                    if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                        // The previous point is the control point and the midpoint is the end,
                        // which smooths the line: from (10,10) to (20,10) this curves to (15,10).
                        path.quadTo(posx, posy, (x + posx) / 2, (y + posy) / 2);
                    } else {
                        x = posx;
                        y = posy;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Finishes at the last kept point, not the lift position; if path is null here
                    // or in the move case, the exception is caught below and false is returned.
                    path.lineTo(posx, posy);
                    break;
            }

            posx = x;
            posy = y;
            v.invalidate();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (path != null) {
            canvas.drawPath(path, paint);
        }
    }

    public Bitmap getBitmap() {
        // Width is 0.73 times the view height, e.g. 730 by 1000 for a 1000-pixel-tall view; the
        // path keeps view coordinates, so strokes right of that width are cut off.
        Bitmap bitmap = Bitmap.createBitmap(
                (int) (0.73 * getHeight()),
                getHeight(),
                Bitmap.Config.ARGB_4444);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        if (path != null) {
            canvas.drawPath(path, paint);
        }
        return bitmap;
    }

    public void clear() {
        bitmap = null;
        path = null;
        this.invalidate();
    }
}
