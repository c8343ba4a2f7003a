/*
 * Exercises HttpRequest's post and download against the test server through a recording callback
 * that notes each result, the thread it arrived on, and the download progress. Every request is
 * fired, then Heard.await blocks until onComplete has run, so each expectation reads a finished
 * list in which complete comes last, after either one success or one failure.
 */
package com.talsavel.calm.player;

import android.os.Looper;

import com.talsavel.calm.bean.CollectRec;
import com.talsavel.calm.http.HttpRequest;
import com.talsavel.calm.http.base.GenericCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import relaxstub.AppHost;

import static com.talsavel.calm.AppSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest extends PlayerTestBase {

    /** Writes down what the request reports, and on which thread. */
    private static class Heard<T> extends GenericCallback<T> {
        /**
         * Thread-safe because callbacks may be added on another thread while the test thread reads
         * the list.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();
        /**
         * Keeps only the latest progress, as "current/total".
         */
        String progress = "";

        @Override
        public void onSucceed(T data) {
            // A CollectRec is reduced to its State and Message so the expectation is one readable
            // string.
            String text = data instanceof CollectRec ? ((CollectRec) data).State + " " + ((CollectRec) data).Message : String.valueOf(data);
            // The thread tag lets expectations show that results are delivered on the main looper.
            calls.add((Looper.myLooper() == Looper.getMainLooper() ? "main: " : "other: ") + text);
        }

        @Override
        public void onFailed(Throwable throwable) {
            calls.add("failed: " + throwable.getMessage());
        }

        @Override
        public void onComplete() {
            calls.add("complete");
        }

        @Override
        public void onDownloading(long contentLength, long curLength) {
            progress = curLength + "/" + contentLength;
        }

        List<String> await() throws Exception {
            // Polls for up to 10 seconds and returns the list once complete is in it.
            return AppHost.waitFor(() -> calls.contains("complete") ? calls : null, 10000);
        }
    }

    @Test
    public void postSendsTheFormAndParsesTheReplyOnTheCallersThreadOrFails() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", "nobody");
        params.put("musicId", 101);
        Heard<CollectRec> parsed = new Heard<>();
        HttpRequest.create().url("http://app.example/api/Relax/CollectMusic").params(params).javaBean(CollectRec.class).post(parsed);
        // An unknown uid gets State 0 and a log-in message, parsed into a CollectRec and delivered
        // on the main thread.
        assertEquals("[main: 0 Please log in first, complete]", parsed.await().toString());

        Heard<String> raw = new Heard<>();
        // Without javaBean the body is handed over as the raw string.
        HttpRequest.create().url("http://app.example/Home/Terms").params(params).post(raw);
        assertTrue(raw.await().get(0), raw.calls.get(0).startsWith("main: <!DOCTYPE html>"));

        Heard<CollectRec> notJson = new Heard<>();
        HttpRequest.create().url("http://app.example/Home/Terms").params(params).javaBean(CollectRec.class).post(notJson);
        // A body that is not JSON cannot become a CollectRec, so only a failure and complete are
        // heard.
        assertEquals(2, notJson.await().size());
        assertTrue(notJson.calls.get(0), notJson.calls.get(0).startsWith("failed: "));

        Heard<CollectRec> missing = new Heard<>();
        HttpRequest.create().url("http://app.example/api/Relax/Nothing").params(params).javaBean(CollectRec.class).post(missing);
        // An unknown path fails with a ServerException message.
        assertEquals("[failed: ServerException, complete]", missing.await().toString());
    }

    @Test
    public void downloadSavesTheFileUnderItsNameWithProgressOrFails() throws Exception {
        File dir = new File(app.getFilesDir(), "tracks");
        Heard<String> track = new Heard<>();
        // The file is saved under the last segment of the URL, and that name is the success
        // result.
        HttpRequest.create().url("http://app.example/media/101.wav").fileSaveDir(dir.getPath()).download(track);
        assertEquals("[main: 101.wav, complete]", track.await().toString());
        assertEquals(44 + 8000 * 60, new File(dir, "101.wav").length());
        // The last progress report equals the file length, 480044 of 480044 bytes.
        assertEquals("480044/480044", track.progress);

        Heard<String> missing = new Heard<>();
        HttpRequest.create().url("http://app.example/media/999.wav").fileSaveDir(dir.getPath()).download(missing);
        assertEquals("[failed: ServerException, complete]", missing.await().toString());
    }
}
