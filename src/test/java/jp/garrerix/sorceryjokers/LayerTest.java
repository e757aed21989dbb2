/*
 * Checks the layers of TCanvasDelta, both through #layer, #delay and #timer commands run by
 * Host.play and through direct calls to the layer methods. The direct calls set start times in the
 * past, so an animation's state can be read at once. As the tests read a layer's v array, v[0]
 * follows the x given to show and move, v[2] the scale, v[4] the rotation angle and v[5] the 255
 * given to show.
 */
package jp.garrerix.sorceryjokers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayerTest {
    private Host host;
    private Avg avg;
    private TCanvasDelta view;

    @Before
    public void start() throws Exception {
        host = new Host();
        avg = host.avg;
        view = avg.tCanvasDelta;
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * First layer of that name in drawing order, or null when there is none.
     */
    private TCanvasDelta.Layer layer(String name) {
        for (TCanvasDelta.Layer l : view.layers)
            if (l.name.equals(name))
                return l;
        return null;
    }

    /**
     * Joins the names in list order; with one-letter names the result reads as the drawing order,
     * such as "acb".
     */
    private String order() {
        String names = "";
        for (TCanvasDelta.Layer l : view.layers)
            names += l.name;
        return names;
    }

    @Test
    public void layerCommandsDrawWhatTheySay() throws Exception {
        host.toTitle();
        host.play("layers", "#layer show bg room 0 0 1 1 0 255 0 fade\n"
            + "#layer show noa noa 200 40 1 1 0 255 1 \u2192 sync\n"
            + "#layer move noa -200 40 600 sync\n#set f1 1\n#wait 1000\n"
            + "#layer hide noa fade 300 sync\n#set f2 1\n");
        host.run(500);
        // Half a second into a 600 ms move with sync, f1 is still unset and noa lies between its
        // start at 200 and its end at -200.
        assertEquals(0, avg.localdata.flags.getLocalFlag(1));
        assertTrue(layer("noa").v[0] < 200 && layer("noa").v[0] > -200);
        host.runUntil(() -> avg.localdata.flags.getLocalFlag(1) == 1, 3000);
        assertEquals(-200, layer("noa").v[0], 0);
        assertEquals(Color.rgb(0x8a, 0x4a, 0xb0), host.screen().getPixel(280, 310));
        host.runUntil(() -> avg.localdata.flags.getLocalFlag(2) == 1, 3000);
        assertFalse(layer("noa").visible);
        assertEquals(Color.rgb(0x4a, 0x7a, 0x5a), host.screen().getPixel(280, 310));
    }

    @Test
    public void anOffsetCountAddsUp() {
        view.clearLayers();
        long now = System.currentTimeMillis();
        view.setLayer("a", "black", 0, 0, 1.0f, 0, 255, 0);
        view.setLayerAnimationMove("a", 100, 0, 1000, 3, now - 1500, true, true);
        assertTrue(view.isLayerAction("a"));
        // Started 1500 ms ago, with runs of 1000 ms and a count of 3, the layer is still moving;
        // 150 follows if each run adds 100: one whole run plus half of the second.
        assertEquals(150, layer("a").v[0], 5);
        // Started 5000 ms ago, both runs of 1000 ms are over, so the layer stands still at exactly
        // 40.
        view.setLayerAnimationMove("a", 40, 0, 1000, 2, now - 5000, true, false);
        assertFalse(view.isLayerAction("a"));
        assertEquals(40, layer("a").v[0], 0);
    }

    @Test
    public void delaysRunInWaitsCountsReplayAndASkippedShowSetsItsLayer() throws Exception {
        host.toTitle();
        host.play("rules", "#layer show bg room 0 0 1 1 0 255 0 fade\n"
            + "#delay 60000 layer show noa noa 0 40 1 1 0 255 1 \u2192\n#delay flash\n"
            + "#layer rotate bg 360 400 3\n#timer reset\n#delay 500 bgm field\n#timer wait 2000\n#set f1 1\n");
        // The bgm delayed by 500 ms starts within 1.5 s, while #timer wait 2000 still holds f1
        // unset.
        host.runUntil(() -> "bgm/field.snd".equals(avg.tmediaplayer.files[0]), 1500);
        assertEquals(0, avg.localdata.flags.getLocalFlag(1));
        assertTrue(view.isLayerAction("bg"));
        // A turn of 360 over 400 ms counted 3 times lasts 1200 ms, so here the angle lies part way
        // through a turn.
        float angle = layer("bg").v[4];
        assertTrue("angle " + angle, angle > 30 && angle < 300);
        // noa, whose show was delayed by 60 s, is already in place after #delay flash.
        assertEquals(0, layer("noa").v[0], 0);
        assertEquals(255, layer("noa").v[5], 0);
    }

    @Test
    public void loopRunsTheQueueAgainAndNochangeGoesBack() {
        view.clearLayers();
        long now = System.currentTimeMillis();
        view.setLayer("a", "black", 0, 0, 1.0f, 0, 255, 0);
        view.setLayerAnimationMove2("a", 100, 0, 1000, 1, now - 2500, true, false);
        view.setLayerAnimationMove2("a", 0, 0, 1000, 1, now - 2500, true, false);
        view.setLayerAnimationMoveLoop("a", true);
        assertFalse(view.isLayerAction());
        // The two 1000 ms moves, 0 to 100 and back, loop as a 2000 ms cycle; 2500 ms in is halfway
        // through the first move, so x is near 50.
        assertEquals(50, layer("a").v[0], 5);
        view.setLayerAnimationScale2("a", 2.0f, 2.0f, 1000, 1, now - 500, false);
        assertTrue(view.isLayerAction("a"));
        // 500 ms into a 1000 ms scale from 1 to 2, the scale is near 1.5 and still running.
        assertEquals(1.5f, layer("a").v[2], 0.05f);
        view.setLayer("b", "black", 0, 0, 1.0f, 0, 255, 0);
        view.setLayerAnimationScale2("b", 2.0f, 2.0f, 1000, 1, now - 5000, false);
        view.setLayerAnimationScale2("b", 3.0f, 3.0f, 1000, 1, now - 5000, false);
        assertFalse(view.isLayerAction("b"));
        // Both scales on b started 5000 ms ago and are over, yet the scale reads 1.0, not 2 or 3.
        assertEquals(1.0f, layer("b").v[2], 0);
    }

    @Test
    public void orderChangesMoveLayersInTheDrawingOrder() {
        view.clearLayers();
        view.setLayer("a", "black", 0, 0, 1.0f, 0, 255, 1);
        view.setLayer("b", "white", 0, 0, 1.0f, 0, 255, 2);
        view.setLayer("c", "red", 0, 0, 1.0f, 0, 255, 1);
        // Layers sort by the last argument of setLayer and, within one value, by the order they
        // were set; a and c share 1 and b has 2. frontLayerOrder moves a to the end,
        // backLayerOrder moves b to the start, and giving b 5 puts it after the others.
        assertEquals("acb", order());
        view.frontLayerOrder("a");
        assertEquals("cba", order());
        view.backLayerOrder("b");
        assertEquals("bca", order());
        view.changeLayerOrder("b", 5);
        assertEquals("cab", order());
    }

    @Test
    public void aWipeCrossesFromTheFrameBefore() throws Exception {
        avg.ttitlemenu.hide();
        avg.setPhase(0);
        view.setLayer("bg", "black", 0, 0, 1.0f, 0, 255, 0);
        // The screenshot draws a black frame first, which the wipe then crosses from.
        host.screen();
        view.setLayer("bg", "white", 0, 0, 1.0f, 0, 255, 0);
        view.setWipe("fade", 2000);
        host.run(800);
        int grey = Color.red(host.screen().getPixel(480, 270));
        // 800 ms into a 2000 ms fade, the centre is a grey between black and white.
        assertTrue("grey " + grey, grey > 40 && grey < 215);
        host.run(2000);
        assertEquals(Color.WHITE, host.screen().getPixel(480, 270));
    }

    @Test
    public void wipesOfOtherTypesShowTheNewFrameWhereTheyHaveReached() throws Exception {
        avg.ttitlemenu.hide();
        avg.setPhase(0);
        for (String type : new String[] { "ltor", "boxout" }) {
            view.setLayer("bg", "black", 0, 0, 1.0f, 0, 255, 0);
            host.screen();
            view.setLayer("bg", "white", 0, 0, 1.0f, 0, 255, 0);
            view.setWipe(type, 2000);
            host.run(800);
            // At 800 of 2000 ms, the new white frame covers the left side of a left-to-right wipe
            // and the centre of a box-out, while the far right and the corner stay black.
            assertEquals(Color.WHITE, host.screen().getPixel(type.equals("ltor") ? 100 : 480, 270));
            assertEquals(Color.BLACK, host.screen().getPixel(type.equals("ltor") ? 900 : 20, 20));
        }
    }
}
