/*
 * Hosts GL content run by native code inside an AbsoluteLayout, with an optional text layer
 * stacked above it. The GL view is sized either to the stage size the content reports or to the
 * whole layout. Construction builds the JNI bridge, picks a GL view by multi-touch need and API
 * level, and adds the views. Text views and the alert dialog are created and changed only through
 * messages run by ThisHandler, so they are touched on the thread that built this view. Input
 * events, render mode, event mode and texture ids pass straight through to the GL view or the
 * bridge.
 */
package com.syvito.android_jni.mx;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;

import javax.microedition.khronos.opengles.GL10;

public class MatrixEngineView extends AbsoluteLayout {
	
	/**
	 * Event modes are bit flags: GESTURE_ON and GESTURE_OFF set or clear the EVENTMODE_GESTURE
	 * bit, and ALL, being -1, has every bit set.
	 */
	public static final int EVENTMODE_NONE=0;
	public static final int EVENTMODE_ALL=-1;
	public static final int EVENTMODE_TOUCH=1;
	public static final int EVENTMODE_GESTURE=2;

	private MatrixEngineSetting setting=null;
	private MatrixEngineGLView view=null;
	private MatrixEngineTextLayer textLayer=null;
	
	/**
	 * Stage size in pixels as read from the content; it stays 0 when the size could not be read,
	 * and then startMxe adds the views with default params.
	 */
	private int contentWidth=0;
	private int contentHeight=0;
	private boolean enableTrackball=false;

	protected MatrixEngineCallback<Object> callback=null;
	protected MatrixEngineJniLib jnilib = null;

	boolean viewAdded=false;
	
	/**
	 * The setting is read at once and kept for layout decisions, so it must not be null.
	 */
	public MatrixEngineView(Context context,MatrixEngineSetting _setting)	{
		super(context);
		
		if( enableTrackball )
		{
			this.setClickable(true);
			this.setFocusable(true);
		}

		setting=_setting;
		callback=setting.callback;
		startMxe(setting);
	}

	private MediaPlayer  mp;
	
	private void playSound(){
        this.mp =new MediaPlayer();
        try{
                 mp.setDataSource(new FileInputStream("/sdcard/GunFireADPCM.WAV").getFD());
               mp.prepare();
        }catch (IOException e){
               e.printStackTrace();
               return;
        }
        mp.start();
	}

	/**
	 * 描画スレッドの作成を含むコンテンツの初期化処理.
	 */
	private void startMxe(MatrixEngineSetting setting) {
		// The bridge comes first because each GL view is built with it, and the text layer is
		// attached to it last.
		jnilib = new MatrixEngineJniLib(this.getContext(),this,setting);

	    int[] contentSize=new int[2];

		// Two or more touches select the newer GL view, but only on ECLAIR (API 5) or later.
		if( setting.maxMultiTouch>=2 && Build.VERSION.SDK_INT>=Build.VERSION_CODES.ECLAIR )
		{
			view=new MatrixEngineGLView2_0(getContext(),this,setting,jnilib);
		}
		else
		{
			view=new MatrixEngineGLView1_6(getContext(),this,setting,jnilib);
		}
		
		// checkStageSize fills contentSize with width then height; when it returns false the size
		// stays 0.
		if( contentWidth==0 && view.checkStageSize(setting.filename,contentSize) ) {
			contentWidth=contentSize[0];
			contentHeight=contentSize[1];
		}
		
		MatrixEngine2DView view2d=null;
		// Any text mode other than these two leaves textLayer null, and that null is what
		// setTextLayer receives.
		if( setting.textMode==MatrixEngineSetting.TEXTMODE_DEFAULT ) {
			textLayer=new MatrixEngineTextLayerDefault(this);
		} else if( setting.textMode==MatrixEngineSetting.TEXTMODE_ROTATABLE ) {
			view2d=new MatrixEngine2DView(getContext());
			textLayer=view2d;
		}
		// With a known stage size and scaling off, both views are pinned at the origin at exactly
		// the stage size; otherwise they get default params. The 2D view is added second, so it
		// draws over the GL view.
		if( contentWidth!=0 && setting.scalingMode==MatrixEngineSetting.SCALING_OFF ) {
			addView(view,new AbsoluteLayout.LayoutParams(contentWidth,contentHeight,0,0));
			if(view2d!=null) {
			addView(view2d,new AbsoluteLayout.LayoutParams(contentWidth,contentHeight,0,0));
			}
		} else {
			addView(view);
			if(view2d!=null) {
			addView(view2d);
			}
		}
		jnilib.setTextLayer(textLayer);
	}
	
	/**
	 * Writes the scaled stage size into the GL view's params at the origin; the caller must
	 * request layout. Example: an 800x480 layout and a 400x300 stage give scales 2.0 and 1.6;
	 * under fixed aspect ratio both become 1.6, so the view is 640x480. Other modes keep both
	 * scales and stretch the stage.
	 */
	private void updateMxeLayout(MatrixEngineGLView view) {
		float scaleX=1.0f,scaleY=1.0f;
		int transX=0,transY=0;
		float width=this.getWidth();
		float height=this.getHeight();
		scaleX=width/contentWidth;
		scaleY=height/contentHeight;
		// アスペクト比を保つ場合は小さい方の倍率に揃える
		if( setting.scalingMode==MatrixEngineSetting.SCALING_FIXED_ASPECT_RATIO ) {
			if( scaleX>scaleY ) {
				scaleX=scaleY;
			} else{
				scaleY=scaleX;
			}
		}

		final AbsoluteLayout.LayoutParams layout=(AbsoluteLayout.LayoutParams)view.getLayoutParams();
		if( layout != null ) {
			layout.x=transX;
			layout.y=transY;
			layout.width=(int)(contentWidth*scaleX);
			layout.height=(int)(contentHeight*scaleY);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Only a size change under fixed aspect ratio resizes the GL view; forceLayout makes the
		// next pass measure it again with its new params.
		if( changed && setting.scalingMode==MatrixEngineSetting.SCALING_FIXED_ASPECT_RATIO ) {
			updateMxeLayout(view);
			view.forceLayout();
			view.requestLayout();
		}
		super.onLayout(changed, l, t, r, b);
	}

	
	/**
	 * サスペンド.
	 * 表示中のアラートを閉じ、描画を一時停止します.
	 */
	public void onPause() {
		if( handler.alertDialog!=null ) {
			handler.alertDialog.dismiss();
			jnilib.messageBoxClosed();
			// Cleared, so the dismiss listener does not report the close a second time.
			handler.alertDialog=null;
		}
		// The GL view pauses before the bridge, and onResume resumes them in the same order.
		view.onPause();
		jnilib.onPause();
	}
	
	/**
	 * レジューム.
	 */
	public void onResume() {
		view.onResume();
		jnilib.onResume();
	}

	/**
	 * Built in a field initializer, so it runs on the looper of the thread that constructs this
	 * view.
	 */
	protected ThisHandler handler=new ThisHandler();
	protected class ThisHandler extends Handler implements DialogInterface.OnCancelListener,DialogInterface.OnClickListener,DialogInterface.OnDismissListener {
		
		/**
		 * The dialog now shown, or null; while it is set, further SHOW_ALERT messages are dropped.
		 */
		private AlertDialog alertDialog=null;
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case TEXT_CREATE:
			{
				CustomTextData data=(CustomTextData)msg.obj;
				// The TextView is made here and added with the layout's default params, which
				// setPos and setSize later cast to AbsoluteLayout params.
				data.init(getContext());
				addView(data.view);
			}
			break;

			case TEXT_DELETE:
				removeView(((CustomTextData)msg.obj).view);
				break;
				
			case TEXT_POS:
				((CustomTextData)msg.obj).setPos(msg.arg1,msg.arg2);
				break;
				
			// arg1 goes straight to setVisibility, so it must be VISIBLE, INVISIBLE or GONE.
			case TEXT_VISIBLE:
				((CustomTextData)msg.obj).view.setVisibility(msg.arg1);
				break;
				
			// arg1 is an alpha from 0 to 255 mapped to 0.0 to 1.0, so 255 is fully opaque.
			case TEXT_ALPHA:
				((CustomTextData)msg.obj).view.setAlpha(msg.arg1/255f);
				break;
				
			case TEXT_PROPERTY:
			{
				TextProperty prop=(TextProperty)msg.obj;
				CustomTextData data=prop.data;
				TextView view=prop.data.view;
				view.setText(prop.text);
				view.setTextColor(prop.color);
				view.setTextSize(prop.size);
				// setTextSize takes scaled pixels while getTextSize returns pixels, so when they
				// differ the size is set again to cancel the density. Example: 10 read back as 15
				// px gives 10/15*10, about 6.67 sp, which renders near 10 px.
				if( prop.size!=view.getTextSize() ) {
					view.setTextSize(prop.size/view.getTextSize()*prop.size);
				}
				view.setGravity(prop.align);
				// Scale is set before size because setSize reads scaleX and scaleY.
				data.setScale(prop.scaleX, prop.scaleY);
				data.setSize(prop.width,prop.height);
			}
			break;
			
			case SHOW_ALERT:
				// One alert at a time: a request while one is shown is dropped, not queued.
				if( alertDialog != null ) break;
				{
					String str=(String)msg.obj;
					AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getContext());
	
					dlgBuilder.setMessage(str);
					dlgBuilder.setOnCancelListener(this);
					dlgBuilder.setPositiveButton("OK",this);
		
					alertDialog=dlgBuilder.show();
					alertDialog.setOnDismissListener(this);
				}
				break;
				
			case GESTURE_ON:
				MatrixEngineView.this.setEventMode(MatrixEngineView.this.getEventMode()|EVENTMODE_GESTURE);
				break;
				
			case GESTURE_OFF:
				MatrixEngineView.this.setEventMode(MatrixEngineView.this.getEventMode()&~EVENTMODE_GESTURE);
				break;
			}
		}
		
		public void onCancel(DialogInterface dialog) {
			if(dialog==alertDialog){
				dialog.dismiss();
			}
		}

		public void onClick(DialogInterface dialog, int which) {
			if(dialog==alertDialog){
				dialog.dismiss();
			}
		}

		/**
		 * Cancel and OK both go through dismiss, so this listener reports their close to the
		 * native side, once per dialog; onPause reports its own dismiss and clears alertDialog.
		 */
		public void onDismiss(DialogInterface dialog) {
			if(dialog==alertDialog){
				jnilib.messageBoxClosed();
				alertDialog = null;
			}
		}
		
	};
	
    /**
     * テキストプロパティ.
     */
    class TextProperty
    {
    	CustomTextData data;
    	
    	String text;
    	int color;
    	float size;
    	int width,height;
    	int align;
    	/**
    	 * Defaults of 1 leave positions and sizes unscaled when no scale is given.
    	 */
    	float scaleX=1,scaleY=1;
    }
    
    /**
     * 追加したテキストの管理データ.
     */
    class CustomTextData {
		/**
		 * ホルダービュー.
		 */
    	protected TextView view;
    	
    	/**
    	 * Unscaled size and position as last given; the layout params hold the scaled values.
    	 */
    	protected int w,h;
    	protected int x,y;
    	// What the text layer last posted; the view reaches it only when the handler runs.
    	protected int postedX,postedY;
    	protected int postedVisibility=VISIBLE;
    	
    	/**
    	 * Used on each draw and by later setPos and setSize calls; changing them alone does not
    	 * move or resize the view.
    	 */
    	private float scaleX=1,scaleY=1;
    	private Object tag;
    	
		public CustomTextData() {
		}
		
		public void init(Context context) {
    		// When either scale is not 1, the canvas matrix is pre-scaled before TextView draws,
    		// so the text grows or shrinks from the view's top-left corner.
    		view=new TextView(context) {
                @Override
                public void onDraw(Canvas canvas) {
                	if( scaleX!=1.0f || scaleY!=1.0f ) {
                		Matrix m=canvas.getMatrix();
                		m.preScale(scaleX, scaleY);
                		canvas.save();
                		canvas.setMatrix(m);
                	}
                	super.onDraw(canvas);
                }
            };
			view.setSingleLine();
			view.setIncludeFontPadding(false);
		}
		
		public void setScale(float scaleX,float scaleY)
		{
			this.scaleX=scaleX;
			this.scaleY=scaleY;
		}
		
		public void setPos(int _x,int _y) {
			x=_x;
			y=_y;
			// Needs init and addView to have run, since it casts the view's existing params.
			// Example: x=100 with scaleX 1.5 places the view at 150.
			AbsoluteLayout.LayoutParams layout=(AbsoluteLayout.LayoutParams)view.getLayoutParams();
			layout.x=(int)(x*scaleX);
			layout.y=(int)(y*scaleY);
			view.requestLayout();
		}

		public void setSize(int _w,int _h) {
			w=_w;
			h=_h;
			AbsoluteLayout.LayoutParams layout=(AbsoluteLayout.LayoutParams)view.getLayoutParams();
			// Size only grows with scale: above 1 it is multiplied, otherwise the unscaled size is
			// kept. Example: w=100 gives 200 at scaleX 2 but stays 100 at 0.5. Layout is requested
			// only on a real change.
			int newWidth=w;
			if( scaleX>1.0f ) newWidth=(int)(w*scaleX);
			int newHeight=h;
			if( scaleY>1.0f ) newHeight=(int)(h*scaleY);
			if( newWidth!=layout.width || newHeight!=layout.height ) {
				layout.width=newWidth;
				layout.height=newHeight;
				view.requestLayout();
			}
		}
		
		public void setTag(Object newTag) {
			tag=newTag;
		}
		
		public Object getTag() {
			return tag;
		}
    };

    /**
     * Javaのキーボードがダウンした時の処理.
     */
    public void eventKeyDown(int keyCode,int unicode) {
    	// Key and mouse events go to the bridge as given, with no scaling of coordinates.
    	jnilib.mxeEventKeyDown(keyCode,unicode);
    }

    /**
     * Javaのキーボードがアップした時の処理.
     */
    public void eventKeyUp(int keyCode,int unicode) {
    	jnilib.mxeEventKeyUp(keyCode,unicode);
    }

    /**
     * ゲームがマウスのイベントを取得するためにマウスが動いた時に呼び出される処理.
     */
    public void eventMouseMove(int x,int y,int z) {
    	jnilib.mxeEventMouseMove(x,y,z);
    }

    /**
     * ゲームがマウスのプレスイベントを取得するためにマウスが繰り下がった時に呼び出される処理.
     */
    public void eventMouseDown(int z) {
    	jnilib.mxeEventMouseDown(z);
    }

    /**
     * ゲームがマウスのリリースイベントを取得するためにマウスが繰り上がった時に呼び出される処理.
     */
    public void eventMouseUp(int z) {
    	jnilib.mxeEventMouseUp(z);
    }


	public void setDebug(boolean flag) {
		if(view==null){
			return;
		}
		view.setDebug(flag);
	}
	
	public void setEventMode(int mode) {
		if(view==null){
			return;
		}
		view.setEventMode(mode);
	}
	
	public int getEventMode() {
		if(view==null){
			return EVENTMODE_NONE;
		}
		return view.getEventMode();
	}

	/**
	 * Same values as GLSurfaceView's render modes; they reach the GL view unchanged.
	 */
	public static final int RENDERMODE_CONTINUOUSLY=1;
	public static final int RENDERMODE_WHEN_DIRTY=0;
	public int getRenderMode() {
		return view.getRenderMode();
	}
	
	public void setRenderMode(int mode) {
		view.setRenderMode(mode);
	}
	
	public void requestRender() {
		view.requestRender();
	}
	
	public static final int CASTTYPE_TEXTURE=1;
	public static final int CASTTYPE_BITMAP=2;
	public int getTextureId(int castType,int castNum) {
		return jnilib.mxeGetTextureId(castType,castNum);
	}
	
	public void setTextureId(int castType,int castNum,int texId) {
		jnilib.mxeSetTextureId(castType,castNum,texId);
	}
	
	public GL10 getCurrentGL() {
		return view.getCurrentGL();
	}

	static final String TAG="MatrixEngine";
	
	/**
	 * Message codes for ThisHandler: TEXT_* messages carry a CustomTextData in obj, or a
	 * TextProperty for TEXT_PROPERTY, SHOW_ALERT carries a String, and POS, VISIBLE and ALPHA use
	 * arg1 and arg2.
	 */
	static final int TEXT_CREATE=65537;
	static final int TEXT_DELETE=65538;
	static final int TEXT_POS=65539;
	static final int TEXT_VISIBLE=65540;
	static final int TEXT_ALPHA=65541;
	static final int TEXT_PROPERTY=65542;
	static final int SHOW_ALERT=131073;
	static final int GESTURE_ON=196609;
	static final int GESTURE_OFF=196610;
}
