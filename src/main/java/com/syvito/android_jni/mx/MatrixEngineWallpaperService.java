/*
 * Runs the same native content as a live wallpaper. Each engine copies the service's setting,
 * builds its own JNI bridge and 2D text layer, and draws continuously through a renderer. Without
 * a setting no engine is made, so setMatrixEngineSetting must come first. The renderer opens the
 * content on the first surface change after a surface is created, waits between frames as long as
 * the native update asks, and closes the content and reports its finish when that value is
 * negative. Pause and resume flags set by the engine are read by the renderer at the start of each
 * frame.
 */
package com.syvito.android_jni.mx;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MatrixEngineWallpaperService extends GLWallpaperService {
	
	private MatrixEngineSetting setting=null;
	
	@Override
	public WallpaperService.Engine onCreateEngine() {
		if(setting==null){
			return null;
		}
		return new MyEngine();
	}

	public void setMatrixEngineSetting(MatrixEngineSetting _setting){
		setting=_setting;
	}
	
	/**
	 * Holds state the renderer reads directly: paused, resumed, translucent, filename, callback
	 * and currentGL.
	 */
	class MyEngine extends GLWallpaperService.GLEngine {

		private MyRenderer renderer;
		private SurfaceHolder mSurfaceHolder;
		
		private String filename="";
		protected MatrixEngineJniLib jnilib;
		private MatrixEngineCallback<Object> callback;
		protected boolean trackballEnabled=false;
		
		private boolean translucent=false;
		private boolean debugMode=false;

		protected int eventMode = MatrixEngineView.EVENTMODE_NONE;

		private GL10 currentGL;
		
		protected int maxMultiTouch = 1;
	    /**
	     * paused skips all frame work; resumed asks the next frame to resume sounds once.
	     */
	    private boolean paused = false;
		private boolean resumed = false;
		
		private int textureRestoreMode;
		private MatrixEngine2DView textLayer;
		
		private int scalingMode = MatrixEngineSetting.SCALING_OFF;

		public MyEngine() {
			super();
			init();
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			if(renderer!=null){
				renderer.release();
			}
			renderer=null;
		}

		/**
		 * Called at construction and again before a reopen, so changes to the service's setting
		 * object apply when the surface is recreated.
		 */
		private void loadSettings(){
			this.filename=MatrixEngineWallpaperService.this.setting.filename;
			this.callback=MatrixEngineWallpaperService.this.setting.callback;
			this.translucent=MatrixEngineWallpaperService.this.setting.translucent;
			this.maxMultiTouch=MatrixEngineWallpaperService.this.setting.maxMultiTouch;
			this.textureRestoreMode=MatrixEngineWallpaperService.this.setting.textureRestoreMode;
			this.scalingMode=MatrixEngineWallpaperService.this.setting.scalingMode;
		}
		
		private void init(){
			loadSettings();
			
			textLayer = new MatrixEngine2DView(MatrixEngineWallpaperService.this);
			jnilib = new MatrixEngineJniLib(
					MatrixEngineWallpaperService.this,MatrixEngineWallpaperService.this,MatrixEngineWallpaperService.this.setting);
			jnilib.setTextLayer(textLayer);

			// Asks for an RGB 5-6-5 colour buffer with no alpha, a 16-bit depth buffer and no
			// stencil.
			setEGLConfigChooser(5, 6, 5, 0, 16, 0);

			renderer=new MyRenderer(MatrixEngineWallpaperService.this,this);
			setRenderer(renderer);
			// 連続描画
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}

		public GL10 getCurrentGL(){
			return currentGL;
		}
		
	    public boolean checkStageSize(String _filename,int[] pos) {
	    	return jnilib.checkStageSize(_filename,pos);
	    }
		
		@Override
		public void onPause() {
			paused = true;
			jnilib.onPause();
			super.onPause();
		}
		
		@Override
		public void onResume() {
			paused = false;
			resumed = true;
			jnilib.onResume();
			super.onResume();
		}
	    
		public void setDebug(boolean flag) {
			debugMode=flag;
			// The option is pushed only while content is open; otherwise open applies the stored
			// flag.
			if(jnilib.mxeIsOpened()){
				jnilib.mxeSetOptionInt(MatrixEngineJniLib.MXE_OPTID_DEBUGMODE,(debugMode?1:0));
			}
		}
		private void debugPrintln(String s) {
			if( debugMode ) System.out.println(s);
		}
		
		public void setEventMode(int mode) {
			eventMode = mode;
		}
		
		
	}
	

	private static class MyRenderer implements GLWallpaperService.Renderer {

		private MyEngine engine;
		private MatrixEngineWallpaperService wallpaper;

		public MyRenderer(MatrixEngineWallpaperService mxewp,MyEngine _engine) {
			engine=_engine;
			wallpaper=mxewp;
		}

		/**
		 * Milliseconds still to wait before the next update, as mxeUpdate last returned, less the
		 * time spent outside the update.
		 */
		private int interval=0;

		/**
		 * Set by a successful open; the next frame restarts timing and, for translucent content,
		 * only clears to transparent black.
		 */
		private boolean firstFrame = false;

		private long prevTime;

		/**
		 * Set by onSurfaceCreated so that only the first surface change after it opens the
		 * content.
		 */
		private boolean doOpen=false;

		public void onDrawFrame(GL10 gl) {
			if( engine.paused ){
				return;
			}
			if( engine.resumed ) {
				if( engine.jnilib!=null ) {
					engine.jnilib.resumeSounds();
				}
				engine.resumed=false;
			}
			if(firstFrame){
				prevTime=System.currentTimeMillis();
				firstFrame=false;
				if( engine.translucent ) {
					gl.glClearColor(0, 0, 0, 0);
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
					gl.glFlush();
					return;
				}
			}
			if( engine.currentGL != gl ) {
				engine.currentGL = gl;
				engine.jnilib.setGL(gl);
			}
			gl.glGetError();
			
			// Until content is open, each frame sleeps 10 ms and returns, so the loop does not
			// spin.
			if( !engine.jnilib.mxeIsOpened() ) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				return;
			}

			// Example: mxeUpdate returned 33 and 20 ms have passed since the last update ended, so
			// this frame sleeps 13 ms; after 40 ms it does not sleep.
			interval-=(System.currentTimeMillis()-prevTime);
			if(interval>0){
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
				}
				interval=0;
			}
			
			if(engine.callback!=null){
				engine.callback.onEnterDrawFrame(wallpaper,gl);
			}
			interval=engine.jnilib.mxeUpdate();
			// A negative value means the content finished: -(interval+1) turns -1 into 0 and -3
			// into 2. onExitDrawFrame runs only after a normal update.
			if(interval<0){
				engine.jnilib.mxeClose();
				if(engine.callback!=null){
					engine.callback.contentsFinished(wallpaper,-(interval+1));
				}
				interval=0;
			} else {
				if(engine.callback!=null){
					engine.callback.onExitDrawFrame(wallpaper,gl);
				}
			}
			
			prevTime=System.currentTimeMillis();
			
			
		}

		public void onSurfaceChanged(GL10 gl, int width, int height) {
			engine.currentGL=gl;
			engine.jnilib.setGL(gl);
			engine.debugPrintln("****** onSurfaceChanged gl="+gl);
			// サーフェス作成後の最初の変更時にコンテンツを開き直す
			if ( doOpen ) {
				doOpen=false;
				if(engine.jnilib.mxeIsOpened()){
					engine.jnilib.mxeClose();
					interval=0;
					engine.loadSettings();
				}
				open(width,height);
			}
				
			if(engine.callback!=null){
				engine.callback.onSurfaceChanged(wallpaper,gl, width, height);
			}
		}
		
		/**
		 * Returns -1 when opening fails, else mxePrepare's result; options are set after open and
		 * before prepare. A positive result closes the content, any other arms firstFrame.
		 */
		private int open(int width,int height){
			int err;
			engine.jnilib.mxeOpen(engine.filename,this);
			if(!engine.jnilib.mxeIsOpened()){
				err = -1;
			} else {
				engine.jnilib.mxeSetOptionInt(MatrixEngineJniLib.MXE_OPTID_TEXTUREDEPTH,16);
				engine.jnilib.mxeSetOptionInt(MatrixEngineJniLib.MXE_OPTID_BGTRANSLUCENT,(engine.translucent?1:0));
				engine.jnilib.mxeSetOptionInt(MatrixEngineJniLib.MXE_OPTID_DEBUGMODE,(engine.debugMode?1:0));
				engine.jnilib.mxeSetOptionInt(MatrixEngineJniLib.MXE_OPTID_TEXTURERESTOREMODE,engine.textureRestoreMode);
				if( engine.scalingMode!=MatrixEngineSetting.SCALING_OFF )
					engine.jnilib.mxeSetScalingParams(engine.scalingMode,width,height);

				err = engine.jnilib.mxePrepare();
				if(err>0){
					engine.jnilib.mxeClose();
					if(engine.callback!=null){
						engine.callback.contentsFinished(wallpaper,-(interval+1));
					}
				} else {
					firstFrame=true;
				}
			}
			return err;
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			engine.currentGL=gl;
			engine.jnilib.setGL(gl);
			engine.debugPrintln("****** onSurfaceCreated gl="+gl);
			engine.debugPrintln("RENDERER=" + gl.glGetString(GL10.GL_RENDERER));
			doOpen=true;
			if(engine.callback!=null){
				engine.callback.onSurfaceCreated(wallpaper,gl, config);
			}
		}
		
		public void release(){
			engine.jnilib.mxeClose();
		}
	}
}
