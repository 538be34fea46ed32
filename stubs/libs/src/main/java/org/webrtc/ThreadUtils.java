/*
 * Stand-in for WebRTC's ThreadUtils (org.webrtc): WebRTC's native engine cannot load here. Runs a task on a handler's
 * thread ahead of what is queued there and waits for it, even if the waiting thread is interrupted.
 */
package org.webrtc;

import android.os.Handler;

import java.util.concurrent.CountDownLatch;

public class ThreadUtils {
    private ThreadUtils() {
    }

    public static void invokeAtFrontUninterruptibly(Handler handler, final Runnable callable) {
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            callable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final RuntimeException[] failure = new RuntimeException[1];
        handler.postAtFrontOfQueue(() -> {
            try {
                callable.run();
            } catch (RuntimeException e) {
                failure[0] = e;
            } finally {
                done.countDown();
            }
        });
        boolean interrupted = false;
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
        if (failure[0] != null) throw new RuntimeException(failure[0]);
    }
}
