/*
 * Tests saving and loading through the title's continue list. Each test first does one of three
 * things: plays the sample game to its end past an auto save, corrupts a slot by hand, or runs a
 * script that turns saving off. The checks then read phase, message, flags, music and pixels, and
 * the last test checks that global flags survive a restart.
 */
package jp.garrerix.sorceryjokers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.toTitle();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Opens the continue list from the title and clicks item slot; a load that works leaves phase
     * 45, and a refused one leaves the title's phase 6.
     */
    private void continueFrom(int slot) throws InterruptedException {
        host.tap(480, 280);
        assertTrue(host.avg.tSaveLoad.getVisible());
        shadowOf(Host.dialog()).clickOnItem(slot);
        host.run(500);
    }

    @Test
    public void continueResumesAtTheAutoSave() throws Exception {
        Avg avg = host.avg;
        host.tap(480, 230);
        host.run(2000);
        host.tapUntilShown("This line goes on by itself,and this one is added to it.");
        host.tap(480, 200);
        // Phase 30 is reached once the choice buttons are up, which the click on tSelect's first
        // child needs.
        host.runUntil(() -> avg.getPhase() == 30, 5000);
        ((LinearLayout)avg.tSelect.layout).getChildAt(0).performClick();
        host.run(1000);
        host.tapUntilShown("Hello from the called script.");
        host.tapUntilShown("Back from the call.");
        host.tap(480, 200);
        host.runUntil(() -> avg.getPhase() == 6, 3000);
        host.run(500);

        continueFrom(0);
        assertEquals(45, avg.getPhase());
        assertEquals("Hello from the called script.", avg.tMessageBeta.text);
        assertEquals(1, avg.localdata.flags.getLocalFlag(1));
        assertEquals("bgm/field.snd", avg.tmediaplayer.files[0]);
        host.run(300);
        assertEquals(Color.rgb(0x9a, 0x6a, 0x3a), host.screen().getPixel(100, 100));
        assertEquals(Color.rgb(0x8a, 0x4a, 0xb0), host.screen().getPixel(730, 310));
        // Going on from the loaded point reaches the line after the call, so the call stack came
        // back with the save.
        host.tapUntilShown("Back from the call.");
    }

    @Test
    public void aDisabledSaveWritesNothing() throws Exception {
        Avg avg = host.avg;
        host.play("saves", "#savedisabled on\n#savepoint\n#savedisabled off\n"
            + "#autosave off\n#savepoint\n#set f1 1\n");
        host.run(500);
        assertEquals(1, avg.localdata.flags.getLocalFlag(1));
        assertFalse(avg.tstorage.checkFile("save/slot0.dat"));
        avg.tSaveLoad.save(1);
        assertTrue(avg.tstorage.checkFile("save/slot1.dat"));
    }

    @Test
    public void aCorruptOrMissingSlotDoesNotLoad() throws Exception {
        // A status line the loader refuses: the phase stays 6, both for this slot and for slot 2,
        // which has no file.
        host.avg.tstorage.putStorage("save/slot0.dat", "status=initial,initial,x\nstack=\n".getBytes());
        continueFrom(0);
        assertEquals(6, host.avg.getPhase());
        continueFrom(2);
        assertEquals(6, host.avg.getPhase());
        host.tap(480, 230);
        host.run(1000);
        assertEquals(45, host.avg.getPhase());
    }

    @Test
    public void globalDataOutlivesARestart() throws Exception {
        host.avg.globaldata.flags.makeKidokuFlag("initial", 3);
        host.avg.globaldata.flags.setKidokuFlag("initial", 2);
        host.avg.globaldata.flags.setGlobalFlag(7, 42);
        host.restart();
        assertTrue(host.avg.globaldata.flags.getKidokuFlag("initial", 2));
        assertEquals(42, host.avg.globaldata.flags.getGlobalFlag(7));
    }
}
