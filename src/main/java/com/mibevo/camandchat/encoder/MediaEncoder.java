/*
 * Drives one MediaCodec encoder's output side on its own thread and shares the lock-guarded flags
 * with the threads that feed input. startRecording sets the capturing flag and starts drainLoop.
 * Each frameAvailableSoon call raises a counter and wakes the loop for one pass of drain.
 * stopRecording sets the stop flag, and the loop then drains what is left, calls the subclass's
 * signalEndOfInput and drains until end-of-stream. release then reports onStopped, stops the codec
 * and counts this encoder as finished in the muxer. prepare must have created mMediaCodec before
 * startRecording.
 */
package com.mibevo.camandchat.encoder;

import android.media.MediaCodec;

import com.mibevo.camandchat.util.DLog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * MediaCodec 인코더 하나. startRecording 뒤에는 자체 스레드가 출력 요청 (frameAvailableSoon) 마다 인코더 출력을
 * muxer 로 옮기고, stopRecording 이 오면 입력 끝을 알리고 남은 출력을 다 옮긴 뒤 인코더를 닫는다.
 */
public abstract class MediaEncoder {
    private static final String DEBUG_TAG = "##MediaEncoder";

    /**
     * Each codec dequeue waits at most 10 ms.
     */
    protected static final long TIMEOUT_USEC = 10000;
    // EOS 를 기다리는 최대 횟수 (TIMEOUT_USEC 씩)
    private static final int MAX_EOS_WAIT = 100;

    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);
        void onStopped(MediaEncoder encoder);
    }

    protected final MediaMuxerWrapper mMuxer;
    protected final MediaEncoderListener mListener;
    protected MediaCodec mMediaCodec;

    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Track number the muxer gave this encoder's format; -1 until the output format arrives.
     */
    private int mTrackIndex = -1;
    private boolean mMuxerStarted = false;
    /**
     * Timestamp of the last sample written, used to keep output timestamps from going backwards.
     */
    private long mPrevOutputPTSUs = 0;

    private final Object mSync = new Object();
    private Thread mThread;
    /**
     * Volatile because release clears it without taking mSync.
     */
    protected volatile boolean mIsCapturing = false;
    private boolean mRequestStop = false;
    /**
     * Counts wake-ups, so requests that arrive while a drain is running are kept and each one runs
     * its own pass.
     */
    private int mRequestDrain = 0;

    public MediaEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        if (muxer == null) throw new NullPointerException("MediaMuxerWrapper is null");
        mMuxer = muxer;
        mListener = listener;
        // Registering in the constructor counts this encoder in the muxer before any track is
        // added, so the muxer waits for it.
        muxer.addEncoder(this);
    }

    /**
     * 인코더를 만들고 시작한 뒤 listener.onPrepared 를 부른다.
     */
    abstract void prepare() throws IOException;

    /**
     * 입력이 끝났음을 인코더에 알린다 (인코더 스레드에서 불린다).
     */
    protected abstract void signalEndOfInput();

    void startRecording() {
        synchronized (mSync) {
            mIsCapturing = true;
            mRequestStop = false;
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    drainLoop();
                }
            }, getClass().getSimpleName());
            mThread.start();
        }
    }

    void stopRecording() {
        synchronized (mSync) {
            // Ignores a second stop and a stop before startRecording.
            if (!mIsCapturing || mRequestStop) return;
            mRequestStop = true;
            mSync.notifyAll();
        }
    }

    /**
     * 새 입력이 들어갔으니 출력을 옮기라고 알린다. 녹화 중이 아니면 false.
     */
    public boolean frameAvailableSoon() {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop) return false;
            mRequestDrain++;
            mSync.notifyAll();
        }
        return true;
    }

    protected boolean isStopRequested() {
        synchronized (mSync) {
            return mRequestStop;
        }
    }

    private void drainLoop() {
        while (true) {
            boolean stop;
            synchronized (mSync) {
                while (!mRequestStop && mRequestDrain == 0) {
                    try {
                        mSync.wait();
                    } catch (InterruptedException e) {
                        // An interrupt is treated as a stop request, so the loop goes through the
                        // same shutdown.
                        mRequestStop = true;
                    }
                }
                stop = mRequestStop;
                if (mRequestDrain > 0) mRequestDrain--;
            }
            // A stop request wins over pending drain requests; their output is collected by the
            // final drain(false) below.
            if (stop) break;
            drain(false);
        }
        try {
            // Order matters: take pending output first, then mark the end of input, then drain
            // until the codec emits end-of-stream.
            drain(false);
            signalEndOfInput();
            drain(true);
        } catch (RuntimeException e) {
            DLog.e(DEBUG_TAG, "stop : " + e);
        }
        // Runs even after a RuntimeException during shutdown, so the muxer still hears that this
        // encoder has stopped.
        release();
    }

    /**
     * 인코더 출력을 muxer 로 옮긴다. endOfStream 이면 EOS 가 나올 때까지 기다리며 옮긴다.
     */
    private void drain(boolean endOfStream) {
        // With endOfStream false, drain returns at the first empty poll. With true, it tolerates
        // up to 100 empty polls of 10 ms each, about 1 s, waiting for end-of-stream.
        int waits = 0;
        while (true) {
            int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++waits > MAX_EOS_WAIT) break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Each encoder can add only one track, so a second format change cannot be
                // handled.
                if (mMuxerStarted) throw new IllegalStateException("format changed twice");
                mTrackIndex = mMuxer.addTrack(mMediaCodec.getOutputFormat());
                mMuxerStarted = true;
                // Counts this encoder as started; the muxer itself starts only when every
                // registered encoder has called this.
                mMuxer.start();
            } else if (index >= 0) {
                ByteBuffer encodedData = mMediaCodec.getOutputBuffer(index);
                // 코덱 설정 (csd) 은 출력 포맷으로 이미 muxer 에 들어갔다
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    mBufferInfo.size = 0;
                }
                // Samples sent before all tracks are in are discarded inside the muxer's
                // writeSampleData.
                if (mBufferInfo.size > 0 && mMuxerStarted) {
                    // muxer 는 시간이 거꾸로 가는 샘플을 받지 않는다
                    mBufferInfo.presentationTimeUs = Math.max(mBufferInfo.presentationTimeUs, mPrevOutputPTSUs);
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                    mPrevOutputPTSUs = mBufferInfo.presentationTimeUs;
                }
                // Every dequeued buffer goes back to the codec, written or not, or the codec runs
                // out of output buffers.
                mMediaCodec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
        }
    }

    protected void release() {
        // The listener hears onStopped before the codec is stopped and before the muxer is told.
        mIsCapturing = false;
        if (mListener != null) {
            try {
                mListener.onStopped(this);
            } catch (RuntimeException e) {
                DLog.e(DEBUG_TAG, "onStopped : " + e);
            }
        }
        if (mMediaCodec != null) {
            try {
                mMediaCodec.stop();
            } catch (IllegalStateException e) {
                DLog.e(DEBUG_TAG, "codec stop : " + e);
            }
            mMediaCodec.release();
            mMediaCodec = null;
        }
        // Counts toward the muxer's stop, which finalises the file only once every encoder has
        // called it.
        mMuxer.stop();
    }
}
