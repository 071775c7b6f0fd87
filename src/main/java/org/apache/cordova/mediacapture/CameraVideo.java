/*
 * Runs a full-screen video capture screen built on a CameraView, with a button that starts and
 * stops recording, a button that switches cameras, and a label that counts elapsed time. A tap
 * while idle creates a timestamped .mp4 in the app's external files directory and asks the camera
 * to record into it. The camera listener then marks recording as started, hides the flip button
 * and starts a one-second timer. A tap while recording stops the video and the timer and resets
 * the screen. When the listener reports that the recording has ended, however it ended, the timer
 * stops; once the video is taken, the file is copied into the shared media store and the activity
 * returns its URI as its result and finishes.
 */
package org.apache.cordova.mediacapture;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.VideoResult;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Date;

public class CameraVideo extends Activity {

  private CameraView cameraView;
  private TextView hTextViewTimer;
  private ImageView startStopRecord, camFlipButton;
  /**
   * Static, but assigned in onCreate; every layout, view id and drawable is looked up by name
   * against it, so it must be set before any getIdentifier call.
   */
  private static String package_name = "";
  /**
   * Set true only when the listener reports that recording has started, not when takeVideo is
   * requested; the record button reads it to choose between stopping and starting.
   */
  private boolean mIsRecordingVideo = false;
  /**
   * Elapsed milliseconds shown in the label; the runnable advances it in steps of 1000 and a stop
   * resets it to 0.
   */
  private long recordTimer = 0;
  private Handler timerHandler = new Handler();
  /**
   * Replaced on every start and later read by addVideo and by the listener when building the
   * result URI.
   */
  private File videoFile;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.package_name = getApplication().getPackageName();
    this.setContentView(getApplication().getResources().getIdentifier("camera_video", "layout", package_name));

    this.cameraView = this.findViewById(getApplication().getResources().getIdentifier("camera", "id", package_name));
    this.hTextViewTimer = this.findViewById(getApplication().getResources().getIdentifier("textViewTimer", "id", package_name));
    this.camFlipButton = this.findViewById(getApplication().getResources().getIdentifier("btnFlipCam", "id", package_name));
    this.startStopRecord = this.findViewById(getApplication().getResources().getIdentifier("startStopRecord", "id", package_name));
    cameraView.addCameraListener(new Listener());
    camFlipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        cameraView.toggleFacing();
      }
    });

    String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    // A request is made only when some permission is missing, and the click handlers below do not
    // wait for its outcome.
    if (!hasPermissions(this, PERMISSIONS)) {
      ActivityCompat.requestPermissions(this, PERMISSIONS, 112);
    }

    startStopRecord.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mIsRecordingVideo) {
          cameraView.stopVideo();
          // The pending tick is removed before the label is reset, so a late tick cannot overwrite
          // "00:00".
          timerHandler.removeCallbacks(recordVideoTimerRunnable);
          mIsRecordingVideo = false;
          camFlipButton.setVisibility(View.VISIBLE);
          startStopRecord.setImageResource(getApplication().getResources().getIdentifier("bt_record", "drawable", package_name));
          hTextViewTimer.setText("00:00");
          recordTimer = 0;
          cameraView.close();
        } else {
          // The millisecond timestamp keeps file names distinct across successive recordings.
          videoFile = new File(getApplicationContext().getExternalFilesDir(null), "sample-video-" + new Date().getTime() + ".mp4");
          cameraView.takeVideo(videoFile);
        }
      }
    });
  }

  public void startRecordVideoTimer() {
    // With zero delay the first tick runs at once, and because run adds 1000 before displaying,
    // the label reads 00:01 immediately after start.
    timerHandler.postDelayed(recordVideoTimerRunnable, 0);
  }

  Runnable recordVideoTimerRunnable = new Runnable() {

    @Override
    public void run() {
      recordTimer += 1000;
      hTextViewTimer.setText(setClock(recordTimer));
      // Reschedules itself every second until the stop branch or the listener removes it.
      timerHandler.postDelayed(this, 1000);
    }

  };

  // Formats elapsed milliseconds as mm:ss, or hh:mm:ss from one hour on.
  private String setClock(long millis) {
    // For example, 3725000 ms gives 5 seconds, 2 minutes and 1 hour, which is above 3600000, so
    // the result is "01:02:05"; "##00" pads each part to two digits.
    long seconds = (millis / 1000) % 60;
    long minutes = (millis / (1000 * 60)) % 60;
    long hours = (millis / (1000 * 60 * 60)) % 60;
    DecimalFormat df = new DecimalFormat("##00");
    if (millis >= 3600000) {
      return (df.format(hours) + ":" + df.format(minutes) + ":" + df.format(seconds));
    } else {
      return (df.format(minutes) + ":" + df.format(seconds));
    }
  }

  private class Listener extends CameraListener {
    @Override
    public void onCameraError(@NonNull CameraException exception) {
      super.onCameraError(exception);
      Log.e("Record:", "Got CameraException #" + exception.getReason());
    }

    @Override
    public void onVideoRecordingStart() {
      super.onVideoRecordingStart();
      Log.i("Record:", "onVideoRecordingStart!");
      mIsRecordingVideo = true;
      camFlipButton.setVisibility(View.INVISIBLE);
      startStopRecord.setImageResource(getApplication().getResources().getIdentifier("bt_record_pause", "drawable", package_name));
      startRecordVideoTimer();
    }

    @Override
    public void onVideoRecordingEnd() {
      timerHandler.removeCallbacks(recordVideoTimerRunnable);
    }

    @Override
    public void onVideoTaken(@NonNull VideoResult result) {
      // The file is complete only now: registers it and hands it back to the caller as the result.
      addVideo(videoFile);
      Intent returnIntent = new Intent();
      returnIntent.setData(Uri.fromFile(videoFile));
      setResult(Activity.RESULT_OK,returnIntent);
      finish();
    }
  }

  /**
   * A null context or array counts as granted, and so does an empty array; any one missing
   * permission gives false.
   */
  private static boolean hasPermissions(Context context, String... permissions) {
    if (context != null && permissions != null) {
      for (String permission : permissions) {
        if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
          return false;
        }
      }
    }
    return true;
  }

  // Registers the recorded video in the shared media store.
  private Uri addVideo(File videoFile) {
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.TITLE, "Gravado com Sample Studio");
    values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      values.put(MediaStore.Images.Media.DISPLAY_NAME, videoFile.getName());
      values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
      values.put(MediaStore.Images.Media.IS_PENDING, 1);

      ContentResolver resolver = getContentResolver();
      Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

      if (uri != null) {
        try {
          try (OutputStream stream = resolver.openOutputStream(uri)) {
            Files.copy(videoFile.toPath(), stream);
          }

          values.clear();
          values.put(MediaStore.Video.Media.IS_PENDING, 0);
          resolver.update(uri, values, null, null);
          return uri;
        } catch (IOException e) {
          // On a copy failure the row is removed so that no empty pending entry remains, and the
          // recording is still handed back.
          resolver.delete(uri, null, null);
          Log.e("Record:", "Could not copy the video into the media store", e);
          return null;
        }
      } else {
        return null;
      }
    } else {
      // Before Q the row points at the file itself; no bytes are copied.
      values.put(MediaStore.Images.Media.DISPLAY_NAME, videoFile.getName());
      values.put(MediaStore.Video.Media.DATA, videoFile.getAbsolutePath());
      ContentResolver resolver = getContentResolver();
      Uri uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
      return uri;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The camera is held only while the activity is in the foreground and is released again in
    // onPause.
    cameraView.open();
  }

  @Override
  protected void onPause() {
    super.onPause();
    cameraView.close();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    cameraView.destroy();
  }
}
