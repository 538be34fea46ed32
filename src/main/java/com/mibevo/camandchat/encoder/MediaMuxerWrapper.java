/*
 * Owns one MediaMuxer writing MPEG-4 into a timestamp-named file under the public Movies/camchat
 * folder. Encoders register through their constructors and then go through prepare, startRecording
 * and stopRecording together. Each encoder thread adds its track and calls start. The muxer starts
 * only when the number of start calls equals the number of registered encoders, and samples
 * written before that are dropped. The stop calls are counted the same way, and the muxer is
 * stopped and released once. All methods that encoder threads call are synchronized on this
 * object.
 */
package com.mibevo.camandchat.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;

import com.mibevo.camandchat.util.DLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * 영상 인코더와 음성 인코더의 출력을 한 파일 (Movies/camchat/yyyyMMddHHmmss + ext) 에 담는다.
 * 모든 인코더가 트랙을 더한 뒤에 muxer 를 시작하고, 그 전의 출력은 버린다.
 * 인코더가 모두 끝나면 muxer 를 닫는다.
 */
public class MediaMuxerWrapper {
    private static final String DEBUG_TAG = "##MediaMuxerWrapper";
    private static final String DIR_NAME = "camchat";

    private final String mOutputPath;
    private final MediaMuxer mMediaMuxer;
    private MediaEncoder mVideoEncoder;
    private MediaEncoder mAudioEncoder;
    private int mEncoderCount = 0;
    private int mStartedCount = 0;
    private int mStoppedCount = 0;
    private boolean mIsStarted = false;
    private boolean mReleased = false;

    public MediaMuxerWrapper(String ext) throws IOException {
        final File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), DIR_NAME);
        // The result of mkdirs is not checked; canWrite below decides whether the folder can be
        // used.
        dir.mkdirs();
        if (!dir.canWrite()) {
            throw new IOException("This app has no permission of writing external storage");
        }
        // Example: with ext ".mp4" the file is Movies/camchat/ plus 14 digits plus ".mp4"; the
        // container is MPEG-4 whatever ext says.
        mOutputPath = new File(dir, getDateTimeString() + ext).toString();
        mMediaMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    public String getOutputPath() {
        return mOutputPath;
    }

    public void prepare() throws IOException {
        // Video is prepared before audio, so a failing video codec throws before the audio codec
        // is created.
        if (mVideoEncoder != null) mVideoEncoder.prepare();
        if (mAudioEncoder != null) mAudioEncoder.prepare();
    }

    public void startRecording() {
        if (mVideoEncoder != null) mVideoEncoder.startRecording();
        if (mAudioEncoder != null) mAudioEncoder.startRecording();
    }

    public void stopRecording() {
        if (mVideoEncoder != null) mVideoEncoder.stopRecording();
        if (mAudioEncoder != null) mAudioEncoder.stopRecording();
        // Dropping the references makes a second stopRecording do nothing; the encoders finish on
        // their own threads.
        mVideoEncoder = null;
        mAudioEncoder = null;
    }

    void addEncoder(MediaEncoder encoder) {
        if (encoder instanceof MediaVideoEncoder) {
            if (mVideoEncoder != null) throw new IllegalArgumentException("Video encoder already added.");
            mVideoEncoder = encoder;
        } else if (encoder instanceof MediaAudioEncoder) {
            if (mAudioEncoder != null) throw new IllegalArgumentException("Audio encoder already added.");
            mAudioEncoder = encoder;
        } else {
            throw new IllegalArgumentException("unsupported encoder");
        }
        // Example: after the video and audio encoders are both added this is 2, so start and stop
        // each need two calls.
        mEncoderCount = (mVideoEncoder != null ? 1 : 0) + (mAudioEncoder != null ? 1 : 0);
    }

    synchronized int addTrack(MediaFormat format) {
        // MediaMuxer takes tracks only before it starts, so every addTrack must come before the
        // last encoder's start.
        if (mIsStarted) throw new IllegalStateException("muxer already started");
        return mMediaMuxer.addTrack(format);
    }

    // 트랙을 더한 인코더가 부른다. 마지막 인코더가 부르면 muxer 가 시작된다.
    synchronized void start() {
        mStartedCount++;
        // Example with two encoders: the first call makes the count 1 and only waits; the second
        // makes it 2 and starts the muxer.
        if (mStartedCount == mEncoderCount && !mReleased) {
            mMediaMuxer.start();
            mIsStarted = true;
            DLog.d(DEBUG_TAG, "muxer started");
        }
    }

    // 인코더가 끝날 때마다 부른다. 모든 인코더가 끝나면 muxer 를 닫는다.
    synchronized void stop() {
        mStoppedCount++;
        // Finalising happens once: only the last encoder's stop gets past this, and mReleased
        // blocks any later call.
        if (mStoppedCount < mEncoderCount || mReleased) return;
        mReleased = true;
        try {
            // Stop only if the muxer was started; otherwise it is only released.
            if (mIsStarted) mMediaMuxer.stop();
        } catch (IllegalStateException e) {
            DLog.e(DEBUG_TAG, "stop : " + e);
        }
        mMediaMuxer.release();
        mIsStarted = false;
    }

    synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        // Samples arriving before every track is in are dropped here.
        if (mIsStarted) mMediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
    }

    private static String getDateTimeString() {
        final GregorianCalendar now = new GregorianCalendar();
        // Locale.KOREA fixes the digits and calendar used in the file name.
        final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA);
        return dateTimeFormat.format(now.getTime());
    }
}
