/*
 * Tests the title menus by tapping fixed screen points and the children of each mode's list. The
 * menus covered are the CG, BGM and memory galleries, config, help, and the trial check.
 * ttitlemenu.isBusy reports whether a page is open over the title. restart checks what a new
 * activity reads back from storage.
 */
package jp.garrerix.sorceryjokers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TitleTest {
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

    private View find(ViewGroup group, Class<?> type, int n) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // n counts down only on matching children, so n = 1 returns the second child of that
            // type; fewer matches give null.
            if (type.isInstance(v) && n-- == 0)
                return v;
        }
        return null;
    }

    @Test
    public void cgModeShowsTheUnlockedCgWholeAndLocksTheRest() throws Exception {
        avg.globaldata.flags.setAlbumFlag(0, true);
        host.tap(480, 380);
        host.tap(480, 230);
        assertTrue(avg.ttitlemenu.isBusy());
        ViewGroup row = (ViewGroup)avg.tcgmode.list.getChildAt(0);
        assertTrue(row.getChildAt(0) instanceof ImageView);
        assertEquals("LOCKED", ((TextView)row.getChildAt(1)).getText());
        host.tap(row.getChildAt(0));
        // Tapping the unlocked thumbnail widens it to the full surface width.
        assertEquals(avg.tScreenStatus.surfaceWidth, avg.tcgmode.list.getChildAt(0).getWidth());
        host.back();
        host.back();
        // One back leaves the full view and the second leaves the gallery, after which no page is
        // open.
        assertFalse(avg.ttitlemenu.isBusy());
    }

    @Test
    public void bgmModePlaysATrackAndTheTitleMusicComesBack() throws Exception {
        host.tap(480, 380);
        host.tap(480, 280);
        // The list's second button switches channel 0 to the field track; back brings the title
        // track back.
        host.tap(find(avg.tbgmmode.list, Button.class, 1));
        assertEquals("bgm/field.snd", avg.tmediaplayer.files[0]);
        host.back();
        assertEquals("bgm/title.snd", avg.tmediaplayer.files[0]);
    }

    @Test
    public void aMemorySceneReplaysAndEndsInItsMemoryMode() throws Exception {
        avg.globaldata.flags.setMemoryFlag(0, true);
        host.tap(480, 380);
        host.tap(480, 330);
        host.tap(480, 280);
        // In tmemorymode2 the first button stays disabled even though flag 0 is set; the scene
        // that flag unlocks is in tmemorymode, opened after back.
        Button locked = (Button)find(avg.tmemorymode2.list, Button.class, 0);
        assertFalse(locked.isEnabled());
        host.tap(locked);
        assertTrue(avg.ttitlemenu.isBusy());
        host.back();
        host.tap(480, 230);
        host.tap(find(avg.tmemorymode.list, Button.class, 0));
        host.run(1500);
        assertEquals("A scene to see again.", avg.tMessageBeta.text);
        assertTrue(avg.isMemorymodeFlag());
        host.tap(480, 200);
        host.run(1000);
        // When the scene ends the app is at phase 6 with tmemorymode's list showing again, not the
        // bare title.
        assertEquals(6, avg.getPhase());
        assertTrue(avg.ttitlemenu.isBusy());
        assertTrue(avg.tmemorymode.list.isShown());
    }

    @Test
    public void aConfigChangeIsReadBackAfterARestartAndResetAsksFirst() throws Exception {
        host.tap(480, 330);
        ((SeekBar)find(avg.tconfig.list, SeekBar.class, 3)).setProgress(90);
        host.click(AlertDialog.BUTTON_POSITIVE);
        host.restart();
        assertEquals(90, host.avg.globaldata.environment.messageSpeed);

        host.run(500);
        host.tap(480, 330);
        ViewGroup list = host.avg.tconfig.list;
        // The list's last child asks before resetting: the speed stays 90 until the positive
        // button is pressed, then becomes 60.
        list.getChildAt(list.getChildCount() - 1).performClick();
        host.run(100);
        assertEquals(90, host.avg.globaldata.environment.messageSpeed);
        host.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(60, host.avg.globaldata.environment.messageSpeed);
    }

    @Test
    public void theHelpTurnsItsPageAndShowsOnlyOnce() throws Exception {
        host.restart();
        avg = host.avg;
        // Setting $title_help to 0 and going back to phase 1 makes the help show again after the
        // restart.
        avg.globaldata.flags.setGlobalFlag("$title_help", "0");
        avg.setPhase(1);
        host.run(500);
        assertTrue(avg.ttitlemenu.isBusy());
        host.tap(480, 200);
        host.tap(880, 515);
        assertFalse(avg.ttitlemenu.isBusy());
        host.restart();
        host.run(500);
        // After another restart the help does not appear, so its having been seen was stored.
        assertFalse(host.avg.ttitlemenu.isBusy());
    }

    @Test
    public void extraAndGalleryPagesReturnAndTheBackKey() throws Exception {
        host.tap(480, 380);
        host.tap(480, 330);
        host.tap(480, 330);
        host.tap(480, 380);
        host.tap(480, 380);
        host.back();
        host.tap(480, 230);
        assertEquals(45, avg.getPhase());
    }

    @Test
    public void aTrialThatIsDisabledEndsWithoutAPurchase() throws Exception {
        // With the trial disabled and nothing bought, returning to phase 1 shows a dialog whose
        // positive button finishes the activity.
        avg.settings.trialDisabled = true;
        avg.setPhase(1);
        host.run(500);
        assertEquals("購入認証が行われておりません。", ((TextView)Host.dialog().findViewById(android.R.id.message)).getText());
        host.click(AlertDialog.BUTTON_POSITIVE);
        host.run(100);
        assertTrue(avg.isFinishing());
    }
}
