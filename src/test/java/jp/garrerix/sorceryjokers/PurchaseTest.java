package jp.garrerix.sorceryjokers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.toTitle();
    }

    @After
    public void close() {
        // paid is static in the stub, so without this reset a later test in the same run would
        // start paid.
        AppBillingActivity.setPaid(false);
        host.close();
    }

    private static String message() {
        return ((TextView)Host.dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void upgrade() throws InterruptedException {
        host.tap(480, 430);
        assertTrue(message().startsWith("シナリオロック解除キーを購入すると"));
        host.click(AlertDialog.BUTTON_NEUTRAL);
        host.run(300);
    }

    @Test
    public void anUnpaidUpgradeStaysLockedAndAPaidOneUnlocksForGoodAndFetchesTheRest() throws Exception {
        Avg avg = host.avg;
        assertFalse(avg.tstorage.checkFile("voice/v001.snd"));
        upgrade();
        // Unpaid, the stub answers CANCEL, so neither the bought flag nor the menu flag changes.
        assertFalse(avg.authentication.bought);
        assertTrue(avg.globaldata.flags.getTitleMenuFlag(TTitleMenu.MenuSite));
        assertEquals(Color.rgb(0xc0, 0x30, 0x30), host.screen().getPixel(795, 25));

        AppBillingActivity.setPaid(true);
        upgrade();
        assertTrue(message().startsWith("ロック解除しました"));
        host.click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(avg.authentication.bought);
        assertFalse(avg.globaldata.flags.getTitleMenuFlag(TTitleMenu.MenuSite));
        assertEquals(Color.rgb(0x1a, 0x2a, 0x5a), host.screen().getPixel(795, 25));
        host.run(300);
        assertTrue(message().startsWith("アップデートを確認します"));
        host.click(AlertDialog.BUTTON_POSITIVE);
        // Waits up to 20 s for the download; the file it fetches was absent at the start of the
        // test.
        host.runUntil(() -> !avg.tDownloadFiles2.isBusy(), 20000);
        assertTrue(avg.tstorage.checkFile("voice/v001.snd"));
        // A new activity still reads bought as true, so the purchase was stored and not only held
        // in memory.
        host.restart();
        assertTrue(host.avg.authentication.bought);
    }

    @Test
    public void buycheckResumesTheScriptOnBothAnswersAndSendsItsEvent() throws Exception {
        Avg avg = host.avg;
        host.play("buy", "#call bci2\n#if b==1\n#set f1 1\n#else\n#set f1 2\n#endif\n"
            + "#clearboughtflag\n#if b==0\n#set f2 1\n#endif\n");
        host.run(500);
        assertEquals(2, avg.localdata.flags.getLocalFlag(1));
        // The analytics stub logs each event under its own tag, so the sent event can be found in
        // Robolectric's log.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("sorceryjokers_bci ") && l.msg.contains("sorceryjokers_false")));

        AppBillingActivity.setPaid(true);
        avg.tScript.loadScript("buy");
        avg.setPhase(45);
        host.run(500);
        assertTrue(message().startsWith("ロック解除しました"));
        // The script holds on the dialog: f1 keeps the 2 from the first run until the dialog is
        // answered.
        assertEquals(2, avg.localdata.flags.getLocalFlag(1));
        host.click(AlertDialog.BUTTON_POSITIVE);
        host.run(300);
        assertEquals(1, avg.localdata.flags.getLocalFlag(1));
        assertFalse(avg.authentication.bought);
    }
}
