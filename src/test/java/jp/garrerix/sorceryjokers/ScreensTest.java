/*
 * Tests script commands that hold the script behind a screen of their own: route chart, map,
 * clickable map, staff roll and movies, plus the debug text. Each test plays a one-off script that
 * mostly ends with #set f9 1, so f9 at 0 means the screen still holds the script. start is called
 * inside each test rather than in @Before, so the debuggable test can set its flag first.
 */
package jp.garrerix.sorceryjokers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Host host;
    private Avg avg;

    private void start() throws Exception {
        host = new Host();
        host.toTitle();
        avg = host.avg;
    }

    @After
    public void close() {
        host.close();
    }

    private void play(String script) throws Exception {
        host.play("screen", script);
        host.run(1000);
    }

    private View view(int id) {
        return avg.getWindow().getDecorView().findViewById(id);
    }

    @Test
    public void theRouteChartShowsSetNodesAndJumpsToThePickedOne() throws Exception {
        start();
        avg.globaldata.flags.setGlobalFlag("$route_a", "1");
        // f9 staying 0 to the end shows that the jump taken from the chart never returns to this
        // script.
        play("#string $now route_a\n#call chart\n#set f9 1\n");
        assertTrue(avg.tFlowChart.getVisible());
        assertNull(view(3));
        host.tap(view(5));
        assertTrue(view(6) != null);
        host.tap(view(7));
        View node = view(1);
        host.tap(node);
        ViewGroup main = (ViewGroup)node.getParent().getParent().getParent();
        int[] at = new int[2];
        main.getLocationOnScreen(at);
        // The tap is measured from the container's on-screen corner, so it does not depend on
        // where the chart is placed.
        host.tap(at[0] + 775, at[1] + 188);
        // The tap above adds a dialog as the container's last child; pressing that dialog's second
        // child closes the chart and starts the route.
        ViewGroup dialog = (ViewGroup)main.getChildAt(main.getChildCount() - 1);
        host.tap(dialog.getChildAt(1));
        host.run(1500);
        assertFalse(avg.tFlowChart.getVisible());
        assertEquals("Route A begins here.", avg.tMessageBeta.text);
        assertEquals(0, avg.localdata.flags.getLocalFlag(9));
    }

    @Test
    public void theMapTakesAnEnabledItemOnly() throws Exception {
        start();
        play("#set f0 5\n#map clean\n#map bg mapbg\n#map set 0 mapitem_a 200 200 1\n#map set 1 mapitem_b 600 200 1\n"
            + "#map disabled 1\n#map start 0\n#set f9 1\n");
        // This first tap leaves the map up and f9 at 0, since item 1 is disabled. f0 was set to 5
        // beforehand, so the 0 it holds after the tap at 280,240 comes from picking item 0.
        host.tap(680, 240);
        assertTrue(avg.tGeneralMap.isShown());
        assertEquals(0, avg.localdata.flags.getLocalFlag(9));
        host.tap(280, 240);
        host.run(300);
        assertFalse(avg.tGeneralMap.isShown());
        assertEquals(0, avg.localdata.flags.getLocalFlag(0));
        assertEquals(1, avg.localdata.flags.getLocalFlag(9));
    }

    @Test
    public void theClickableMapGivesTheTappedColour() throws Exception {
        start();
        play("#cmap bitmap regions\n#cmap start\n#set f9 1\n");
        assertEquals(0, avg.localdata.flags.getLocalFlag(9));
        host.tap(700, 270);
        host.run(300);
        // The tapped colour is stored in f0 as an RGB integer, 0x0000ff here.
        assertEquals(0x0000ff, avg.localdata.flags.getLocalFlag(0));
        assertEquals(1, avg.localdata.flags.getLocalFlag(9));
    }

    @Test
    public void theStaffRollRunsItsTimeThenTheScriptGoesOn() throws Exception {
        start();
        play("#staff 16777215 2000\n#set f9 1\n");
        assertTrue(avg.tStaffRoll.getParent() != null);
        assertEquals(0, avg.localdata.flags.getLocalFlag(9));
        // f9 is still 0 at 1000 ms and is 1 at 2500 ms, on either side of the 2000 given to
        // #staff.
        host.run(1500);
        assertEquals(1, avg.localdata.flags.getLocalFlag(9));
    }

    @Test
    public void moviesHoldTheScriptUntilTheyEnd() throws Exception {
        start();
        play("#movie opening\n#set f9 1\n#movie2 start clip\n#movie2 wait\n#set f9 2\n");
        assertEquals(0, avg.localdata.flags.getLocalFlag(9));
        assertNull(avg.tmediaplayer.files[0]);
        // Robolectric plays no video, so the completion listener is called by hand; the first
        // movie is frameLayout's last child.
        VideoView movie = (VideoView)avg.frameLayout.getChildAt(avg.frameLayout.getChildCount() - 1);
        shadowOf(movie).getOnCompletionListener().onCompletion(null);
        host.run(500);
        assertEquals(1, avg.localdata.flags.getLocalFlag(9));
        // Phase 65 holds while #movie2 wait waits; the second movie sits just above tCanvasDelta
        // rather than last.
        assertEquals(65, avg.getPhase());
        assertEquals("clip", avg.tmovie2.getPlayingFilename());
        VideoView movie2 = (VideoView)avg.frameLayout.getChildAt(avg.frameLayout.indexOfChild(avg.tCanvasDelta) + 1);
        shadowOf(movie2).getOnCompletionListener().onCompletion(null);
        host.run(300);
        assertEquals(2, avg.localdata.flags.getLocalFlag(9));
    }

    @Test
    public void aDebuggableBuildShowsTheScriptsLabelDelaysAndLine() throws Exception {
        // Set before start, so the activity created there sees a debuggable build.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        start();
        play("#label here\n#delay 9000 bgm field\n#mes on\nWaiting.\n*\n");
        String shown = avg.tDebug.getText().toString();
        assertTrue(shown, shown.contains("#label here"));
        assertTrue(shown, shown.contains("delay"));
        assertTrue(shown, shown.contains("#mes on"));
    }
}
