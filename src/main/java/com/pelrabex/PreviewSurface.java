/*
 * When the holder reports its surface, surfaceCreated picks a camera, fills HVA and VVA, stores
 * the view size in GLsurface, posts onSurfaceReady on handler and then opens the camera. Once the
 * camera is open, a capture session is built with two outputs, the preview surface and a one-image
 * JPEG ImageReader, and a repeating preview request runs on it. takeSnapshot sends a single still
 * request to the reader, whose listener writes the file. camera, session and snapshotReader are
 * set by callbacks delivered on handler and cleared by surfaceDestroyed; onOpened and onConfigured
 * check them to drop results that arrive after the surface went away.
 */
package com.pelrabex;

import android.content.Context;
import android.graphics.ImageFormat;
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
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Camera preview behind the horizon scan's GL overlay. When its surface exists it reads the
 * camera's view angles (degrees) into HVA and VVA, hands its size to GLsurface, posts the GUI
 * update that adds the overlay and starts the camera2 preview. takeSnapshot stores the next
 * still frame as snapshot.jpg in the app's external files directory.
 */
class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {
    volatile float HVA;   // horizontal view angle, degrees; 0 when the camera does not tell
    volatile float VVA;   // vertical view angle, degrees

    private final Context context;
    private final CameraManager cameraManager;
    /**
     * The camera, session and reader callbacks are delivered on this handler, and onSurfaceReady
     * is posted to it on each surfaceCreated.
     */
    private final Handler handler;
    private final Runnable onSurfaceReady;

    /**
     * Set in onOpened and cleared on disconnect, error or surfaceDestroyed; takeSnapshot and
     * onConfigured do nothing while it is null.
     */
    private CameraDevice camera;
    private CameraCaptureSession session;
    /**
     * One-image JPEG target for still captures; its identity tells onOpened whether the camera it
     * opened still belongs to the current surface.
     */
    private ImageReader snapshotReader;

    PreviewSurface(Context context, CameraManager cameraManager, Handler handler, Runnable onSurfaceReady) {
        super(context);
        this.context = context;
        this.cameraManager = cameraManager;
        this.handler = handler;
        this.onSurfaceReady = onSurfaceReady;
        // The camera work starts from surfaceCreated, so nothing opens before the view's surface
        // exists.
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        String cameraId = null;
        CameraCharacteristics characteristics = null;
        try {
            // The first id is taken as a fallback and any back-facing id replaces it, so with
            // several back cameras the last one listed wins; for front "0" then back "1", "1" is
            // chosen, and with only a front camera that one is used.
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                // The back camera looks where the device points; any camera will do without one.
                if (cameraId == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    cameraId = id;
                    characteristics = c;
                }
            }
        } catch (CameraAccessException e) {
            // If listing fails part-way the choice so far is kept; with none, the angles stay as
            // they were and no camera opens, but the size and the GUI update below still go ahead.
            e.printStackTrace();
        }

        if (characteristics != null)
            readViewAngles(characteristics);

        // The sizes are stored before onSurfaceReady is posted, so they are in place when it runs.
        GLsurface.setNewWidth(getWidth());
        GLsurface.setNewHeight(getHeight());
        handler.post(onSurfaceReady);

        // The camera opens after the GUI update is queued; its callbacks also come through
        // handler.
        if (cameraId != null)
            openCamera(cameraId, characteristics);
    }

    /** View angle = 2·atan(sensor size / (2·focal length)), from the first focal length. */
    private void readViewAngles(CameraCharacteristics characteristics) {
        // Example: a 5.6 mm wide sensor with a 4.0 mm lens gives 2·atan(0.7) ≈ 70 degrees. A
        // missing size, missing focal lengths or a focal length of zero or less returns early and
        // leaves both angles unchanged.
        SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        if (sensorSize == null || focalLengths == null || focalLengths.length == 0 || focalLengths[0] <= 0f)
            return;
        float f = focalLengths[0];
        HVA = (float) Math.toDegrees(2 * Math.atan(sensorSize.getWidth() / (2 * f)));
        VVA = (float) Math.toDegrees(2 * Math.atan(sensorSize.getHeight() / (2 * f)));
    }

    private void openCamera(String cameraId, CameraCharacteristics characteristics) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] jpegSizes = map != null ? map.getOutputSizes(ImageFormat.JPEG) : null;
        // The first JPEG size the map lists is used, in the device's order; without one the view
        // size is used instead, clamped to at least 1 pixel each way because ImageReader rejects a
        // zero width or height.
        Size jpegSize = jpegSizes != null && jpegSizes.length > 0 ? jpegSizes[0] : new Size(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
        // maxImages is 1: an image must be closed, as saveSnapshot does, before the reader can
        // deliver the next.
        snapshotReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(), ImageFormat.JPEG, 1);
        snapshotReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                saveSnapshot(reader);
            }
        }, handler);
        // Kept to compare in onOpened with whatever snapshotReader holds by then.
        final ImageReader reader = snapshotReader;

        try {
            cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice cameraDevice) {
                    // The device is closed when surfaceDestroyed has nulled the reader or a later
                    // surfaceCreated has made a new one, so a late open never replaces the current
                    // camera.
                    if (snapshotReader == null || snapshotReader != reader) {
                        cameraDevice.close();
                        return;
                    }
                    camera = cameraDevice;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice cameraDevice) {
                    // Clearing camera makes takeSnapshot return early and onConfigured skip
                    // storing a session.
                    cameraDevice.close();
                    camera = null;
                }

                @Override
                public void onError(CameraDevice cameraDevice, int error) {
                    cameraDevice.close();
                    camera = null;
                }
            }, handler);
        } catch (CameraAccessException | SecurityException e) {
            e.printStackTrace();
        }
    }

    private void startPreview() {
        // Both surfaces must be session outputs: the repeating preview targets the holder's
        // surface, and takeSnapshot later targets the reader's surface in the same session.
        final Surface previewSurface = getHolder().getSurface();
        List<Surface> outputs = new ArrayList<>();
        outputs.add(previewSurface);
        outputs.add(snapshotReader.getSurface());
        try {
            camera.createCaptureSession(outputs, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                    // The camera may have been closed and cleared while the session was being
                    // configured; then the session is not kept.
                    if (camera == null)
                        return;
                    session = cameraCaptureSession;
                    try {
                        // The preview request targets the holder's surface alone, so the reader
                        // gets frames just from takeSnapshot.
                        CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        builder.addTarget(previewSurface);
                        builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
                        session.setRepeatingRequest(builder.build(), null, handler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                    // With no session, takeSnapshot stays a no-op.
                    session = null;
                }
            }, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    void takeSnapshot() {
        // Nothing is captured before the camera is open and the session configured, or after
        // surfaceDestroyed.
        if (camera == null || session == null)
            return;
        try {
            CaptureRequest.Builder builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // A single still capture into the reader; its image arrives on handler through the
            // listener set in openCamera.
            builder.addTarget(snapshotReader.getSurface());
            session.capture(builder.build(), null, handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void saveSnapshot(ImageReader reader) {
        // Takes the newest image and drops older ones; null when the reader holds none.
        Image image = reader.acquireLatestImage();
        if (image == null)
            return;
        try {
            // A JPEG image has one plane holding the compressed bytes, copied out whole.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] jpeg = new byte[buffer.remaining()];
            buffer.get(jpeg);
            // Each snapshot overwrites the same file; try-with-resources closes the stream even
            // when the write fails.
            try (FileOutputStream out = new FileOutputStream(new File(context.getExternalFilesDir(null), "snapshot.jpg"))) {
                out.write(jpeg);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing in finally frees the reader's single image slot even after a failed write.
            image.close();
        }
    }

    /**
     * Size changes after creation are not passed on; GLsurface keeps the size from surfaceCreated.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Closed in this order: the session, then its camera, then the reader the session wrote
        // to. Nulling the reader also makes an onOpened still pending close its device.
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (snapshotReader != null) {
            snapshotReader.close();
            snapshotReader = null;
        }
    }
}
