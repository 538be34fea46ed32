/*
 * Draws a sticker bitmap as a textured quad over each camera frame in a GPUImage filter chain,
 * sizing and placing it from the face data in the FaceVo singleton. The constructor parses four
 * size and position adjustments from a parameter string. onInit builds the fixed projection and
 * the index and UV buffers, and setImage uploads the sticker texture and picks the placement mode.
 * On each frame the base draw calls onDrawArraysPre, which recomputes size, position and tilt,
 * rebuilds the vertex buffer and uploads the MVP matrix; onDraw then draws the sticker quad with
 * the same program. setImage needs a current GL context, because it creates a texture.
 */
package com.mibevo.camandchat.video.filter.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import com.mibevo.camandchat.util.Util;
import com.mibevo.camandchat.video.vo.FaceVo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;

public class StickerFilter extends GPUImageFilter {
	private static final String DEBUG_TAG = "##TestFilter";

	private Context mContext;

	/**
	 * Unlike the base vertex shader, positions go through uMVPMatrix, so vertices can be given in
	 * the 480 by 640 ortho space set up in onInit rather than in clip space.
	 */
	public static final String VERTEX_SHADER = "attribute vec4 position;\n" + 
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
	 * Index buffer for the two triangles of the quad, filled once in onInit.
	 */
	private ShortBuffer mDrawListBuffer;
	/**
	 * GL texture name of the current sticker; 0 means no texture exists.
	 */
	private int mHandleBitmap;

    private short[] mDrawOrder = new short[] {
        0, 1, 2, 0, 2, 3
    };
    /**
     * Corner positions in ortho units, replaced on every frame by setImageSize.
     */
    private FloatBuffer mVertexBuffer;

    // Matrix communication from Java to shader
    private final float[] mMtrxProjection = new float[16];
    /**
     * View and combined projection-view matrices stay fixed after onInit.
     */
    private final float[] mMtrxView = new float[16];
    private final float[] mMtrxProjectionAndView = new float[16];
    /**
     * Translation, rotation and their two products are rebuilt every frame; mMVPMatrix2 is the
     * final matrix sent to the shader.
     */
    private float[] mTranslationMatrix = new float[16];
    private float[] mRotationMatrix = new float[16];
    private float[] mMVPMatrix = new float[16];
    private float[] mMVPMatrix2 = new float[16];
    /**
     * Location of uMVPMatrix, looked up once in onInit and written on every frame.
     */
    private int mtrxhandle = 0;
    
    // Variables to hold your face position / size
    private int mWidth = 0;
    /**
     * Size of the sticker quad in ortho units; 0 collapses the quad so nothing is drawn.
     */
    private int mHeight = 0;
    /**
     * Face width and the height derived from it, used by every branch except "face".
     */
    private int mTempWidth = 0;
    private int mTempHeight = 0;
    /**
     * Placement mode set by setImage; it picks the branch in onDrawArraysPre.
     */
    private String sizeType = "face";
    /**
     * Face tilt in whole degrees.
     */
    private int mAngle = 0;
    /**
     * Anchor point in face coordinates, before onDrawArraysPre converts it into ortho space.
     */
    private float mTranslateX = 0;
    private float mTranslateY = 0;
    
    // 이미지 길이 조절
    private int paramWidth = 0;
    private int paramHeighth = 0;
    
    // 이미지 좌표 조절
    private int paramX = 0;
    private int paramY = 0;
    
    /**
     * Each operation string is "+" or "-" and says whether its value is added to or subtracted
     * from the face-derived number.
     */
    private String paramWidthOperations;
    private String paramHeighthOperations;
    private String paramXOperations;
    private String paramYOperations;
    
    /**
     * Kept for its pixel size, which sets the sticker's aspect ratio in every mode except "face".
     */
    private Bitmap stickerImage;

    /**
     * Texture coordinates of the sticker quad
     */
    protected static float mUvs[] = null;
    /**
     * Buffer holding the texture coordinates
     */
    protected FloatBuffer mUvBuffer;
	
	
	/**
	 * param must hold four ":"-separated parts, each "op|value", for width, height, x and y in
	 * that order. For example, "+|20:-|10:+|0:-|15" adds 20 to width, subtracts 10 from height,
	 * leaves x alone because 0 is ignored, and subtracts 15 from y. A non-numeric value makes
	 * Integer.parseInt throw.
	 */
	public StickerFilter(Context context, String param) {
		super(VERTEX_SHADER, "varying highp vec2 textureCoordinate;\n" +
		    		   " \n" +
		    		   "uniform sampler2D inputImageTexture;\n" +
		    		   " \n" +
		    		   "void main()\n" +
		    		   "{\n" +
		    		   "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
		    		   "}");
		
		mContext = context;
		String[] array = Util.split(param, ":");
		
		String[] parWidth = Util.split(array[0], "|");
		paramWidthOperations = parWidth[0];
		paramWidth = Integer.parseInt(parWidth[1]);
		
		String[] parHeighth = Util.split(array[1], "|");
		paramHeighthOperations = parHeighth[0];
		paramHeighth = Integer.parseInt(parHeighth[1]);
		
		String[] parX = Util.split(array[2], "|");
		paramXOperations = parX[0];
		paramX = Integer.parseInt(parX[1]);
		
		String[] parY = Util.split(array[3], "|");
		paramYOperations = parY[0];
		paramY = Integer.parseInt(parY[1]);
	}
	
	/**
	 * The ortho box is 480 wide and 640 high, centred on the origin, so one unit equals one pixel
	 * of a 480 by 640 frame. The camera sits at z=1 looking at the origin with y up, so the quad
	 * at z=0 lies at distance 1, inside the 0 to 50 depth range.
	 */
	@Override
	public void onInit() {
		super.onInit();
		
		// Initialise matrices
	    Matrix.setIdentityM(mMtrxProjection, 0);
	    Matrix.setIdentityM(mMtrxView, 0);
	    Matrix.setIdentityM(mMtrxProjectionAndView, 0);

	    // Create a 1:1 projection
	    Matrix.orthoM(mMtrxProjection, 0, 
	            -240, 
	            240,
	            -320, 
	            320,
	            0, 
	            50);
	    // Set the camera position (View matrix)
	    Matrix.setLookAtM(mMtrxView, 
	            0, 
	            0, 
	            0, 
	            1f,
	            0, 
	            0, 
	            0, 
	            0, 
	            1.0f, 
	            0.0f);
	    // Calculate the projection and view transformation
	    Matrix.multiplyMM(mMtrxProjectionAndView, 
	            0, 
	            mMtrxProjection, 
	            0, 
	            mMtrxView, 
	            0);

	    mtrxhandle = GLES20.glGetUniformLocation(getProgram(), "uMVPMatrix");
	    
	    // mWidth and mHeight are still 0 here, so the first vertex buffer is a zero-size quad and
	    // nothing shows until a frame computes a size.
	    setImageSize();
	    
        // Indices 0-1-2 and 0-2-3 cover a quad whose corners run top-left, bottom-left,
        // bottom-right, top-right; each short index takes 2 bytes, in native byte order.
        ByteBuffer dlb = ByteBuffer.allocateDirect(mDrawOrder.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        mDrawListBuffer = dlb.asShortBuffer();
        mDrawListBuffer.put(mDrawOrder);
        mDrawListBuffer.position(0);
	    
        // Basic UV array
        mUvs = new float[]{
            0, 1, 1, 1, 1 ,0, 0, 0
        };

        // UV pairs follow the vertex order: top-left samples (0,1), bottom-left (1,1),
        // bottom-right (1,0) and top-right (0,0). The texture is therefore turned a quarter turn
        // relative to the quad.
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(mUvs.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        mUvBuffer = byteBuf.asFloatBuffer();
        mUvBuffer.put(mUvs);
        mUvBuffer.position(0);
	}
	
    /**
     * A non-zero mHandleBitmap means an earlier call left a texture, and it is deleted before the
     * new one is created.
     */
    public void setImage(String sizeType, Bitmap image){
    	this.stickerImage = image;
    	this.sizeType = sizeType;
    	if (mHandleBitmap != 0) {
    		GLES20.glDeleteTextures(1, new int[]{mHandleBitmap}, 0);
    	}
    	mHandleBitmap = getImageHandle(image);
    }

    /**
     * Resetting the handle to 0 lets a later setImage skip deleting a texture that is already
     * freed.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if (mHandleBitmap != 0) {
    		GLES20.glDeleteTextures(1, new int[]{mHandleBitmap}, 0);
    		mHandleBitmap = 0;
    	}
    }
    
    /**
     * Builds a quad of mWidth by mHeight centred on the origin; position and tilt come from the
     * matrix, not from here. Halves use integer division, so a width of 101 gives corners at -50
     * and 50 and a quad 100 wide. A new direct buffer is allocated on every call, which is once
     * per frame.
     */
    public void setImageSize(){
	    float vertices[] = {
	            -mWidth / 2, mHeight / 2, 0.0f,           // top left
	            -mWidth / 2, -mHeight / 2, 0.0f,          // bottom left
	            mWidth / 2, -mHeight / 2, 0.0f,           // bottom right
	            mWidth / 2, mHeight / 2, 0.0f,            // top right
	            };

        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        mVertexBuffer = bb.asFloatBuffer();
        mVertexBuffer.put(vertices);
        mVertexBuffer.position(0);
    }
    
    /**
     * Binds to texture unit 0 with linear filtering and no mipmaps; GLUtils.texImage2D takes
     * format and size from the bitmap. The texture stays bound after return, and onDraw sets the
     * blend function again.
     */
    private int getImageHandle(Bitmap bmp8888) {
	    int[] textures = new int[1];
	    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA); //Required for alpha
	    // Generate Texture, bind to it and set the attributes
	    GLES20.glGenTextures(1, textures, 0);
	    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
	    // Parameters for scale up and down
	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp8888, 0); // Push Bitmap

	    return textures[0];
	}
    
    /**
     * GPUImageFilter.onDraw calls this just before its own draw, so the matrix uploaded at the end
     * is in place both for that draw and for the sticker draw that follows in onDraw.
     */
    @Override
	protected void onDrawArraysPre() {
		
		// rotZ is truncated to an int, so 10.9 counts as 10 and still passes the tilt check.
		mAngle = (int) FaceVo.getInstance().getRotZ();
		
		// A tilt beyond 10 degrees either way zeroes the size, so the quad collapses and the
		// sticker disappears until the face straightens.
		if(mAngle > 10 || mAngle < -10){
			mWidth = 0;
			mHeight = 0;
			mTranslateX = 0;
			mTranslateY = 0;
		}else{
			// If sizeType matches none of the six names, the previous frame's values stay. In
			// every branch an adjustment applies only when its value is above zero and its op is
			// "+" or "-". For example, a face width of 200 with "+|20" gives 220.
			if("face".equals(sizeType)){
				if(FaceVo.getInstance().getFaceDetect()){
					mWidth = (int) FaceVo.getInstance().getWidth();
					if(paramWidth > 0){
						if("+".equals(paramWidthOperations)){
							mWidth = mWidth + paramWidth;
						}else if("-".equals(paramWidthOperations)){
							mWidth = mWidth - paramWidth;
						}
					}
					mHeight = (int) FaceVo.getInstance().getHeight();
					if(paramHeighth > 0){
						if("+".equals(paramHeighthOperations)){
							mHeight = mHeight + paramHeighth;
						}else if("-".equals(paramHeighthOperations)){
							mHeight = mHeight - paramHeighth;
						}
					}
					mTranslateX = (int) FaceVo.getInstance().getCenterX();
					if(paramX > 0){
						if("+".equals(paramXOperations)){
							mTranslateX = mTranslateX + paramX;
						}else if("-".equals(paramXOperations)){
							mTranslateX = mTranslateX - paramX;
						}
					}
					
					mTranslateY = (int) FaceVo.getInstance().getCenterY();
					if(paramY > 0){
						if("+".equals(paramYOperations)){
							mTranslateY = mTranslateY + paramY;
						}else if("-".equals(paramYOperations)){
							mTranslateY = mTranslateY - paramY;
						}	
					}
				}else{
					// With no face detected, everything is zeroed and the sticker is hidden.
					mWidth = 0;
					mHeight = 0;
					mTranslateX = 0;
					mTranslateY = 0;
				}
			}
			
			// Width and height are swapped: mWidth takes the height Util.getResize derives from
			// face width and the sticker's pixel size, and mHeight takes the face width. The
			// translation later maps face X onto the quad's y axis, which is the axis the face
			// width ends up spanning.
			if("head".equals(sizeType)){
				if(FaceVo.getInstance().getFaceDetect()){
					mTempWidth = (int) FaceVo.getInstance().getWidth();
					mTempHeight = Util.getResize("h", mTempWidth, stickerImage.getWidth(), stickerImage.getHeight());
					mWidth = mTempHeight;
					if(paramWidth > 0){
						if("+".equals(paramWidthOperations)){
							mWidth = mWidth + paramWidth;
						}else if("-".equals(paramWidthOperations)){
							mWidth = mWidth - paramWidth;
						}
					}
					mHeight = mTempWidth;
					if(paramHeighth > 0){
						if("+".equals(paramHeighthOperations)){
							mHeight = mHeight + paramHeighth;
						}else if("-".equals(paramHeighthOperations)){
							mHeight = mHeight - paramHeighth;
						}
					}
					mTranslateX = (int) FaceVo.getInstance().getCenterX();
					if(paramX > 0){
						if("+".equals(paramXOperations)){
							mTranslateX = mTranslateX + paramX;
						}else if("-".equals(paramXOperations)){
							mTranslateX = mTranslateX - paramX;
						}
					}
					
					// The face top is used instead of its centre, so before the y offset the
					// sticker's centre sits on the top edge of the face.
					mTranslateY = (int) FaceVo.getInstance().getTop();
					if(paramY > 0){
						if("+".equals(paramYOperations)){
							mTranslateY = mTranslateY + paramY;
						}else if("-".equals(paramYOperations)){
							mTranslateY = mTranslateY - paramY;
						}	
					}
				}else{
					mWidth = 0;
					mHeight = 0;
					mTranslateX = 0;
					mTranslateY = 0;
				}
			}
			
			if("ear".equals(sizeType)){
				if(FaceVo.getInstance().getFaceDetect()){
					// 10 is added to the face width before resizing, so ear stickers span slightly
					// wider than the face.
					mTempWidth = (int) FaceVo.getInstance().getWidth() + 10;
					mTempHeight = Util.getResize("h", mTempWidth, stickerImage.getWidth(), stickerImage.getHeight());
					mWidth = mTempHeight;
					if(paramWidth > 0){
						if("+".equals(paramWidthOperations)){
							mWidth = mWidth + paramWidth;
						}else if("-".equals(paramWidthOperations)){
							mWidth = mWidth - paramWidth;
						}
					}
					mHeight = mTempWidth;
					if(paramHeighth > 0){
						if("+".equals(paramHeighthOperations)){
							mHeight = mHeight + paramHeighth;
						}else if("-".equals(paramHeighthOperations)){
							mHeight = mHeight - paramHeighth;
						}
					}
					mTranslateX = (int) FaceVo.getInstance().getCenterX();
					if(paramX > 0){
						if("+".equals(paramXOperations)){
							mTranslateX = mTranslateX + paramX;
						}else if("-".equals(paramXOperations)){
							mTranslateX = mTranslateX - paramX;
						}
					}
					
					mTranslateY = (int) FaceVo.getInstance().getTop();
					if(paramY > 0){
						if("+".equals(paramYOperations)){
							mTranslateY = mTranslateY + paramY;
						}else if("-".equals(paramYOperations)){
							mTranslateY = mTranslateY - paramY;
						}	
					}
				}else{
					mWidth = 0;
					mHeight = 0;
					mTranslateX = 0;
					mTranslateY = 0;
				}
			}
			
			if ("nose".equals(sizeType)) {
				if(FaceVo.getInstance().getFaceDetect()){
					mTempWidth = (int) FaceVo.getInstance().getWidth();
					mTempHeight = Util.getResize("h", mTempWidth, stickerImage.getWidth(), stickerImage.getHeight());
					mWidth = mTempHeight;
					if(paramWidth > 0){
						if("+".equals(paramWidthOperations)){
							mWidth = mWidth + paramWidth;
						}else if("-".equals(paramWidthOperations)){
							mWidth = mWidth - paramWidth;
						}
					}
					mHeight = mTempWidth;
					if(paramHeighth > 0){
						if("+".equals(paramHeighthOperations)){
							mHeight = mHeight + paramHeighth;
						}else if("-".equals(paramHeighthOperations)){
							mHeight = mHeight - paramHeighth;
						}
					}
					// The nose sticker is anchored at the nose base point instead of the face
					// centre.
					mTranslateX = (int) FaceVo.getInstance().getNoseBaseX();
					if(paramX > 0){
						if("+".equals(paramXOperations)){
							mTranslateX = mTranslateX + paramX;
						}else if("-".equals(paramXOperations)){
							mTranslateX = mTranslateX - paramX;
						}
					}
					
					mTranslateY = (int) FaceVo.getInstance().getNoseBaseY();
					if(paramY > 0){
						if("+".equals(paramYOperations)){
							mTranslateY = mTranslateY + paramY;
						}else if("-".equals(paramYOperations)){
							mTranslateY = mTranslateY - paramY;
						}
					}
				} else {
					mWidth = 0;
					mHeight = 0;
					mTranslateX = 0;
					mTranslateY = 0;
				}
			}
			
			if ("sunglasses".equals(sizeType)) {
				if(FaceVo.getInstance().getFaceDetect()){
					mTempWidth = (int) FaceVo.getInstance().getWidth();
					mTempHeight = Util.getResize("h", mTempWidth, stickerImage.getWidth(), stickerImage.getHeight());
					mWidth = mTempHeight;
					if(paramWidth > 0){
						if("+".equals(paramWidthOperations)){
							mWidth = mWidth + paramWidth;
						}else if("-".equals(paramWidthOperations)){
							mWidth = mWidth - paramWidth;
						}
					}
					mHeight = mTempWidth;
					if(paramHeighth > 0){
						if("+".equals(paramHeighthOperations)){
							mHeight = mHeight + paramHeighth;
						}else if("-".equals(paramHeighthOperations)){
							mHeight = mHeight - paramHeighth;
						}
					}
					// The eye centre is taken without an int cast, so the anchor keeps its
					// fractional part.
					mTranslateX = FaceVo.getInstance().getEyeCenterX();
					if(paramX > 0){
						if("+".equals(paramXOperations)){
							mTranslateX = mTranslateX + paramX;
						}else if("-".equals(paramXOperations)){
							mTranslateX = mTranslateX - paramX;
						}
					}
					
					mTranslateY = FaceVo.getInstance().getEyeCenterY();
					if(paramY > 0){
						if("+".equals(paramYOperations)){
							mTranslateY = mTranslateY + paramY;
						}else if("-".equals(paramYOperations)){
							mTranslateY = mTranslateY - paramY;
						}
					}
				} else {
					mWidth = 0;
					mHeight = 0;
					mTranslateX = 0;
					mTranslateY = 0;
				}
			}
			
			// Same sizing and anchor as "sunglasses".
			if ("glasses".equals(sizeType)) {
				if(FaceVo.getInstance().getFaceDetect()){
					mTempWidth = (int) FaceVo.getInstance().getWidth();
					mTempHeight = Util.getResize("h", mTempWidth, stickerImage.getWidth(), stickerImage.getHeight());
					mWidth = mTempHeight;
					if(paramWidth > 0){
						if("+".equals(paramWidthOperations)){
							mWidth = mWidth + paramWidth;
						}else if("-".equals(paramWidthOperations)){
							mWidth = mWidth - paramWidth;
						}
					}
					mHeight = mTempWidth;
					if(paramHeighth > 0){
						if("+".equals(paramHeighthOperations)){
							mHeight = mHeight + paramHeighth;
						}else if("-".equals(paramHeighthOperations)){
							mHeight = mHeight - paramHeighth;
						}
					}
					mTranslateX = FaceVo.getInstance().getEyeCenterX();
					if(paramX > 0){
						if("+".equals(paramXOperations)){
							mTranslateX = mTranslateX + paramX;
						}else if("-".equals(paramXOperations)){
							mTranslateX = mTranslateX - paramX;
						}
					}
					
					mTranslateY = FaceVo.getInstance().getEyeCenterY();
					if(paramY > 0){
						if("+".equals(paramYOperations)){
							mTranslateY = mTranslateY + paramY;
						}else if("-".equals(paramYOperations)){
							mTranslateY = mTranslateY - paramY;
						}
					}
				} else {
					mWidth = 0;
					mHeight = 0;
					mTranslateX = 0;
					mTranslateY = 0;
				}
			}
			
			
		}

	    // Rebuilt on each frame, since the size can change from frame to frame.
	    setImageSize();
		
		Matrix.setIdentityM(mRotationMatrix, 0);
	    Matrix.setIdentityM(mTranslationMatrix, 0);
	    
	    // Face coordinates are turned into ortho space with x = -(Y - 320) and y = X - 240, which
	    // swaps the axes and centres on 480 by 640. For example, a face centre of (300, 400) gives
	    // a translation of (-80, 60).
	    Matrix.translateM(mTranslationMatrix, 0, -(mTranslateY - 320) , (mTranslateX - 240) , 0f);
	    // Rotating about -z by mAngle equals rotating about +z by -mAngle, so a positive tilt
	    // turns the quad clockwise on screen.
	    Matrix.setRotateM(mRotationMatrix, 0, mAngle, 0f, 0f, -1.0f);
	    
	    // The product is PV times T times R, so the quad turns about its own centre before it is
	    // moved and the tilt does not swing it around the origin.
	    Matrix.multiplyMM(mMVPMatrix, 0, mMtrxProjectionAndView, 0, mTranslationMatrix, 0);
	    Matrix.multiplyMM(mMVPMatrix2, 0, mMVPMatrix, 0, mRotationMatrix, 0);
		setUniformMatrix4f(mtrxhandle, mMVPMatrix2);
	}
    
	/**
	 * The base draw renders the camera frame, then disables both attribute arrays and unbinds the
	 * texture, so they are enabled again and the sticker is rebound before the indexed draw with
	 * the same program and matrix.
	 */
	@Override
	public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
	    super.onDraw(textureId, cubeBuffer, textureBuffer);
	    
		GLES20.glEnableVertexAttribArray(getAttribPosition());
		GLES20.glVertexAttribPointer(getAttribPosition(), 3, GLES20.GL_FLOAT, false,
		    0, mVertexBuffer);
		
	    // Set texture coordinate data.
	    GLES20.glEnableVertexAttribArray(getAttribTextureCoordinate());
	    
	    GLES20.glVertexAttribPointer(getAttribTextureCoordinate(), 2, GLES20.GL_FLOAT, false,
	            0, mUvBuffer);

		// Blending stays enabled after this method. Colour uses ONE and ONE_MINUS_SRC_ALPHA, which
		// suits the premultiplied alpha of Android bitmaps, and alpha is added.
		GLES20.glEnable(GLES20.GL_BLEND); //Enable transparency
		GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
	    GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, 
	            GLES20.GL_ONE, GLES20.GL_ONE);
	    
	    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mHandleBitmap);	// mHandleBitmap is the generated sticker texture handle
	    // Six indices from the client-side buffer draw the two triangles; a zero-size quad
	    // rasterises nothing.
	    GLES20.glDrawElements(GLES20.GL_TRIANGLES, mDrawOrder.length, GLES20.GL_UNSIGNED_SHORT, mDrawListBuffer);
	}
}
