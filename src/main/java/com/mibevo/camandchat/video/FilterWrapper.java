/*
 * Renders a camera texture through a replaceable GPUImage filter and up to three sticker filters
 * into an offscreen texture, and returns that texture's id. init creates the texture and
 * framebuffer on the current GL context and must run before filter. filter then sizes every filter
 * and the texture to the frame, binds the framebuffer, and draws the main filter followed by each
 * non-null sticker in order. updateFilter and the updateSticker overloads swap filters between
 * frames, creating and initializing the replacements before destroying the old ones. When the main
 * filter is a bulge distortion, filter moves its center to the face position held in the FaceVo
 * singleton, and dispose frees the GL objects and all filters.
 */
package com.mibevo.camandchat.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.mibevo.camandchat.video.filter.sticker.StickerFilter;
import com.mibevo.camandchat.video.vo.FaceVo;
import com.mibevo.camandchat.video.vo.WebRTCContextVo;

import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageBulgeDistortionFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilterGroup;

import org.webrtc.GlUtil;

public class FilterWrapper {
    private final static String DEBUG_TAG = "##FilterWrapper";

    private Context mContext;
    private GPUImageFilter originalFilter;
    private StickerFilter stickerFilter1;
    private StickerFilter stickerFilter2;
    private StickerFilter stickerFilter3;

    /**
     * Four clip-space corners that cover the whole viewport; FULL_RECTANGLE_TEX_BUF pairs each one
     * with the matching texture corner in the same order, so every draw maps the full input
     * texture onto the full output.
     */
    private static final FloatBuffer FULL_RECTANGLE_BUF = GlUtil.createFloatBuffer(new float[] {-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f});
    private static final FloatBuffer FULL_RECTANGLE_TEX_BUF = GlUtil.createFloatBuffer(new float[] {0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f});

    /**
     * Both ids stay -1 until init creates them; textureId is the output texture attached to the
     * framebuffer bufferId.
     */
    private int textureId = -1;
    private int bufferId = -1;

    /**
     * Size of the storage currently allocated for textureId; starting at 0 means the first valid
     * frame always differs and so triggers allocation.
     */
    private int width = 0;
    private int height = 0;

    /**
     * Set only when the filter given to updateFilter is exactly a bulge distortion filter, so that
     * filter can still reach it after it is wrapped in a group and move its center.
     */
    private GPUImageBulgeDistortionFilter bulgeFilter = null;

    public FilterWrapper(GPUImageFilter filter, Context context) {
        mContext = context;
        originalFilter = filter;
        stickerFilter1 = null;
        stickerFilter2 = null;
        stickerFilter3 = null;
    }

    /**
     * Needs a current GL context on the calling thread. The texture gets no storage here;
     * resizeTextureIfNeeded allocates it on the first frame.
     */
    public void init() {
        originalFilter.onInit();
        textureId = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
        int[] fbArray = new int[1];
        GLES20.glGenFramebuffers(1, fbArray, 0);

        bufferId = fbArray[0];
    }

    /**
     * Reallocates only when the size changes: a 640x480 frame after a 640x480 frame does nothing,
     * while a following 480x640 frame reallocates and reattaches. A zero width or height throws
     * before any state changes.
     */
    private void resizeTextureIfNeeded(int width, int height) {
        if (width == 0 || height == 0) {
            throw new IllegalArgumentException("invalid size of texture");
        }

        if (this.width != width || this.height != height) {
            this.width = width;
            this.height = height;
            resetTexture(width, height);
            attachTextureToFramebuffer();

            GlUtil.checkNoGLES2Error("FilterWrapper.resizeTextureIfNeeded");
        }
    }

    /**
     * Leaves framebuffer 0 bound on both the success and the failure path, so a failed check does
     * not leave the offscreen target active.
     */
    private void attachTextureToFramebuffer() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);

        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            throw new IllegalStateException("Framebuffer not complete, status: " + status);
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    private void resetTexture(int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // A null pixel pointer only allocates RGBA storage of the new size without uploading any
        // pixels.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Wraps newFilter in a fresh group that becomes the main filter. The class test is exact, so a
     * subclass of the bulge filter gets no face tracking. The previous filter is destroyed only
     * after the replacement is assigned, then the group is initialized and sized; filter resizes
     * it again on every frame anyway.
     */
    public void updateFilter(GPUImageFilter newFilter, int width, int height) {
        GPUImageFilter oldFilter = this.originalFilter;
        GPUImageFilterGroup group = new GPUImageFilterGroup();
        group.addFilter(newFilter);
        if (newFilter.getClass() == GPUImageBulgeDistortionFilter.class) {
            this.bulgeFilter = (GPUImageBulgeDistortionFilter)newFilter;
        } else {
            this.bulgeFilter = null;
        }

        this.originalFilter = group;
        if (oldFilter != null) {
            oldFilter.destroy();
        }

        originalFilter.onInit();
        originalFilter.onOutputSizeChanged(width, height);
    }

    /**
     * Destroys and clears all three sticker slots; a second call finds them null and does nothing.
     */
    public void removeSticker() {
        if (this.stickerFilter1 != null) {
            this.stickerFilter1.destroy();
        }
        if (this.stickerFilter2 != null) {
            this.stickerFilter2.destroy();
        }
        if (this.stickerFilter3 != null) {
            this.stickerFilter3.destroy();
        }
        this.stickerFilter1 = null;
        this.stickerFilter2 = null;
        this.stickerFilter3 = null;
    }
    /**
     * Replaces the stickers with a single one and clears slots two and three. bmpfile goes to
     * getIdentifier with no default type, so it must include its resource type, for example
     * drawable/name. The new sticker is built and given its image before the old one is destroyed.
     */
    public void updateSticker(int width, int height, String bmpfile, String shader, String vertex) {
        GPUImageFilter oldFilter1 = this.stickerFilter1;
        this.stickerFilter1 = new StickerFilter(mContext, vertex);
        this.stickerFilter1.onInit();
        Bitmap bmp1 = BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources().getIdentifier(bmpfile, null, mContext.getPackageName()));
        this.stickerFilter1.setImage(shader, bmp1);

        if (oldFilter1 != null) {
            oldFilter1.destroy();
        }
        stickerFilter1.onOutputSizeChanged(width, height);

        if (this.stickerFilter2 != null) {
            this.stickerFilter2.destroy();
        }
        if (this.stickerFilter3 != null) {
            this.stickerFilter3.destroy();
        }
        this.stickerFilter2 = null;
        this.stickerFilter3 = null;
    }

    /**
     * Two-sticker form: both new stickers are built, initialized and given images before the
     * previous first two are destroyed, and slot three is cleared.
     */
    public void updateSticker(int width, int height, String bmpfile1, String bmpfile2, String shader1, String shader2, String vertex1, String vertex2) {
        GPUImageFilter oldFilter1 = this.stickerFilter1;
        GPUImageFilter oldFilter2 = this.stickerFilter2;

        this.stickerFilter1 = new StickerFilter(mContext, vertex1);
        this.stickerFilter1.onInit();
        Bitmap bmp1 = BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources().getIdentifier(bmpfile1, null, mContext.getPackageName()));
        this.stickerFilter2 = new StickerFilter(mContext, vertex2);
        this.stickerFilter2.onInit();
        Bitmap bmp2 = BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources().getIdentifier(bmpfile2, null, mContext.getPackageName()));
        this.stickerFilter1.setImage(shader1, bmp1);
        this.stickerFilter2.setImage(shader2, bmp2);

        if (oldFilter1 != null) {
            oldFilter1.destroy();
        }

        if (oldFilter2 != null) {
            oldFilter2.destroy();
        }

        stickerFilter1.onOutputSizeChanged(width, height);
        stickerFilter2.onOutputSizeChanged(width, height);

        if (this.stickerFilter3 != null) {
            this.stickerFilter3.destroy();
        }
        this.stickerFilter3 = null;
    }

    /**
     * Three-sticker form: all three slots are rebuilt, the old filters are destroyed only after
     * the new ones exist, and then each one is sized.
     */
    public void updateSticker(int width, int height, String bmpfile1, String bmpfile2, String bmpfile3, String shader1, String shader2, String shader3, String vertex1, String vertex2, String vertex3) {
        GPUImageFilter oldFilter1 = this.stickerFilter1;
        GPUImageFilter oldFilter2 = this.stickerFilter2;
        GPUImageFilter oldFilter3 = this.stickerFilter3;

        this.stickerFilter1 = new StickerFilter(mContext, vertex1);
        this.stickerFilter1.onInit();
        Bitmap bmp1 = BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources().getIdentifier(bmpfile1, null, mContext.getPackageName()));
        this.stickerFilter2 = new StickerFilter(mContext, vertex2);
        this.stickerFilter2.onInit();
        Bitmap bmp2 = BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources().getIdentifier(bmpfile2, null, mContext.getPackageName()));
        this.stickerFilter3 = new StickerFilter(mContext, vertex3);
        this.stickerFilter3.onInit();
        Bitmap bmp3 = BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources().getIdentifier(bmpfile3, null, mContext.getPackageName()));
        this.stickerFilter1.setImage(shader1, bmp1);
        this.stickerFilter2.setImage(shader2, bmp2);
        this.stickerFilter3.setImage(shader3, bmp3);

        if (oldFilter1 != null) {
            oldFilter1.destroy();
        }

        if (oldFilter2 != null) {
            oldFilter2.destroy();
        }

        if (oldFilter3 != null) {
            oldFilter3.destroy();
        }
        stickerFilter1.onOutputSizeChanged(width, height);
        stickerFilter2.onOutputSizeChanged(width, height);
        stickerFilter3.onOutputSizeChanged(width, height);
    }

    /**
     * The textureId parameter is the input and shadows the field; the returned value is
     * this.textureId, the offscreen output. Every filter is resized to the frame on each call, so
     * a size change needs no separate notification.
     */
    public int filter(WebRTCContextVo ctxVo, int textureId) {
        WebRTCContextVo.FrameInfo frameInfo = ctxVo.getFrameInfo();
        originalFilter.onOutputSizeChanged(frameInfo.getWidth(), frameInfo.getHeight());

        if (stickerFilter1 != null) {
            stickerFilter1.onOutputSizeChanged(frameInfo.getWidth(), frameInfo.getHeight());
        }

        if (stickerFilter2 != null) {
            stickerFilter2.onOutputSizeChanged(frameInfo.getWidth(), frameInfo.getHeight());
        }

        if (stickerFilter3 != null) {
            stickerFilter3.onOutputSizeChanged(frameInfo.getWidth(), frameInfo.getHeight());
        }

        resizeTextureIfNeeded(frameInfo.getWidth(), frameInfo.getHeight());

        // The output texture is reattached on every frame, and the viewport must match its
        // allocated size, so this block must follow resizeTextureIfNeeded.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, bufferId);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.textureId, 0);
        GLES20.glViewport(0, 0, this.width, this.height);

        if (bulgeFilter != null) {
            float centerX = FaceVo.getInstance().getCenterX();
            float centerY = FaceVo.getInstance().getCenterY();

            // Moves the face center from FaceVo into the 0..1 range by swapping the axes and
            // flipping one of them. With centerX 240, centerY 320, width 640 and height 480, the
            // center becomes (1 - 320/640, 240/480) = (0.5, 0.5). Here width and height are the
            // fields just set by resizeTextureIfNeeded.
            PointF center = new PointF((float)1.0 - (centerY/width), centerX/height);
            bulgeFilter.setCenter(center);
        }

        // The main filter and every sticker all sample the same input texture and draw into the
        // same bound framebuffer one after another, with the main filter first.
        originalFilter.onDraw(textureId, FULL_RECTANGLE_BUF, FULL_RECTANGLE_TEX_BUF);

        if (stickerFilter1 != null) {
            stickerFilter1.onDraw(textureId, FULL_RECTANGLE_BUF, FULL_RECTANGLE_TEX_BUF);
        }

        if (stickerFilter2 != null) {
            stickerFilter2.onDraw(textureId, FULL_RECTANGLE_BUF, FULL_RECTANGLE_TEX_BUF);
        }

        if (stickerFilter3 != null) {
            stickerFilter3.onDraw(textureId, FULL_RECTANGLE_BUF, FULL_RECTANGLE_TEX_BUF);
        }

        // Submits the queued draws before the framebuffer is unbound and the texture id is handed
        // back; framebuffer 0 is restored for the caller.
        GLES20.glFlush();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        return this.textureId;
    }

    /**
     * Frees the GL objects created by init and destroys the main filter and any stickers; this
     * must run on the same GL context.
     */
    public void dispose() {
        GLES20.glDeleteTextures(1, new int[]{this.textureId}, 0);
        GLES20.glDeleteFramebuffers(1, new int[]{this.bufferId}, 0);
        if (originalFilter != null) {
            originalFilter.destroy();
        }
        removeSticker();
    }
}
