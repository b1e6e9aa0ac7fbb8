/*
 * Covers its host with a black overlay that plays the bundled splash_intro clip, letterboxed to
 * the clip's aspect, then fades out and removes itself. showOnce adds it at most once per process;
 * the fade begins after 3.3 s, lasts 0.8 s and ends in finish. Playback starts when the
 * TextureView's surface becomes available, and release tears it down when the surface is destroyed
 * or the view finishes.
 */
package org.ixribex.mobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

final class NewkoSplashView extends FrameLayout
    implements TextureView.SurfaceTextureListener {

    /** splash_intro klibinin en-boy oranı. */
    private static final float VIDEO_ASPECT = 2.167043f;
    private static boolean shown;

    private final TextureView video;
    private MediaPlayer player;
    private Surface surface;

    /** Tanıtımı süreç başına yalnızca bir kez gösterir. */
    static void showOnce(FrameLayout host) {
        if (shown) return;
        // Set before anything else, so a later call returns even if this intro fails to play.
        shown = true;
        NewkoSplashView intro = new NewkoSplashView(host.getContext());
        host.addView(intro, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));
        intro.animate().alpha(0f).setStartDelay(3300).setDuration(800)
            .withEndAction(intro::finish).start();
    }

    private NewkoSplashView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        // Being neither clickable nor focusable, the overlay takes no touches or focus during the
        // intro.
        setClickable(false);
        setFocusable(false);
        video = new TextureView(context);
        video.setSurfaceTextureListener(this);
        // A 1x1 placeholder until onSizeChanged computes the fitted size.
        addView(video, new FrameLayout.LayoutParams(1, 1, Gravity.CENTER));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Fits the clip inside the view: 1080x2340 gives 1080x498, while 2400x1000 gives a height
        // of 1108, which is too tall, so the result is 2167x1000.
        int fittedHeight = Math.round(width / VIDEO_ASPECT);
        int fittedWidth = fittedHeight > height
            ? Math.round(height * VIDEO_ASPECT) : width;
        if (fittedHeight > height) fittedHeight = height;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            fittedWidth, fittedHeight, Gravity.CENTER);
        // Yeni boyut, mevcut layout geçişi bittikten sonra uygulanır.
        post(() -> video.setLayoutParams(params));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        try {
            surface = new Surface(texture);
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build());
            player.setDataSource(getContext(), Uri.parse("android.resource://"
                + getContext().getPackageName() + "/" + R.raw.splash_intro));
            player.setSurface(surface);
            player.setOnPreparedListener(MediaPlayer::start);
            // prepareAsync keeps the UI thread free and playback starts from the prepared
            // callback; any setup failure releases whatever was already created.
            player.prepareAsync();
        } catch (Exception ignored) {
            release();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        release();
        // Returning true lets the TextureView release the SurfaceTexture; the player and Surface
        // are already released.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {}

    private void release() {
        if (player != null) {
            try { player.release(); } catch (RuntimeException ignored) {}
            player = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    private void finish() {
        // release nulls its fields, so the second call, made when removal destroys the surface,
        // does nothing.
        release();
        ViewGroup host = (ViewGroup) getParent();
        if (host != null) host.removeView(this);
    }
}
