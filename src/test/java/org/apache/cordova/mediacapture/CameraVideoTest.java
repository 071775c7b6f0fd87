package org.apache.cordova.mediacapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.otaliastudios.cameraview.CameraView;

import java.io.File;
import java.io.IOException;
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
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraVideoTest.RecorderShadow.class)
public class CameraVideoTest {

  /** The device's recorder: it writes its output file when it starts, as a real one would. */
  @Implements(MediaRecorder.class)
  public static class RecorderShadow extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void start() {
      super.start();
      try {
        new File(getOutputPath()).createNewFile();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void grantCameraAndMicrophone() {
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
  }

  private static void addCamera(int id, int facing) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = facing;
    ShadowCamera.addCameraInfo(id, info);
    for (int quality = CamcorderProfile.QUALITY_LOW; quality <= CamcorderProfile.QUALITY_2160P; quality++) {
      ShadowCamcorderProfile.addProfile(id, quality,
          ShadowCamcorderProfile.createProfile(0, quality, 2, 2, 1000000, 30, 640, 480, 3, 96000, 44100, 1));
    }
  }

  /** Starts the screen as its host app does and lets the camera bind to the preview's surface. */
  private Activity startScreen() {
    Activity activity = Robolectric.buildActivity(CameraVideo.class, new Intent(app, CameraVideo.class)).setup().get();
    SurfaceView surface = activity.findViewById(com.otaliastudios.cameraview.R.id.surface_view);
    shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
    return activity;
  }

  private static void idleUntil(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    assertTrue(done.getAsBoolean());
  }

  private View view(Activity activity, String name) {
    return activity.findViewById(app.getResources().getIdentifier(name, "id", app.getPackageName()));
  }

  @Test
  public void recordsAVideoAndHandsItBack() throws Exception {
    addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
    Activity activity = startScreen();
    View flip = view(activity, "btnFlipCam");
    TextView timer = (TextView) view(activity, "textViewTimer");

    CameraView camera = (CameraView) view(activity, "camera");
    idleUntil(camera::isOpened);
    view(activity, "startStopRecord").performClick();
    idleUntil(() -> flip.getVisibility() == View.INVISIBLE);
    assertEquals("00:01", timer.getText().toString());

    view(activity, "startStopRecord").performClick();
    idleUntil(activity::isFinishing);
    assertEquals("00:00", timer.getText().toString());
    assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    File video = new File(shadowOf(activity).getResultIntent().getData().getPath());
    assertEquals(app.getExternalFilesDir(null), video.getParentFile());
    assertTrue(video.getName().matches("sample-video-\\d+\\.mp4"));
    try (Cursor row = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
      assertTrue(row.moveToFirst());
    }
  }
}
