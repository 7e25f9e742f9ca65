/*
 * Starts a new SplashTimer on each touch down. On touch up it cancels and clears the timer unless
 * the view is editText, keylayout or keyscroll. Every event is consumed by returning true.
 */
package com.taldalio.login;

import android.view.MotionEvent;
import android.view.View;

import app.flow.SplashTimer;

public final class EnterPasswordTouchListener implements View.OnTouchListener {
  public final EnterPassword activity;

  public EnterPasswordTouchListener(EnterPassword activity) {
    this.activity = activity;
  }

  @Override
  public final boolean onTouch(View v, MotionEvent event) {

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        activity.countDownTimer = new SplashTimer(this);
        activity.countDownTimer.start();
        break;
      case MotionEvent.ACTION_UP:
        if ((v.getId() != R.id.editText) && (v.getId() != R.id.keylayout) && (v.getId() != R.id.keyscroll)) {
          // For those three views the timer keeps running after the finger lifts.
          activity.countDownTimer.cancel();
          activity.countDownTimer = null;
        }
        break;
      default:
        break;
    }
    return true;
  }
}
