/*
 * Covers DownLoadService, which fetches an update package and either opens the installer itself or
 * reports to a listener. It also covers DownloadCallback, which writes the response to a file and
 * hears progress from the RxBus. The service is started through its static start methods and then
 * built by Robolectric with the intent those methods recorded. The static downloading flag is
 * reset at the start of each test and is expected to be false once a download ends. Results are
 * read from the started activities, notification 1, the saved zip and the listener's calls.
 */
package com.talsavel.calm.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.talsavel.calm.R;
import com.talsavel.calm.bean.FileLoadingBean;
import com.talsavel.calm.event.RxBus;
import com.talsavel.calm.network.DownloadCallback;
import com.talsavel.calm.service.DownLoadService;
import com.talsavel.calm.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateDownloadTest extends PlayerTestBase {

    private static final String PACKAGE = "http://app.example/update/relax-update.apk";

    /** Runs the download service with the intent the last start call sent. */
    private void runService() {
        // startedService returns the intent that start or startWithCallback sent, so the service
        // runs with that URL and mode.
        Robolectric.buildService(DownLoadService.class, startedService(DownLoadService.class)).create().startCommand(0, 1);
    }

    @Test
    public void updatePackageIsSavedAndHandedToTheInstaller() throws Exception {
        server.server.setUpdate(3, null, "Version 2 is here");
        DownLoadService.downloading = false;
        File apk = new File(FileUtil.getUpdateDir(), "update.apk");
        // Deleted first so the file checked afterwards can only come from this download.
        apk.delete();

        // Mode 1 opens the installer itself; mode 0 below hands the file path to a listener
        // instead.
        DownLoadService.start(app, PACKAGE, 1);
        runService();
        Intent install = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.talsavel.calm.fileProvider", install.getData().getAuthority());
        // The saved package is opened as a zip, and its update.txt entry, read up to 64 bytes,
        // must hold the text given to setUpdate.
        try (ZipFile zip = new ZipFile(apk)) {
            byte[] text = new byte[64];
            int length = zip.getInputStream(zip.getEntry("update.txt")).read(text);
            assertEquals("Version 2 is here", new String(text, 0, length, StandardCharsets.UTF_8));
        }
        // Notification 1 shows the download-complete text once the download finishes.
        Notification done = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(app.getString(R.string.the_download_complete), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(DownLoadService.downloading);

        // Listener calls may come from another thread, so a copy-on-write list collects them.
        List<String> heard = new CopyOnWriteArrayList<>();
        DownLoadService.startWithCallback(app, PACKAGE, 0, new DownLoadService.DownloadListener() {
            public void onProgress(int progress) {
                heard.add("progress " + progress);
            }

            public void onError(String exception) {
                heard.add("error");
            }

            public void onSuccess(String file) {
                heard.add("success " + file);
            }
        });
        runService();
        await(() -> heard.contains("success " + apk.getAbsolutePath()));
        // The call just before the success must be progress 100, so 100 is the last progress
        // reported.
        assertEquals("progress 100", heard.get(heard.size() - 2));
        assertNull(shadowOf(app).getNextStartedActivity()); // the caller opens the installer
    }

    @Test
    public void aPackageThatIsNotThereEndsInAnErrorAndFreesTheService() throws Exception {
        DownLoadService.downloading = false;
        List<String> heard = new CopyOnWriteArrayList<>();
        DownLoadService.startWithCallback(app, "http://app.example/update/missing.apk", 0, new DownLoadService.DownloadListener() {
            public void onProgress(int progress) {
            }

            public void onError(String exception) {
                heard.add("error");
            }

            public void onSuccess(String file) {
                heard.add("success");
            }
        });
        runService();
        await(() -> heard.contains("error"));
        // The flag is also cleared after an error.
        assertFalse(DownLoadService.downloading);
    }

    @Test
    public void aSaveThatFailsReportsItsOwnErrorAndHearsNoMoreProgress() throws Exception {
        List<Object> heard = new CopyOnWriteArrayList<>();
        // A directory named update.apk makes opening the file for writing fail.
        new File(app.getFilesDir(), "update.apk").mkdirs(); // a folder takes the file's name
        DownloadCallback callback = new DownloadCallback(app.getFilesDir().getPath(), "update.apk") {
            public void onFinish(File file) {
                heard.add(file);
            }

            public void onProgress(long current, long total) {
                heard.add(current);
            }

            public void onFailure(Call<ResponseBody> call, Throwable e) {
                heard.add(e);
            }
        };
        // A bean built with 3 and 1 shows up as a current of 1L; the post repeats until it is
        // heard.
        await(() -> { // the callback listens to the bus once its subscription is on
            RxBus.getInstance().post(new FileLoadingBean(3, 1));
            return heard.contains(1L);
        });
        ShadowLooper.idleMainLooper();
        heard.clear();
        // Saving the three-byte body fails on the directory, so the only call heard is onFailure
        // with a FileNotFoundException, with no onFinish and no progress.
        callback.onResponse(null, Response.success(ResponseBody.create(null, "apk")));
        assertEquals(1, heard.size());
        assertTrue(heard.get(0) instanceof FileNotFoundException);

        // After the failure, further bus posts add nothing, because the callback has stopped
        // listening.
        RxBus.getInstance().post(new FileLoadingBean(3, 3));
        ShadowLooper.idleMainLooper();
        assertEquals(1, heard.size());
    }

    @Test
    public void aRestartWithoutAnIntentDownloadsNothing() {
        DownLoadService.downloading = false;
        // A null intent passed straight to onStartCommand must leave the flag false.
        Robolectric.buildService(DownLoadService.class).create().get().onStartCommand(null, 0, 1);
        assertFalse(DownLoadService.downloading);
    }
}
