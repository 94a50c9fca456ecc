/*
 * Stand-in for the GL host, not part of the app: a Robolectric shadow of GLSurfaceView, whose real
 * thread never gets a surface under Robolectric. It keeps the renderer, runs queued events on the
 * main looper and, while resumed, draws a frame about every 16 ms there, with a GL10 that does
 * nothing. Each frame waits out its interval in real time, since the coin, dice and spinner step
 * their motion by System.currentTimeMillis().
 */
package com.sydabex.gamersarmyknife;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	static final long FRAME_MSEC = 16;

	static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
		(proxy, method, args) -> {
			Class<?> type = method.getReturnType();
			if (type == boolean.class) {
				return false;
			} else if (type == int.class) {
				return 0;
			} else if (type == float.class) {
				return 0.0f;
			}
			return null;
		});

	@RealObject
	GLSurfaceView view;

	GLSurfaceView.Renderer renderer = null;
	final Handler main = new Handler(Looper.getMainLooper());
	boolean resumed = false;
	boolean created = false;
	int width = 0;
	int height = 0;
	long lastframe = 0;

	final Runnable frame = new Runnable() {
		@Override
		public void run() {
			if (!resumed) {
				return;
			}
			long wait = lastframe + FRAME_MSEC - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			lastframe = System.currentTimeMillis();
			if (!created) {
				created = true;
				renderer.onSurfaceCreated(GL, null);
			}
			if (view.getWidth() > 0 && view.getHeight() > 0 && (view.getWidth() != width || view.getHeight() != height)) {
				width = view.getWidth();
				height = view.getHeight();
				renderer.onSurfaceChanged(GL, width, height);
			}
			if (width > 0) {
				renderer.onDrawFrame(GL);
			}
			main.postDelayed(this, FRAME_MSEC);
		}
	};

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer aRenderer) {
		renderer = aRenderer;
	}

	@Implementation
	protected void queueEvent(Runnable aRunnable) {
		main.post(aRunnable);
	}

	@Implementation
	protected void onResume() {
		if (!resumed && renderer != null) {
			resumed = true;
			main.postDelayed(frame, FRAME_MSEC);
		}
	}

	@Implementation
	protected void onPause() {
		resumed = false;
		main.removeCallbacks(frame);
	}
}
