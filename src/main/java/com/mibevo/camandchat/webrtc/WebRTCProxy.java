/*
 * Applies GPU shader filters and stickers to camera frames before they are sent. After init
 * prepares a YUV reader, a YUV dumper, the FilterWrapper and a 640x480 face detector,
 * processByteBufferFrame handles each frame with direct planes: it feeds the face detector,
 * applies any pending filter or sticker change, reads the frame into an int handle, filters it and
 * dumps it back to an I420 buffer. Setters running on other threads only record pending changes
 * under the object lock, and the frame thread consumes them. dispose runs cleanup on the handler
 * thread of the helper given to init.
 */
package com.mibevo.camandchat.webrtc;

import android.content.Context;
import android.os.Handler;

import com.mibevo.camandchat.video.FilterWrapper;
import com.mibevo.camandchat.video.face.FaceDetectHelper;
import com.mibevo.camandchat.video.format.YuvByteBufferDumper;
import com.mibevo.camandchat.video.format.YuvByteBufferReader;
import com.mibevo.camandchat.video.vo.WebRTCContextVo;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

import org.webrtc.GlUtil;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;

public class WebRTCProxy {
    private static final String DEBUG_TAG = "##WebRTCProxy";

    // 화면 소스의 컨트롤
    private SurfaceTextureHelper helper;
    private YuvByteBufferReader yuvBytesReader;
    private YuvByteBufferDumper yuvBytesDumper;
    // 1~3: 해당 개수의 스티커 등록, 100: 스티커 제거
    private int mStickerCnt = 0;
    private GPUImageFilter mShaderGroup;
    private String mResources1;
    private String mResources2;
    private String mResources3;
    private String mType1;
    private String mType2;
    private String mType3;
    private String mParam1;
    private String mParam2;
    private String mParam3;
    /**
     * Refreshed with each frame's size, rotation and timestamp before being passed to the filter.
     */
    private WebRTCContextVo context = new WebRTCContextVo();

    private FilterWrapper filterWrapper;
    private FaceDetectHelper mFaceDetectHelper;
    private Context mContext;

    public WebRTCProxy(Context context) {
        // Starts with a plain GPUImageFilter; its resources are only created in init.
        filterWrapper = new FilterWrapper(new GPUImageFilter(), context);
        this.mContext = context;
    }

    /**
     * The final check throws if any of the preceding setup left a GL error pending.
     */
    public void init(SurfaceTextureHelper helper) {
        this.helper = helper;
        yuvBytesReader = new YuvByteBufferReader();
        yuvBytesReader.init();
        yuvBytesDumper = new YuvByteBufferDumper();
        yuvBytesDumper.init();

        filterWrapper.init();

        mFaceDetectHelper = new FaceDetectHelper(mContext, 640, 480);
        mFaceDetectHelper.onStartDetect();
        GlUtil.checkNoGLES2Error("RTCVideoEffector.init");
    }

    public VideoFrame.I420Buffer processByteBufferFrame(VideoFrame.I420Buffer frame, int rot, long timestampNs) {
        // Buffers whose planes are not all direct are returned unchanged. Width, height and the
        // three strides are kept so that dump produces a buffer with the input's layout.
        if (frame.getDataY().isDirect() && frame.getDataU().isDirect() && frame.getDataV().isDirect()) {
            // 필터 작업 state
            int width = frame.getWidth();
            int height = frame.getHeight();
            int strideY = frame.getStrideY();
            int strideU = frame.getStrideU();
            int strideV = frame.getStrideV();

            mFaceDetectHelper.onReceiveFrameData(frame);

            context.updateFrameInfo(width, height, rot, timestampNs);

            //-----------------------------------------
            // 1. Shader filter를 변화
            synchronized (this) {
                if (mShaderGroup != null) {
                    filterWrapper.updateFilter(mShaderGroup, width, height);
                    mShaderGroup = null;
                }
                //-----------------------------------------
                // 2. Sticker의 이벤트
                if (mStickerCnt == 100) {
                    filterWrapper.removeSticker();
                    mStickerCnt = 0;
                }
                if (mStickerCnt == 1) {
                    filterWrapper.updateSticker(width, height, mResources1, mType1, mParam1);
                    mStickerCnt = 0;
                }
                if (mStickerCnt == 2) {
                    filterWrapper.updateSticker(width, height, mResources1, mResources2,
                            mType1, mType2,
                            mParam1, mParam2);
                    mStickerCnt = 0;
                }
                if (mStickerCnt == 3) {
                    filterWrapper.updateSticker(width, height, mResources1, mResources2, mResources3,
                            mType1, mType2, mType3,
                            mParam1, mParam2, mParam3);
                    mStickerCnt = 0;
                }
            }

            //------------------------------------------
            // 원본 읽어 오고
            int inputFrameBuffer = yuvBytesReader.read(frame);
            //-------------------------------------------
            // 필터 처리
            inputFrameBuffer = filterWrapper.filter(context, inputFrameBuffer);
            //-------------------------------------------
            // 버퍼에 저장하고
            return yuvBytesDumper.dump(inputFrameBuffer, width, height, strideY, strideU, strideV);
        }
        return frame;
    }

    public void dispose() {
        // A no-op when init never ran; otherwise it blocks until disposeInternal has run on the
        // helper's thread, ahead of any queued work.
        if(helper == null) return;

        final Handler handler = helper.getHandler();
        ThreadUtils.invokeAtFrontUninterruptibly(handler, new Runnable() {
            @Override
            public void run() {
                disposeInternal();
            }
        });
    }

    private void disposeInternal() {
        if(filterWrapper != null) {
            filterWrapper.dispose();
        }
        yuvBytesReader.dispose();
        yuvBytesDumper.dispose();
        mFaceDetectHelper.onStopDetect();
    }

    // 필터 변화를 신설
    public synchronized void updateFilter(final GPUImageFilter newFilter) {
        this.mShaderGroup = newFilter;
    }

    // 스티커 제거
    public synchronized void removeSticker() {
        mStickerCnt = 100;
    }

    // 스티커 한개에 대한 셋팅
    public synchronized void updateSticker(String resources1, String type1, String parameter1) {
        mStickerCnt = 1;
        this.mResources1 = resources1;
        this.mResources2 = null;
        this.mResources3 = null;
        this.mType1 = type1;
        this.mType2 = "";
        this.mType3 = "";
        this.mParam1 = parameter1;
        this.mParam2 = "";
        this.mParam3 = "";
    }

    public synchronized void updateSticker(String resources1, String resources2, String type1, String type2, String parameter1, String parameter2) {
        mStickerCnt = 2;
        this.mResources1 = resources1;
        this.mResources2 = resources2;
        this.mResources3 = null;
        this.mType1 = type1;
        this.mType2 = type2;
        this.mType3 = "";
        this.mParam1 = parameter1;
        this.mParam2 = parameter2;
        this.mParam3 = "";
    }

    public synchronized void updateSticker(String resources1, String resources2, String resources3,
                              String type1, String type2, String type3,
                              String parameter1, String parameter2, String parameter3) {
        mStickerCnt = 3;
        this.mResources1 = resources1;
        this.mResources2 = resources2;
        this.mResources3 = resources3;
        this.mType1 = type1;
        this.mType2 = type2;
        this.mType3 = type3;
        this.mParam1 = parameter1;
        this.mParam2 = parameter2;
        this.mParam3 = parameter3;
    }
}
