/*
 * Streams YUV frames from a Camera2 device into an ImageReader on a background handler thread,
 * converts each frame to an upright ARGB bitmap, runs ML Kit face mesh detection on it, and hands
 * the result to a listener on the main thread. start() chooses a camera and size, opens the device
 * and then calls configure(), which starts a repeating request; receive() then handles frames one
 * at a time. Camera state is read and written from code posted to the worker thread, while the
 * volatile stopped flag may be set from any thread. Teardown runs through stopOnWorker and
 * finishIfIdle, which waits for pending opens and detections before reporting closed.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Size;
import android.view.Surface;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.facemesh.FaceMesh;
import com.google.mlkit.vision.facemesh.FaceMeshDetection;
import com.google.mlkit.vision.facemesh.FaceMeshDetector;
import com.google.mlkit.vision.facemesh.FaceMeshDetectorOptions;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

final class LiveFaceCamera {
	/**
	 * Every callback is posted to the main thread; closed is posted at most once because
	 * finishIfIdle sets finished first.
	 */
	interface Listener {
		void cameraReady(boolean canSwitch);
		void frame(Bitmap bitmap, PortraitSurface surface, int faceCount, boolean mirrored, long timestampNanos);
		void error(String message);
		void closed(LiveFaceCamera camera);
	}

	private final Activity activity;
	final boolean preferFront;
	private final Listener listener;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Started in the constructor and quit in finishIfIdle, so each instance owns one thread for
	 * its whole life.
	 */
	private final HandlerThread thread = new HandlerThread("portrait-camera");
	private final Handler worker;
	private final YuvFrame converter = new YuvFrame();
	private final Matrix identity = new Matrix();

	private FaceMeshDetector detector;
	private CameraDevice device;
	private CameraCaptureSession session;
	private ImageReader reader;
	private int sensorOrientation;
	private boolean mirrored;
	/**
	 * Volatile because close() may set it from the caller's thread while worker code reads it.
	 */
	private volatile boolean stopped;
	/**
	 * True from the moment a bitmap goes to the detector until its main-thread delivery has run;
	 * frames that arrive meanwhile are acquired and dropped.
	 */
	private boolean processing;
	/**
	 * Keeps finishIfIdle from finishing while an openCamera callback is still pending, so a device
	 * that opens late still gets closed.
	 */
	private boolean opening;
	private boolean finished;

	LiveFaceCamera(Activity activity, boolean preferFront, Listener listener) {
		this.activity = activity;
		this.preferFront = preferFront;
		this.listener = listener;
		thread.start();
		worker = new Handler(thread.getLooper());
	}

	void start() {
		// If close() already ran, no camera is opened and shutdown completes directly.
		worker.post(() -> {
			if (stopped) {
				finishIfIdle();
				return;
			}
			try {
				CameraManager manager = (CameraManager) activity.getSystemService(Activity.CAMERA_SERVICE);
				Selection selection = chooseCamera(manager, preferFront);
				String id = selection.id;
				if (id == null) {
					fail("사용할 수 있는 카메라가 없습니다.");
					return;
				}
				// Posted before the device opens; canSwitch is true when both a front and a back
				// camera have a usable YUV size.
				main.post(() -> {
					if (!stopped) listener.cameraReady(selection.canSwitch);
				});

				CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
				mirrored = Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT)
						.equals(characteristics.get(CameraCharacteristics.LENS_FACING));
				Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
				sensorOrientation = orientation == null ? 0 : orientation;

				StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				Size size = chooseSize(map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888));
				if (size == null) {
					fail("이 카메라는 실시간 분석에 필요한 영상 형식을 지원하지 않습니다.");
					return;
				}

				FaceMeshDetectorOptions options = new FaceMeshDetectorOptions.Builder().build();
				detector = FaceMeshDetection.getClient(options);
				reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 3);
				reader.setOnImageAvailableListener(this::receive, worker);
				// Set before openCamera, so a close() during the open defers finishing until one
				// of the callbacks clears it.
				opening = true;
				manager.openCamera(id, new CameraDevice.StateCallback() {
					@Override
					public void onOpened(CameraDevice opened) {
						opening = false;
						device = opened;
						if (stopped) {
							stopOnWorker();
						} else {
							configure(opened);
						}
					}

					@Override
					public void onDisconnected(CameraDevice closed) {
						opening = false;
						closed.close();
						if (stopped) stopOnWorker();
						else fail("카메라 연결이 끊겼습니다.");
					}

					@Override
					public void onError(CameraDevice failed, int error) {
						opening = false;
						failed.close();
						if (stopped) stopOnWorker();
						else fail(error == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE
								|| error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE
								? "다른 앱에서 카메라를 사용 중입니다." : "카메라를 시작하지 못했습니다.");
					}
				}, worker);
			} catch (CameraAccessException | RuntimeException | LinkageError exception) {
				// Cleared here so that teardown is not blocked waiting for a callback that will
				// never arrive.
				opening = false;
				fail("카메라를 열 수 없습니다. 카메라 권한과 연결 상태를 확인해 주세요.");
			}
		});
	}

	private static Selection chooseCamera(CameraManager manager, boolean preferFront) throws CameraAccessException {
		// Maps the wanted facing onto the LENS_FACING constants, FRONT being 0 and BACK being 1.
		int wantedFacing = preferFront ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
		String preferred = null;
		String fallback = null;
		boolean foundBack = false;
		boolean foundFront = false;
		for (String id : manager.getCameraIdList()) {
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
			StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			// Cameras without a YUV size in range are skipped entirely, so they neither count
			// toward canSwitch nor serve as a fallback.
			if (map == null || chooseSize(map.getOutputSizes(ImageFormat.YUV_420_888)) == null) continue;
			Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
			if (Integer.valueOf(CameraCharacteristics.LENS_FACING_BACK).equals(facing)) foundBack = true;
			if (Integer.valueOf(CameraCharacteristics.LENS_FACING_FRONT).equals(facing)) foundFront = true;
			if (preferred == null && Integer.valueOf(wantedFacing).equals(facing)) preferred = id;
			if (fallback == null) fallback = id;
		}
		// If no camera has the wanted facing, the first usable one is used; for example, a device
		// with only a back camera and preferFront true gets the back id with canSwitch false. With
		// no usable camera the id is null.
		return new Selection(preferred == null ? fallback : preferred, foundBack && foundFront);
	}

	// Picks the size whose area is closest to 640x480 within 240..1920 on each side.
	static Size chooseSize(Size[] sizes) {
		// Ties keep the earlier size because the comparison is strict. For example, 320x240 has a
		// delta of 230400 and 1280x720 has 614400, so 320x240 wins. It returns null when no size
		// is within range.
		if (sizes == null) return null;
		Size best = null;
		long target = 640L * 480L;
		long bestDelta = Long.MAX_VALUE;
		for (Size candidate : sizes) {
			int width = candidate.getWidth();
			int height = candidate.getHeight();
			if (width < 240 || height < 240 || width > 1920 || height > 1920) continue;
			long area = (long) width * height;
			long delta = Math.abs(area - target);
			if (delta < bestDelta) {
				best = candidate;
				bestDelta = delta;
			}
		}
		return best;
	}

	private void configure(CameraDevice camera) {
		try {
			Surface surface = reader.getSurface();
			CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			request.addTarget(surface);
			camera.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigured(CameraCaptureSession configured) {
					// A session that completes after teardown has started, or for a device that
					// has been replaced, is closed rather than kept.
					if (stopped || device != camera) {
						configured.close();
						return;
					}
					session = configured;
					try {
						configured.setRepeatingRequest(request.build(), null, worker);
					} catch (CameraAccessException | RuntimeException exception) {
						fail("카메라 미리보기를 시작할 수 없습니다.");
					}
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession failed) {
					failed.close();
					if (!stopped) fail("이 카메라의 미리보기를 구성할 수 없습니다.");
				}
			}, worker);
		} catch (CameraAccessException | RuntimeException exception) {
			fail("카메라 미리보기를 시작할 수 없습니다.");
		}
	}

	/**
	 * Front lenses add the display angle and back lenses subtract it. For example, sensor 90,
	 * back, ROTATION_270 gives 90-270 = -180, which becomes 180. Adding 360 keeps the result
	 * between 0 and 359 for sensor values in that range.
	 */
	static int rotation(int sensorOrientation, int displayRotation, boolean mirrored) {
		int degrees;
		switch (displayRotation) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
			default: degrees = 0;
		}
		int rotation = sensorOrientation + (mirrored ? degrees : -degrees);
		return (rotation + 360) % 360;
	}

	private void receive(ImageReader imageReader) {
		// Ignores callbacks that fire after stop or that come from a reader which has since been
		// replaced.
		if (stopped || imageReader != reader) return;
		// The image is closed when this block exits, even when it is dropped because processing is
		// set, which frees an ImageReader slot.
		try (Image image = imageReader.acquireLatestImage()) {
			if (image == null || processing) return;
			// The timestamp is taken on arrival in the elapsedRealtime clock, not read from the
			// image.
			long timestamp = SystemClock.elapsedRealtimeNanos();
			int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
			// The display rotation is read for every frame, so turning the device takes effect on
			// the next frame.
			Bitmap bitmap = converter.convert(image, rotation(sensorOrientation, displayRotation, mirrored));
			processing = true;
			// Rotation 0 here because the bitmap was already turned upright during conversion.
			detector.process(InputImage.fromBitmap(bitmap, 0))
					.addOnCompleteListener(worker::post, task -> {
						if (stopped || !task.isSuccessful()) {
							if (stopped) {
								processing = false;
								stopOnWorker();
							} else {
								processing = false;
								fail("얼굴 추적 모델을 실행하지 못했습니다.");
							}
							return;
						}
						List<FaceMesh> meshes = task.getResult();
						PortraitSurface surface = null;
						try {
							// A surface is built only for exactly one face; otherwise, or if
							// building throws, null is delivered with the real face count.
							if (meshes.size() == 1) {
								surface = PortraitSurface.from(meshes.get(0), identity, bitmap.getWidth(), bitmap.getHeight());
							}
						} catch (RuntimeException ignored) {
						}
						PortraitSurface finalSurface = surface;
						main.post(() -> {
							if (!stopped) listener.frame(bitmap, finalSurface, meshes.size(), mirrored, timestamp);
							// Clearing processing only after delivery keeps at most one frame in
							// flight. If a stop happened meanwhile, teardown resumes here.
							worker.post(() -> {
								processing = false;
								if (stopped) stopOnWorker();
							});
						});
					});
		} catch (RuntimeException | LinkageError exception) {
			processing = false;
			fail("카메라 영상을 분석하지 못했습니다.");
		}
	}

	private void fail(String message) {
		// The error is posted only on the first failure, because stopped is set right after the
		// check.
		if (!stopped) main.post(() -> listener.error(message));
		stopped = true;
		stopOnWorker();
	}

	void close() {
		// The flag is set at once so pending callbacks bail out, while the real teardown is queued
		// on the worker.
		stopped = true;
		worker.post(this::stopOnWorker);
	}

	/**
	 * Each resource is nulled after closing, so repeated calls do nothing more. The detector is
	 * left open here because a detection may still be running.
	 */
	private void stopOnWorker() {
		if (session != null) {
			session.close();
			session = null;
		}
		if (device != null) {
			device.close();
			device = null;
		}
		if (reader != null) {
			// The listener is removed before close so that receive gets no further calls from this
			// reader.
			reader.setOnImageAvailableListener(null, null);
			reader.close();
			reader = null;
		}
		finishIfIdle();
	}

	private void finishIfIdle() {
		// Each path that clears opening or processing calls stopOnWorker again, so whichever one
		// finishes last completes the shutdown.
		if (!stopped || opening || processing || finished) return;
		finished = true;
		if (detector != null) {
			detector.close();
			detector = null;
		}
		// quitSafely lets messages already queued, such as pending listener posts, still run.
		thread.quitSafely();
		main.post(() -> listener.closed(this));
	}

	private static final class Selection {
		final String id;

		final boolean canSwitch;

		Selection(String id, boolean canSwitch) {
			this.id = id;
			this.canSwitch = canSwitch;
		}
	}

	/**
	 * Plane copies and the pixel array are reused and only ever grown, so one instance must not be
	 * used from two threads at once.
	 */
	static final class YuvFrame {
		private final byte[][] samples = new byte[3][];

		private final int[] rowStride = new int[3];

		private final int[] pixelStride = new int[3];

		private int[] argb;

		private void copyPlanes(Image.Plane[] planes) {
			for (int index = 0; index < planes.length; index++) {
				// A duplicate is read so that the image's own buffer position is left untouched.
				ByteBuffer buffer = planes[index].getBuffer().duplicate();
				int count = buffer.remaining();
				if (samples[index] == null || samples[index].length < count) {
					samples[index] = new byte[count];
				}
				buffer.get(samples[index], 0, count);
				rowStride[index] = planes[index].getRowStride();
				pixelStride[index] = planes[index].getPixelStride();
			}
		}

		// Converts YUV_420_888 to ARGB, writing pixels already rotated by the given degrees.
		Bitmap convert(Image image, int rotation) {
			copyPlanes(image.getPlanes());
			Rect crop = image.getCropRect();
			int width = crop.width();
			int height = crop.height();
			if (argb == null || argb.length < width * height) {
				argb = new int[width * height];
			}
			int destinationStart;
			int destinationHorizontal;
			int destinationVertical;
			int destinationWidth;
			// Source pixel (row, column) goes to destinationStart + row*destinationVertical +
			// column*destinationHorizontal. At 90 with width 4 and height 3, the output is 3 wide:
			// (0,0) goes to index 2, the top-right, and (0,1) goes to 5, one row below it.
			switch (rotation) {
				case 90:
					destinationStart = height - 1;
					destinationHorizontal = height;
					destinationVertical = -1;
					destinationWidth = height;
					break;
				case 180:
					destinationStart = width * height - 1;
					destinationHorizontal = -1;
					destinationVertical = -width;
					destinationWidth = width;
					break;
				case 270:
					destinationStart = (width - 1) * height;
					destinationHorizontal = -height;
					destinationVertical = 1;
					destinationWidth = height;
					break;
				default:
					destinationStart = 0;
					destinationHorizontal = 1;
					destinationVertical = width;
					destinationWidth = width;
			}
			for (int row = 0; row < height; row++) {
				int yIndex = (crop.top + row) * rowStride[0]
						+ crop.left * pixelStride[0];
				// Chroma is subsampled 2x2, so both indexes are halved. pixelStride lets
				// interleaved U and V planes be read the same way as separate ones.
				int chromaRow = (crop.top + row) / 2;
				int uRow = chromaRow * rowStride[1];
				int vRow = chromaRow * rowStride[2];
				int destination = destinationStart + row * destinationVertical;
				for (int column = 0; column < width; column++, yIndex += pixelStride[0]) {
					int chromaColumn = (crop.left + column) / 2;
					// These are BT.601 limited-range coefficients scaled by 256, with +128
					// rounding before the shift. For example, Y=235 and U=V=128 give y=65262, so
					// each channel is (65390>>8)=255, which is white.
					int y = Math.max(0, (samples[0][yIndex] & 0xff) - 16) * 298;
					int u = (samples[1][uRow + chromaColumn * pixelStride[1]] & 0xff) - 128;
					int v = (samples[2][vRow + chromaColumn * pixelStride[2]] & 0xff) - 128;
					int red = clamp((y + 409 * v + 128) >> 8);
					int green = clamp((y - 100 * u - 208 * v + 128) >> 8);
					int blue = clamp((y + 516 * u + 128) >> 8);
					argb[destination] = 0xff000000 | (red << 16) | (green << 8) | blue;
					destination += destinationHorizontal;
				}
			}
			// The height is width*height/destinationWidth, which is the source height at 0 and 180
			// degrees and the source width at 90 and 270.
			return Bitmap.createBitmap(argb, destinationWidth, width * height / destinationWidth,
					Bitmap.Config.ARGB_8888);
		}

		private static int clamp(int value) {
			// Keeps each channel between 0 and 255 before it is packed into the ARGB value.
			if (value < 0) return 0;
			return Math.min(value, 255);
		}
	}
}
