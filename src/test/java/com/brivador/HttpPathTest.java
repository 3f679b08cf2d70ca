/*
 * Tests the SDK's HTTP path end to end against local HTTP servers. Requests go through
 * RequestSender, and the callers' handlers on the main looper record each message's what and obj
 * in the parallel lists got and objs. The tests expect four things. A reply arrives as -2 with a
 * gzipped body. A dead host is tried three times before the URL moves to the backup host.
 * Downloads resume with a Range header and recover from 416 and from a server that ignores Range.
 * RequestQueue runs at most five tasks at once and starts the rest in the order they were queued.
 * Tests that change HostMappings restore it in finally.
 */
package com.brivador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.game.app.AppTestBase;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;

public class HttpPathTest extends AppTestBase {
    /** Everything the callers' handlers got, as "tag what". */
    private final List<String> got = new ArrayList<>();
    /**
     * The obj of each message, at the same index as its entry in got, so objOf can find it.
     */
    private final List<Object> objs = new ArrayList<>();

    /**
     * Records each message under the given tag; the handler runs on the main looper, so entries
     * are added as that looper is run.
     */
    private Handler caller(final String tag) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                got.add(tag + " " + msg.what);
                objs.add(msg.obj);
            }
        };
    }

    /**
     * Sends data to url with usedFallback false; a non-null file makes the request a download into
     * that file.
     */
    private void send(String tag, String url, String data, File file) {
        ParamHolder holder = new ParamHolder();
        holder.getParams().put("http_url", url);
        holder.getParams().put("http_data", data);
        new RequestSender(activity).load(caller(tag), holder, file, false);
    }

    /**
     * Finds the obj of the first entry equal to the text; an entry that is not there gives index
     * -1 and get throws.
     */
    private Object objOf(String entry) {
        return objs.get(got.indexOf(entry));
    }

    /**
     * Replies reach the caller still gzipped, so they are unzipped with CommonUtils.decodeResponse
     * before the JSON is parsed; no XOR is undone here.
     */
    private static JSONObject decode(Object reply) throws Exception {
        return new JSONObject(new String(CommonUtils.decodeResponse((byte[]) reply), StandardCharsets.UTF_8));
    }

    @Test
    public void replyReachesTheCallerDecoded() throws Exception {
        // The test expects a network other than type 1, the WAP gateway type.
        assertNotEquals(1, NetworkUtils.getNetworkType(activity));
        send("sync", HostMappings.baseUrl + "/m/f/syncggp.jsp", "3rd_orderid=o1&3rd_errcode=ok", null);
        idleUntil(() -> !got.isEmpty(), 10000);

        assertEquals(Arrays.asList("sync -2"), got);
        JSONObject reply = decode(objs.get(0));
        assertEquals("1", reply.getString("result"));
        assertEquals("o1", reply.getString("orderid"));
        // The base server is expected to see the posted data as the query string of the path.
        assertEquals(Arrays.asList("/m/f/syncggp.jsp?3rd_orderid=o1&3rd_errcode=ok"), server.requests);
    }

    @Test
    public void failuresAreTriedThreeTimesThenOnTheBackupHost() throws Exception {
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so connections to it are refused.
        int deadPort;
        try (ServerSocket s = new ServerSocket(0)) {
            deadPort = s.getLocalPort();
        }
        String dead = "http://127.0.0.1:" + deadPort;
        String prefix = HostMappings.primaryPrefix;
        String backup = HostMappings.primaryHost;
        // The dead host becomes the primary prefix and the working base URL its backup, so a
        // failing URL under dead moves to the base server.
        HostMappings.primaryPrefix = dead;
        HostMappings.primaryHost = HostMappings.baseUrl;
        try {
            long start = System.currentTimeMillis();
            // Dead host three times, then the stand-in answers on the backup host.
            send("moved", dead + "/m/f/syncggp.jsp", "3rd_orderid=o2&3rd_errcode=ok", null);
            // Dead host three times, then 404 three times on the backup host.
            send("lost", dead + "/no/such.jsp", "x=1", null);

            idleUntil(() -> got.contains("moved -2"), 15000);
            // Three failed tries on the dead host are expected to take at least 5.5 seconds before
            // the request moves.
            assertTrue(System.currentTimeMillis() - start >= 5500);
            assertEquals("o2", decode(objOf("moved -2")).getString("orderid"));

            idleUntil(() -> got.contains("lost -102"), 15000);
            // Three 404s on the backup host end as -102 with httpError "retry timeout".
            assertEquals("retry timeout", ((JSONObject) objOf("lost -102")).getString("httpError"));
            // The two requests run at the same time, so the recorded paths are sorted before
            // comparing: one successful sync request and three tries of the missing path.
            List<String> requests = new ArrayList<>(server.requests);
            java.util.Collections.sort(requests);
            assertEquals(Arrays.asList("/m/f/syncggp.jsp?3rd_orderid=o2&3rd_errcode=ok",
                    "/no/such.jsp?x=1", "/no/such.jsp?x=1", "/no/such.jsp?x=1"), requests);
            // Each request's handler gets only its final result, with no progress messages and no
            // second result.
            assertEquals(2, got.size());
        } finally {
            HostMappings.primaryPrefix = prefix;
            HostMappings.primaryHost = backup;
        }
    }

    @Test
    public void downloadResumesRestartsAfter416AndTakesAWholeBodyAfresh() throws Exception {
        // Byte i is i*7 cut to a byte, so a chunk written at the wrong offset changes the content.
        final byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        final List<String> ranges = new CopyOnWriteArrayList<>();
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Range is "bytes=N-", so substring(6, length-1) takes N: "bytes=5000-" gives 5000.
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (ex.getRequestURI().getPath().equals("/whole.bin")) {
                // This one ignores Range and sends the whole body.
                ex.sendResponseHeaders(200, data.length);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(data);
                }
            } else if (from >= data.length) {
                // A start at or past the end, as when the file is already complete, gets 416 with
                // no body.
                ex.sendResponseHeaders(416, -1);
            } else {
                // Otherwise the rest from the start goes out as 206, e.g. Content-Range "bytes
                // 5000-19999/20000" with 15000 bytes.
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                ex.sendResponseHeaders(206, data.length - from);
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(data, from, data.length - from);
                }
            }
            ex.close();
        });
        files.start();
        try {
            String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/obb.bin";
            File file = new File(activity.getCacheDir(), "obb.bin");
            // The file holds the first 5000 bytes, so the download should ask for bytes=5000-.
            Files.write(file.toPath(), Arrays.copyOf(data, 5000));
            send("part", url, "", file);
            idleUntil(() -> got.contains("part -2"), 10000);
            // The first message is progress (-104), the one just before -2 carries "20000,20000",
            // and -2 carries the file's name.
            assertEquals("part -104", got.get(0));
            assertEquals("20000,20000", objs.get(got.size() - 2));
            assertEquals("obb.bin", objOf("part -2"));
            assertArrayEquals(data, Files.readAllBytes(file.toPath()));

            got.clear();
            objs.clear();
            // The file is complete now, so this download asks from 20000, gets 416, and restarts
            // from 0; ranges then holds the three Range headers in that order.
            send("full", url, "", file);
            idleUntil(() -> got.contains("full -2"), 10000);
            assertArrayEquals(data, Files.readAllBytes(file.toPath()));
            assertEquals(Arrays.asList("bytes=5000-", "bytes=20000-", "bytes=0-"), ranges);

            got.clear();
            objs.clear();
            Files.write(file.toPath(), Arrays.copyOf(data, 5000));
            // whole.bin answers 200 with the full body despite the Range, and the file must end as
            // the full 20000 bytes, not 5000 plus 20000.
            send("whole", url.replace("obb.bin", "whole.bin"), "", file);
            idleUntil(() -> got.contains("whole -2"), 10000);
            assertEquals("20000,20000", objs.get(got.size() - 2));
            assertArrayEquals(data, Files.readAllBytes(file.toPath()));
        } finally {
            // Stops the file server at once, even when an assertion failed.
            files.stop(0);
        }
    }

    @Test
    public void atMostFiveRunAndTheRestStartInOrder() throws Exception {
        // Requests of earlier tests must be done first, or they hold places in the queue.
        idleUntil(() -> RequestState.getInstance().state == 0, 10000);
        // running counts the tasks inside run, and most keeps its peak, which must be 5.
        final AtomicInteger running = new AtomicInteger();
        final AtomicInteger most = new AtomicInteger();
        final List<Integer> started = new CopyOnWriteArrayList<>();
        final AtomicInteger done = new AtomicInteger();
        // Each task blocks on its own latch, so the test decides when each one finishes.
        final CountDownLatch[] gates = new CountDownLatch[7];
        for (int i = 0; i < gates.length; i++) {
            gates[i] = new CountDownLatch(1);
            final int n = i;
            RequestQueue.getInstance().enqueue(new Runnable() {
                @Override
                public void run() {
                    started.add(n);
                    most.accumulateAndGet(running.incrementAndGet(), Math::max);
                    try {
                        gates[n].await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    running.decrementAndGet();
                    // Each task reports its own end to the queue, which frees its place for the
                    // next task.
                    RequestQueue.getInstance().onComplete(this);
                    done.incrementAndGet();
                }
            });
        }
        try {
            idleUntil(() -> started.size() == 5, 5000);
            // The extra wait shows that no sixth task starts while five are blocked.
            Thread.sleep(200);
            assertEquals(5, started.size());
            assertEquals(1, RequestState.getInstance().state);

            for (int i = 0; i < gates.length; i++) {
                gates[i].countDown();
                final int finished = i + 1;
                // After finished tasks end, min(7, finished + 5) should have started: 6 after the
                // first, then 7 from the second on.
                final int expected = Math.min(7, finished + 5);
                // onComplete starts the next task on a new thread: wait for it to begin.
                idleUntil(() -> done.get() == finished && started.size() >= expected, 5000);
                assertEquals(expected, started.size());
            }
            // Tasks 5 and 6 start only after the first five, in the order they were queued.
            assertEquals(Arrays.asList(5, 6), started.subList(5, 7));
            assertEquals(5, most.get());
            // With all seven done, the queue is expected to report state 0 again.
            assertEquals(0, RequestState.getInstance().state);
        } finally {
            // A failed assertion must not leave tasks holding the queue for the tests after it.
            for (CountDownLatch gate : gates) {
                gate.countDown();
            }
        }
    }

    @Test
    public void tasksQueuedWhileOthersCompleteEachRunOnce() throws Exception {
        idleUntil(() -> RequestState.getInstance().state == 0, 10000);
        // Many tasks make enqueue on this thread overlap with onComplete on the task threads.
        final int count = 2000;
        final AtomicInteger[] runs = new AtomicInteger[count];
        final AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < count; i++) {
            final AtomicInteger run = runs[i] = new AtomicInteger();
            // Each task completes at once, so onComplete runs while this thread still enqueues.
            RequestQueue.getInstance().enqueue(new Runnable() {
                @Override
                public void run() {
                    run.incrementAndGet();
                    RequestQueue.getInstance().onComplete(this);
                    done.incrementAndGet();
                }
            });
        }
        idleUntil(() -> done.get() == count, 10000);
        for (AtomicInteger run : runs) {
            // A count of 0 means a task was lost, and 2 means one was started twice.
            assertEquals(1, run.get());
        }
        assertEquals(0, RequestState.getInstance().state);
    }
}
