/*
 * Tests the script engine through a running activity. It covers a new game, message window fades,
 * sound volume and fade-out, the expression evaluator, if/elseif/else nesting and jumps, message
 * parsing, faces and skip mode. play clears the running script, sets skip, writes a named script
 * through the Host and runs it for half a second. Results are read from local flags, the message
 * text, the media player's files and screen pixels.
 */
package jp.garrerix.sorceryjokers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptTest {
    private Host host;
    private Avg avg;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.toTitle();
        avg = host.avg;
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Runs script NAME, written to storage, from its first line, skipping or not.
     */
    private void play(String name, String script, boolean skip) throws Exception {
        // Clears the running script first, so a test that plays several scripts in a row does not
        // carry one into the next.
        avg.cleanScript();
        avg.setSkipFlag(skip);
        host.play(name, script);
        host.run(500);
    }

    @Test
    public void newGameRunsTheInitialScript() throws Exception {
        host.tap(480, 230);
        host.run(2000);
        assertEquals("【Noa】Welcome to the sample.\nTap to go on.", avg.tMessageBeta.text);
        assertEquals("bgm/field.snd", avg.tmediaplayer.files[0]);
        host.tapUntilShown("This line goes on by itself,and this one is added to it.");
        host.tap(480, 200);
        host.runUntil(() -> avg.getPhase() == 30, 3000);
        LinearLayout choices = (LinearLayout)avg.tSelect.layout;
        assertEquals("Go left", ((Button)choices.getChildAt(0)).getText());
        choices.getChildAt(0).performClick();
        host.run(1000);
        assertEquals(1, avg.localdata.flags.getLocalFlag(1));
        assertEquals("You went left.", avg.tMessageBeta.text);
        host.tapUntilShown("Hello from the called script.");
        host.tapUntilShown("Back from the call.");
        assertEquals("(a_line_for_the_backlog)", avg.tlog.entries.get(2));
        host.tap(480, 200);
        host.run(1000);
        assertEquals(6, avg.getPhase());
    }

    @Test
    public void mesOnWaitsWhileTheWindowFadesIn() throws Exception {
        avg.cleanScript();
        host.play("fade", "#mes on 1000\n#set f1 1\n");
        // At 400 ms the 1000 ms fade is still running and #set has not run yet; by 1400 ms it has.
        host.run(400);
        assertEquals(0, avg.localdata.flags.getLocalFlag(1));
        host.run(1000);
        assertEquals(1, avg.localdata.flags.getLocalFlag(1));
        assertTrue(avg.tMessageBeta.isShow());
    }

    @Test
    public void aVolumeChangeReachesThePlayingSoundAndATimedStopFadesOut() throws Exception {
        // The playing channel picks up the new volume within 100 ms, with nothing else called.
        avg.globaldata.environment.bgmVolume = 0;
        host.run(100);
        assertEquals(0, shadowOf(avg.tmediaplayer.players[0]).getLeftVolume(), 0);
        avg.globaldata.environment.bgmVolume = 100;
        // Halfway through a 1000 ms stop the left volume lies between 0.1 and 0.9; after 1500 ms
        // in all, the channel's file is cleared.
        avg.tmediaplayer.stop(0, 1000);
        host.run(500);
        float volume = shadowOf(avg.tmediaplayer.players[0]).getLeftVolume();
        assertTrue("volume " + volume, volume > 0.1f && volume < 0.9f);
        host.run(1000);
        assertNull(avg.tmediaplayer.files[0]);
    }

    @Test
    public void expressionsKeepPrecedenceBracketsAndUnaryMinus() {
        // * binds tighter than +: 2+3*4 is 2+12 = 14.
        assertEquals(14, avg.tScript.getExpression("2+3*4"));
        assertEquals(20, avg.tScript.getExpression("(2+3)*4"));
        // Subtraction runs left to right: (10-2)-3 = 5, not 10-(2-3) = 11.
        assertEquals(5, avg.tScript.getExpression("10-2-3"));
        assertEquals(2, avg.tScript.getExpression("-3+5"));
        avg.localdata.flags.setLocalFlag(3, 7);
        assertEquals(15, avg.tScript.getExpression("f3*2+1"));
        assertTrue(avg.tScript.checkExpression("f3>=7&&1<2"));
        assertFalse(avg.tScript.checkExpression("f3==7&&2<1"));
        // With f3 at 7, (7-1)+2 = 8; right to left it would be 7-3 = 4.
        assertEquals(8, avg.tScript.getExpression("f3-1+2"));
        // Arithmetic binds tighter than ==: (7-7)==1 is false, whereas 7-(7==1) would be 7 and
        // true.
        assertFalse(avg.tScript.checkExpression("f3-7==1"));
        // 1||1 yields the number 1, so 2+1 = 3.
        assertEquals(3, avg.tScript.getExpression("2+(1||1)"));
        assertTrue(avg.tScript.checkExpression("0==(1&&0)"));
        assertEquals(5, avg.tScript.getExpression("(2+3)"));
        assertTrue(avg.tScript.checkExpression("(f3==7)"));
        assertFalse(avg.tScript.checkExpression("(f3>7)"));
    }

    @Test
    public void stringsCompareWithEqualsAndNotEquals() {
        avg.localdata.flags.setLocalFlag("$name", "noa");
        // String flags compare by text; a bare word such as noa is taken as a literal.
        assertTrue(avg.tScript.checkExpression("$name==noa"));
        assertFalse(avg.tScript.checkExpression("$name==fio"));
        assertTrue(avg.tScript.checkExpression("$name!=fio"));
        assertFalse(avg.tScript.checkExpression("noa!=noa"));
    }

    @Test
    public void ifElseifElseNestAndSkipTheBranchesNotTaken() throws Exception {
        // f1 is 2, so the elseif branch runs, and with f2 at 1 its nested else sets f9 to 3. The
        // later f1==5 falls to its else, giving f8 = 2.
        play("nest", "#set f1 2\n#set f2 1\n"
            + "#if f1==1\n#set f9 1\n"
            + "#elseif f1==2\n"
            + "#if f2==0\n#set f9 2\n#else\n#set f9 3\n#endif\n"
            + "#else\n#set f9 4\n#endif\n"
            + "#if f1==5\n#set f8 1\n#else\n#set f8 2\n#endif\n", false);
        assertEquals(3, avg.localdata.flags.getLocalFlag(9));
        assertEquals(2, avg.localdata.flags.getLocalFlag(8));

        // A #if with a label after its condition is a one-line jump, not a block, so skipping must
        // not count it as a nesting level. If it did, the #else meant for f1==5 would be taken as
        // the nested one and f7 would not be 2. f6 staying 1 shows nothing after #goto nowhere
        // ran.
        play("jumps", "#set f1 2\n#set f2 1\n#if f1==5\n#if f2==1 far\n#set f7 1\n#else\n#set f7 2\n#endif\n"
            + "#if f1==2\n#set f6 1\n#else\n#if f2==1 far\n#endif\n#goto nowhere\n#label far\n#set f6 2\n", false);
        assertEquals(2, avg.localdata.flags.getLocalFlag(7));
        assertEquals(1, avg.localdata.flags.getLocalFlag(6));
        assertEquals(13, avg.tScript.getScriptCounter());

        // A call the engine cannot follow ends in phase 6, the title, and the line after it never
        // runs.
        play("lost", "#call sub:nowhere\n#set f5 1\n", false);
        host.runUntil(() -> avg.getPhase() == 6, 3000);
        assertEquals(0, avg.localdata.flags.getLocalFlag(5));
    }

    @Test
    public void aBlankLineEndsAMessageAndACutTagKeepsItsLastParameter() throws Exception {
        // The empty line ends the message the way * does: the text stays as it is, and the next
        // tap lets #set run.
        play("blank", "First.\n\n#set f1 1\n", false);
        assertEquals("First.", avg.tMessageBeta.text);
        host.tap(480, 200);
        host.run(500);
        assertEquals(1, avg.localdata.flags.getLocalFlag(1));

        // [r gives the newline, and the unfinished tag at the end is dropped.
        avg.tMessageBeta.setText("Hi[r size=", false);
        assertEquals("Hi\n", avg.tMessageBeta.text);
        // second.second is the attribute map; a name given without = is still stored as a key.
        assertEquals("12", TF.parseCommand("font size=12", 0).second.second.get("size"));
        assertTrue(TF.parseCommand("font bold", 0).second.second.containsKey("bold"));
    }

    @Test
    public void aFaceFadesInAndOutAndAMissingOrClearedOneIsSkipped() throws Exception {
        avg.cleanScript();
        // Pixel 100,280 is read at 300 ms while the face fades in, at 1800 ms when it is fully in
        // (0xe0), and at 3300 ms while #mes off 1000 fades it out. #face nobody and a face that is
        // cleared must not stop the script from reaching f1.
        host.play("face", "#mes on 0\n#face girl 20 200\n#wait 3000\n#mes off 1000\n#wait 1500\n#face nobody\n"
            + "#mes on 0\n#face girl\n#face clear\n#mes off 500\n#wait 500\n#set f1 1\n");
        host.run(300);
        int fadingIn = Color.red(host.screen().getPixel(100, 280));
        host.run(1500);
        assertEquals(0xe0, Color.red(host.screen().getPixel(100, 280)));
        host.run(1500);
        int fadingOut = Color.red(host.screen().getPixel(100, 280));
        assertTrue(fadingIn + " " + fadingOut, fadingIn > 0 && fadingIn < 0xe0 && fadingOut > 0 && fadingOut < 0xe0);
        host.runUntil(() -> avg.localdata.flags.getLocalFlag(1) == 1, 5000);
    }

    @Test
    public void skipStopsAtUnreadTextOnly() throws Exception {
        String script = "First.\n*\nSecond.\n*\n#set f1 1\n";
        // This first, unskipped run shows both lines, which marks this script's text as read.
        play("read", script, false);
        host.tapUntilShown("Second.");
        host.tap(480, 200);
        host.run(500);
        assertEquals(1, avg.localdata.flags.getLocalFlag(1));

        avg.localdata.flags.setLocalFlag(1, 0);
        // Same name, now read: skip runs straight through to f1 = 1 and stays on.
        play("read", script, true);
        assertEquals(1, avg.localdata.flags.getLocalFlag(1));
        assertTrue(avg.isSkip());

        // A new name counts as unread, so skip turns off at the first line, which stays shown.
        play("unread", script, true);
        assertFalse(avg.isSkip());
        assertEquals("First.", avg.tMessageBeta.text);
    }
}
