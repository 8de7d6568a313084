/*
 * Stacks a picture, the app title and a hidden small spinner in the centre of the screen. When
 * animations are allowed, attaching starts the animated drawable one frame later, and either its
 * end callback or a 2450 ms timeout calls settle, which swaps in the still frame and runs the
 * callback given to whenReady. The spinner appears only if the view is still attached after 2600
 * ms.
 */
package studio.valroto.senses;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Launch screen: plays the chase animation once, then shows the rest frame.
 * With animations turned off it shows the rest frame right away.
 */
final class LaunchView extends FrameLayout {
    private final ImageView scene;
    private final ProgressBar loading;
    /**
     * Kept as fields so removeCallbacks can cancel the exact instances that were posted.
     */
    private final Runnable finishScene = this::settle;
    private final Runnable showLoading = this::showSpinner;
    private AnimatedVectorDrawable movie;
    private Runnable ready;
    /**
     * Set once the still frame is shown; it makes settle run only once and lets whenReady run its
     * callback at once.
     */
    private boolean settled;

    LaunchView(Context context, FoxPalette palette, Typeface display, boolean animate) {
        super(context);
        setBackgroundColor(palette.canvas);
        setContentDescription("RimaFox загружается");

        LinearLayout stack = new LinearLayout(context);
        stack.setOrientation(LinearLayout.VERTICAL);
        stack.setGravity(Gravity.CENTER);
        addView(stack, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        scene = new ImageView(context);
        scene.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int sceneWidth = Math.min(dp(350), getResources().getDisplayMetrics().widthPixels);
        // Height keeps a 280:124 ratio: at density 2 on a 1080 px wide screen the picture is
        // min(700, 1080) = 700 px wide and 700 * 124 / 280 = 310 px tall.
        stack.addView(scene, new LinearLayout.LayoutParams(sceneWidth, sceneWidth * 124 / 280));

        TextView title = new TextView(context);
        title.setText("RimaFox");
        title.setTextSize(31);
        title.setTypeface(display);
        title.setTextColor(palette.ink);
        title.setLetterSpacing(-0.045f);
        title.setIncludeFontPadding(false);
        title.setGravity(Gravity.CENTER);
        stack.addView(title);

        loading = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        loading.setIndeterminateTintList(ColorStateList.valueOf(palette.accent));
        loading.setVisibility(INVISIBLE);
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(16), dp(16));
        spinnerParams.topMargin = dp(16);
        stack.addView(loading, spinnerParams);

        float animationScale = Settings.Global.getFloat(context.getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        // An animator duration scale of 0 means animations are off system-wide, so the still frame
        // is used and the view starts settled.
        if (animate && animationScale > 0f) {
            scene.setImageDrawable(movie = (AnimatedVectorDrawable)
                    context.getDrawable(R.drawable.launch_chase));
        } else {
            settled = true;
            scene.setImageResource(R.drawable.launch_rest);
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void showSpinner() {
        if (isAttachedToWindow()) loading.setVisibility(VISIBLE);
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (movie != null) postOnAnimation(() -> {
            // Checked again a frame later because settle or detach may have cleared or stopped the
            // movie in between.
            if (movie == null || !isAttachedToWindow()) return;
            movie.registerAnimationCallback(new Animatable2.AnimationCallback() {
                @Override public void onAnimationEnd(Drawable drawable) { post(finishScene); }
            });
            movie.start();
            // The timeout ends the scene even if the end callback never arrives; whichever comes
            // second finds settled true and returns.
            postDelayed(finishScene, 2450);
        });
        // The spinner shows only if loading outlasts the movie.
        postDelayed(showLoading, 2600);
    }

    /**
     * Runs the next step once the scene has settled.
     */
    void whenReady(Runnable next) {
        ready = next;
        // A later call replaces a callback still pending; before settling, settle runs it instead.
        if (settled) openWhenReady();
    }

    private void settle() {
        if (settled) return;
        settled = true;
        // Drops the pending timeout when the end callback got here first.
        removeCallbacks(finishScene);
        if (movie != null) {
            movie.clearAnimationCallbacks();
            movie.stop();
            // Nulling movie also makes a start lambda still waiting for its frame return without
            // starting.
            movie = null;
        }
        scene.setImageResource(R.drawable.launch_rest);
        openWhenReady();
    }

    private void openWhenReady() {
        Runnable next = ready;
        if (next == null) return;
        // Cleared before running so the callback runs once and may register a new one.
        ready = null;
        next.run();
    }

    @Override protected void onDetachedFromWindow() {
        removeCallbacks(finishScene);
        removeCallbacks(showLoading);
        if (movie != null) {
            movie.clearAnimationCallbacks();
            movie.stop();
        }
        super.onDetachedFromWindow();
    }
}
