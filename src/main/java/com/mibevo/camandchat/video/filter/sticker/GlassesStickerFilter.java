/*
 * Draws a bitmap sticker over each camera frame, sized and placed from face data read from the
 * FaceVo singleton. onInit builds a fixed 480 by 640 orthographic view and the quad's index and
 * texture-coordinate buffers. setImage uploads the bitmap and selects a sizing rule by type
 * string. On each frame, onDrawArraysPre rebuilds the quad and the uMVPMatrix uniform from the
 * face's size, position and roll. onDraw then lets the base class draw and draws the sticker quad
 * over it with blending.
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

public class GlassesStickerFilter extends GPUImageFilter {

	private static final String DEBUG_TAG = "##TestFilter";
	
    private Context mContext;

    private Bitmap stickerImage; // 이미지
    private int mHandleBitmap; // 이미지 핸들

    /**
     * Every vertex drawn with this program is multiplied by uMVPMatrix; the texture coordinate
     * passes through unchanged.
     */
    public static final String VERTEX_SHADER = ""
            + "attribute vec4 position;\n"
            + "attribute vec4 inputTextureCoordinate;\n" +
            " \n"
            + "uniform mat4 uMVPMatrix;\n" +
			"varying vec2 textureCoordinate;\n" +
			" \n" +
			"void main()\n" +
			"{\n" +
			"    gl_Position = uMVPMatrix * position;\n" +
			"    textureCoordinate = inputTextureCoordinate.xy;\n" +
			"}";

	// 이미지 정점 버퍼
	private FloatBuffer mVertexBuffer;
	
	// 이미지 정점 인덱스
	private ShortBuffer mDrawListBuffer;
	/**
	 * Two triangles that share corners 0 (top left) and 2 (bottom right) cover the four-corner
	 * quad in mVertexBuffer.
	 */
	private short mDrawOrder[] = { 0, 1, 2, 0, 2, 3 };
	
	protected FloatBuffer mUvBuffer;
	/**
	 * Static, so every instance shares one array; each onInit replaces it with the same eight
	 * values.
	 */
	protected static float[] mUvs = null;
	
	/**
	 * Projection times view is computed once in onInit; the per-frame translation and rotation are
	 * multiplied onto it.
	 */
	private final float[] mMtrxProjection = new float[16];
	private final float[] mMtrxView = new float[16];
	private final float[] mMtrxProjectionAndView = new float[16];
    
	private float[] mTranslationMatrix = new float[16];
    private float[] mRotationMatrix = new float[16];
    
    private float[] mMVPMatrix = new float[16];
    private float[] mMVPMatrix2 = new float[16];
	
	private int mtrxhandle = 0;

	/**
	 * Quad size in projection units; both start at zero, so the quad built in onInit is a single
	 * point until face data is read.
	 */
	private int mWidth = 0;
	private int mHeight = 0;
	private int mTempWidth  = 0;
	private int mTempHeight  = 0;
	
	private String sizeType = "face";
	
	/**
	 * Face roll truncated to whole degrees; it both gates drawing and rotates the quad.
	 */
	private int mAngle = 0;
	
	private float mTranslateX = 0;
	private float mTranslateY = 0;
	
	
    public GlassesStickerFilter(Context c) {
        super(VERTEX_SHADER,"varying highp vec2 textureCoordinate;\n" +
                " \n" +
                "uniform sampler2D inputImageTexture;\n" +
                " \n" +
                "void main()\n" +
                "{\n" +
                "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}");
        mContext = c;
    }
    
	@Override
	public void onInit() {
		super.onInit();
        
        Matrix.setIdentityM(mMtrxProjection, 0);
        Matrix.setIdentityM(mMtrxView, 0);
        Matrix.setIdentityM(mMtrxProjectionAndView, 0);
        
        // The visible region is 480 by 640 units centred on the origin, which is why face
        // coordinates are later offset by 240 and 320.
        Matrix.orthoM(mMtrxProjection, 0, -240f, 240f, -320f, 320f, 0, 50);
        // The eye sits at z=1 looking at the origin with y up, so a quad at z=0 is one unit away,
        // inside the 0 to 50 depth range.
        Matrix.setLookAtM(mMtrxView, 0, 0f, 0f, 1.0f, 0f, 0f, 0f, 0f, 1f, 0.0f);
        Matrix.multiplyMM(mMtrxProjectionAndView, 0, mMtrxProjection, 0, mMtrxView, 0);
        
        // Read after super.onInit has linked the program; onDrawArraysPre writes the matrix
        // through this location.
        mtrxhandle = GLES20.glGetUniformLocation(getProgram(), "uMVPMatrix");
        
        // Gives mVertexBuffer a value before the first draw, even though the size is still zero
        // here.
        setImageSize();
		
		// initialize byte buffer for the draw list
		ByteBuffer dlb = ByteBuffer.allocateDirect(mDrawOrder.length * 2);
		dlb.order(ByteOrder.nativeOrder());
		mDrawListBuffer = dlb.asShortBuffer();
		mDrawListBuffer.put(mDrawOrder);
		mDrawListBuffer.position(0);
        
		
		// Corners go top left, bottom left, bottom right, top right, and the bitmap's top edge
		// lands on the quad's right side: a quarter turn that matches the swapped width and height
		// in onDrawArraysPre.
		mUvs = new float[8];
		
		mUvs[0] = 0;
		mUvs[1] = 1;
		
		mUvs[2] = 1;
		mUvs[3] = 1;
		
		mUvs[4] = 1;
		mUvs[5] = 0;
		
		mUvs[6] = 0;
		mUvs[7] = 0;
		
		ByteBuffer bb3 = ByteBuffer.allocateDirect(mUvs.length * 4);
		bb3.order(ByteOrder.nativeOrder());
		mUvBuffer = bb3.asFloatBuffer();
		mUvBuffer.put(mUvs);
		mUvBuffer.position(0);
		
        
	}

    /**
     * Deletes any earlier texture before uploading the new bitmap, so only one texture is held at
     * a time. The GL calls need this filter's context to be current on the calling thread. A type
     * other than face, head, ear, nose, sunglasses or glasses leaves size and position as they
     * were.
     */
    public void setImage(String type, Bitmap image) {
        stickerImage = image;
        sizeType = type;
        if (mHandleBitmap != 0) {
            GLES20.glDeleteTextures(1, new int[]{ mHandleBitmap }, 0);
        }
        mHandleBitmap = getImageHandle(image);
        Log.d(DEBUG_TAG, "####mHandleBitmap : " + mHandleBitmap);
    }    
    
    /**
     * Integer division happens before widening to float, so odd sizes lose a unit: mWidth 201
     * gives x from -100 to 100. A new direct buffer is allocated on each call, which is once per
     * frame.
     */
    public void setImageSize() {
    	// 이미지 정점 설정
		float vertices[] = { 
				mWidth / -2, mHeight / 2, 0,				// top left
				mWidth / -2, mHeight / -2, 0,				// bottom left
				mWidth / 2, mHeight / -2, 0,				// bottom right
				mWidth / 2, mHeight / 2, 0,				// top right
		};
		
		ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
		bb.order(ByteOrder.nativeOrder());
		mVertexBuffer = bb.asFloatBuffer();
		mVertexBuffer.put(vertices);
		mVertexBuffer.position(0);
    	
    }
    
    /**
     * Creates a texture on unit 0 with linear filtering, uploads bmp as level 0 and returns its
     * name; the blend function set here is global state that onDraw sets again.
     */
    private int getImageHandle(Bitmap bmp) {
		int[] textureHandle = new int[1];

		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glGenTextures(1, textureHandle, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureHandle[0]);
		// Set filtering
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);

		return textureHandle[0];
	} 

    @Override
    protected void onDrawArraysPre() {
    	// The cast truncates toward zero: a roll of 10.9 gives 10 and keeps the sticker, 11.2
    	// gives 11 and hides it.
    	mAngle = (int)FaceVo.getInstance().getRotZ();
		
    	if(mAngle <= 10 && mAngle >= -10) {
    		// The face rule follows the face box every frame with no resizing.
    		if("face".equals(sizeType)) {
		    	mWidth 			= (int)FaceVo.getInstance().getWidth();
		    	mHeight 		= (int)FaceVo.getInstance().getHeight();
		    	mTranslateX 	= (int)FaceVo.getInstance().getCenterX();
		    	mTranslateY 	= (int)FaceVo.getInstance().getCenterY();
			}
			
			if("head".equals(sizeType)) {
				// Head, sunglasses and glasses update only while the shared detect flag is set and
				// then clear it, so their quad stays fixed until the flag is set again; ear and
				// nose update every frame.
				if(FaceVo.getInstance().getFaceDetect()) {
			    	mTempWidth 	= (int)FaceVo.getInstance().getWidth();
			    	// The value comes from Util.getResize with the face width and the bitmap's
			    	// size, so stickerImage must already be set; width and height are stored
			    	// swapped to match the swapped axes below.
			    	mTempHeight 	= Util.getResize("h", mTempWidth, stickerImage.getWidth(), stickerImage.getHeight());
			    	
			    	mWidth 	= mTempHeight - 20;
			    	mHeight = mTempWidth + 90;
			    	mTranslateX 	= (int)FaceVo.getInstance().getCenterX(); 
			    	mTranslateY 	= (int)FaceVo.getInstance().getTop() + 20;
			    	
					FaceVo.getInstance().setFaceDetect(false);
				}
			}
			
			if("ear".equals(sizeType)) {
				mTempWidth 	= (int)FaceVo.getInstance().getWidth() + 10;
		    	mTempHeight 	= Util.getResize("h", mTempWidth, stickerImage.getWidth(), stickerImage.getHeight());
		    	mWidth 	= mTempHeight;
				mHeight = mTempWidth;
		    	mTranslateX 	= (int)FaceVo.getInstance().getCenterX();
		    	mTranslateY 	= (int)FaceVo.getInstance().getTop() + 20;
			}
			
			if("nose".equals(sizeType)) {
				mTempWidth  	= (int)FaceVo.getInstance().getWidth();
            	mTempHeight 	= Util.getResize("h", mTempWidth, stickerImage.getWidth(), stickerImage.getHeight());
            	mWidth = mTempHeight;
            	mHeight = mTempWidth;
            	mTranslateX = (int)FaceVo.getInstance().getNoseBaseX();
            	mTranslateY = (int)FaceVo.getInstance().getNoseBaseY();
			}
			
			if("sunglasses".equals(sizeType)) {
				if(FaceVo.getInstance().getFaceDetect()) {
			    	mTempWidth 	= (int)FaceVo.getInstance().getWidth();
			    	mTempHeight 	= Util.getResize("h", mTempWidth, stickerImage.getWidth(), stickerImage.getHeight());
			    	
			    	mWidth 	= mTempHeight - 20;
			    	mHeight = mTempWidth + 35;
			    	mTranslateX 	= FaceVo.getInstance().getEyeCenterX();
			    	mTranslateY 	= FaceVo.getInstance().getEyeCenterY();
			    	
					FaceVo.getInstance().setFaceDetect(false);
				}
			}
			
			if("glasses".equals(sizeType)) {
				if(FaceVo.getInstance().getFaceDetect()) {
					mTempWidth  	= (int)FaceVo.getInstance().getWidth();
		            mTempHeight 	= Util.getResize("h", mTempWidth, stickerImage.getWidth(), stickerImage.getHeight());
					
		            mWidth 			= mTempHeight - 10;
	            	mHeight			= mTempWidth + 20;
	            	mTranslateX 	= FaceVo.getInstance().getEyeCenterX();
					mTranslateY 	= FaceVo.getInstance().getEyeCenterY() - 30;
					
					FaceVo.getInstance().setFaceDetect(false);
				}
			}
		
    	} else {
    		// Beyond ten degrees either way the quad shrinks to zero size, so the sticker
    		// disappears until the roll is back in range.
    		mWidth 		= 0;
    		mHeight 	= 0;
    		mTranslateX = 0;
    		mTranslateY = 0;
    	}
    	
		setImageSize();
        
		Matrix.setIdentityM(mRotationMatrix, 0);
		Matrix.setIdentityM(mTranslationMatrix, 0);
		// Face axes are swapped into projection space: x comes from -(y - 320) and y from x - 240.
		// A face point (300, 100) moves the quad to (220, 60); (240, 320) maps to the origin.
		Matrix.translateM(mTranslationMatrix, 0, -(mTranslateY - 320f), mTranslateX - 240f, 0);
		// The angle turns about -z; because this matrix is multiplied last, the quad turns about
		// its own centre before it is moved.
		Matrix.setRotateM(mRotationMatrix, 0, mAngle, 0.0f, 0.0f, -1.0f);
      
		Matrix.multiplyMM(mMVPMatrix, 0, mMtrxProjectionAndView, 0, mTranslationMatrix, 0);
        Matrix.multiplyMM(mMVPMatrix2, 0, mMVPMatrix, 0, mRotationMatrix, 0);
        
        // Passes the combined projection, view, translation and rotation to the base class for
        // uMVPMatrix.
        setUniformMatrix4f(mtrxhandle, mMVPMatrix2);
        

    }
    
    @Override
    public void onDestroy() {
        // Zeroing the handle after deletion makes a repeated call do nothing and keeps setImage
        // from deleting a stale name.
        super.onDestroy();
        if (mHandleBitmap != 0) {
            GLES20.glDeleteTextures(1, new int[]{ mHandleBitmap }, 0);
            mHandleBitmap = 0;
        }
    }

    /**
     * After the base draw, the same position and texture attributes are pointed at the sticker
     * quad's buffers. Colour is added over the frame scaled by one minus the sticker's alpha, and
     * alpha values add. The sticker texture is bound to whichever unit is active, and six indices
     * are drawn from mDrawListBuffer.
     */
    @Override
	public void onDraw(final int textureId, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
    	super.onDraw(textureId, cubeBuffer, textureBuffer);
		
		GLES20.glEnableVertexAttribArray(getAttribPosition());
		GLES20.glVertexAttribPointer(getAttribPosition(), 3, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        
		GLES20.glEnableVertexAttribArray(getAttribTextureCoordinate());
		GLES20.glVertexAttribPointer(getAttribTextureCoordinate(), 2, GLES20.GL_FLOAT, false, 0, mUvBuffer);
        
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);

		GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
	
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mHandleBitmap);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mDrawOrder.length, GLES20.GL_UNSIGNED_SHORT, mDrawListBuffer);        
	}

}
