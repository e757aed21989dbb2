/*
 * Drives Avg's first run through Host and the local game server: the download offer, the download
 * itself, failed, cut and cancelled transfers with their dialogs, and the title that follows. Each
 * test builds its own Host, and close() stops that Host's server after each test so the next one
 * can bind the same port. Failures come from pointing settings.serverURL at the port one above
 * Host.Port, and they end when the saved URL is put back.
 */
package jp.garrerix.sorceryjokers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Host host;

    @After
    public void close() {
        host.close();
    }

    /**
     * Reads the text a dialog shows; the cast assumes the standard AlertDialog layout with its
     * android.R.id.message view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void freshInstallDownloadsThenTitleTakesATap() throws Exception {
        host = new Host();
        host.run(500);
        assertTrue(message(Host.dialog()).startsWith("ゲームを開始するのに必要なデータを"));
        host.toTitle();

        Avg avg = host.avg;
        assertTrue(avg.tstorage.checkFile("img/title.img"));
        assertEquals(1, avg.globaldata.environment.getDownloadedFiles());
        assertEquals("bgm/title.snd", avg.tmediaplayer.files[0]);
        // The pixel at (390, 470) has one colour before the press and another while the finger is
        // down, so a DOWN without its UP checks the pressed look; the UP on the same spot then
        // finishes Avg.
        assertEquals(Color.rgb(0x3a, 0x6e, 0xa5), host.screen().getPixel(390, 470));
        host.touch(android.view.MotionEvent.ACTION_DOWN, 390, 470);
        assertEquals(Color.rgb(0xf0, 0xa0, 0x30), host.screen().getPixel(390, 470));
        host.touch(android.view.MotionEvent.ACTION_UP, 390, 470);
        assertTrue(avg.isFinishing());
    }

    /**
     * Polls the latest dialog, frame by frame for up to 20 s, until it shows and its message
     * starts with the given prefix.
     */
    private void waitFor(String message) throws InterruptedException {
        host.runUntil(() -> Host.dialog().isShowing() && message(Host.dialog()).startsWith(message), 20000);
    }

    @Test
    public void serverNotAnsweringOffersRetryAndCancel() throws Exception {
        host = new Host();
        String server = host.avg.settings.serverURL;
        String nobody = "http://127.0.0.1:" + (Host.Port + 1) + "/";
        // Nothing listens on this port in this test, so every request fails until the URL is
        // restored.
        host.avg.settings.serverURL = nobody;
        host.run(500);
        host.click(AlertDialog.BUTTON_POSITIVE);
        waitFor("通信に失敗しました");
        host.avg.settings.serverURL = server;
        host.click(AlertDialog.BUTTON_POSITIVE);
        // Holds until the file download is under way, with no request in flight and a dialog up;
        // only then is the URL broken again, so the next failure is a download one.
        host.runUntil(() -> host.avg.tDownloadFiles2.isBusy() && !host.avg.tHttp.isBusy() && Host.dialog().isShowing(), 20000);
        host.avg.settings.serverURL = nobody;
        waitFor("データがダウンロードできませんでした");
        host.click(AlertDialog.BUTTON_POSITIVE);
        // After one retry, four declines of that failure dialog lead back to the
        // communication-failure dialog, whose retry with the URL restored ends the download with
        // result 0.
        for (int i = 0; i < 4; i++) {
            waitFor("データがダウンロードできませんでした");
            host.click(AlertDialog.BUTTON_NEGATIVE);
        }
        waitFor("通信に失敗しました");
        host.avg.settings.serverURL = server;
        host.click(AlertDialog.BUTTON_POSITIVE);
        host.runUntil(() -> !host.avg.tDownloadFiles2.isBusy() && host.avg.ttitlemenu.isBusy(), 20000);
        assertEquals(0, host.avg.tDownloadFiles2.getResult());
        assertTrue(host.avg.tstorage.checkFile("img/title.img"));
    }

    @Test
    public void aTransferThatFailsOrIsCancelledKeepsNothingAndSaysSo() throws Exception {
        host = new Host();
        Avg avg = host.avg;
        // A server on the spare port that announces 100 bytes, sends 50 and closes, so each
        // transfer from it ends short.
        HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", Host.Port + 1), 0);
        cut.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(new byte[50]);
            exchange.close();
        });
        cut.start();
        String server = avg.settings.serverURL;
        avg.settings.serverURL = "http://127.0.0.1:" + (Host.Port + 1) + "/";
        try {
            avg.tHttp.execute("script/cut.src", "save", false);
            host.runUntil(() -> !avg.tHttp.isBusy(), 5000);
        } finally {
            cut.stop(0);
        }
        assertTrue(avg.tHttp.getErrorStatus() != THttp.StatusNoError);
        // The short transfer reports an error and leaves no partial file at its target.
        assertFalse(new File(avg.tstorage.storagePath, "script/cut.src").exists());

        avg.settings.serverURL = server;
        // Directories sit where the files would be written, so saving fails with an I/O error in
        // both the direct and the pack mode.
        new File(avg.tstorage.storagePath, "img/blocked.img").mkdirs();
        new File(avg.tstorage.storagePath, "blocked.mkp").mkdirs();
        for (String mode : new String[] { "direct", "pack" }) {
            avg.tHttp.execute(mode.equals("pack") ? "blocked.mkp" : "img/blocked.img", mode, false);
            host.runUntil(() -> !avg.tHttp.isBusy(), 5000);
            assertEquals(mode, THttp.StatusIOError, avg.tHttp.getErrorStatus());
        }

        // A real transfer gets a second of real time, with no frames run, before it is cancelled,
        // which must leave StatusCancel.
        avg.tHttp.execute("img/title.img", "", false);
        Thread.sleep(1000);
        avg.tHttp.cancel(false);
        host.runUntil(() -> !avg.tHttp.isBusy(), 1000);
        assertEquals(THttp.StatusCancel, avg.tHttp.getErrorStatus());
    }

    @Test
    public void cancelledDownloadEndsTheGame() throws Exception {
        host = new Host();
        host.run(500);
        host.click(AlertDialog.BUTTON_NEGATIVE);
        waitFor("処理を中断しました\nゲームを終了します");
        host.click(AlertDialog.BUTTON_POSITIVE);
        host.run(100);
        assertTrue(host.avg.isFinishing());
    }

    @Test
    public void fileWhoseMd5DiffersIsFetchedAgain() throws Exception {
        // The four files are copied to a temporary folder so the test can change one of them while
        // the game downloads.
        Path data = Files.createTempDirectory("data");
        for (String name : new String[] { "bgm/title.snd", "se/title.resogg", "img/title.img", "img/title_start.img" }) {
            Files.createDirectories(data.resolve(name).getParent());
            Files.copy(new File("stubs/data", name).toPath(), data.resolve(name));
        }
        host = new Host(data.toFile(), false);
        host.run(500);
        host.click(AlertDialog.BUTTON_POSITIVE);
        // The file is corrupted only after this log line, so the list already fetched describes
        // the good bytes and the changed copy fails its check, logged as "MD5 ng".
        host.runUntil(() -> ShadowLog.getLogsForTag("avg").stream().anyMatch(l -> l.msg.equals("save cache:list.txt")), 20000);
        byte[] good = Files.readAllBytes(data.resolve("se/title.resogg"));
        byte[] bad = good.clone();
        // Flipping the lowest bit of the last byte keeps the size and changes the MD5.
        bad[bad.length - 1] ^= 1;
        Files.write(data.resolve("se/title.resogg"), bad);
        host.runUntil(() -> ShadowLog.getLogsForTag("avg").stream().anyMatch(l -> l.msg.equals("MD5 ng")), 20000);
        // With the good bytes back, the fetch made again succeeds, and the stored copy must equal
        // them.
        Files.write(data.resolve("se/title.resogg"), good);
        host.runUntil(() -> !host.avg.tDownloadFiles2.isBusy() && host.avg.ttitlemenu.isBusy(), 20000);
        assertFalse(host.avg.tDownloadFiles2.isBusy());
        assertEquals(0, host.avg.tDownloadFiles2.getResult());
        assertTrue(java.util.Arrays.equals(good, Files.readAllBytes(new File(host.avg.tstorage.storagePath, "se/title.resogg").toPath())));
    }
}
