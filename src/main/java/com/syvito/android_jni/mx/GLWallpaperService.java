package com.syvito.android_jni.mx;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Wallpaper service whose engines draw with OpenGL ES. Each GLEngine hands the EGL and render
 * thread work to a GLSurfaceView bound to the engine's SurfaceHolder: the view registers with that
 * holder, so the engine's surface callbacks reach it.
 */
public abstract class GLWallpaperService extends WallpaperService {

	public interface Renderer extends GLSurfaceView.Renderer {
	}

	public class GLEngine extends Engine {

		private final EngineSurfaceView surfaceView = new EngineSurfaceView();

		private class EngineSurfaceView extends GLSurfaceView {

			EngineSurfaceView() {
				super(GLWallpaperService.this);
			}

			@Override
			public SurfaceHolder getHolder() {
				return getSurfaceHolder();
			}

			/** Ends the render thread. */
			void destroy() {
				super.onDetachedFromWindow();
			}
		}

		public void setRenderer(Renderer renderer) {
			surfaceView.setRenderer(renderer);
		}

		public void setEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
			surfaceView.setEGLConfigChooser(redSize, greenSize, blueSize, alphaSize, depthSize, stencilSize);
		}

		public void setRenderMode(int renderMode) {
			surfaceView.setRenderMode(renderMode);
		}

		public void onPause() {
			surfaceView.onPause();
		}

		public void onResume() {
			surfaceView.onResume();
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			if (visible) {
				onResume();
			} else {
				onPause();
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			surfaceView.destroy();
		}
	}
}
