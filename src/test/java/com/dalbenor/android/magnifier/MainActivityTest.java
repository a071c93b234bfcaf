/*
 * Robolectric tests that drive MainActivity through its preview surface on a camera whose reported
 * parameters the test picks. start() seeds those parameters, launches the activity, fires the
 * surface callbacks and returns the shadow of the camera the activity opened. Each test must call
 * start() first, since it sets every field. The tests then click buttons by id and read params
 * back to check zoom, focus, effect and flash, or the shadow for preview, autofocus and release.
 * The main looper is idled by hand wherever the activity posts work, such as the delayed first
 * autofocus or the dialog's button.
 */
package com.dalbenor.android.magnifier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * With max-zoom 60, the activity starts at half zoom (30) and each step is a tenth of the
     * maximum (6).
     */
    private static final String ZOOM_60 = "zoom-supported=true;max-zoom=60";

    private MainActivity activity;
    private SurfaceHolder holder;
    private SurfaceHolder.Callback surface;
    /**
     * Read back after clicks to see what the activity set, relying on the camera handing out these
     * same parameters.
     */
    private Camera.Parameters params;

    /** Launches MainActivity and plays the preview surface appearing on a camera reporting these pairs. */
    private ShadowCamera start(String reported) {
        // Robolectric hands every later open() of camera 0 these same parameters.
        params = Camera.open().getParameters();
        // Merges the semicolon-separated key=value pairs before the activity launches, so its
        // first open() already sees them.
        params.unflatten(reported);
        // setup() runs create, start, resume and visible before any surface callback fires.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowSurfaceView.FakeSurfaceHolder fake = ((ShadowSurfaceView) Shadow.extract(
                activity.findViewById(R.id.surface_view))).getFakeSurfaceHolder();
        holder = fake;
        // Takes the first registered callback as the activity's own, which assumes it registered
        // only one.
        surface = fake.getCallbacks().iterator().next();
        surface.surfaceCreated(holder);
        // surfaceChanged follows surfaceCreated, as on a device; 640x480 is only a size to report.
        surface.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
        // The camera is read from the mCamera field by reflection, so renaming that field breaks
        // every test.
        return shadowOf((Camera) ReflectionHelpers.getField(activity, "mCamera"));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void startSetsHalfZoomMacroAndTorchThenFocuses() {
        ShadowCamera shadow = start(ZOOM_60 + ";focus-mode-values=auto,macro;flash-mode-values=off,torch");
        assertSame(holder, shadow.getPreviewDisplay());
        assertEquals("30", params.get("zoom"));
        assertEquals("macro", params.get("focus-mode"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_l).getVisibility());
        assertTrue(shadow.isPreviewing());
        assertFalse(shadow.hasRequestedAutoFocus());
        // The first autofocus is posted 300 ms after the preview starts, so nothing is requested
        // until the clock moves that far.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(shadow.hasRequestedAutoFocus());
    }

    @Test
    public void startWithoutMacroOrTorchKeepsFocusModeAndHidesLight() {
        // Macro listed under another key doesn't make it a focus mode.
        start(ZOOM_60 + ";focus-mode-values=auto;scene-mode-values=auto,macro;flash-mode-values=off");
        // The seeded string set no focus-mode, so null shows the activity left it untouched.
        assertNull(params.get("focus-mode"));
        assertEquals(View.GONE, activity.findViewById(R.id.btn_l).getVisibility());
    }

    @Test
    public void cameraWithoutZoomShowsMessageIgnoresZoomAndClosesOnOk() {
        // Each loop launches a new activity: once with zoom reported unsupported, once with the
        // zoom-supported key absent.
        for (String reported : new String[] {"zoom-supported=false", "max-zoom=60"}) {
            start(reported);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(activity.getString(R.string.msg_1), shadowOf(dialog).getMessage());
            click(R.id.btn_p);
            click(R.id.btn_m);
            assertNull(params.get("zoom"));
            assertFalse(activity.isFinishing());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The OK click takes effect only once the main looper runs what it posted.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void zoomInGoesUpATenthAndStopsAtMaxZoom() {
        start(ZOOM_60);
        // From 30, each click adds 6; the repeated 60 shows the clamp at max-zoom.
        for (String zoom : new String[] {"36", "42", "48", "54", "60", "60"}) {
            click(R.id.btn_p);
            assertEquals(zoom, params.get("zoom"));
        }
    }

    @Test
    public void zoomOutGoesDownATenthAndStopsAtTheBottom() {
        start(ZOOM_60);
        // From 30, each click subtracts 6; the repeated 0 shows it never goes negative.
        for (String zoom : new String[] {"24", "18", "12", "6", "0", "0"}) {
            click(R.id.btn_m);
            assertEquals(zoom, params.get("zoom"));
        }
    }

    @Test
    public void negativeTogglesTheEffectAndFocuses() {
        ShadowCamera shadow = start(ZOOM_60);
        click(R.id.btn_r);
        assertEquals("negative", params.get("effect"));
        assertTrue(shadow.hasRequestedAutoFocus());
        click(R.id.btn_r);
        assertEquals("none", params.get("effect"));
    }

    @Test
    public void lightTogglesTheTorchAndKeepsThePreview() {
        ShadowCamera shadow = start(ZOOM_60 + ";flash-mode-values=off,torch");
        click(R.id.btn_l);
        assertEquals("torch", params.get("flash-mode"));
        assertTrue(shadow.isPreviewing());
        click(R.id.btn_l);
        assertEquals("off", params.get("flash-mode"));
        assertTrue(shadow.isPreviewing());
    }

    @Test
    public void captureWritesTheJpegAndOpensItOrToastsTheError() throws Exception {
        start(ZOOM_60);
        click(R.id.btn_f);
        // The toast text is matched exactly, trailing space included.
        assertEquals("Capture screen... ", ShadowToast.getTextOfLatestToast());
        File shot = new File(Environment.getExternalStorageDirectory(), "magnifier_shot.jpg");
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        assertEquals("file://" + shot.getAbsolutePath(), viewer.getDataString());
        // Robolectric's camera hands the JPEG callback an empty array; a device hands the image.
        activity.mPicture.onPictureTaken(new byte[] {1, 2, 3}, null);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(shot.toPath()));

        shadowOf(activity).clearNextStartedActivities();
        // The storage directory now sits under the written file, so it can't exist and the write
        // fails.
        ShadowEnvironment.setExternalStorageDirectory(shot.toPath().resolve("missing"));
        click(R.id.btn_f);
        assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Error : "));
        // On failure no viewer is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void tapOnThePreviewAsksForFocus() {
        ShadowCamera shadow = start(ZOOM_60);
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(shadow.hasRequestedAutoFocus());
    }

    @Test
    public void surfaceGoingAwayReleasesTheCameraAndTapsDoNothing() {
        ShadowCamera shadow = start(ZOOM_60);
        surface.surfaceDestroyed(holder);
        assertTrue(shadow.isReleased());
        // The first autofocus, posted for 300 ms after the preview starts, finds no camera.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // With the camera released, the tap is not consumed and returns false.
        assertFalse(activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
    }
}
