/*
 * Shows a sign-in layout with a rotating loading image on top of the library's BrowserActivity and
 * closes without an exit transition. Layout, view and drawable ids are looked up by name at run
 * time through ResourceUtil. A weakly held handler redraws the spinner every 40 ms between onStart
 * and onStop, and stops once the activity is collected or finishing.
 */
package com.ralverio.companionutil;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class CompanionUtilBrowserActivity extends com.draratro.snei.np.android.sso.client.BrowserActivity {
  private final LoadingHandler handler = new LoadingHandler(this);

  // for loading rotation
  private float rotationAngle = 0;
  private Bitmap loadingBitmap;

  private int getDrawableResId(String id) {
    return ResourceUtil.getResourceId(this, "drawable", id);
  }

  private int getIdResId(String id) {
    return ResourceUtil.getResourceId(this, "id", id);
  }

  private int getLayoutResId(String id) {
    return ResourceUtil.getResourceId(this, "layout", id);
  }

  @Override
  public void finish() {
    super.finish();
    // Passing 0, 0 removes the exit animation, so the window disappears without a transition.
    overridePendingTransition(0, 0);
  }

  @Override
  public void onBackPressed() {
    // Back always ends in this class's finish, so it closes without a transition whatever the
    // superclass does.
    super.onBackPressed();
    finish();
  }

  /**
   * The cancel button just finishes, leaving any result to the base class.
   */
  public void onButtonCancelClick(View view) {
    finish();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Apply theme, show sign in layout.
   *
   * @param savedInstanceState saved instance state
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTheme(R.style.CompanionUtil_Legacy_Theme_NoActionBar_Translucent);
    // for status bar
    StatusBarActivity.applyStatusBar(this, getWindow());
    showSignInLayout();
  }

  @Override
  protected void onStart() {
    super.onStart();
    handler.removeMessages(LoadingHandler.MSG_LOADING_ANIMATION);
    handler.sendMessageDelayed(
      handler.obtainMessage(LoadingHandler.MSG_LOADING_ANIMATION), 40);
  }

  @Override
  protected void onStop() {
    super.onStop();
    handler.removeMessages(LoadingHandler.MSG_LOADING_ANIMATION);
  }

  @Override
  protected boolean shouldCancelOnReturn() {
    return false;
  }

  private void showSignInLayout() {
    setContentView(getLayoutResId("companionutil_layout_activity_signin_browser"));
  }

  private void updateLoadingAnimation() {
    ImageView imageView =
      (ImageView) findViewById(getIdResId(
        "com_ralverio_companionutil_id_phone_loading_image_view"));
    if (imageView != null) {
      if (loadingBitmap == null) {
        loadingBitmap = BitmapFactory.decodeResource(getResources(),
          getDrawableResId("companionutil_drawable_podracer_loading_blue"));
      }
      int width = loadingBitmap.getWidth();
      int height = loadingBitmap.getHeight();
      float baseWidth = imageView.getWidth();
      float baseHeight = imageView.getHeight();
      Matrix matrix = new Matrix();
      matrix.postRotate(rotationAngle, (float) width / 2, (float) height / 2);
      matrix.postScale(baseWidth / (float)width, baseHeight / (float)height);
      // 12 degrees per 40 ms frame gives one full turn every 30 frames, about 1.2 seconds.
      rotationAngle += 12;
      imageView.setScaleType(ImageView.ScaleType.MATRIX);
      imageView.setImageMatrix(matrix);
    }

    // Removing before sending keeps exactly one frame queued even if onStart also posted one.
    handler.removeMessages(LoadingHandler.MSG_LOADING_ANIMATION);
    handler.sendMessageDelayed(
      handler.obtainMessage(LoadingHandler.MSG_LOADING_ANIMATION), 40);
  }

  /**
   * Frames run on the looper of the thread that builds the activity; the weak reference lets the
   * activity be collected while a frame is still queued.
   */
  private static class LoadingHandler extends Handler {
    private static final int MSG_LOADING_ANIMATION = 1;

    private final WeakReference<CompanionUtilBrowserActivity> activityRef;

    private LoadingHandler(CompanionUtilBrowserActivity activity) {
      activityRef = new WeakReference<CompanionUtilBrowserActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      CompanionUtilBrowserActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      if (activity.isFinishing()) {
        return;
      }
      switch (msg.what) {
        case MSG_LOADING_ANIMATION:
          activity.updateLoadingAnimation();
          break;
        default:
          // no-op
          break;
      }
    }
  }
}
