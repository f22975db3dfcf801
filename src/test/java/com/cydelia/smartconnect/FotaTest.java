/*
 * Runs FOTAHelper against a FotaServer that serves a temporary folder, with the test itself as the
 * callbacks. Each callback appends "flag:message" to results, and answer() runs one request and
 * then turns the looper until the first result arrives. What the check returns depends on the
 * folder's files, on the reported install status and on whether the server is running.
 */
package com.cydelia.smartconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.cydelia.smartconnect.util.FOTAHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FotaServer;
import stubs.StartApp;

/** The FOTA rules SettingsActivity rests on: which file is offered, and the failures of the check and the download. */
@RunWith(RobolectricTestRunner.class)
public class FotaTest implements FOTAHelper.FotaCallbacks {
    FotaServer server;
    /**
     * Each entry reads like "true:fw_2.bin" or "false:" followed by a message, and only the first
     * entry is compared.
     */
    final List<String> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new FotaServer(Files.createTempDirectory("firmware").toFile());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Override
    public void fotaAvailability(boolean available, String message) {
        results.add(available + ":" + message);
    }

    @Override
    public void fotaDownloadComplete(String message, boolean success) {
        results.add(success + ":" + message);
    }

    @Override
    public void onProgress(int percentage) {
    }

    String answer(Runnable request) throws InterruptedException {
        results.clear();
        request.run();
        // The loop allows up to 250 passes of 20 ms of looper time, about 5 s, before giving up
        // with "no answer".
        for (int i = 0; i < 250 && results.isEmpty(); i++) {
            StartApp.runLooper(20);
        }
        return results.isEmpty() ? "no answer" : results.get(0);
    }

    @Test
    public void theNewestFileIsOfferedUntilTheLoggerReportsItInstalled() throws Exception {
        // 1234 is the serial the helper reports, which the server records with each status update.
        FOTAHelper helper = new FOTAHelper(RuntimeEnvironment.getApplication(), this, "1234");
        assertEquals("false:Your device is running the latest firmware", answer(helper::checkIfFotaAvailable));
        Files.write(new File(server.folder, "fw_1.bin").toPath(), new byte[10]);
        File newest = new File(server.folder, "fw_2.bin");
        Files.write(newest.toPath(), new byte[10]);
        // Both files are written at nearly the same moment, so fw_2.bin is dated a second ahead to
        // make it the newest.
        newest.setLastModified(System.currentTimeMillis() + 1000);
        assertEquals("true:fw_2.bin", answer(helper::checkIfFotaAvailable));

        // After success is reported for the serial, the next check no longer offers the file.
        helper.updateServer("1234", "success");
        for (int i = 0; i < 250 && server.statusUpdates.isEmpty(); i++) {
            StartApp.runLooper(20);
        }
        assertEquals(List.of("1234:success"), server.statusUpdates);
        assertEquals("false:Your device is running the latest firmware", answer(helper::checkIfFotaAvailable));
    }

    @Test
    public void failuresAreReported() throws Exception {
        Files.write(new File(server.folder, "fw_3.bin").toPath(), new byte[100]);
        FOTAHelper helper = new FOTAHelper(RuntimeEnvironment.getApplication(), this, "1234");
        assertEquals("true:fw_3.bin", answer(helper::checkIfFotaAvailable));
        // Deleting the file after it was offered makes the download's request fail with 404.
        new File(server.folder, "fw_3.bin").delete();
        assertTrue(answer(helper::downloadFota).startsWith("false:Server returned error code: 404"));
        // Replacing the fileToDownLoad segment of the URL sends the check to a path the server
        // answers with 404.
        helper.fotaUrl = helper.fotaUrl.replace("fileToDownLoad", "retired");
        assertTrue(answer(helper::checkIfFotaAvailable).startsWith("false:FOTA failure code: 404"));

        // With the server stopped the connection itself fails, and the helper reports this as no
        // internet.
        server.stop();
        assertEquals("false:Internet connection not detected", answer(helper::checkIfFotaAvailable));
    }
}
