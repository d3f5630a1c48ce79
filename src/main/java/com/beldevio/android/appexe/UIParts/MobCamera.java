package com.beldevio.android.appexe.UIParts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSString;

import com.beldevio.android.appexe.UIParts.actions.ViewAttributes;
import com.beldevio.android.appexe.core.ActionMgr;
import com.beldevio.android.appexe.core.PageUtils;
import com.beldevio.android.appexe.core.images.MediaManager;
import com.beldevio.android.appexe.core.pages.DataPageLayout;
import com.beldevio.android.appexe.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The camera control: a live preview of the device camera. A tap on the preview takes a picture,
 * which is written as a JPEG file and then shown in place of the preview; a tap on the picture
 * returns to the preview. Only one camera control can exist at a time: the constructor marks the
 * camera as in use through MediaManager, and the camera is released when the control leaves the
 * window or the app leaves the screen.
 *
 * <p>After a picture is taken, its path is the page value under the control's name, imageInfo
 * describes it as a local image, and the "success" actions run; a failed picture runs the "error"
 * actions. Once an upload reply names the file on the server, setImageId makes that id the page
 * value.
 */
public class MobCamera extends FrameLayout implements SurfaceHolder.Callback {

	private static final String TAG = "MobCamera";

	/** Properties of the camera control built last. */
	public static NSDictionary cameraProperties;
	/** The last picture as an image dict: srcLocation "local", filename, fileext, imageid. */
	public static NSDictionary imageInfo = new NSDictionary();
	/** True once the current camera control has taken a picture. */
	public static boolean isPictureTaken = false;
	/** Name of the current camera control; upload replies store the file id under it. */
	public static String targetName;

	private static MobCamera current;

	private final BaseProperties baseProperties;
	private final DataPageLayout page;
	private final String elementName;
	private NSArray successActions;
	private NSArray errorActions;

	private Camera camera;
	private final TappableSurfaceView preview;
	private final ImageView pictureView;
	private boolean surfaceReady = false;
	private boolean busy = false;
	private NSDictionary lastPicture;

	/**
	 * Opens the device camera. Throws a RuntimeException when no camera can be opened, which the
	 * view factory shows as an incompatible camera.
	 */
	public MobCamera(Context context, NSDictionary properties, DataPageLayout page) {
		super(context);
		this.page = page;
		camera = openCamera();

		baseProperties = new BaseProperties(page);
		MobUIProperty.applyBaseProperties(baseProperties, properties, 1);
		elementName = ViewAttributes.getName(properties);
		setId(PageUtils.getViewId(elementName));
		successActions = ViewAttributes.getAction(properties, "success");
		errorActions = ViewAttributes.getAction(properties, "error");

		cameraProperties = properties;
		targetName = elementName;
		imageInfo = new NSDictionary();
		isPictureTaken = false;
		current = this;
		MediaManager.setEnabled(true);

		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		setBackgroundColor(Color.BLACK);

		preview = new TappableSurfaceView(context);
		preview.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		preview.getHolder().addCallback(this);
		preview.addTapListener(new TappableSurfaceView.TapListener() {
			@Override
			public void onTap(MotionEvent event) {
				takePicture();
			}
		});
		addView(preview);

		pictureView = new ImageView(context);
		pictureView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		pictureView.setVisibility(View.GONE);
		pictureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPreview();
			}
		});
		addView(pictureView);

		baseProperties.applyHiddenState(this, properties);
	}

	/**
	 * The camera control built last, or null.
	 */
	public static MobCamera getCurrent() {
		return current;
	}

	private static Camera openCamera() {
		Camera opened = Camera.open();
		if (opened == null && Camera.getNumberOfCameras() > 0) {
			opened = Camera.open(0);
		}
		if (opened == null) {
			throw new RuntimeException("no camera available");
		}
		return opened;
	}

	public BaseProperties getBaseProperties() {
		return baseProperties;
	}

	/**
	 * The last picture of this control as an image dict for ImageLoader, or null before the first
	 * picture.
	 */
	public NSDictionary getLastTakenPictureDict() {
		return lastPicture;
	}

	/**
	 * Shows the picture stored at path in place of the preview and makes it the control's value.
	 * An empty path returns to the preview; a path with no readable file is only logged.
	 */
	public void setImageFilename(String path) {
		if (path == null || path.trim().length() == 0) {
			showPreview();
			return;
		}
		File file = new File(path);
		if (!file.isFile()) {
			Logger.debug(TAG, "no picture at " + path);
			return;
		}
		usePicture(file, false);
	}

	/**
	 * Records the server's id for the last picture and makes it the page value.
	 */
	public void setImageId(String imageId) {
		if (imageId == null) {
			return;
		}
		imageInfo.put("imageid", new NSString(imageId));
		if (lastPicture != null) {
			lastPicture.put("imageid", new NSString(imageId));
		}
		publish(imageId);
	}

	/**
	 * Takes a picture; the JPEG arrives in onPictureData. A camera that cannot take one, such as
	 * one without a running preview, runs the "error" actions.
	 */
	private void takePicture() {
		if (camera == null || busy) {
			return;
		}
		busy = true;
		try {
			camera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
				public void onPictureTaken(byte[] data, Camera cam) {
					onPictureData(data);
				}
			});
		} catch (RuntimeException e) {
			busy = false;
			Logger.logException(e);
			runActions(errorActions);
		}
	}

	/**
	 * Writes the JPEG into the media folder as a new IMG_ file and makes it the control's picture.
	 */
	private void onPictureData(byte[] data) {
		busy = false;
		File file = MobCamera2.newPictureFile(getContext());
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (data != null) {
				out.write(data);
			}
		} catch (IOException e) {
			Logger.logException(e);
			runActions(errorActions);
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Logger.logException(e);
				}
			}
		}
		usePicture(file, true);
		runActions(successActions);
	}

	private void usePicture(File file, boolean taken) {
		String path = file.getAbsolutePath();
		NSDictionary info = new NSDictionary();
		info.put("srcLocation", new NSString("local"));
		info.put("filename", new NSString(path));
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		info.put("fileext", new NSString(dot >= 0 ? name.substring(dot + 1) : ""));
		lastPicture = info;
		imageInfo = info.clone();
		if (taken) {
			isPictureTaken = true;
		}
		MobCamera2.setMediaPath(path);
		publish(path);

		Bitmap bitmap = decodeSampled(path);
		pictureView.setImageBitmap(bitmap);
		pictureView.setVisibility(View.VISIBLE);
		if (camera != null) {
			try {
				camera.stopPreview();
			} catch (RuntimeException e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * Decodes the picture at path, sampled down so that its longer side is no larger than the
	 * screen's longer side.
	 */
	private Bitmap decodeSampled(String path) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int maxSide = Math.max(getResources().getDisplayMetrics().widthPixels,
				getResources().getDisplayMetrics().heightPixels);
		int longSide = Math.max(bounds.outWidth, bounds.outHeight);
		int sample = 1;
		while (maxSide > 0 && longSide / sample > maxSide) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	private void showPreview() {
		pictureView.setVisibility(View.GONE);
		startPreview();
	}

	private void publish(String value) {
		if (page != null && elementName != null) {
			PageUtils.putPageValue(page, elementName, new NSString(value));
		}
	}

	private void runActions(NSArray actions) {
		if (actions != null) {
			ActionMgr.getInstance().sendActionMessage(actions, 2);
		}
	}

	private void startPreview() {
		if (camera == null || !surfaceReady) {
			return;
		}
		try {
			camera.setPreviewDisplay(preview.getHolder());
			camera.setDisplayOrientation(displayOrientation());
			camera.startPreview();
		} catch (IOException | RuntimeException e) {
			Logger.logException(e);
		}
	}

	/**
	 * Rotation that shows the back camera's picture upright for the current screen rotation.
	 */
	private int displayOrientation() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(0, info);
		int degrees = 0;
		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			switch (wm.getDefaultDisplay().getRotation()) {
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;
				default:
					degrees = 0;
			}
		}
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	/**
	 * Opens the camera again after it was released. A camera that cannot be opened is logged
	 * and the control stays without one.
	 */
	private void ensureCamera() {
		if (camera != null) {
			return;
		}
		try {
			camera = openCamera();
		} catch (RuntimeException e) {
			Logger.logException(e);
		}
	}

	private void releaseCamera() {
		if (camera == null) {
			return;
		}
		try {
			camera.stopPreview();
			camera.release();
		} catch (RuntimeException e) {
			Logger.logException(e);
		}
		camera = null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		ensureCamera();
		MediaManager.setEnabled(true);
		current = this;
		if (pictureView.getVisibility() != View.VISIBLE) {
			startPreview();
		}
	}

	/**
	 * Releases the camera, so another camera control can open it.
	 */
	@Override
	protected void onDetachedFromWindow() {
		releaseCamera();
		MediaManager.setEnabled(false);
		super.onDetachedFromWindow();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		ensureCamera();
		if (pictureView.getVisibility() != View.VISIBLE) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null && pictureView.getVisibility() != View.VISIBLE) {
			try {
				camera.stopPreview();
			} catch (RuntimeException e) {
				Logger.logException(e);
			}
			startPreview();
		}
	}

	/**
	 * The surface goes away when the app leaves the screen; the camera is released with it and
	 * opened again when the surface comes back.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		releaseCamera();
	}
}
