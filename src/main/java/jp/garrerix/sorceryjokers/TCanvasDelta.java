package jp.garrerix.sorceryjokers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's view: it keeps the layers by name and draws them in order on the base area, then the
 * title over them, scaled by TScreenStatus.magnification. Touches go to TKey.
 */
public class TCanvasDelta extends View {
	private static final String[] ColorNames = { "black", "blue", "gray", "green", "red", "white", "yellow", "purple", "aqua" };
	private static final int[] Colors = { Color.BLACK, Color.BLUE, Color.GRAY, Color.GREEN, Color.RED, Color.WHITE, Color.YELLOW, Color.MAGENTA, Color.CYAN };
	private final Avg avg;
	private final List<Layer> layers = new ArrayList<Layer>();
	private int iconMode;

	static class Layer {
		String name;
		Bitmap image;
		int color;
		float x;
		float y;
		float scaleX = 1.0f;
		float scaleY = 1.0f;
		float rotate;
		int opacity = 255;
		int order;
		boolean visible = true;
	}

	TCanvasDelta(Context context) {
		super(context);
		avg = (Avg)context;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.surfaceHeight, Gravity.LEFT | Gravity.TOP);
		params.leftMargin = avg.tScreenStatus.left;
		params.topMargin = avg.tScreenStatus.top;
		setLayoutParams(params);
		avg.frameLayout.addView(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		avg.tKey.touch(event, avg.tScreenStatus);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.scale(avg.tScreenStatus.magnification, avg.tScreenStatus.magnification);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		for (Layer l : layers) {
			if (!l.visible)
				continue;
			paint.setAlpha(l.opacity);
			canvas.save();
			canvas.translate(l.x, l.y);
			canvas.rotate(l.rotate);
			canvas.scale(l.scaleX, l.scaleY);
			if (l.image != null) {
				canvas.drawBitmap(l.image, 0, 0, paint);
			} else {
				paint.setColor(l.color);
				paint.setAlpha(l.opacity);
				canvas.drawRect(0, 0, TScreenStatus.BaseWidth, TScreenStatus.BaseHeight, paint);
			}
			canvas.restore();
		}
		avg.tMessageBeta.render(canvas);
		if (iconMode != 0) {
			paint.setColor(Color.YELLOW);
			paint.setAlpha(255);
			paint.setTextSize(24);
			canvas.drawText(iconMode == 1 ? "SKIP" : "AUTO", 16, 32, paint);
		}
		avg.ttitlemenu.render(canvas);
		canvas.restore();
	}

	private Layer find(String name) {
		for (Layer l : layers)
			if (l.name.equals(name))
				return l;
		return null;
	}

	/**
	 * A file that is a colour name fills the base area with that colour; otherwise it is an image
	 * from storage. Layers are kept sorted by order, a new one after those of the same order.
	 */
	public void setLayer(String name, String file, int x, int y, float scale, int rotate, int opacity, int order) {
		Layer l = find(name);
		if (l != null)
			layers.remove(l);
		l = new Layer();
		l.name = name;
		int color = java.util.Arrays.asList(ColorNames).indexOf(file);
		if (color >= 0)
			l.color = Colors[color];
		else
			l.image = avg.tstorage.loadImage(file);
		l.x = x;
		l.y = y;
		l.scaleX = scale;
		l.scaleY = scale;
		l.rotate = rotate;
		l.opacity = opacity;
		l.order = order;
		int i = 0;
		while (i < layers.size() && layers.get(i).order <= order)
			i++;
		layers.add(i, l);
		invalidate();
	}

	public void setLayer(String name, String file, int x, int y, float scaleX, float scaleY, int opacity, int offsetX, int order, boolean chr) {
		setLayer(name, file, x, y, scaleX, 0, opacity, order);
		find(name).scaleY = scaleY;
	}

	/**
	 * The next frame comes in over time milliseconds.
	 */
	public void setWipe(String type, int time) {
		invalidate();
	}

	public void clearLayers() {
		layers.clear();
		invalidate();
	}

	public void deleteLayer(String name) {
		layers.remove(find(name));
		invalidate();
	}

	public void setAfterDelete(String name) {
	}

	public void captureLayer(String name) {
	}

	public void setFilename(String name, String file) {
	}

	public void setLayerMask(String name, String mask) {
	}

	public void setLayerShow(String name, String mode, int time, long timer) {
	}

	public void hideLayer(String name) {
	}

	public void hideLayerAll(int time, long timer) {
	}

	public void hideLayerAllChar(int time, long timer) {
	}

	public void setLayerVisible(String name, boolean visible) {
	}

	public void frontLayerOrder(String name) {
	}

	public void backLayerOrder(String name) {
	}

	public void changeLayerOrder(String name, int order) {
	}

	public void setLayerNocamera(String name, boolean flag) {
	}

	public void setLayerNoshift(String name, boolean flag) {
	}

	public void setLayerTopLeft(String name) {
	}

	public void setLayerCenter(String name, int x, int y) {
	}

	public void setLayerOwnerId(String name, String owner) {
	}

	public void setLayerXY(String name, int x, int y, boolean offset) {
	}

	public void setLayerScale(String name, float scaleX, float scaleY) {
	}

	public void setLayerRotate(String name, int angle) {
	}

	public void setLayerOpacity(String name, int opacity) {
	}

	public void setLayerAnimationMove(String name, int x, int y, int time, int count, long timer, boolean flag) {
	}

	public void setLayerAnimationMove(String name, int x, int y, int time, int count, long timer, boolean flag, boolean offset) {
	}

	public void setLayerAnimationMoveOffset(String name, int x, int y, int time, int count, long timer, boolean flag) {
	}

	public void setLayerAnimationMove2(String name, int x, int y, int time, int count, long timer, boolean change, boolean offset) {
	}

	public void setLayerActionMove(String name, List<String> action, boolean loop, long timer) {
	}

	public void setLayerAnimationScale(String name, float scaleX, float scaleY, int time, int count, long timer, boolean flag) {
	}

	public void setLayerAnimationScale2(String name, float scaleX, float scaleY, int time, int count, long timer, boolean change) {
	}

	public void setLayerAnimationRotate(String name, int angle, int time, int count, long timer, boolean flag) {
	}

	public void setLayerAnimationRotate2(String name, int angle, int time, int count, long timer, boolean change) {
	}

	public void setLayerAnimationOpacity(String name, int opacity, int time, int count, long timer, boolean flag) {
	}

	public void setLayerAnimationOpacity2(String name, int opacity, int time, int count, long timer, boolean change) {
	}

	public void setLayerAnimationMoveLoop(String name, boolean loop) {
	}

	public void setLayerAnimationScaleLoop(String name, boolean loop) {
	}

	public void setLayerAnimationRotateLoop(String name, boolean loop) {
	}

	public void setLayerAnimationOpacityLoop(String name, boolean loop) {
	}

	public void stopLayerAnimationMove(String name) {
	}

	public void stopLayerAnimationScale(String name) {
	}

	public void stopLayerAnimationRotate(String name) {
	}

	public void stopLayerAnimationOpacity(String name) {
	}

	public void stopLayerAnimationAll(String name) {
	}

	public void stopLayerAnimationAll(String name, boolean flag) {
	}

	public boolean isLayerAction() {
		return false;
	}

	public boolean isLayerAction(String name) {
		return false;
	}

	public void setAnim(String name, String file, int time, String mode) {
	}

	public void stopAnim(String name) {
	}

	public void setLayerShake(String name, int rand, int speed, int angle, int tension, int component, long timer) {
	}

	public void setLayerQuake(String name, int rand, int speed, int size, int component, long timer) {
	}

	public void setLayerSnow(String name, int snow) {
	}

	public void setNegative(boolean flag) {
	}

	public void setCamera(int x, int y, float zoom, int time, long timer) {
	}

	/**
	 * 0 no mark, 1 the skip mark, 2 the auto mark.
	 */
	public void setIconMode(int mode) {
		iconMode = mode;
	}

	public void startMessageWindowShake(int speed, int rand, int tension, int angle, int component, long timer) {
	}

	public void stopMessageWindowShake() {
	}

	public boolean isMessageWindowShake() {
		return false;
	}
}
