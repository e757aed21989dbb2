/*
 * Covers the download into a pack and reading from it, the replacement of an out-of-date pack, a
 * file list with a path that leaves storage, a select option whose script is not yet stored, and
 * the #downloadfiles command. Some tests serve a copy of the data in a temporary folder, or run a
 * hand-written server on Host.Port, so the served files can be changed.
 */
package jp.garrerix.sorceryjokers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackTest {
    private Host host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void theDownloadPutsAPackInPlaceAndTheTitleIsReadFromIt() throws Exception {
        host = new Host(new File("stubs/data"), true);
        host.toTitle();
        Avg avg = host.avg;
        // After the download the pack file is there but no loose image, yet checkFile still finds
        // the title image, so it is read from the pack, whose version reads 1.
        assertTrue(new File(avg.tstorage.storagePath, "data.mkp").isFile());
        assertFalse(new File(avg.tstorage.storagePath, "img/title.img").exists());
        assertTrue(avg.tstorage.checkFile("img/title.img"));
        assertEquals("1", avg.tstorage.getVersionPack("data.mkh"));
        assertEquals(Color.rgb(0x1a, 0x2a, 0x5a), host.screen().getPixel(50, 50));
    }

    @Test
    public void aPackOfAnotherVersionAndSizeIsRemovedAndFetchedAgain() throws Exception {
        // Before Host starts, a header saying version 0 with 200 entries and a one-byte pack go
        // into the app's files folder, where the new Avg reads version 0 from them.
        File storage = RuntimeEnvironment.getApplication().getFilesDir();
        String old = "version 0\n";
        for (int i = 0; i < 200; i++)
            old += "img/old" + i + ".img,0,1\n";
        Files.write(new File(storage, "data.mkh").toPath(), old.getBytes());
        Files.write(new File(storage, "data.mkp").toPath(), new byte[1]);
        host = new Host(new File("stubs/data"), true);
        assertEquals("0", host.avg.tstorage.getVersionPack("data.mkh"));
        host.toTitle();
        assertEquals("1", host.avg.tstorage.getVersionPack("data.mkh"));
        assertTrue(host.avg.tstorage.checkFile("img/title.img"));
        // After the title the pack is version 1, and the old entries are gone.
        assertFalse(host.avg.tstorage.checkFile("img/old0.img"));
    }

    @Test
    public void aPathOutsideStorageIsSkipped() throws Exception {
        host = new Host();
        // The Host's server is stopped so that a hand-written one on the same port can serve a
        // chosen file list.
        host.server.stop();
        final List<String> asked = new ArrayList<>();
        final byte[] title = Files.readAllBytes(new File("stubs/data/img/title.img").toPath());
        String md5 = "";
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(title))
            md5 += String.format("%02x", b);
        // Two entries, each written as name, mode, size and MD5 hex: one whose path climbs out of
        // storage, and the real title image with its true size and MD5.
        final String list = "../outside.img,direct,5,00000000000000000000000000000000\nimg/title.img,direct," + title.length + "," + md5 + "\n";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Host.Port), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] answer = exchange.getRequestURI().getPath().endsWith("avg.cgi")
                ? list.getBytes()
                : title;
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        try {
            host.run(500);
            host.click(AlertDialog.BUTTON_POSITIVE);
            host.runUntil(() -> !host.avg.tDownloadFiles2.isBusy(), 10000);
        } finally {
            server.stop(0);
        }
        // The title was fetched, the outside entry was never asked for, and nothing was written
        // above storage.
        assertTrue(asked.contains("/img/title.img"));
        assertFalse(asked.stream().anyMatch(p -> p.contains("outside")));
        assertFalse(new File(host.avg.tstorage.storagePath, "../outside.img").exists());
        // A running server is put back so that close() after the test has one to stop.
        host.server = new GameServer(Host.Port, new File("stubs/data"), "avg.cgi");
        host.server.start();
    }

    @Test
    public void aChoiceOfAMissingScriptFetchesAndRunsItOrGoesToTheTitle() throws Exception {
        Path data = Files.createTempDirectory("data");
        for (String name : new String[] { "bgm/title.snd", "se/title.resogg", "img/title.img", "img/title_start.img" }) {
            Files.createDirectories(data.resolve(name).getParent());
            Files.copy(new File("stubs/data", name).toPath(), data.resolve(name));
        }
        host = new Host(data.toFile(), false);
        host.toTitle();
        Avg avg = host.avg;
        // The script is added to the served data only after the title, so the game does not have
        // it when the choice is made.
        Files.createDirectories(data.resolve("script"));
        Files.write(data.resolve("script/fetched.src"), "#set f5 1\nFetched.\n*\n".getBytes());
        host.play("choice", "#select fetched missing\nOn\nOff\n");
        // Phase 30 is where the choice waits for a click.
        host.runUntil(() -> avg.getPhase() == 30, 3000);
        ((LinearLayout)avg.tSelect.layout).getChildAt(0).performClick();
        // The first option fetches that script and runs it, which sets f5 and shows its line.
        host.runUntil(() -> avg.localdata.flags.getLocalFlag(5) == 1, 5000);
        assertEquals("Fetched.", avg.tMessageBeta.text);

        avg.tScript.loadScript("choice");
        avg.setPhase(45);
        host.runUntil(() -> avg.getPhase() == 30, 3000);
        ((LinearLayout)avg.tSelect.layout).getChildAt(1).performClick();
        // The second option's script is on no server, so a download dialog comes up; declining it
        // leads to phase 6, which the test name takes as the title.
        host.runUntil(() -> Host.dialog().isShowing() && avg.tHttp.isBusy(), 5000);
        host.click(AlertDialog.BUTTON_NEGATIVE);
        host.runUntil(() -> avg.getPhase() == 6, 3000);
    }

    @Test
    public void theDownloadfilesCommandChecksForAnUpdateWhileTheScriptWaits() throws Exception {
        host = new Host();
        host.toTitle();
        Avg avg = host.avg;
        host.play("update", "#downloadfiles\n#set f1 1\n");
        host.run(500);
        // #downloadfiles puts up the update check, and the script waits with f1 unset until the
        // check is accepted and finishes.
        assertTrue(((android.widget.TextView)Host.dialog().findViewById(android.R.id.message)).getText().toString().startsWith("アップデートを確認します"));
        assertEquals(0, avg.localdata.flags.getLocalFlag(1));
        host.click(AlertDialog.BUTTON_POSITIVE);
        host.runUntil(() -> avg.localdata.flags.getLocalFlag(1) == 1, 10000);
        assertFalse(avg.tDownloadFiles2.isBusy());
    }
}
