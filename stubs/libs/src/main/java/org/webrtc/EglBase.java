/*
 * Stand-in for WebRTC's EglBase (org.webrtc): WebRTC's native engine cannot load here. The shared context that
 * factories, renderers and helpers are handed; no EGL display or surface is made.
 */
package org.webrtc;

public class EglBase {
    /** The context handed on to the factories, renderers and helpers. */
    public interface Context {
    }

    private final Context context = new Context() {
    };
    private volatile boolean released;

    private EglBase() {
    }

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        if (released) throw new IllegalStateException("EglBase has been released.");
        return context;
    }

    public void release() {
        released = true;
    }
}
