/*
 * Feeds camera frames to an H.264 encoder through an input Surface instead of byte buffers.
 * prepare sizes the bit rate from the frame size, creates the Surface between configure and start,
 * and reports onPrepared. The base class drains output to the muxer. End of input is signalled on
 * the Surface, and release frees the Surface after the codec has been shut down.
 */
package com.mibevo.camandchat.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

/**
 * H.264 영상 인코더. 입력은 Surface 로 받는다: CameraGLView 가 카메라 화면을 이 Surface 에 그리고
 * 그릴 때마다 frameAvailableSoon() 을 부른다.
 */
public class MediaVideoEncoder extends MediaEncoder {
    private static final String DEBUG_TAG = "##MediaVideoEncoder";

    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final int FRAME_RATE = 25;
    /**
     * Bits per pixel per frame. Example: 1280×720 at 25 fps gives 0.25 × 25 × 1280 × 720 =
     * 5,760,000 bit/s.
     */
    private static final float BPP = 0.25f;

    private final int mWidth;
    private final int mHeight;
    private Surface mSurface;

    public MediaVideoEncoder(MediaMuxerWrapper muxer, MediaEncoderListener listener, int width, int height) {
        super(muxer, listener);
        mWidth = width;
        mHeight = height;
    }

    @Override
    void prepare() throws IOException {
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        // Surface colour format tells the codec its input comes from a Surface rather than from
        // queued buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (BPP * FRAME_RATE * mWidth * mHeight));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        // One key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // createInputSurface 는 configure 와 start 사이에만 부를 수 있다
        mSurface = mMediaCodec.createInputSurface();
        mMediaCodec.start();
        if (mListener != null) {
            mListener.onPrepared(this);
        }
    }

    public Surface getInputSurface() {
        return mSurface;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getOutputPath() {
        return mMuxer.getOutputPath();
    }

    @Override
    protected void signalEndOfInput() {
        // A Surface-fed codec has no input buffers to queue, so end-of-stream is signalled on the
        // Surface.
        mMediaCodec.signalEndOfInputStream();
    }

    @Override
    protected void release() {
        // The codec is stopped and released first, then the Surface it was reading from.
        super.release();
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }
}
