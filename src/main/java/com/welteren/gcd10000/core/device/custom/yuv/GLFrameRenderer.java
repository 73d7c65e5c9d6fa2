/*
 * Draws video frames on a GLSurfaceView, either as I420 planes copied into three byte buffers or
 * as a Bitmap, through a GLProgram that handles the GL drawing. init picks the mode, sizes the
 * planes and refreshes textures. A feeding thread then hands frames to updateYuv or updateBmp,
 * which store them under this object's lock and ask the view to render. onDrawFrame takes the same
 * lock, applies scale and translation, and draws whatever was stored last.
 */
package com.welteren.gcd10000.core.device.custom.yuv;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLFrameRenderer implements GLSurfaceView.Renderer {

    private GLSurfaceView mTargetSurface;
    private GLProgram glProgram = new GLProgram(0);
    private Buffer[] yuvBuffer;
    private int mVideoWidth;;
    private int mVideoHeight;
    
    /**
     * Scale and offsets are pushed to the program by change() before every draw, so writes to
     * these public fields show up on the next rendered frame.
     */
    public float m_rate;
	public float m_transX=0f;
	public float m_transY=0f;
	
	private ByteBuffer yBuff;  
    private ByteBuffer uBuff;  
    private ByteBuffer vBuff;  
    private int m_frag_mode;//1：bmp  2:yuv
    private Bitmap m_lastBmp;
    
    
    public GLFrameRenderer(GLSurfaceView surface){
        mTargetSurface = surface;
    }
    
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The guard sets up the program and square vertex buffers only while the program is not
        // yet built.
        if(!glProgram.isProgramBuilt()) {
            glProgram.buildProgram();
            glProgram.createBuffers(GLProgram.squareVertices);
        }

    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    		GLES20.glViewport(0,0, width, height); 
    }

    private void change()
    {
        glProgram.setRate(m_rate);
        glProgram.setTranslate(m_transX, m_transY);
    }
    
    @Override
    public void onDrawFrame(GL10 gl) {
    		synchronized (this) 
    		{
    			if(m_frag_mode == 2)
    			{
    				// The planes exist only after init ran in mode 2 with a positive size. Their
    				// positions go back to 0 because put in updateYuv leaves each one at the end
    				// of the written data.
    				if(yBuff!=null)
        			{
    					((Buffer)yBuff).position(0);
    					((Buffer) uBuff).position(0);
    					((Buffer) vBuff).position(0);
    					
        	            change();
        	            glProgram.drawFrame(m_frag_mode,null,yuvBuffer, mVideoWidth, mVideoHeight);
        			}
    			}
    			else if(m_frag_mode == 1)
    			{
    				if(m_lastBmp != null)
    				{
    					change();
    					glProgram.drawFrame(m_frag_mode,m_lastBmp,null, mVideoWidth, mVideoHeight);
    				}
    			}
    			
			}
    }
    
    /**
     * The mode is stored even when w or h is not positive, but then the method returns without
     * sizing buffers or refreshing textures.
     */
    public void init(int mode,int w, int h) {
    	
    		m_frag_mode = mode;
    	
    		if(w<=0 || h<=0)
    			return;
    		
    		mVideoWidth = w;
        mVideoHeight = h;
    		
    		//设一张i420的图（352x288）需要占位：352X288x1.5，其中前352X288个字节保存Y，接下去的88x288保存U，最后88x288保存V  
    		if(mode == 2)
    		{
        		// For 352x288 this gives 101376 Y bytes and 25344 bytes each for U and V.
        		int yarraySize = w*h;//y占位  
            int uvarraySize = yarraySize/4;//u/v占位  
        		
        		synchronized (this) {
    					yBuff = ByteBuffer.allocate(yarraySize);
    	            uBuff = ByteBuffer.allocate(uvarraySize);
    	            vBuff = ByteBuffer.allocate(uvarraySize);
    	            glProgram.updateGenTexture();
    	            yuvBuffer =  new Buffer[]{yBuff, uBuff, vBuff};
    			}
    		}
    		else if(mode == 1)
    		{
    			synchronized (this) {
        			glProgram.updateGenTexture();
    			}
    		}		
    }

    public void updateYuv(byte[] ydata, byte[] udata, byte[] vdata) {
        if (ydata == null || udata == null || vdata == null) {
            return;
        }
        try {
        		synchronized (this) {
        			if(yBuff != null && uBuff != null && vBuff != null)
        			{
        				// clear sets position back to 0, so each frame overwrites the last one
        				// from the start. Data longer than a buffer makes put throw; the catch
        				// below logs it, and requestRender is skipped.
        				yBuff.clear();
                uBuff.clear();
                vBuff.clear();
                yBuff.put(ydata, 0, ydata.length);
                uBuff.put(udata, 0, udata.length);
                vBuff.put(vdata, 0, vdata.length);
        			}
			}
            mTargetSurface.requestRender();
        } catch (Exception e) {
            Log.e("GLFrameRenderer", e.getMessage(),e);
        }
    }
    
    public void updateBmp(final Bitmap bitmap) {
    
    		synchronized (this) {
    			m_lastBmp = bitmap;
			}
        mTargetSurface.requestRender();
    }
    
    public void clearRenderer(boolean isOnlyClear){
    		m_frag_mode = 1;
    		// A 1x1 RGB_565 bitmap replaces any stored frame and is what the next draw shows.
    		updateBmp(Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565));
    		glProgram.clearAll();
    }
    
    
  
}
