/*
 * Runs a full-screen camera preview as a magnifier, with a banner ad and buttons for zoom in, zoom
 * out, a negative effect, the torch and capture. onCreate wires the views and listeners. The
 * preview surface's callbacks own the camera: it is opened when the surface is created, configured
 * in surfaceChanged (torch and macro detection, a start zoom of half the maximum, macro focus) and
 * released when the surface is destroyed. All five click listeners call mCamera and share the mode
 * and zoom fields with surfaceChanged, so they rely on the surface being live. A captured JPEG is
 * written to external storage and handed to a viewer.
 */
package com.dalbenor.android.magnifier;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;

public class MainActivity extends Activity {
	private final static boolean D = false;
	private final static String TAG = "LCDshow";

	private Camera mCamera;
	int maxZoom;
	/**
	 * Zoom step on a 0–10 scale. Step 5 matches the half-maximum zoom that surfaceChanged applies.
	 */
	int curZoom = 5;
	Context pContext;
	String paraZoom;
	String strZoom;
	int valZoom;
	int flagFlash = 0;
	/**
	 * 0 or 1: the last effect or flash mode requested by the toggle buttons. Both are reset when
	 * the camera is reopened.
	 */
	int mode_nega = 0;
	int mode_light = 0;
	/**
	 * Set to 1 once surfaceChanged finds zoom unsupported. The zoom buttons then return at once,
	 * and no zoom parameter is sent.
	 */
	int zoomNotSupported = 0;
	AdView adView = null;
	ImageButton btn_l;

	// 현재 카메라가 TORCH(손전등) 모드를 지원하는가?
	int chkTorch = 0;

	// 현재 카메라가 접사모드를 지원하는가?
	int chkFocusMode = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The framework requires window features to be requested before setContentView, which
		// follows.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		pContext = this;
		setContentView(R.layout.activity_main);

		// 배너광고 초기화
		adView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);

		SurfaceView surface = findViewById(R.id.surface_view);
		SurfaceHolder holder = surface.getHolder();
		holder.addCallback(mSurfaceListener);
		// Older Android versions need a push-buffer surface to show camera preview frames.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		ImageButton btn_p = findViewById(R.id.btn_p);
		btn_p.setOnClickListener(mPlusListener);

		ImageButton btn_m = findViewById(R.id.btn_m);
		btn_m.setOnClickListener(mMinusListener);

		ImageButton btn_f = findViewById(R.id.btn_f);
		btn_f.setOnClickListener(mCaptureListener);

		ImageButton btn_r = findViewById(R.id.btn_r);
		btn_r.setOnClickListener(mReverseListener);

		// 손전등 버튼을 'Light' 로 하기 위하여 선언!
		btn_l = findViewById(R.id.btn_l);
		btn_l.setOnClickListener(mLightListener);

	}

	private SurfaceHolder.Callback mSurfaceListener = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {
			// Camera.open() with no argument opens the first back-facing camera.
			mCamera = Camera.open();
			// A reopened camera starts with no effect and the torch off.
			mode_nega = 0;
			mode_light = 0;

			try {
				mCamera.setPreviewDisplay(holder);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			// Nulling the field lets the delayed autofocus and the touch handler see that the
			// camera is gone.
			mCamera.release();
			mCamera = null;
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

			Camera.Parameters parameters = mCamera.getParameters();
			// The whole parameter set is flattened into one string, so "torch" is found anywhere
			// in it, for example among the flash mode values.
			String strPara = parameters.flatten();

			// 손전등(light) 모드 지원하지 않으면 button 숨기기
			if (strPara.indexOf("torch") == -1) {
				btn_l.setVisibility(Button.GONE);
				chkTorch = 0;
			} else {
				btn_l.setVisibility(Button.VISIBLE);
				chkTorch = 1;
			}

			// Macro counts only when listed among the focus modes.
			String focusModes = parameters.get("focus-mode-values");
			if (focusModes != null && focusModes.indexOf("macro") > -1) {
				// 접사모드 지원한다!!!
				chkFocusMode = 1;
			} else {
				// 접사모드 지원안함!!
				chkFocusMode = 0;
			}

			// Only the exact value "true" enables zoom. Any other value, or a missing key, shows a
			// dialog whose OK button closes the activity.
			String paraZoomSupported = parameters.get("zoom-supported");

			paraZoom = "1";
			if (paraZoomSupported != null && paraZoomSupported != "") {
				if (paraZoomSupported.compareTo("true") == 0) {
					paraZoom = parameters.get("max-zoom");
				} else {

					zoomNotSupported = 1;

					AlertDialog.Builder ad = new AlertDialog.Builder(pContext);
					ad.setMessage(pContext.getString(R.string.msg_1));

					ad.setPositiveButton(pContext.getString(R.string.btn_OK),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							});

					ad.show();
				}
			} else {

				zoomNotSupported = 1;

				AlertDialog.Builder ad = new AlertDialog.Builder(pContext);
				ad.setMessage(pContext.getString(R.string.msg_1));

				ad.setPositiveButton(pContext.getString(R.string.btn_OK),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						});

				ad.show();

			}

			// When zoom is unsupported, paraZoom stays "1", so maxZoom becomes 1 and valZoom 0. No
			// zoom is then sent, because zoomNotSupported is 1.
			maxZoom = Integer.parseInt(paraZoom);
			// For example, max-zoom "60" gives maxZoom 60, valZoom 30 and curZoom 5.
			valZoom = (maxZoom / 2);
			strZoom = String.format("%d", valZoom);
			curZoom = 5;

			if (zoomNotSupported != 1) {
				parameters.set("zoom", strZoom);
			}

			// 접사 모드 지원하면, 모드 변경.
			if (chkFocusMode == 1) {
				parameters.set("focus-mode", "macro");
			}

			// Parameters are applied before the preview starts.
			mCamera.setParameters(parameters);
			mCamera.startPreview();

			Handler handler = new Handler();

			// Autofocus runs 300 ms after the preview starts, not at once.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The surface, and with it the camera, may be gone by now.
					if (mCamera != null) {
						mCamera.autoFocus(mAutoFocus);
					}
				}
			}, 300);

			mCamera.getParameters().flatten();
		}
	};

	AutoFocusCallback mAutoFocus = new AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Logs every autofocus completion at error level, whether or not it succeeded.
			Log.e(TAG, "****AutoFocusCallback****");
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mCamera != null) {
				// Each touch-down starts a new autofocus with a callback that does nothing.
				mCamera.autoFocus(new AutoFocusCallback() {
					@Override
					public void onAutoFocus(boolean b, Camera camera) {
					}
				});
			}

			break;
		}

		// Returning false reports the touch as not consumed.
		return false;
	}

	private OnClickListener mPlusListener = new OnClickListener() {

		public void onClick(View v) {
			if (zoomNotSupported == 1)
				return;

			// Step 10 is the ceiling, so a press at the maximum does nothing.
			if (curZoom > 9)
				return;

			Camera.Parameters params = mCamera.getParameters();

			if (curZoom < 10) {
				curZoom++;
			}

			// At step 10 the max-zoom string is sent as is, so the exact maximum is reached.
			if (curZoom == 10) {
				strZoom = paraZoom;
			} else {
				// The multiplication comes before the integer division. With maxZoom 25 and
				// curZoom 6 this gives 150 / 10 = 15.
				valZoom = (curZoom * maxZoom / 10);
				strZoom = String.format("%d", valZoom);
			}

			params.set("zoom", strZoom);

			try {
				mCamera.setParameters(params);

			} catch (RuntimeException ex) {
				mCamera.stopPreview();
				mCamera.setParameters(params);
				mCamera.startPreview();
			}

		}
	};

	private OnClickListener mMinusListener = new OnClickListener() {

		public void onClick(View v) {

			if (zoomNotSupported == 1)
				return;

			// Step 0 is the floor, so a press there does nothing.
			if (curZoom < 1)
				return;

			Camera.Parameters params = mCamera.getParameters();

			if (curZoom > 0) {
				curZoom--;
			}

			// At step 0 the zoom is set to "0", the widest view.
			if (curZoom == 0) {
				strZoom = "0";
			} else {
				valZoom = (curZoom * maxZoom / 10);
				strZoom = String.format("%d", valZoom);
			}

			params.set("zoom", strZoom);

			try {
				mCamera.setParameters(params);

			} catch (RuntimeException ex) {
				mCamera.stopPreview();
				mCamera.setParameters(params);
				mCamera.startPreview();
			}

		} //onClick
	};



	private OnClickListener mCaptureListener = new OnClickListener() {
		public void onClick(View v) {
			Toast.makeText(pContext, "Capture screen... ", Toast.LENGTH_LONG)
					.show();
			// Only the JPEG callback is passed, so mPicture receives the compressed image bytes.
			mCamera.takePicture(null, null, mPicture);
		}
	};

	private OnClickListener mReverseListener = new OnClickListener() {

		public void onClick(View v) {

			Camera.Parameters params = mCamera.getParameters();

			// Toggles between the "negative" and "none" effects, using mode_nega rather than
			// reading the camera's current effect.
			if (mode_nega == 0) {
				// preview를 반전으로
				params.set("effect", "negative");
				mode_nega = 1;
			} else {
				// preview를 정상으로
				params.set("effect", "none");
				mode_nega = 0;
			}

			try {
				mCamera.setParameters(params);
			} catch (RuntimeException ex) {
				mCamera.stopPreview();
				mCamera.setParameters(params);
				mCamera.startPreview();
			}

			// The preview is refocused after the effect changes, with no completion callback.
			mCamera.autoFocus(null);

		} //onClick
	};

	// 손전등 모드 관련.
	private OnClickListener mLightListener = new OnClickListener() {

		public void onClick(View v) {

			// The flash mode is changed while the preview is stopped, and the preview is restarted
			// afterwards.
			mCamera.stopPreview();

			Camera.Parameters params = mCamera.getParameters();
			// Toggles between torch and off, using mode_light rather than reading the camera's
			// current flash mode.
			if (mode_light == 0) {
				params.set("flash-mode", Camera.Parameters.FLASH_MODE_TORCH);
				mode_light = 1;
			} else {
				params.set("flash-mode", Camera.Parameters.FLASH_MODE_OFF);
				mode_light = 0;
			}

			try {
				mCamera.setParameters(params);
			} catch (RuntimeException ex) {
				mCamera.setParameters(params);
				mCamera.startPreview();
			}

			mCamera.startPreview();

		} //onClick
	};

	/**
    * This method takes current screen's image and stores it on a SD card.
    */
    Camera.PictureCallback mPicture = new Camera.PictureCallback() {
       public void onPictureTaken(byte[] data, Camera camera) {
           String sd = Environment.getExternalStorageDirectory().getAbsolutePath();
           // The file name is fixed, so each capture overwrites the one before it.
           String path = sd + "/magnifier_shot.jpg";

           File file = new File(path);

           try (FileOutputStream fos = new FileOutputStream(file)) {
               fos.write(data);
               fos.flush();

           } catch (Exception error) {
              // On a write failure the error is shown and the viewer is not opened.
              Toast.makeText(pContext, "Error : " + error.getMessage(), Toast.LENGTH_SHORT).show();
              return;
           }

           Intent intent = new Intent(Intent.ACTION_VIEW);
           intent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), "image/*");
           startActivity(intent);

       } //onPictureTaken
    };

} // end of class
