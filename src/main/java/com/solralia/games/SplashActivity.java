/*
 * Shows the launch screen. It prepares notifications, runs the logo, progress-bar and loading-text
 * animations, and after 2350 ms opens HomeActivity if SessionManager reports a login, or
 * LoginActivity otherwise, then finishes. All timed work is posted to one main-looper Handler, so
 * onDestroy can drop both the dots loop and the pending navigation in one call. The logo's
 * entrance animation chains into an endless breathing loop, which stopAnimations cancels before
 * leaving.
 */
package com.solralia.games;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class SplashActivity extends Activity {

    /**
     * Bound to the main looper so that posted runnables can update views. It carries the dots loop
     * and the delayed navigation.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ImageView ivLogo;
    private ImageView ivLogoGlow;
    private TextView tvLoading;
    private ProgressBar pbLoading;
    /**
     * Kept in a field because its animators repeat forever and must be cancelled explicitly.
     */
    private AnimatorSet breathingSet;
    private Runnable dotsRunnable;
    /**
     * Cycles through 0 to 3 and gives the number of dots shown after LOADING.
     */
    private int dotCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Set up the notification channel and background alarm
        NotificationHelper.initChannel(this);
        NotificationHelper.scheduleBackgroundAlarm(this);

        ivLogo = findViewById(R.id.ivLogo);
        ivLogoGlow = findViewById(R.id.ivLogoGlow);
        tvLoading = findViewById(R.id.tvLoading);
        pbLoading = findViewById(R.id.pbLoading);

        startLogoAnimations();
        startProgressBarAnimation();
        startLoadingDotsAnimation();

        // The 2350 ms delay is longer than the 2200 ms progress fill, so the bar reaches 100
        // before the screen changes.
        handler.postDelayed(() -> {
            // Stopped first so that the endless animators and the dots loop do not keep running on
            // a finishing screen.
            stopAnimations();
            SessionManager session = new SessionManager(SplashActivity.this);
            Intent intent;
            if (session.isLoggedIn()) {
                intent = new Intent(SplashActivity.this, HomeActivity.class);
            } else {
                intent = new Intent(SplashActivity.this, LoginActivity.class);
            }
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }, 2350);
    }

    private void startLogoAnimations() {
        if (ivLogo == null) return;

        // Start with small scale and full transparency
        ivLogo.setScaleX(0.2f);
        ivLogo.setScaleY(0.2f);
        ivLogo.setAlpha(0f);

        if (ivLogoGlow != null) {
            ivLogoGlow.setScaleX(0.4f);
            ivLogoGlow.setScaleY(0.4f);
            ivLogoGlow.setAlpha(0f);
        }

        // 1. Overshoot Appear Animation
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(ivLogo, "scaleX", 0.2f, 1.05f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(ivLogo, "scaleY", 0.2f, 1.05f);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(ivLogo, "alpha", 0f, 1f);

        AnimatorSet entranceSet = new AnimatorSet();
        entranceSet.playTogether(scaleX, scaleY, alpha);
        entranceSet.setDuration(600);
        // An overshoot tension of 1.6 pushes the logo briefly past its 1.05 target before it
        // settles there.
        entranceSet.setInterpolator(new OvershootInterpolator(1.6f));

        if (ivLogoGlow != null) {
            ObjectAnimator gScaleX = ObjectAnimator.ofFloat(ivLogoGlow, "scaleX", 0.4f, 1.0f);
            ObjectAnimator gScaleY = ObjectAnimator.ofFloat(ivLogoGlow, "scaleY", 0.4f, 1.0f);
            ObjectAnimator gAlpha = ObjectAnimator.ofFloat(ivLogoGlow, "alpha", 0f, 0.65f);
            AnimatorSet gSet = new AnimatorSet();
            gSet.playTogether(gScaleX, gScaleY, gAlpha);
            gSet.setDuration(600);
            // Adding the glow set to the same playTogether starts it with the logo, so the end
            // listener fires only after both have finished.
            entranceSet.playTogether(gSet);
        }

        entranceSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                startBreathingLoop();
            }
        });

        entranceSet.start();
    }

    private void startBreathingLoop() {
        // The entrance can end after the activity has started finishing; this guard stops an
        // endless animation from starting at that point.
        if (isFinishing() || isDestroyed() || ivLogo == null) return;

        // Create continuous, smooth pulsing breathing effect
        ObjectAnimator breathScaleX = ObjectAnimator.ofFloat(ivLogo, "scaleX", 1.0f, 1.07f);
        // With REVERSE and INFINITE, one 850 ms run grows and the next shrinks back, so one full
        // pulse takes 1700 ms.
        breathScaleX.setDuration(850);
        breathScaleX.setRepeatCount(ObjectAnimator.INFINITE);
        breathScaleX.setRepeatMode(ObjectAnimator.REVERSE);
        breathScaleX.setInterpolator(new AccelerateDecelerateInterpolator());

        ObjectAnimator breathScaleY = ObjectAnimator.ofFloat(ivLogo, "scaleY", 1.0f, 1.07f);
        breathScaleY.setDuration(850);
        breathScaleY.setRepeatCount(ObjectAnimator.INFINITE);
        breathScaleY.setRepeatMode(ObjectAnimator.REVERSE);
        breathScaleY.setInterpolator(new AccelerateDecelerateInterpolator());

        // Lifts the logo by 8 at the peak of each pulse. translationY is in pixels, not dp.
        ObjectAnimator floatY = ObjectAnimator.ofFloat(ivLogo, "translationY", 0f, -8f);
        floatY.setDuration(850);
        floatY.setRepeatCount(ObjectAnimator.INFINITE);
        floatY.setRepeatMode(ObjectAnimator.REVERSE);
        floatY.setInterpolator(new AccelerateDecelerateInterpolator());

        breathingSet = new AnimatorSet();
        if (ivLogoGlow != null) {
            ObjectAnimator gBreathX = ObjectAnimator.ofFloat(ivLogoGlow, "scaleX", 1.0f, 1.25f);
            gBreathX.setDuration(850);
            gBreathX.setRepeatCount(ObjectAnimator.INFINITE);
            gBreathX.setRepeatMode(ObjectAnimator.REVERSE);

            ObjectAnimator gBreathY = ObjectAnimator.ofFloat(ivLogoGlow, "scaleY", 1.0f, 1.25f);
            gBreathY.setDuration(850);
            gBreathY.setRepeatCount(ObjectAnimator.INFINITE);
            gBreathY.setRepeatMode(ObjectAnimator.REVERSE);

            ObjectAnimator gBreathAlpha = ObjectAnimator.ofFloat(ivLogoGlow, "alpha", 0.4f, 0.85f);
            gBreathAlpha.setDuration(850);
            gBreathAlpha.setRepeatCount(ObjectAnimator.INFINITE);
            gBreathAlpha.setRepeatMode(ObjectAnimator.REVERSE);

            ObjectAnimator gFloatY = ObjectAnimator.ofFloat(ivLogoGlow, "translationY", 0f, -8f);
            gFloatY.setDuration(850);
            gFloatY.setRepeatCount(ObjectAnimator.INFINITE);
            gFloatY.setRepeatMode(ObjectAnimator.REVERSE);

            // All seven animators share the same duration and repeat mode, so the logo and the
            // glow pulse in step.
            breathingSet.playTogether(breathScaleX, breathScaleY, floatY, gBreathX, gBreathY, gBreathAlpha, gFloatY);
        } else {
            breathingSet.playTogether(breathScaleX, breathScaleY, floatY);
        }
        breathingSet.start();
    }

    private void startProgressBarAnimation() {
        if (pbLoading == null) return;
        pbLoading.setProgress(0);
        ObjectAnimator progressAnim = ObjectAnimator.ofInt(pbLoading, "progress", 0, 100);
        // Fills from 0 to 100 over 2200 ms, slowing toward the end.
        progressAnim.setDuration(2200);
        progressAnim.setInterpolator(new DecelerateInterpolator(1.2f));
        progressAnim.start();
    }

    private void startLoadingDotsAnimation() {
        if (tvLoading == null) return;
        dotsRunnable = new Runnable() {
            @Override
            public void run() {
                // Stops rescheduling once the activity is leaving, in case a run was already
                // queued.
                if (isFinishing() || isDestroyed()) return;
                // The first run shows "LOADING.", then two dots, then three, then none, and the
                // cycle repeats every 300 ms.
                dotCount = (dotCount + 1) % 4;
                StringBuilder sb = new StringBuilder("LOADING");
                for (int i = 0; i < dotCount; i++) {
                    sb.append(".");
                }
                tvLoading.setText(sb.toString());
                handler.postDelayed(this, 300);
            }
        };
        // Posted without delay so the first dot appears at once.
        handler.post(dotsRunnable);
    }

    private void stopAnimations() {
        // breathingSet stays null until the entrance finishes, so it is checked for null before
        // isRunning.
        if (breathingSet != null && breathingSet.isRunning()) {
            breathingSet.cancel();
        }
        if (dotsRunnable != null) {
            handler.removeCallbacks(dotsRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopAnimations();
        // Drops the pending navigation too, so leaving early opens no next screen.
        handler.removeCallbacksAndMessages(null);
    }
}
