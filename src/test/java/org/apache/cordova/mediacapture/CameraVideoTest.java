/*
 * Robolectric tests drive the CameraVideo screen against a faked camera and a faked media
 * recorder. Helpers register cameras with camcorder profiles, start the activity, fire the
 * preview's surface change and then pump the main looper until a condition holds. The tests check
 * the timer text, the record button icon, the result intent and the media-store rows, along with
 * camera flipping, the storage permission request and error logging. Camera and microphone are
 * granted before every test, but storage is granted in only one of them.
 */
package org.apache.cordova.mediacapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Facing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

/**
 * Registering the shadow here means every MediaRecorder these tests create runs RecorderShadow
 * instead of Robolectric's plain stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraVideoTest.RecorderShadow.class)
public class CameraVideoTest {

  /** The device's recorder: it takes a moment to complete its output file when it stops, as a real one does. */
  @Implements(MediaRecorder.class)
  public static class RecorderShadow extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void stop() {
      // The base stop runs first. The 200 ms sleep then delays the write of the five bytes
      // "video", so the output file holds content only once stop returns.
      super.stop();
      try {
        Thread.sleep(200);
        Files.write(Paths.get(getOutputPath()), "video".getBytes());
      } catch (IOException | InterruptedException e) {
        // The overridden stop declares no checked exceptions, so failures are rethrown unchecked.
        throw new RuntimeException(e);
      }
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The screen is kept in a field so a test can drive its lifecycle later, as the pause test does.
   */
  private ActivityController<CameraVideo> screen;

  @Before
  public void grantCameraAndMicrophone() {
    // Storage is deliberately left ungranted here, which is why the screen asks for it unless a
    // test grants it.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
  }

  private static void addCamera(int id, int facing) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    ShadowCamera.addCameraInfo(id, info);
    // Every quality constant from QUALITY_LOW through QUALITY_2160P gets a profile on this camera
    // id. The profiles differ only in their quality field, so any quality the screen picks is
    // found.
    for (int quality = CamcorderProfile.QUALITY_LOW; quality <= CamcorderProfile.QUALITY_2160P; quality++) {
      ShadowCamcorderProfile.addProfile(id, quality,
          ShadowCamcorderProfile.createProfile(0, quality, 2, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1));
    }
  }

  /** Starts the screen as its host app does and lets the camera bind to the preview's surface. */
  private CameraVideo startScreen() {
    screen = Robolectric.buildActivity(CameraVideo.class, new Intent(app, CameraVideo.class)).setup();
    CameraVideo activity = screen.get();
    SurfaceView surface = activity.findViewById(com.otaliastudios.cameraview.R.id.surface_view);
    shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
    return activity;
  }

  private CameraVideo startRecording() throws InterruptedException {
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    CameraVideo activity = startScreen();
    // Recording is only started once the camera reports it is open.
    idleUntil(((CameraView) view(activity, "camera"))::isOpened);
    view(activity, "startStopRecord").performClick();
    // The flip button turning invisible is taken as the sign that recording has begun.
    idleUntil(() -> view(activity, "btnFlipCam").getVisibility() == View.INVISIBLE);
    return activity;
  }

  /**
   * This polls at most 100 times, 50 ms apart, which is about five seconds. The sleep gives
   * background camera work time to run, and the idle call runs whatever it posted to the main
   * thread. The final assert fails the test if the condition never held.
   */
  private static void idleUntil(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    assertTrue(done.getAsBoolean());
  }

  private View view(Activity activity, String name) {
    // View ids are resolved by name from the app's own package at run time.
    return activity.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
  }

  private void assertIcon(String drawable, Activity activity) {
    ImageView button = (ImageView) view(activity, "startStopRecord");
    // This compares the resource id that the button's current drawable was created from.
    assertEquals(app.getResources().getIdentifier(drawable, "drawable", app.getPackageName()),
        shadowOf(button.getDrawable()).getCreatedFromResId());
  }

  @Test
  public void recordsAVideoAndHandsItBack() throws Exception {
    ShadowContentResolver store = shadowOf(app.getContentResolver());
    ByteArrayOutputStream stored = new ByteArrayOutputStream();
    // The next insert gets id 1, so bytes written to EXTERNAL_CONTENT_URI/1 land in the stored
    // stream.
    store.setNextDatabaseIdForInserts(1);
    store.registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), stored);
    Activity activity = startRecording();
    TextView timer = (TextView) view(activity, "textViewTimer");
    // One timer tick has already run while the test waited for recording to start.
    assertEquals("00:01", timer.getText().toString());
    assertIcon("bt_record_pause", activity);

    view(activity, "startStopRecord").performClick();
    idleUntil(activity::isFinishing);
    // Stopping the recording resets the timer to 00:00 and restores the record icon.
    assertEquals("00:00", timer.getText().toString());
    assertIcon("bt_record", activity);
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    File video = new File(shadowOf(activity).getResultIntent().getData().getPath());
    assertEquals(app.getExternalFilesDir(null), video.getParentFile());
    assertTrue(video.getName().matches("sample-video-\\d+\\.mp4"));

    // The bytes that RecorderShadow.stop wrote were copied into the media-store stream.
    assertEquals("video", stored.toString());
    assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, store.getInsertStatements().get(0).getUri());
    ContentValues row = store.getInsertStatements().get(0).getContentValues();
    assertEquals("video/mp4", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals(Environment.DIRECTORY_MOVIES, row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals(video.getName(), row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    // The later update sets IS_PENDING to 0 once the copy is done.
    assertEquals(0, (int) store.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
  }

  @Test
  public void leavingTheScreenEndsTheRecordingAndItsTimer() throws Exception {
    Activity activity = startRecording();
    screen.pause();
    idleUntil(activity::isFinishing);
    // Three more seconds of looper time pass, yet the timer still reads 00:01, which shows the
    // pause stopped its ticking.
    ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    assertEquals("00:01", ((TextView) view(activity, "textViewTimer")).getText().toString());
  }

  @Test
  public void asksForStorageOnlyWhenNotGranted() {
    // Without storage granted, the screen requests a permission with request code 112. After the
    // grant, a fresh start requests nothing.
    assertEquals(112, shadowOf(startScreen()).getLastRequestedPermission().requestCode);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    assertNull(shadowOf(startScreen()).getLastRequestedPermission());
  }

  @Test
  public void flipTogglesBackToFront() throws Exception {
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
    Activity activity = startScreen();
    CameraView camera = (CameraView) view(activity, "camera");
    idleUntil(camera::isOpened);
    assertEquals(Facing.BACK, camera.getFacing());
    view(activity, "btnFlipCam").performClick();
    // The facing changes as soon as the click returns, with no looper idling in between.
    assertEquals(Facing.FRONT, camera.getFacing());
  }

  @Test
  public void timerShowsHoursFromOneHourOn() {
    CameraVideo activity = startScreen();
    TextView timer = (TextView) view(activity, "textViewTimer");
    // The tick counts add up as they go. 3599 ticks read 59:59. One more makes 3600 seconds, which
    // reads 01:00:00. Another 125 make 3725 seconds, which is 1 h 2 min 5 s and reads 01:02:05.
    int[] ticks = {3599, 1, 125};
    String[] labels = {"59:59", "01:00:00", "01:02:05"};
    for (int i = 0; i < ticks.length; i++) {
      for (int tick = 0; tick < ticks[i]; tick++) {
        // The runnable is invoked directly, so each call counts exactly one second without any
        // looper timing.
        activity.recordVideoTimerRunnable.run();
      }
      assertEquals(labels[i], timer.getText().toString());
    }
  }

  @Test
  public void cameraErrorIsLogged() throws Exception {
    startScreen();
    // No camera is registered in this test, so opening fails, and the test waits for the screen's
    // log entry under the tag "Record:".
    idleUntil(() -> !ShadowLog.getLogsForTag("Record:").isEmpty());
    assertEquals("Got CameraException #" + CameraException.REASON_NO_CAMERA, ShadowLog.getLogsForTag("Record:").get(0).msg);
  }
}
