/*
 * Checks HTTP requests and the task queue against the stub server. A POST with no parameters is
 * sent once as a blocking call and once through a handler callback. A queue is fed from eight
 * threads, and each of its tasks removes itself after running.
 */
package com.rentanix.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rentanix.adlib.util.HttpRequest;
import com.rentanix.adlib.util.TaskQueue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest extends StubServerTest {

    @Test
    public void aPostWithNoParametersIsSent() {
        // The blocking call returns the response body directly, here the stub's "ok".
        assertEquals("ok", HttpRequest.requestSync(server.base + "/imp/x", null, HttpRequest.HttpMethod.POST));
        Recorder recorder = new Recorder();
        new HttpRequest(recorder).execute(server.base + "/imp/x", null, HttpRequest.HttpMethod.POST);
        waitFor(() -> recorder.got(1) || recorder.got(2));
        // The asynchronous request delivers the same body as the object of message 2.
        assertEquals("ok", recorder.find(2).obj);
        assertEquals(2, server.hits("/imp/x"));
    }

    @Test
    public void theQueueRunsEveryTaskWhileWorkersFinishAndOthersEnqueue() throws Exception {
        final TaskQueue queue = new TaskQueue();
        final AtomicInteger ran = new AtomicInteger();
        Thread[] enqueuers = new Thread[8];
        for (int i = 0; i < enqueuers.length; i++) {
            enqueuers[i] = new Thread(() -> {
                // Eight threads each add 1000 tasks, so 8000 runs are expected.
                for (int j = 0; j < 1000; j++) {
                    queue.enqueue(new Runnable() {
                        @Override
                        public void run() {
                            ran.incrementAndGet();
                            // Each task cancels itself from inside its own run while other threads
                            // may still be enqueueing.
                            queue.cancel(this);
                        }
                    });
                }
            });
            enqueuers[i].start();
        }
        for (Thread t : enqueuers) {
            t.join();
        }
        long end = System.currentTimeMillis() + 10000;
        while (ran.get() < 8000 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(8000, ran.get());
        // Gives the workers time to drop finished tasks before both lists are checked to be empty.
        Thread.sleep(50);
        assertTrue(queue.running.isEmpty() && queue.pending.isEmpty());
    }
}
