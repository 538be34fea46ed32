/*
 * Draws a sticker bitmap as a textured quad over the camera frame, sized, placed and tilted from
 * face data in the shared FaceVo singleton. onInit sets up a fixed 480 by 640 orthographic camera
 * plus the index and UV buffers, and setImage uploads the bitmap as a texture. Each frame,
 * onDrawArraysPre rebuilds the quad and its matrix according to the sticker type. onDraw then
 * draws the quad on top of the frame with alpha blending. All GL calls, including those in
 * setImage, need a current GL context, and onInit must run before drawing.
 */
package com.mibevo.camandchat.video.filter.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.video.vo.FaceVo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class EarNoseStickerFilter extends GPUImageFilter {

	private final static String DEBUG_TAG = "##TestFilter";

	/**
	 * Texture coordinates for the four quad corners, in the same corner order as mVertexBuffer;
	 * fed to inputTextureCoordinate.
	 */
	protected FloatBuffer mUvBuffer;

	/*
	 * -------------------------------------------------------------------------
	 * Shader
	 * -------------------------------------------------------------------------
	 */
	public static final String VERTEX_SHADER= "" +
			"attribute vec4 position;\n" +
			"attribute vec4 inputTextureCoordinate;\n" +
			" \n" +
			"uniform mat4 uMVPMatrix;\n" +
			"varying vec2 textureCoordinate;\n" +
			" \n" +
			"void main()\n" +
			"{\n" +
			"    gl_Position = uMVPMatrix * position;\n" +
			"    textureCoordinate = inputTextureCoordinate.xy;\n" +
			"}";

	/**
	 * Static, so every instance shares it; each onInit reassigns it with the same values.
	 */
	protected static float mUvs[];

	/*
	 * -------------------------------------------------------------------------
	 * draw bitmap
	 * -------------------------------------------------------------------------
	 */
	private Context mContext;

	private FloatBuffer mVertexBuffer;
	private ShortBuffer mDrawListBuffer;

	private int mHandleBitmap;
	/**
	 * Two triangles, (0,1,2) and (0,2,3), cover the quad; the array length 6 is also the index
	 * count given to glDrawElements.
	 */
	private short[] mDrawOrder = { 0, 1, 2, 0, 2, 3 };


	/*
	 * -------------------------------------------------------------------------
	 * Translate bitmap
	 * -------------------------------------------------------------------------
	 */
	private final float[] mMtrxProjection = new float[16];
	private final float[] mMtrxView = new float[16];
	private final float[] mMtrxProjectionAndView = new float[16];

	private float[] mTranslationMatrix = new float[16];
	private float[] mRotationMatrix = new float[16];

	private float[] mMVPMatrix = new float[16];
	private float[] mMVPMatrix2 = new float[16];

	private Bitmap stickerImage;
	private int mtrxhandle = 0;
	private int mWidth = 0;
	private int mHeight = 0;
	private int mTempWidth = 0;
	private int mTempHeight = 0;
	/**
	 * Selects the sizing branch in onDrawArraysPre; a value matching no branch keeps the previous
	 * geometry.
	 */
	private String sizeType = "face";
	private int mAngle = 0;
	private float mTranslateX = 0f;
	private float mTranslateY = 0f;

	/**
	 * GL resources are not created here but in onInit and setImage.
	 */
	public EarNoseStickerFilter(Context context) {
		super(VERTEX_SHADER,NO_FILTER_FRAGMENT_SHADER);
		this.mContext = context;
	}

	@Override
	public void onInit() {
		super.onInit();

		Matrix.setIdentityM(mMtrxProjection, 0);
		Matrix.setIdentityM(mMtrxView, 0);
		Matrix.setIdentityM(mMtrxProjectionAndView, 0);

		// A 480 by 640 volume centred on the origin; onDrawArraysPre subtracts 240 and 320 to move
		// face coordinates from a top-left origin into this centred space.
		Matrix.orthoM(mMtrxProjection, 0, -240f, 240f, -320f, 320f, 0f, 50f);
		// Eye at z=1 looking at the origin with y up, so the z=0 quad lies inside the 0 to 50
		// depth range.
		Matrix.setLookAtM(mMtrxView, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1f, 0.0f);
		Matrix.multiplyMM(mMtrxProjectionAndView, 0, mMtrxProjection, 0,
				mMtrxView, 0);

		mtrxhandle = GLES20.glGetUniformLocation(getProgram(), "uMVPMatrix");

		// mWidth and mHeight are still 0 here, so this first quad is degenerate until a frame sets
		// the size.
		setImageSize();

		// Two bytes per short, in native order as GL client arrays require.
		ByteBuffer dlb = ByteBuffer.allocateDirect(mDrawOrder.length * 2);
		dlb.order(ByteOrder.nativeOrder());
		mDrawListBuffer = dlb.asShortBuffer();
		mDrawListBuffer.put(mDrawOrder);
		mDrawListBuffer.position(0);

		mUvs = new float[]{
				0.0f, 1.0f, // top left (V2)
				1.0f, 1.0f, // bottom left (V1)
				1.0f, 0.0f, // bottom right (V4)
				0.0f, 0.0f // top right (V3)
		};

		// Four bytes per float.
		ByteBuffer mUvbb = ByteBuffer.allocateDirect( mUvs.length * 4 );
		mUvbb.order( ByteOrder.nativeOrder() );
		mUvBuffer = mUvbb.asFloatBuffer();
		mUvBuffer.put( mUvs );
		mUvBuffer.position( 0 );
	}

	/**
	 * Deletes the previous texture before uploading, so one sticker texture is held at a time.
	 */
	public void setImage(String sizeType, Bitmap image) {
		this.stickerImage = image;
		this.sizeType = sizeType;
		if (mHandleBitmap != 0) {
			GLES20.glDeleteTextures(1, new int[]{ mHandleBitmap }, 0);
		}
		this.mHandleBitmap = getImageHandle(image);
		Log.d(DEBUG_TAG, "####mHandleBitmap : " + mHandleBitmap);
	}

	/**
	 * Integer division centres the quad: a width of 101 gives x from -50 to 50, so odd sizes lose
	 * one unit.
	 */
	public void setImageSize() {
		float[] vertices = new float[] {
				mWidth / -2, mHeight / 2, 0.0f, // V2
				mWidth / -2, mHeight / -2, 0.0f, // V1
				mWidth / 2, mHeight / -2, 0.0f, // V4
				mWidth / 2, mHeight / 2, 0.0f // V3
		};
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbb.asFloatBuffer();
		mVertexBuffer.put(vertices);
		mVertexBuffer.position(0);
	}

	/**
	 * Creates a linear-filtered texture on unit 0 from the bitmap and returns its GL name. The
	 * blend function set here is replaced by glBlendFuncSeparate in onDraw.
	 */
	private int getImageHandle(Bitmap bitmap) {
		int[] textures = new int[1];

		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glGenTextures(1, textures, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

		return textures[0];
	};

	@Override
	protected void onDrawArraysPre() {
			// The cast truncates the roll to whole degrees; outside ±10 the else branch collapses
			// the quad to zero size at the origin, hiding it.
			mAngle = (int) FaceVo.getInstance().getRotZ();

			if (mAngle <= 10 && mAngle >= -10){

				if("face".equals(this.sizeType)){
					mWidth = (int) FaceVo.getInstance().getWidth();
					mHeight = (int) FaceVo.getInstance().getHeight();
					mTranslateX = (int) FaceVo.getInstance().getCenterX();
					mTranslateY = (int) FaceVo.getInstance().getCenterY();
				}

				// head, sunglasses and glasses update only when the detect flag is set, then clear
				// it, so they recompute once per detection and otherwise keep their old geometry;
				// face, ear and nose recompute every frame.
				if("head".equals(this.sizeType) && FaceVo.getInstance().getFaceDetect()){
					mTempWidth = (int) FaceVo.getInstance().getWidth();
					mTempHeight = Util.getResize("h", mTempWidth, stickerImage.getWidth(), stickerImage.getHeight());

					// Width and height are swapped to match the swapped axes at the translation
					// below; if getResize returned 150 for a face width of 200, the quad would be
					// 130 wide and 290 tall.
					mWidth = mTempHeight - 20;
					mHeight = mTempWidth + 90;
					mTranslateX = (int) FaceVo.getInstance().getCenterX();
					mTranslateY = (int) FaceVo.getInstance().getTop() + 20;

					FaceVo.getInstance().setFaceDetect(false);
				}

				if("ear".equals(this.sizeType)){
					mTempWidth = (int) FaceVo.getInstance().getWidth() + 10;
					mTempHeight = Util.getResize("h", mTempWidth, stickerImage.getWidth(), stickerImage.getHeight());

					mWidth = mTempHeight;
					mHeight = mTempWidth;
					mTranslateX = (int) FaceVo.getInstance().getCenterX();
					mTranslateY = (int) FaceVo.getInstance().getTop() + 20;
				}

				if("nose".equals(this.sizeType)){
					mTempWidth = (int) FaceVo.getInstance().getWidth();
					mTempHeight = Util.getResize("h", mTempWidth, stickerImage.getWidth(), stickerImage.getHeight());

					mWidth = mTempHeight;
					mHeight = mTempWidth;
					mTranslateX = (int)FaceVo.getInstance().getNoseBaseX();
					mTranslateY = (int)FaceVo.getInstance().getNoseBaseY();
				}

				if("sunglasses".equals(this.sizeType) && FaceVo.getInstance().getFaceDetect()){
					mTempWidth = (int) FaceVo.getInstance().getWidth();
					mTempHeight = Util.getResize("h", mTempWidth, stickerImage.getWidth(), stickerImage.getHeight());

					mWidth = mTempHeight - 20;
					mHeight = mTempWidth + 35;
					mTranslateX = FaceVo.getInstance().getEyeCenterX();
					mTranslateY = FaceVo.getInstance().getEyeCenterY();

					FaceVo.getInstance().setFaceDetect(false);
				}

				if("glasses".equals(this.sizeType) && FaceVo.getInstance().getFaceDetect()){
					mTempWidth = (int) FaceVo.getInstance().getWidth();
					mTempHeight = Util.getResize("h", mTempWidth, stickerImage.getWidth(), stickerImage.getHeight());

					mWidth = mTempHeight - 10;
					mHeight = mTempWidth + 20;
					mTranslateX = FaceVo.getInstance().getEyeCenterX();
					mTranslateY = FaceVo.getInstance().getEyeCenterY() - 30;

					FaceVo.getInstance().setFaceDetect(false);
				}

			} else {
				mWidth = 0;
				mHeight = 0;
				mTranslateX = 0;
				mTranslateY = 0;
			}

			this.setImageSize();

			Matrix.setIdentityM(mRotationMatrix, 0);
			Matrix.setIdentityM(mTranslationMatrix, 0);

			// Axes are exchanged: quad x comes from -(Y-320) and quad y from X-240. For example,
			// centre (240,320) maps to the origin, and a centre Y of 420 gives x = -100.
			Matrix.translateM(mTranslationMatrix, 0, -(mTranslateY - 320), mTranslateX - 240, 0);
			// Rotation about -z, so a positive angle turns the sticker clockwise as seen by the
			// camera.
			Matrix.setRotateM(mRotationMatrix, 0, mAngle, 0f, 0, -1.0f);

			// The product is P·V·T·R, so the quad rotates about its own centre before it is moved.
			Matrix.multiplyMM(mMVPMatrix, 0, mMtrxProjectionAndView, 0, mTranslationMatrix, 0);
			Matrix.multiplyMM(mMVPMatrix2, 0, mMVPMatrix, 0, mRotationMatrix, 0);

			this.setUniformMatrix4f(mtrxhandle, mMVPMatrix2);
	}

	@Override
	public void onDestroy() {
		// Zeroing the handle stops a later setImage from deleting the same name again.
		super.onDestroy();
		if (mHandleBitmap != 0) {
			GLES20.glDeleteTextures(1, new int[]{ mHandleBitmap }, 0);
			mHandleBitmap = 0;
		}
	}

	@Override
	public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
		// The base class draws the incoming frame first; the sticker is then drawn on top with the
		// same program, after its attribute arrays are pointed at the quad buffers.
		super.onDraw(textureId, cubeBuffer, textureBuffer);

		GLES20.glEnableVertexAttribArray(getAttribPosition());
		GLES20.glVertexAttribPointer(getAttribPosition(), 3, GLES20.GL_FLOAT,
				false, 0, mVertexBuffer);

		GLES20.glEnableVertexAttribArray(getAttribTextureCoordinate());
		GLES20.glVertexAttribPointer( getAttribTextureCoordinate(), 2,
				GLES20.GL_FLOAT, false, 0, mUvBuffer);

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
		// Colour is src + dst·(1 − srcAlpha), which suits premultiplied bitmaps; alpha values add.
		GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);

		// Binds to the active unit, which getImageHandle set to unit 0.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mHandleBitmap);

		GLES20.glDrawElements(GLES20.GL_TRIANGLES, mDrawOrder.length,
				GLES20.GL_UNSIGNED_SHORT, mDrawListBuffer);

	}
}
