/*
 * A view laid over the game's frame layout that shows one face image and fades it in and out.
 * setFaceWindow records the name and position in avg.localdata.script, loads the image, sets its
 * bounds and calls showFace(1000) for a one-second fade-in. showFace and hideFace only choose a
 * mode and reset the timer; onDraw then steps alpha by the time since the previous draw and calls
 * invalidate() until the fade ends. getFace redisplays from the recorded state, and renderFaceView
 * copies the view's drawing cache onto another canvas.
 */
package jp.garrerix.sorceryjokers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class TFace extends View {

    /**
     * ModeTick holds the face at a steady alpha; ModeNone draws nothing.
     */
    private static final int ModeNone = 0;
    private static final int ModeTick = 2;
    private static final int ModeToShow = 1;
    private static final int ModeToHide = 3;

    /**
     * Time of the last draw or fade start; onDraw measures fade progress from it.
     */
    private long lastTime;
    /**
     * Whether the face should end up shown; cleared as soon as a fade-out starts, while mode
     * tracks the fade itself.
     */
    private boolean visible;
    private int mode;
    private int modeTime;
    private int elapsedTime;
    private int alpha;
    private long autoTime;
    private Bitmap faceimage;
    private BitmapDrawable bitmapDrawable;

    private int faceDefaultX = 0;
    private int faceDefaultY = 0;
    private Avg avg;

    /**
     * context must be an Avg, since it is cast; the view covers the surface size at the screen
     * offset and adds itself to the frame layout.
     */
    TFace(Context context) {
        super(context);

        avg = (Avg) context;
        FrameLayout.LayoutParams lparams = new FrameLayout.LayoutParams(avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.surfaceHeight, Gravity.LEFT | Gravity.TOP);
        lparams.leftMargin = avg.tScreenStatus.left;
        lparams.topMargin = avg.tScreenStatus.top;
        setLayoutParams(lparams);
        avg.frameLayout.addView(this);
        lastTime = System.currentTimeMillis();
    }

    void initialize() {
        faceimage = null;
        mode = ModeNone;
        visible = false;
        invalidate();
    }

    private void setMode(int mode) {
        if (mode == ModeNone) {
            setVisibility(View.INVISIBLE);
        } else {
            setVisibility(View.VISIBLE);
        }
        invalidate();
    }

    /**
     * Returns true only when a fade-out of millis ms starts, which needs a visible face and
     * nonzero millis; otherwise the face is hidden at once.
     */
    boolean hideFace(int millis) {
        boolean result;

        if (visible && millis != 0) {
            mode = ModeToHide;
            result = true;
        } else {
            mode = ModeNone;
            alpha = 0;
            result = false;
        }
        visible = false;
        modeTime = millis;
        elapsedTime = 0;
        lastTime = System.currentTimeMillis();
        invalidate();
        return result;
    }

    void showFace(int millis) {
        if (faceimage == null) {
            mode = ModeNone;
            return;
        }
        // Showing an already visible face, or with no fade time, jumps straight to full opacity;
        // with hideFace's zero case this keeps modeTime nonzero whenever onDraw divides by it.
        if (visible || millis == 0) {
            mode = ModeTick;
            alpha = 255;
        } else {
            mode = ModeToShow;
        }
        visible = true;
        modeTime = millis;
        elapsedTime = 0;
        lastTime = System.currentTimeMillis();
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Time is counted from the last draw, or from the start of the fade.
        int time = (int) (System.currentTimeMillis() - lastTime);
        // Keeps lastTime at now, so each frame adds only its own interval.
        lastTime += time;
        switch (mode) {
            case ModeToShow:
                // A draw in the same millisecond as the fade start ends the fade at once.
                if (time == 0) {
                    alpha = 255;
                    mode = ModeTick;
                } else {
                    elapsedTime += time;
                    if (elapsedTime >= modeTime) {
                        alpha = 255;
                        bitmapDrawable.setAlpha(alpha);
                        mode = ModeTick;
                    } else {
                        // E.g. modeTime 1000 and elapsedTime 250 give alpha 63; invalidate() asks
                        // for the next frame until the fade completes.
                        alpha = elapsedTime * 255 / modeTime;
                        bitmapDrawable.setAlpha(alpha);
                        invalidate();
                    }
                }
                bitmapDrawable.draw(canvas);
                return;

            case ModeTick:
                bitmapDrawable.setAlpha(alpha);
                bitmapDrawable.draw(canvas);
                return;

            case ModeToHide:
                if (time == 0) {
                    alpha = 0;
                    mode = ModeNone;
                } else {
                    elapsedTime += time;
                    if (elapsedTime >= modeTime) {
                        alpha = 0;
                        mode = ModeNone;
                    } else {
                        // Mirrors the fade-in: 250 of 1000 ms gives 255 - 63 = 192. Once the fade
                        // ends nothing is drawn.
                        alpha = 255 - ((elapsedTime * 255) / modeTime);
                        bitmapDrawable.setAlpha(alpha);
                        bitmapDrawable.draw(canvas);
                        invalidate();
                    }
                }
                return;

            case ModeNone:
                return;

        }
    }

    public void setFaceWindow(String fs) {
        if (!"clear".equals(fs)) {
            setFaceWindow(fs, faceDefaultX, faceDefaultY);
        } else {
            clearFace();
        }
    }

    /**
     * Name and position are recorded before loading so getFace can restore them; makeFace resets
     * the name to "clear" if loading fails. Position scales by magnification and canvasScale, size
     * by magnification only: with 2 and 1.5, faceX 10 gives left 30 and width 100 gives 200.
     */
    public void setFaceWindow(String str, int x, int y) {
        avg.localdata.script.setFaceFileName(str);
        avg.localdata.script.setFaceX(x);
        avg.localdata.script.setFaceY(y);
        faceimage = makeFace(str);
        if (faceimage == null) {
            initialize();
            return;
        }

        bitmapDrawable = new BitmapDrawable(faceimage);
        bitmapDrawable.setAntiAlias(true);
        float magCanvas = avg.tScreenStatus.canvasScale;
        int width = (int) (faceimage.getWidth() * avg.tScreenStatus.magnification);
        int height = (int) (faceimage.getHeight() * avg.tScreenStatus.magnification);
        int left = (int) (avg.localdata.script.getFaceX() * avg.tScreenStatus.magnification * magCanvas);
        int top = (int) (avg.localdata.script.getFaceY() * avg.tScreenStatus.magnification * magCanvas);
        bitmapDrawable.setBounds(left, top, left + width, top + height);
        showFace(1000);
    }

    /**
     * Redisplays from the recorded script state, skipping a null or "clear" name.
     */
    void getFace() {

        String facestr = avg.localdata.script.getFaceFileName();
        if (facestr != null && !facestr.equals("clear")) {
            setFaceWindow(facestr, avg.localdata.script.getFaceX(), avg.localdata.script.getFaceY());
        }
    }

    /**
     * Loads face/<name>.img; on failure the recorded name becomes "clear" so getFace will not
     * retry it.
     */
    private Bitmap makeFace(String facefile) {
        Bitmap bm = avg.tstorage.loadImage("face/" + facefile + ".img");
        if (bm == null) {
            avg.localdata.script.setFaceFileName("clear");
        }
        return bm;
    }

    /**
     * The drawable is dropped and mode set to ModeNone, so onDraw never touches the recycled
     * bitmap.
     */
    private void clearFace() {
        avg.localdata.script.setFaceFileName("clear");
        bitmapDrawable = null;
        if (faceimage != null) {
            faceimage.recycle();
            faceimage = null;
        }
        mode = ModeNone;
        visible = false;
        invalidate();
    }

    /**
     * Copies the view's current look onto canvas, stretched from surface size to canvas size;
     * turning the cache off and on forces a fresh one. Nothing is copied while visible is false,
     * which includes a fade-out.
     */
    public void renderFaceView(Canvas canvas) {
        if (visible) {
            this.setDrawingCacheEnabled(false);
            this.setDrawingCacheEnabled(true);
            Bitmap cache = this.getDrawingCache();
            if (cache != null) {
                Rect src = new Rect(0, 0, avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.surfaceHeight);
                Rect resize = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
                canvas.drawBitmap(cache, src, resize, null);
            }
        }
    }
}
