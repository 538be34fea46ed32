/*
 * Captures mono microphone PCM and feeds it to an AAC encoder while the base class moves the
 * encoded output into the muxer. prepare configures an AAC-LC encoder at 44.1 kHz and 64 kbit/s
 * and starts it. startRecording starts the base drain thread and then this class's audio thread.
 * The audio thread reads one frame of PCM at a time, queues it as codec input with a timestamp
 * counted from samples, and calls frameAvailableSoon so the drain thread pulls output. On stop,
 * the drain thread calls signalEndOfInput, which waits for the audio thread and then queues the
 * end-of-stream buffer.
 */
package com.mibevo.camandchat.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.mibevo.camandchat.util.DLog;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 마이크 소리를 AAC 로 인코딩한다. 녹음 스레드가 AudioRecord 에서 읽은 PCM 을 인코더에 넣는다.
 */
public class MediaAudioEncoder extends MediaEncoder {
    private static final String DEBUG_TAG = "##MediaAudioEncoder";

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    // AAC 한 프레임의 샘플 수, 16bit mono
    private static final int SAMPLES_PER_FRAME = 1024;
    /**
     * Sets the AudioRecord buffer: 1024 samples × 2 bytes × 25 = 51200 bytes, about 0.58 s of
     * 16-bit mono at 44100 Hz, unless the device minimum is larger.
     */
    private static final int FRAMES_PER_BUFFER = 25;

    private Thread mAudioThread;
    /**
     * Timestamp of the last queued input; signalEndOfInput reuses it for the end-of-stream buffer.
     */
    private long mPresentationTimeUs = 0;

    public MediaAudioEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    void prepare() throws IOException {
        final MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);

        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        if (mListener != null) {
            mListener.onPrepared(this);
        }
    }

    @Override
    void startRecording() {
        // Must run first: it sets mIsCapturing and clears the stop request, otherwise
        // frameAvailableSoon from the audio thread would return false.
        super.startRecording();
        mAudioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "AudioThread");
        mAudioThread.start();
    }

    private void record() {
        final int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final int bufferSize = Math.max(minBufferSize, SAMPLES_PER_FRAME * 2 * FRAMES_PER_BUFFER);
        final AudioRecord audioRecord;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        } catch (RuntimeException e) {
            // If the recorder cannot be created, the audio thread ends without queuing any input,
            // while the drain thread keeps running until stop is requested.
            DLog.e(DEBUG_TAG, "AudioRecord : " + e);
            return;
        }
        try {
            // An uninitialised recorder returns at once, but the finally block still releases it.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) return;
            audioRecord.startRecording();
            // Holds exactly one AAC frame of 16-bit samples, 2048 bytes.
            final ByteBuffer buf = ByteBuffer.allocateDirect(SAMPLES_PER_FRAME * 2);
            long startUs = System.nanoTime() / 1000;
            long samples = 0;
            while (!isStopRequested()) {
                buf.clear();
                final int readBytes = audioRecord.read(buf, SAMPLES_PER_FRAME * 2);
                if (readBytes > 0) {
                    // 시간은 읽은 샘플 수로 센다
                    encode(buf, readBytes, startUs + samples * 1000000L / SAMPLE_RATE);
                    // Two bytes per 16-bit mono sample. The count grows even when encode drops the
                    // chunk, so a dropped chunk leaves a gap in the timestamps.
                    samples += readBytes / 2;
                    frameAvailableSoon();
                }
            }
            audioRecord.stop();
        } finally {
            audioRecord.release();
        }
    }

    private void encode(ByteBuffer buffer, int length, long presentationTimeUs) {
        final int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
        // If no input buffer frees up within 10 ms, the chunk is dropped.
        if (index < 0) return;
        final ByteBuffer input = mMediaCodec.getInputBuffer(index);
        input.clear();
        buffer.position(0);
        buffer.limit(length);
        input.put(buffer);
        mPresentationTimeUs = presentationTimeUs;
        mMediaCodec.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
    }

    @Override
    protected void signalEndOfInput() {
        // 녹음 스레드가 끝난 뒤에 EOS 를 넣는다
        if (mAudioThread != null) {
            try {
                // By the time this runs, isStopRequested is already true, so the audio loop ends
                // after its current read and the recorder is stopped and released.
                mAudioThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mAudioThread = null;
        }
        final int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
        if (index >= 0) {
            // If no input buffer is free, end-of-stream is not queued, and the drain that follows
            // gives up after its wait limit.
            mMediaCodec.queueInputBuffer(index, 0, 0, mPresentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }
}
