package jp.garrerix.sorceryjokers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The game's view: it keeps the layers by name and draws them in order on the 960x540 base area,
 * then the message window and the title over them, scaled by TScreenStatus.magnification. A
 * layer's x, y place its centre from the base area's centre, or its top-left corner once set so.
 * Timed changes run over the script's clock (System.currentTimeMillis), each a queue of steps
 * interpolated linearly. Touches go to TKey.
 */
public class TCanvasDelta extends View {
	/**
	 * Paired by index with Colors, so keep both in the same order and length. Names match exactly,
	 * case too.
	 */
	private static final String[] ColorNames = { "black", "blue", "gray", "green", "red", "white", "yellow", "purple", "aqua" };
	private static final int[] Colors = { Color.BLACK, Color.BLUE, Color.GRAY, Color.GREEN, Color.RED, Color.WHITE, Color.YELLOW, Color.MAGENTA, Color.CYAN };
	private static final int W = TScreenStatus.BaseWidth;
	private static final int H = TScreenStatus.BaseHeight;
	/**
	 * Indexes of Layer.v.
	 */
	private static final int X = 0, Y = 1, SX = 2, SY = 3, ROT = 4, OP = 5;
	/**
	 * Indexes of Layer.tracks: MOVE drives v[X] and v[Y], SCALE v[SX] and v[SY], ROTATE v[ROT],
	 * OPACITY v[OP].
	 */
	private static final int MOVE = 0, SCALE = 1, ROTATE = 2, OPACITY = 3;
	private final Avg avg;
	final List<Layer> layers = new ArrayList<Layer>();
	private final Layer camera = new Layer();
	private final Shake messageShake = new Shake();
	/**
	 * Everything is composed here at base size, then drawn once scaled; wipes and captures copy
	 * it.
	 */
	private final Bitmap frame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
	private Bitmap wipeFrom;
	private String wipeType;
	private long wipeStart;
	private int wipeTime;
	private boolean negative;
	private int iconMode;

	/**
	 * One step of a timed change: to the values a (and b), or by them with offset, over time
	 * milliseconds, done count times, each time from where it began, with offset from where the
	 * last time ended.
	 */
	static class Step {
		float a;
		float b;
		int time;
		int count;
		boolean offset;
		long start;
		float[] from;
	}

	/**
	 * The queue of steps of one property of a layer. Without change, the layer goes back to its
	 * values before the queue once the queue is done; with loop, the queue starts again.
	 */
	static class Track {
		final List<Step> steps = new ArrayList<Step>();
		int index;
		boolean loop;
		boolean change = true;
		float[] before;
	}

	/**
	 * A shake (a sine swing of amplitude rand along angle, a period of speed) or a quake (a random
	 * jump within size, each speed milliseconds), for count periods; 0 is endless.
	 */
	static class Shake {
		boolean quake;
		int size;
		int speed;
		int angle;
		int count;
		long start;
		boolean on;
	}

	static class Layer {
		String name;
		String file;
		Bitmap image;
		String maskFile;
		Bitmap mask;
		String animFile;
		Bitmap[] anim;
		int animTime;
		boolean animLoop;
		long animStart;
		int color;
		/**
		 * Centred, unscaled, unturned and opaque.
		 */
		final float[] v = { 0, 0, 1, 1, 0, 255 };
		final Track[] tracks = { new Track(), new Track(), new Track(), new Track() };
		int order;
		boolean visible = true;
		boolean chr;
		boolean topLeft;
		boolean nocamera;
		boolean noshift;
		/**
		 * The pivot from the image's top-left; null is the image's middle.
		 */
		float[] center;
		String owner;
		boolean hideAfter;
		boolean deleteAfter;
		int snow;
		final Shake shake = new Shake();
	}

	TCanvasDelta(Context context) {
		super(context);
		// The context must be the Avg activity, with tScreenStatus and frameLayout already made.
		avg = (Avg)context;
		avg.frameLayout.addView(this, avg.tScreenStatus.surfaceParams());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		avg.tKey.touch(event, avg.tScreenStatus);
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		long now = System.currentTimeMillis();
		// Queues run before drawing so every layer is drawn at the same now.
		update(now);
		Canvas c = new Canvas(frame);
		c.drawColor(Color.BLACK);
		for (Layer l : layers)
			if (l.visible)
				drawLayer(c, l, now);
		c.save();
		// messageShake moves the message window only.
		c.translate(shakeX(messageShake, now), shakeY(messageShake, now));
		avg.tMessageBeta.render(c);
		c.restore();
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		if (iconMode != 0) {
			paint.setColor(Color.YELLOW);
			paint.setTextSize(24);
			c.drawText(iconMode == 1 ? "SKIP" : "AUTO", 16, 32, paint);
		}
		avg.ttitlemenu.render(c);
		canvas.save();
		canvas.scale(avg.tScreenStatus.magnification, avg.tScreenStatus.magnification);
		// Each of R, G and B becomes 255 minus itself, alpha kept: 200 turns to 55. The message
		// window and title are in frame, so they turn too.
		if (negative)
			paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
				-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 })));
		canvas.drawBitmap(frame, 0, 0, paint);
		if (wipeFrom != null) {
			// The wipe ends once its time has passed; wipeFrom null means no wipe.
			if (now - wipeStart >= wipeTime) {
				wipeFrom = null;
			} else {
				wipe(canvas, paint, (float)(now - wipeStart) / wipeTime);
			}
		}
		canvas.restore();
	}

	/**
	 * Draws the wipe f of the way through over the new frame: the frame before through a clip
	 * that gives way to the new one (blinds in strips, edges from their edge, in and box from the
	 * edges, out from the middle, shutters from both sides in turn, rotates as a sweep), the new
	 * frame sliding in, or through white; otherwise the frame before fades, shaken by a shake.
	 */
	private void wipe(Canvas canvas, Paint paint, float f) {
		String t = wipeType;
		float g = 1 - f;
		Path in = new Path();
		switch (t) {
		case "flash":
			// The old frame shows for the first half; white peaks at f 0.5 and is gone at 0 and 1,
			// with alpha 127 at f 0.25.
			if (f < 0.5f)
				canvas.drawBitmap(wipeFrom, 0, 0, null);
			canvas.drawColor(Color.argb((int)(255 * (1 - Math.abs(2 * f - 1))), 255, 255, 255));
			return;
		case "scrollup": case "scrolldown": case "scrollleft": case "scrollright":
			canvas.drawBitmap(wipeFrom, 0, 0, null);
			// The new frame slides in from the side opposite its name: scrollleft starts W to the
			// right and ends at 0.
			canvas.drawBitmap(frame, t.equals("scrollleft") ? g * W : t.equals("scrollright") ? -g * W : 0,
				t.equals("scrollup") ? g * H : t.equals("scrolldown") ? -g * H : 0, paint);
			return;
		case "htblind": case "hbblind": case "vlblind": case "vrblind": case "hshutter": case "vshutter":
			// Ten strips: bands H/10 = 54 high for h types, columns W/10 = 96 wide for v types,
			// each grown by f of its size.
			boolean across = t.charAt(0) == 'h';
			float size = (across ? H : W) / 10f, length = across ? W : H;
			for (int i = 0; i < 10; i++) {
				float a0 = i * size, a1 = a0 + size, b0 = 0, b1 = length;
				// Shutter strips alternate: even ones grow from the start, odd ones from the end.
				if (t.endsWith("shutter") && i % 2 == 0)
					b1 = f * length;
				else if (t.endsWith("shutter"))
					b0 = g * length;
				else if (t.charAt(1) == 'b' || t.charAt(1) == 'r')
					a0 = a1 - f * size;
				else
					a1 = a0 + f * size;
				if (across)
					in.addRect(b0, a0, b1, a1, Path.Direction.CW);
				else
					in.addRect(a0, b0, a1, b1, Path.Direction.CW);
			}
			break;
		case "ttob": case "btot": case "ltor": case "rtol":
			// in is where the new frame shows; it grows from the named edge.
			in.addRect(t.equals("rtol") ? g * W : 0, t.equals("btot") ? g * H : 0,
				t.equals("ltor") ? f * W : W, t.equals("ttob") ? f * H : H, Path.Direction.CW);
			break;
		case "hin": case "vin": case "boxin":
			// The whole area less a shrinking middle, under even-odd, gives the new frame the
			// outer band.
			in.addRect(0, 0, W, H, Path.Direction.CW);
			f = g;
			// The frame before stays in the middle, as the new one would show there going out.
		case "hout": case "vout": case "boxout":
			// h types keep full height and v types full width; box types shrink both. boxout at f
			// 0.5 opens a 480x270 middle.
			float w = t.charAt(0) == 'v' ? W : W * f, h = t.charAt(0) == 'h' ? H : H * f;
			in.addRect((W - w) / 2, (H - h) / 2, (W + w) / 2, (H + h) / 2, Path.Direction.CW);
			break;
		case "rrotate": case "lrotate":
			// Half the diagonal, so the sweep reaches the corners. It starts at 12 o'clock, and a
			// positive sweep turns clockwise on screen.
			float r = (float)Math.hypot(W, H) / 2;
			in.moveTo(W / 2, H / 2);
			in.arcTo(new RectF(W / 2 - r, H / 2 - r, W / 2 + r, H / 2 + r), -90, t.equals("rrotate") ? 360 * f : -360 * f);
			in.close();
			break;
		case "shake": case "shakev": case "shakeh":
			// A swing of up to 16 base pixels that dies to 0; the translate stays for the fade
			// below, and onDraw's restore undoes it.
			float d = 16 * g * (float)Math.sin(f * 60);
			canvas.translate(t.equals("shakev") ? 0 : d, t.equals("shakeh") ? 0 : d);
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(frame, 0, 0, paint);
		// shake falls through here: the frame before fades out over the shaken new one.
		default:
			Paint fade = new Paint();
			fade.setAlpha((int)(255 * g));
			canvas.drawBitmap(wipeFrom, 0, 0, fade);
			return;
		}
		// Inverse even-odd clips to outside in, so the frame before is drawn where the new one
		// hasn't reached.
		in.setFillType(Path.FillType.INVERSE_EVEN_ODD);
		canvas.clipPath(in);
		canvas.drawBitmap(wipeFrom, 0, 0, null);
	}

	private void drawLayer(Canvas c, Layer l, long now) {
		Bitmap image = l.image;
		if (l.anim != null) {
			// animTime 0 counts as 1 ms; without loop the last image holds. At 100 ms an image, 4
			// images, 250 ms in shows image 2.
			int n = (int)((now - l.animStart) / Math.max(1, l.animTime));
			image = l.anim[l.animLoop ? n % l.anim.length : Math.min(n, l.anim.length - 1)];
		}
		// A colour layer has no image and fills the whole base area.
		float w = image != null ? image.getWidth() : W;
		float h = image != null ? image.getHeight() : H;
		float x = l.v[X];
		float y = l.v[Y];
		// One level only: the owner's own owner, scale and turn don't carry over.
		Layer owner = find(l.owner);
		if (owner != null) {
			x += owner.v[X];
			y += owner.v[Y];
		}
		// Centre placing: a 400-wide image at x 0 has its left at 480 - 200 = 280.
		float left = l.topLeft ? x : W / 2 + x - w / 2;
		float top = l.topLeft ? y : H / 2 + y - h / 2;
		float px = left + (l.center != null ? l.center[0] : w / 2);
		float py = top + (l.center != null ? l.center[1] : h / 2);
		c.save();
		if (!l.nocamera) {
			// Camera zoom is about the base centre and uses SX for both axes; a camera x of 100
			// moves layers 100 base pixels left before the zoom.
			c.scale(camera.v[SX], camera.v[SX], W / 2, H / 2);
			if (!l.noshift)
				c.translate(-camera.v[X], -camera.v[Y]);
		}
		// Canvas calls act on the drawing in reverse: the layer is scaled, turned about the pivot,
		// shaken, then the camera applies.
		c.translate(shakeX(l.shake, now), shakeY(l.shake, now));
		c.rotate(l.v[ROT], px, py);
		c.scale(l.v[SX], l.v[SY], px, py);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// Values set directly may lie outside 0 to 255, so they are clamped.
		paint.setAlpha((int)Math.max(0, Math.min(255, l.v[OP])));
		// An offscreen layer, so DST_IN cuts this layer only and not what lies under it; restore
		// blends it in.
		if (l.mask != null)
			c.saveLayer(left, top, left + w, top + h, null);
		if (image != null) {
			c.drawBitmap(image, left, top, paint);
		} else {
			paint.setColor(l.color);
			// setColor replaces the alpha, so the opacity is set again.
			paint.setAlpha((int)Math.max(0, Math.min(255, l.v[OP])));
			c.drawRect(left, top, left + w, top + h, paint);
		}
		if (l.mask != null) {
			Paint mask = new Paint();
			mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			// The mask is drawn unscaled at the image's top-left.
			c.drawBitmap(l.mask, left, top, mask);
		}
		c.restore();
		// Drawn after restore, so flakes take no camera, shake or transform, and use the still
		// image, not the animation. Flake i sits at x = i*137 mod W and falls (1 + i%3) pixels
		// each 10 ms: flake 1 at x 137 falls 200 a second.
		if (l.snow > 0 && l.image != null) {
			for (int i = 0; i < l.snow; i++)
				c.drawBitmap(l.image, (i * 137) % W, ((i * 89) + (now / 10) * (1 + i % 3)) % H, null);
		}
	}

	private float shakeX(Shake s, long now) {
		// startShake gives a quake angle 0, so cos is 1 and X is the full jump.
		return (float)Math.cos(Math.toRadians(s.angle)) * shakeOffset(s, now, 0);
	}

	private float shakeY(Shake s, long now) {
		return s.quake ? shakeOffset(s, now, 1) : (float)Math.sin(Math.toRadians(s.angle)) * shakeOffset(s, now, 0);
	}

	private float shakeOffset(Shake s, long now, int axis) {
		if (!shaking(s, now))
			return 0;
		long t = now - s.start;
		if (s.quake) {
			// The seed holds for a whole period, so the jump stays steady across frames; seeds 2n
			// and 2n+1 make X and Y differ. Speed 50 at t 120 is period 2, seeds 4 and 5.
			long n = t / Math.max(1, s.speed) * 2 + axis;
			return (float)(new java.util.Random(n).nextInt(2 * s.size + 1) - s.size);
		}
		// A full sine swing of size every speed ms; speed 0 counts as 1.
		return (float)(s.size * Math.sin(2 * Math.PI * t / Math.max(1, s.speed)));
	}

	private boolean shaking(Shake s, long now) {
		// count periods last count*speed ms, and count 0 never ends; the long cast keeps the
		// product from overflowing int.
		if (s.on && s.count != 0 && now - s.start >= (long)s.count * s.speed)
			s.on = false;
		return s.on;
	}

	/**
	 * Runs every queue up to now; a layer that was to hide or go once its changes end does so.
	 */
	private void update(long now) {
		// A copy, as layers are removed while the loop runs.
		for (Layer l : new ArrayList<Layer>(layers)) {
			boolean busy = false;
			// |= rather than ||, so every track advances each frame.
			for (int i = 0; i < l.tracks.length; i++)
				busy |= run(l, i, now);
			if (!busy && l.hideAfter) {
				l.visible = false;
				l.hideAfter = false;
			}
			if (!busy && l.deleteAfter)
				layers.remove(l);
		}
		// The camera's queues run too; the camera never hides or goes.
		for (int i = 0; i < camera.tracks.length; i++)
			run(camera, i, now);
	}

	/**
	 * Steps track i of l up to now; true while it has steps left.
	 */
	private boolean run(Layer l, int i, long now) {
		Track track = l.tracks[i];
		int first = i == MOVE ? X : i == SCALE ? SX : i == ROTATE ? ROT : OP;
		// ROTATE and OPACITY have one value; from[1] then repeats from[0].
		int size = i < ROTATE ? 2 : 1;
		while (track.index < track.steps.size()) {
			Step s = track.steps.get(track.index);
			// from is taken when the step starts, not when it is queued, so a chained step begins
			// where the one before ended; before keeps the values ahead of the queue's first step.
			if (s.from == null) {
				s.from = new float[] { l.v[first], l.v[first + size - 1] };
				if (track.before == null)
					track.before = s.from.clone();
			}
			// With offset the target is from plus a and b.
			float[] to = { s.offset ? s.from[0] + s.a : s.a, s.offset ? s.from[1] + s.b : s.b };
			long t = Math.max(0, now - s.start);
			// Linear: 0 to 100 over 500 ms reads 25 at 125 ms. A step of time 0, or one past its
			// end, lands on its target at once and the loop takes the next step in this call.
			if (s.time > 0 && t < s.time) {
				for (int k = 0; k < size; k++)
					l.v[first + k] = s.from[k] + (to[k] - s.from[k]) * t / s.time;
				return true;
			}
			for (int k = 0; k < size; k++)
				l.v[first + k] = to[k];
			long end = s.start + s.time;
			// Dropped after the last repeat so a restart takes it afresh; an absolute step keeps
			// it between repeats so each replays from the same start, while an offset step goes on
			// from where it ended.
			if (s.offset || s.count == 1)
				s.from = null;
			if (--s.count > 0) {
				// The next repeat starts when this one was due to end, not now, so a late frame
				// doesn't delay the rest.
				s.start = end;
				continue;
			}
			track.index++;
			// The next step starts when this one was due to end. A last step of no time doesn't
			// restart the loop, which would spin in this while within one call.
			if (track.index < track.steps.size())
				track.steps.get(track.index).start = end;
			else if (track.loop && s.time > 0)
				restart(track, end);
		}
		// The queue is done: without change the values go back, then the track is reset for the
		// next queue.
		if (!track.change && track.before != null) {
			for (int k = 0; k < size; k++)
				l.v[first + k] = track.before[k];
		}
		track.steps.clear();
		track.index = 0;
		track.before = null;
		track.change = true;
		return false;
	}

	/**
	 * The layer's values once the changes queued now end; a loop ends with its queue.
	 */
	private float[] end(Layer l) {
		float[] v = l.v.clone();
		for (int i = 0; i < l.tracks.length; i++) {
			Track track = l.tracks[i];
			int first = i == MOVE ? X : i == SCALE ? SX : i == ROTATE ? ROT : OP;
			int size = i < ROTATE ? 2 : 1;
			for (int j = track.index; j < track.steps.size() && track.change; j++) {
				Step s = track.steps.get(j);
				// The running step keeps the start it took; later ones chain from the one before.
				float[] from = (j == track.index && s.from != null) ? s.from : new float[] { v[first], v[first + size - 1] };
				float[] to = { s.a, s.b };
				// An offset step adds its a and b once per repeat left: x 5 moved by 10 three
				// times ends at 35.
				for (int k = 0; k < size; k++)
					v[first + k] = s.offset ? from[k] + to[k] * Math.max(1, s.count) : to[k];
			}
			if (!track.change && track.before != null)
				System.arraycopy(track.before, 0, v, first, size);
		}
		return v;
	}

	private void restart(Track track, long start) {
		track.index = 0;
		track.steps.get(0).start = start;
	}

	private Layer find(String name) {
		if (name == null)
			return null;
		// The first match; setLayer keeps names unique.
		for (Layer l : layers)
			if (l.name.equals(name))
				return l;
		return null;
	}

	/**
	 * Adds step to queue i of layer name: with replace the queue is new, else the step waits for
	 * those before it.
	 */
	private void animate(String name, int i, float a, float b, int time, int count, long timer, boolean change, boolean offset, boolean replace) {
		// "camera" always means the camera, never a layer of that name.
		Layer l = name.equals("camera") ? camera : find(name);
		if (l == null)
			return;
		Track track = l.tracks[i];
		if (replace)
			stop(l, i);
		Step s = new Step();
		s.a = a;
		s.b = b;
		s.time = time;
		// A count below 1 runs once.
		s.count = Math.max(1, count);
		s.offset = offset;
		// Without replace, run overwrites this start when the step before ends.
		s.start = timer;
		// change holds for the whole queue, and the last call sets it.
		track.change = change;
		track.steps.add(s);
	}

	private void sort(Layer l) {
		layers.remove(l);
		int i = 0;
		// After every layer of lower or equal order: orders 1, 2, 2, 3 take a new 2 at index 3.
		while (i < layers.size() && layers.get(i).order <= l.order)
			i++;
		layers.add(i, l);
	}

	/**
	 * A file that is a colour name fills the base area with that colour; otherwise it is an image
	 * from storage. Layers are kept sorted by order, a new one after those of the same order.
	 */
	public void setLayer(String name, String file, int x, int y, float scale, int rotate, int opacity, int order) {
		setLayer(name, file, x, y, scale, scale, opacity, 0, order, false);
		// find can't miss here, as setLayer has just added the layer.
		find(name).v[ROT] = rotate;
	}

	public void setLayer(String name, String file, int x, int y, float scaleX, float scaleY, int opacity, int offsetX, int order, boolean chr) {
		Layer l = find(name);
		// A layer of the same name is replaced by a fresh one, which drops its changes, mask,
		// owner and flags.
		if (l != null)
			layers.remove(l);
		l = new Layer();
		l.name = name;
		setFilename(l, file);
		l.v[X] = x;
		l.v[Y] = y;
		l.v[SX] = scaleX;
		l.v[SY] = scaleY;
		l.v[OP] = opacity;
		l.order = order;
		l.chr = chr;
		sort(l);
		invalidate();
	}

	private void setFilename(Layer l, String file) {
		l.file = file;
		// indexOf uses equals, so "Red" isn't a colour name.
		int color = java.util.Arrays.asList(ColorNames).indexOf(file);
		l.image = color >= 0 ? null : avg.tstorage.loadImage(file);
		l.color = color >= 0 ? Colors[color] : Color.TRANSPARENT;
	}

	/**
	 * The next frame comes in over time milliseconds from the one now on screen, as type says.
	 */
	public void setWipe(String type, int time) {
		// Copies the last composed frame, before scaling; a time of 0 or less means no wipe.
		wipeFrom = time > 0 ? frame.copy(Bitmap.Config.ARGB_8888, false) : null;
		wipeType = type;
		wipeStart = System.currentTimeMillis();
		wipeTime = time;
		invalidate();
	}

	/**
	 * Puts what the view shows into a save: the layers in drawing order where their changes end,
	 * the camera and the negative state.
	 */
	void save(Properties p) {
		int n = 0;
		for (Layer l : layers) {
			// Layers to be deleted are left out, and n counts only those kept, as load stops at
			// the first missing number.
			if (l.deleteAfter)
				continue;
			String key = "layer" + n++ + ".";
			String v = "";
			// Written with a trailing comma, "0.0,0.0,1.0,1.0,0.0,255.0,"; split drops the empty
			// end.
			for (float f : end(l))
				v += f + ",";
			p.setProperty(key + "name", l.name);
			p.setProperty(key + "v", v);
			p.setProperty(key + "order", String.valueOf(l.order));
			// A layer due to hide after its changes is saved hidden. Shakes and queues aren't
			// kept.
			p.setProperty(key + "flags", (l.visible && !l.hideAfter) + "," + l.chr + "," + l.topLeft + "," + l.nocamera + "," + l.noshift + "," + l.snow);
			if (l.file != null)
				p.setProperty(key + "file", l.file);
			if (l.maskFile != null)
				p.setProperty(key + "mask", l.maskFile);
			if (l.anim != null)
				p.setProperty(key + "anim", l.animFile + "," + l.animTime + "," + l.animLoop);
			if (l.center != null)
				p.setProperty(key + "center", l.center[0] + "," + l.center[1]);
			if (l.owner != null)
				p.setProperty(key + "owner", l.owner);
		}
		float[] c = end(camera);
		p.setProperty("camera", c[X] + "," + c[Y] + "," + c[SX]);
		p.setProperty("negative", String.valueOf(negative));
	}

	/**
	 * Puts back the picture of a save on a cleared view.
	 */
	void load(Properties p) {
		// Layers come back in saved order, which was sorted, so no sort is needed.
		for (int n = 0; p.getProperty("layer" + n + ".name") != null; n++) {
			String key = "layer" + n + ".";
			Layer l = new Layer();
			l.name = p.getProperty(key + "name");
			setFilename(l, p.getProperty(key + "file"));
			String[] v = p.getProperty(key + "v").split(",");
			for (int i = 0; i < l.v.length; i++)
				l.v[i] = Float.parseFloat(v[i]);
			l.order = Integer.parseInt(p.getProperty(key + "order"));
			String[] flags = p.getProperty(key + "flags").split(",");
			l.visible = Boolean.parseBoolean(flags[0]);
			l.chr = Boolean.parseBoolean(flags[1]);
			l.topLeft = Boolean.parseBoolean(flags[2]);
			l.nocamera = Boolean.parseBoolean(flags[3]);
			l.noshift = Boolean.parseBoolean(flags[4]);
			l.snow = Integer.parseInt(flags[5]);
			l.owner = p.getProperty(key + "owner");
			if (p.getProperty(key + "center") != null) {
				String[] center = p.getProperty(key + "center").split(",");
				l.center = new float[] { Float.parseFloat(center[0]), Float.parseFloat(center[1]) };
			}
			// Added before its mask and animation, which find the layer by name. The animation
			// starts again from its first image.
			layers.add(l);
			if (p.getProperty(key + "mask") != null)
				setLayerMask(l.name, p.getProperty(key + "mask"));
			if (p.getProperty(key + "anim") != null) {
				String[] anim = p.getProperty(key + "anim").split(",");
				setAnim(l.name, anim[0], Integer.parseInt(anim[1]), Boolean.parseBoolean(anim[2]) ? "loop" : "once");
			}
		}
		// A save without camera or negative gives no offset, zoom 1 and no negative.
		String[] c = p.getProperty("camera", "0,0,1").split(",");
		camera.v[X] = Float.parseFloat(c[0]);
		camera.v[Y] = Float.parseFloat(c[1]);
		camera.v[SX] = Float.parseFloat(c[2]);
		negative = Boolean.parseBoolean(p.getProperty("negative"));
		invalidate();
	}

	public void clearLayers() {
		layers.clear();
		camera.v[X] = camera.v[Y] = 0;
		camera.v[SX] = 1;
		negative = false;
		invalidate();
	}

	public void deleteLayer(String name) {
		// A missing name removes nothing.
		layers.remove(find(name));
		invalidate();
	}

	public void setAfterDelete(String name) {
		Layer l = find(name);
		if (l != null)
			l.deleteAfter = true;
	}

	/**
	 * The layer's image becomes the frame now on screen.
	 */
	public void captureLayer(String name) {
		Layer l = find(name);
		// The copy is at base size, made from the last drawn frame.
		if (l != null)
			l.image = frame.copy(Bitmap.Config.ARGB_8888, false);
	}

	public void setFilename(String name, String file) {
		Layer l = find(name);
		if (l != null)
			setFilename(l, file);
	}

	/**
	 * The layer shows only where the mask image is opaque.
	 */
	public void setLayerMask(String name, String mask) {
		Layer l = find(name);
		if (l != null) {
			l.maskFile = mask;
			l.mask = avg.tstorage.loadImage(mask);
		}
	}

	/**
	 * An entrance or exit of TScript.tTransParams: from its start offset, scale and opacity to its
	 * end ones over time (its own for -1); an exit ends hidden.
	 */
	public void setLayerShow(String name, String mode, int time, long timer) {
		Layer l = find(name);
		TScript.TTransParams p = avg.tScript.tTransParams.get(mode);
		if (l == null || p == null)
			return;
		if (time < 0)
			time = p.time;
		// Under skip, or with timer 0, the change is instant.
		if (avg.isSkip() || timer == 0)
			time = 0;
		// Start and end are offsets from where the layer is now: at x 100 with startx -50 and endx
		// 0 it slides from 50 to 100. Scales multiply; opacity is absolute.
		float x = l.v[X], y = l.v[Y], sx = l.v[SX], sy = l.v[SY];
		l.v[X] = x + p.startx;
		l.v[Y] = y + p.starty;
		l.v[SX] = sx * p.startscalex;
		l.v[SY] = sy * p.startscaley;
		l.v[OP] = p.startopacity;
		l.visible = true;
		// replace drops any earlier queue of these properties.
		animate(name, MOVE, x + p.endx, y + p.endy, time, 1, timer, true, false, true);
		animate(name, SCALE, sx * p.endscalex, sy * p.endscaley, time, 1, timer, true, false, true);
		animate(name, OPACITY, p.endopacity, 0, time, 1, timer, true, false, true);
		if (p.endopacity == 0)
			hideLayer(name);
	}

	/**
	 * Hides the layer once its changes end.
	 */
	public void hideLayer(String name) {
		Layer l = find(name);
		if (l != null)
			l.hideAfter = true;
	}

	public void hideLayerAll(int time, long timer) {
		hideLayers(false, time, timer);
	}

	public void hideLayerAllChar(int time, long timer) {
		hideLayers(true, time, timer);
	}

	private void hideLayers(boolean chr, int time, long timer) {
		for (Layer l : layers) {
			// chr selects character layers, those setLayer marked with chr.
			if (chr && !l.chr)
				continue;
			animate(l.name, OPACITY, 0, 0, time, 1, timer, true, false, true);
			l.hideAfter = true;
		}
		// A fade of time 0 takes effect at once.
		update(System.currentTimeMillis());
	}

	public void setLayerVisible(String name, boolean visible) {
		Layer l = find(name);
		if (l != null)
			l.visible = visible;
	}

	public void frontLayerOrder(String name) {
		// One past the last order puts it after every layer; an empty list gives 0.
		changeLayerOrder(name, layers.isEmpty() ? 0 : layers.get(layers.size() - 1).order + 1);
	}

	public void backLayerOrder(String name) {
		changeLayerOrder(name, layers.isEmpty() ? 0 : layers.get(0).order - 1);
	}

	public void changeLayerOrder(String name, int order) {
		Layer l = find(name);
		if (l != null) {
			l.order = order;
			sort(l);
		}
	}

	/**
	 * The camera neither moves nor zooms the layer.
	 */
	public void setLayerNocamera(String name, boolean flag) {
		Layer l = find(name);
		if (l != null)
			l.nocamera = flag;
	}

	/**
	 * The camera zooms the layer but doesn't move it.
	 */
	public void setLayerNoshift(String name, boolean flag) {
		Layer l = find(name);
		if (l != null)
			l.noshift = flag;
	}

	public void setLayerTopLeft(String name) {
		Layer l = find(name);
		if (l != null)
			l.topLeft = true;
	}

	/**
	 * The point of the image that scale and rotation turn about.
	 */
	public void setLayerCenter(String name, int x, int y) {
		Layer l = find(name);
		if (l != null)
			l.center = new float[] { x, y };
	}

	/**
	 * The layer moves with the owner layer: its position is from the owner's.
	 */
	public void setLayerOwnerId(String name, String owner) {
		Layer l = find(name);
		if (l != null)
			l.owner = owner;
	}

	public void setLayerXY(String name, int x, int y, boolean offset) {
		Layer l = find(name);
		if (l != null) {
			l.v[X] = offset ? l.v[X] + x : x;
			l.v[Y] = offset ? l.v[Y] + y : y;
		}
	}

	public void setLayerScale(String name, float scaleX, float scaleY) {
		Layer l = find(name);
		if (l != null) {
			l.v[SX] = scaleX;
			l.v[SY] = scaleY;
		}
	}

	public void setLayerRotate(String name, int angle) {
		Layer l = find(name);
		if (l != null)
			l.v[ROT] = angle;
	}

	public void setLayerOpacity(String name, int opacity) {
		Layer l = find(name);
		if (l != null)
			l.v[OP] = opacity;
	}

	public void setLayerAnimationMove(String name, int x, int y, int time, int count, long timer, boolean change) {
		animate(name, MOVE, x, y, time, count, timer, change, false, true);
	}

	public void setLayerAnimationMove(String name, int x, int y, int time, int count, long timer, boolean change, boolean offset) {
		animate(name, MOVE, x, y, time, count, timer, change, offset, true);
	}

	public void setLayerAnimationMoveOffset(String name, int x, int y, int time, int count, long timer, boolean change) {
		animate(name, MOVE, x, y, time, count, timer, change, true, true);
	}

	public void setLayerAnimationMove2(String name, int x, int y, int time, int count, long timer, boolean change, boolean offset) {
		animate(name, MOVE, x, y, time, count, timer, change, offset, false);
	}

	/**
	 * Queues the moves "x,y,time[,count]" of action.
	 */
	public void setLayerActionMove(String name, List<String> action, boolean loop, long timer) {
		// Earlier moves are dropped; each "x,y,time[,count]" is absolute and waits for the one
		// before.
		stopLayerAnimationMove(name);
		for (String step : action) {
			String[] v = step.split(",");
			animate(name, MOVE, TF.strToInt(v[0]), TF.strToInt(v[1]), TF.strToInt(v[2]), v.length > 3 ? TF.strToInt(v[3]) : 1, timer, true, false, false);
		}
		setLayerAnimationMoveLoop(name, loop);
	}

	public void setLayerAnimationScale(String name, float scaleX, float scaleY, int time, int count, long timer, boolean change) {
		animate(name, SCALE, scaleX, scaleY, time, count, timer, change, false, true);
	}

	public void setLayerAnimationScale2(String name, float scaleX, float scaleY, int time, int count, long timer, boolean change) {
		animate(name, SCALE, scaleX, scaleY, time, count, timer, change, false, false);
	}

	public void setLayerAnimationRotate(String name, int angle, int time, int count, long timer, boolean change) {
		animate(name, ROTATE, angle, 0, time, count, timer, change, false, true);
	}

	public void setLayerAnimationRotate2(String name, int angle, int time, int count, long timer, boolean change) {
		animate(name, ROTATE, angle, 0, time, count, timer, change, false, false);
	}

	public void setLayerAnimationOpacity(String name, int opacity, int time, int count, long timer, boolean change) {
		animate(name, OPACITY, opacity, 0, time, count, timer, change, false, true);
	}

	public void setLayerAnimationOpacity2(String name, int opacity, int time, int count, long timer, boolean change) {
		animate(name, OPACITY, opacity, 0, time, count, timer, change, false, false);
	}

	private void setLoop(String name, int i, boolean loop) {
		Layer l = find(name);
		if (l != null)
			l.tracks[i].loop = loop;
	}

	public void setLayerAnimationMoveLoop(String name, boolean loop) {
		setLoop(name, MOVE, loop);
	}

	public void setLayerAnimationScaleLoop(String name, boolean loop) {
		setLoop(name, SCALE, loop);
	}

	public void setLayerAnimationRotateLoop(String name, boolean loop) {
		setLoop(name, ROTATE, loop);
	}

	public void setLayerAnimationOpacityLoop(String name, boolean loop) {
		setLoop(name, OPACITY, loop);
	}

	/**
	 * Ends the queue where the layer now is.
	 */
	private void stop(Layer l, int i) {
		if (l != null) {
			l.tracks[i].steps.clear();
			l.tracks[i].index = 0;
			l.tracks[i].before = null;
			l.tracks[i].loop = false;
		}
	}

	public void stopLayerAnimationMove(String name) {
		stop(find(name), MOVE);
	}

	public void stopLayerAnimationScale(String name) {
		stop(find(name), SCALE);
	}

	public void stopLayerAnimationRotate(String name) {
		stop(find(name), ROTATE);
	}

	public void stopLayerAnimationOpacity(String name) {
		stop(find(name), OPACITY);
	}

	public void stopLayerAnimationAll(String name) {
		stopLayerAnimationAll(name, false);
	}

	/**
	 * Stops every change of the layer, its shake too, where it now is, or with toEnd where its
	 * changes would have ended.
	 */
	public void stopLayerAnimationAll(String name, boolean toEnd) {
		Layer l = find(name);
		if (l == null)
			return;
		for (int i = 0; i < l.tracks.length; i++) {
			if (toEnd) {
				// loop goes off first, so run finishes the queue rather than restarting it.
				l.tracks[i].loop = false;
				// Half of Long.MAX_VALUE puts every step past its end while now - start and start
				// + time stay within long.
				run(l, i, Long.MAX_VALUE / 2);
			}
			stop(l, i);
		}
		l.shake.on = false;
	}

	/**
	 * True while any layer has a change that ends, or a shake that ends.
	 */
	public boolean isLayerAction() {
		long now = System.currentTimeMillis();
		// Updating first clears finished queues before the check.
		update(now);
		for (Layer l : layers)
			if (busy(l, now))
				return true;
		return busy(camera, now);
	}

	public boolean isLayerAction(String name) {
		long now = System.currentTimeMillis();
		update(now);
		Layer l = name.equals("camera") ? camera : find(name);
		return l != null && busy(l, now);
	}

	private boolean busy(Layer l, long now) {
		// Looping queues and endless shakes don't count, as they never end.
		for (Track t : l.tracks)
			if (!t.loop && t.index < t.steps.size())
				return true;
		return l.shake.count != 0 && shaking(l.shake, now);
	}

	/**
	 * Frame animation: the images img/FILE_0.img, img/FILE_1.img, ... each time milliseconds, again
	 * and again with mode "loop", else once.
	 */
	public void setAnim(String name, String file, int time, String mode) {
		Layer l = find(name);
		if (l == null)
			return;
		List<Bitmap> frames = new ArrayList<Bitmap>();
		// Loads FILE_0, FILE_1 and on up to the first image that loadImage gives null for; with
		// none, anim is null and the still image shows.
		for (Bitmap b; (b = avg.tstorage.loadImage("img/" + file + "_" + frames.size() + ".img")) != null; )
			frames.add(b);
		l.animFile = file;
		l.anim = frames.isEmpty() ? null : frames.toArray(new Bitmap[0]);
		l.animTime = time;
		l.animLoop = "loop".equals(mode);
		l.animStart = System.currentTimeMillis();
	}

	public void stopAnim(String name) {
		Layer l = find(name);
		if (l != null)
			l.anim = null;
	}

	public void setLayerShake(String name, int rand, int speed, int angle, int tension, int component, long timer) {
		Layer l = find(name);
		// component becomes the count of periods and rand the size.
		if (l != null)
			startShake(l.shake, false, rand, speed, angle, component, timer);
	}

	public void setLayerQuake(String name, int rand, int speed, int size, int component, long timer) {
		Layer l = find(name);
		// component becomes the count of periods and size the jump.
		if (l != null)
			startShake(l.shake, true, size, speed, 0, component, timer);
	}

	private void startShake(Shake s, boolean quake, int size, int speed, int angle, int count, long timer) {
		s.quake = quake;
		s.size = size;
		s.speed = speed;
		s.angle = angle;
		s.count = count;
		s.start = timer;
		s.on = true;
	}

	/**
	 * The layer's image falls as snow flakes.
	 */
	public void setLayerSnow(String name, int snow) {
		Layer l = find(name);
		if (l != null)
			l.snow = snow;
	}

	public void setNegative(boolean flag) {
		negative = flag;
	}

	/**
	 * The camera looks at x, y from the centre with zoom, moving there over time.
	 */
	public void setCamera(int x, int y, float zoom, int time, long timer) {
		// zoom feeds both scale values; drawLayer reads only SX.
		animate("camera", MOVE, x, y, time, 1, timer, true, false, true);
		animate("camera", SCALE, zoom, zoom, time, 1, timer, true, false, true);
	}

	/**
	 * 0 no mark, 1 the skip mark, 2 the auto mark.
	 */
	public void setIconMode(int mode) {
		iconMode = mode;
	}

	public void startMessageWindowShake(int speed, int rand, int tension, int angle, int component, long timer) {
		// Takes speed before rand, unlike setLayerShake.
		startShake(messageShake, false, rand, speed, angle, component, timer);
	}

	public void stopMessageWindowShake() {
		messageShake.on = false;
	}

	public boolean isMessageWindowShake() {
		// Unlike busy, this counts an endless shake.
		return shaking(messageShake, System.currentTimeMillis());
	}
}
