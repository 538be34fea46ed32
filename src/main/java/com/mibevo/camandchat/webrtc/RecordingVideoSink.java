/*
 * The caller's thread only converts each frame to I420 and posts it to the sink's own
 * HandlerThread. All encoder and muxer state is touched only on that thread. encodeFrame
 * configures the encoder from the first frame, copies pixels in through fillInput and copyPlane,
 * and then calls drain. drain adds the track and starts the muxer when the output format arrives,
 * then writes samples. release posts finish behind any frames already queued and blocks until it
 * has run.
 */
package com.mibevo.camandchat.webrtc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;

import com.mibevo.camandchat.util.DLog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

import org.webrtc.EglBase;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * 녹화용 VideoSink: 받은 프레임을 H.264 로 인코딩해 주어진 경로에 영상 트랙만 있는 mp4 로 쓴다.
 * 프레임은 자체 스레드에서 인코딩한다 (버퍼는 retain 해서 넘긴다). release() 는 남은 프레임까지 쓰고 파일을 닫는다.
 * 프레임은 I420 바이트 버퍼로 받으므로 EGL 컨텍스트는 쓰지 않는다.
 */
public class RecordingVideoSink implements VideoSink {
    private static final String DEBUG_TAG = "##RecordingVideoSink";

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 30;
    private static final int I_FRAME_INTERVAL = 1;
    private static final long TIMEOUT_US = 10000;

    private final HandlerThread thread;
    private final Handler handler;
    private final MediaMuxer muxer;
    private final MediaCodec encoder;
    private final int colorFormat;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private boolean encoderStarted = false;
    private boolean muxerStarted = false;
    private boolean released = false;
    private int trackIndex = -1;
    private int width;
    private int height;
    private int rotation;
    private long firstTimestampNs = -1;
    private long lastPresentationUs = 0;

    public RecordingVideoSink(String outputPath, EglBase.Context sharedContext) throws IOException {
        MediaCodecInfo codecInfo = null;
        int format = 0;
        // Takes the first encoder in list order that accepts AVC with I420 or NV12 input; format
        // is overwritten for each codec, so colorFormat matches the codec that was picked.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            format = info.isEncoder() ? selectColorFormat(info) : 0;
            if (format != 0) {
                codecInfo = info;
                break;
            }
        }
        if (codecInfo == null) {
            throw new IOException("no " + MIME_TYPE + " encoder with byte buffer input");
        }
        colorFormat = format;
        encoder = MediaCodec.createByCodecName(codecInfo.getName());
        muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        thread = new HandlerThread(DEBUG_TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    // I420 (planar) 또는 NV12 (semi-planar) 입력을 받는 인코더만 쓴다
    private static int selectColorFormat(MediaCodecInfo info) {
        for (String type : info.getSupportedTypes()) {
            if (!type.equalsIgnoreCase(MIME_TYPE)) continue;
            for (int format : info.getCapabilitiesForType(type).colorFormats) {
                if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                        || format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                    return format;
                }
            }
        }
        return 0;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // toI420 gives a buffer this sink must release: the task's finally releases it on the
        // encoder thread, or the branch below releases it when the post fails.
        final VideoFrame.I420Buffer buffer = frame.getBuffer().toI420();
        final int frameRotation = frame.getRotation();
        final long timestampNs = frame.getTimestampNs();
        boolean posted = handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    encodeFrame(buffer, frameRotation, timestampNs);
                } catch (RuntimeException e) {
                    DLog.e(DEBUG_TAG, "encodeFrame : " + e);
                } finally {
                    buffer.release();
                }
            }
        });
        // post returns false once the thread's looper has quit after release, so the frame is
        // dropped here.
        if (!posted) {
            buffer.release();
        }
    }

    private void encodeFrame(VideoFrame.I420Buffer buffer, int frameRotation, long timestampNs) {
        // Frames still queued when finish has run are skipped; run's finally still releases their
        // buffers.
        if (released) return;
        if (!encoderStarted) {
            // 크기와 회전은 첫 프레임을 따른다
            width = buffer.getWidth();
            height = buffer.getHeight();
            rotation = frameRotation;
            firstTimestampNs = timestampNs;
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
            // Four bits per pixel per second, for example 640x480 gives 1,228,800 bps.
            format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            encoderStarted = true;
        }
        // Frames whose size differs from the first one are dropped, because the encoder stays
        // configured for the first size.
        if (buffer.getWidth() != width || buffer.getHeight() != height) return;

        // If no input buffer frees up within 10 ms the frame is lost, but drain still runs so
        // output keeps flowing.
        int index = encoder.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer input = encoder.getInputBuffer(index);
            input.clear();
            fillInput(input, buffer);
            // Times are microseconds since the first frame, for example 1,033,333,333 ns minus
            // 1,000,000,000 ns gives 33,333 µs; max keeps them from going backwards, and an
            // earlier frame reuses the last time.
            lastPresentationUs = Math.max(lastPresentationUs, (timestampNs - firstTimestampNs) / 1000);
            encoder.queueInputBuffer(index, 0, input.position(), lastPresentationUs, 0);
        }
        drain(false);
    }

    // 인코더 입력: Y 평면 다음에 U, V 평면 (planar) 또는 UV 를 번갈아 (semi-planar)
    private void fillInput(ByteBuffer input, VideoFrame.I420Buffer buffer) {
        // Chroma planes are half size rounded up, for example a width of 641 gives 321.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        copyPlane(input, buffer.getDataY(), buffer.getStrideY(), width, height);
        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
            copyPlane(input, buffer.getDataU(), buffer.getStrideU(), chromaWidth, chromaHeight);
            copyPlane(input, buffer.getDataV(), buffer.getStrideV(), chromaWidth, chromaHeight);
        } else {
            ByteBuffer u = buffer.getDataU();
            ByteBuffer v = buffer.getDataV();
            // NV12 stores one U byte then one V byte per chroma sample, so the two I420 planes are
            // read row by row using their own strides.
            for (int row = 0; row < chromaHeight; row++) {
                for (int col = 0; col < chromaWidth; col++) {
                    input.put(u.get(row * buffer.getStrideU() + col));
                    input.put(v.get(row * buffer.getStrideV() + col));
                }
            }
        }
    }

    private static void copyPlane(ByteBuffer input, ByteBuffer plane, int stride, int planeWidth, int planeHeight) {
        for (int row = 0; row < planeHeight; row++) {
            // A duplicate keeps the plane's own position and limit untouched; each row copies
            // planeWidth bytes and skips the stride padding.
            ByteBuffer line = plane.duplicate();
            line.limit(row * stride + planeWidth);
            line.position(row * stride);
            input.put(line);
        }
    }

    /**
     * 인코더 출력을 muxer 로 옮긴다. endOfStream 이면 EOS 가 나올 때까지 (조금씩 기다리며) 옮긴다.
     */
    private void drain(boolean endOfStream) {
        int tries = 0;
        while (true) {
            // While frames are flowing the call does not block; at end of stream each try waits 10
            // ms.
            int index = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // At end of stream, drain gives up on the 101st empty try, about one second, if
                // EOS never appears.
                if (!endOfStream || ++tries > 100) break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format arrives before the first encoded data; the muxer has to be
                // started before it can take samples, and muxerStarted guards the writes below.
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.setOrientationHint(rotation);
                muxer.start();
                muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer output = encoder.getOutputBuffer(index);
                // 코덱 설정 (SPS/PPS) 은 출력 포맷에 이미 들어 있다
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // Setting the size to zero keeps the config buffer from being written as a
                    // sample.
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size > 0 && muxerStarted) {
                    output.position(bufferInfo.offset);
                    output.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, output, bufferInfo);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
        }
    }

    /**
     * 이미 받은 프레임을 모두 쓰고 인코더와 muxer 를 닫는다. 그 뒤의 프레임은 버린다.
     */
    public void release() {
        final CountDownLatch done = new CountDownLatch(1);
        // Handler runs messages in order, so finish runs only after every frame posted before this
        // call.
        boolean posted = handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    finish();
                } finally {
                    done.countDown();
                }
            }
        });
        // The post fails when the thread has already quit, as on a second release, so there is
        // nothing to wait for.
        if (!posted) return;
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Quitting only after finish means frames posted meanwhile are still handled, and they are
        // dropped by the released check.
        thread.quitSafely();
    }

    private void finish() {
        if (released) return;
        // Set first, so a second finish or later frames do nothing even if the steps below throw.
        released = true;
        try {
            if (encoderStarted) {
                // End of stream is signalled by an empty input buffer; if none frees up within 10
                // ms, no EOS is queued and drain ends through its try limit.
                int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                if (index >= 0) {
                    encoder.queueInputBuffer(index, 0, 0, lastPresentationUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }
                drain(true);
                encoder.stop();
            }
            if (muxerStarted) {
                muxer.stop();
            }
        } catch (RuntimeException e) {
            DLog.e(DEBUG_TAG, "finish : " + e);
        } finally {
            // Both are released even when stopping throws, so the codec and the file are let go in
            // every case.
            encoder.release();
            muxer.release();
        }
    }
}
