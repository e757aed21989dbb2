package jp.garrerix.sorceryjokers;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiAutomation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric as the game's host: starts Avg beside the game server stand-in, runs its frame loop,
 * and gives it a player's taps and keys.
 */
class Host {
    static final int Port = 8780;
    GameServer server;
    /**
     * This is only a target for the periodic decor draws, and its pixels are never read. screen()
     * makes its own bitmap.
     */
    private final Bitmap scratch = Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888);
    ActivityController<Avg> controller;
    Avg avg;

    Host() throws Exception {
        // Boolean.getBoolean reads the system property "packs", which is true only when it is
        // "true".
        this(new File("stubs/data"), Boolean.getBoolean("packs"));
    }

    /**
     * The server serves data, its images and scripts in a pack with packs.
     */
    Host(File data, boolean packs) throws Exception {
        // The server binds Port, so every test must close() the Host before another test binds it.
        server = new GameServer(Port, data, "avg.cgi", packs);
        server.start();
        // Each sound lasts an hour here: Robolectric's player posts its events twice over at each
        // loop of an endless sound, so a short one would flood the looper.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
        controller = Robolectric.buildActivity(Avg.class).setup();
        avg = controller.get();
    }

    /**
     * Ends Avg as the system would and starts it again on the same storage.
     */
    void restart() {
        // Files written by the old Avg stay in place, so the new one starts on the same storage.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(Avg.class).setup();
        avg = controller.get();
    }

    /**
     * Runs script NAME, written to storage, from its first line, in place of the title.
     */
    void play(String name, String script) throws Exception {
        avg.tstorage.putStorage("script/" + name + ".src", script.getBytes("UTF-8"));
        avg.ttitlemenu.hide();
        avg.tScript.loadScript(name);
        avg.setPhase(45);
    }

    /**
     * Taps the view until the message is text, then lets it print whole.
     */
    void tapUntilShown(String text) throws InterruptedException {
        // At most ten taps, each followed by a second of frames. The assertion then fails if the
        // text never came.
        for (int i = 0; i < 10 && !avg.tMessageBeta.text.equals(text); i++) {
            tap(480, 200);
            run(1000);
        }
        org.junit.Assert.assertEquals(text, avg.tMessageBeta.text);
        run(2500);
    }

    void close() {
        server.stop();
    }

    /**
     * Runs the main looper for millis, frame by frame; the looper's clock and the real one, which
     * the script's timers and the background tasks go by, both advance.
     */
    void run(int millis) throws InterruptedException {
        // Steps are 16 ms and round up. For example run(100) runs 7 frames, which is 112 ms, and
        // run(1) still runs one frame.
        for (int t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(16);
            // The host draws the window now and then, at the time of the draw as a screen would,
            // so that what runs on drawing (view animations, the game view's last frame) goes on.
            if (t % 96 == 0) {
                View decor = avg.getWindow().getDecorView();
                // mDrawingTime is a hidden field reached by reflection. If it were renamed, this
                // line would throw.
                ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
                decor.draw(new Canvas(scratch));
            }
            // An activity started for a result runs, and its result goes back to Avg.
            ShadowActivity.IntentForResult started = shadowOf(avg).getNextStartedActivityForResult();
            if (started != null) {
                try {
                    // The activity is set up and torn down in the same frame. The result sent back
                    // is whatever it set while starting.
                    ActivityController<? extends Activity> other = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class), started.intent).setup();
                    shadowOf(avg).receiveResult(started.intent, shadowOf(other.get()).getResultCode(), shadowOf(other.get()).getResultIntent());
                    other.pause().stop().destroy();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * Runs frames until done holds, for at most millis of the looper's clock.
     */
    void runUntil(java.util.function.BooleanSupplier done, int millis) throws InterruptedException {
        // done is checked before each 16 ms step. Only these steps count toward millis, not the
        // wall clock.
        for (int t = 0; t < millis && !done.getAsBoolean(); t += 16)
            run(16);
        org.junit.Assert.assertTrue("timed out", done.getAsBoolean());
    }

    static AlertDialog dialog() {
        // The latest dialog may already be dismissed, so callers that wait check isShowing().
        return (AlertDialog)ShadowAlertDialog.getLatestDialog();
    }

    void click(int button) throws InterruptedException {
        dialog().getButton(button).performClick();
        run(100);
    }

    /**
     * Takes the first-run download, closes the help over the title and waits for the title's
     * music.
     */
    void toTitle() throws InterruptedException {
        // 500 ms lets the first-run dialog show, and the positive button accepts the download.
        run(500);
        click(AlertDialog.BUTTON_POSITIVE);
        runUntil(() -> !avg.tDownloadFiles2.isBusy() && avg.ttitlemenu.isBusy(), 20000);
        // This is the help's close button at the bottom right.
        tap(880, 515);
        // files[0] is set once the title's music starts.
        runUntil(() -> avg.tmediaplayer.files[0] != null, 3000);
        run(300);
    }

    void tap(int x, int y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /**
     * Taps the middle of view where it is on the screen.
     */
    void tap(View view) throws InterruptedException {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        tap(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    void touch(int action, int x, int y) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        // The event is injected synchronously, and each touch then runs 100 ms of frames.
        ShadowInstrumentation.getInstrumentation().getUiAutomation().injectInputEvent(MotionEvent.obtain(now, now, action, x, y, 0), true);
        run(100);
    }

    void back() throws InterruptedException {
        UiAutomation ui = ShadowInstrumentation.getInstrumentation().getUiAutomation();
        long now = SystemClock.uptimeMillis();
        ui.injectInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0), true);
        ui.injectInputEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0), true);
        run(100);
    }

    /**
     * All windows, dialogs too; Robolectric's screenshot of a lone window needs Java 21, so that
     * one is drawn here.
     */
    Bitmap screen() {
        try {
            // Any failure falls back to drawing Avg's own window. Dialogs are then left out of the
            // picture.
            return ShadowInstrumentation.getInstrumentation().getUiAutomation().takeScreenshot();
        } catch (Throwable lone) {
            View root = avg.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            return bitmap;
        }
    }

    void png(String file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
