/*
 * Starts MainActivity and checks the bootstrap install into ixribex-client-data under the app's
 * files directory. A first start extracts the bundled files, a later start reuses them, a stored
 * manifest missing one file is extended in place, and a broken completion marker forces a fresh
 * extraction. It also checks the startup native calls and their order, removal of the splash view,
 * frame pacing on a fast display, and that pause, resume and a configuration change reach the
 * engine with no shutdown until destroy.
 */
package org.ixribex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.ixribex.mobile.StandInEngine.callsOf;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.view.ViewGroup;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

public class MainActivityStartTest extends RunningApp {
    /**
     * The install directory that the checks read and prepare; every start installs into it.
     */
    private final File data = new File(RuntimeEnvironment.getApplication().getFilesDir(),
            "ixribex-client-data");

    @Test
    public void startInstallsTheDataAndRunsTheEngineOnItsSurface() throws Exception {
        // The splash view's shown flag is static, as the null target shows, so it is cleared
        // through reflection to make this start show the splash whatever ran earlier in the same
        // process.
        Field shown = NewkoSplashView.class.getDeclaredField("shown");
        shown.setAccessible(true);
        shown.set(null, false);
        MainActivity app = start();
        assertTrue(new File(data, "data/items.txt").isFile());
        assertEquals(List.of("nativeInitialize(" + data.toURI() + ", 1.0.0)"),
                callsOf("nativeInitialize"));
        ViewGroup root = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(List.of("nativeOnSurfaceChanged(" + root.getWidth() + ", " + root.getHeight() + ")"),
                callsOf("nativeOnSurfaceChanged"));
        // Surface creation must come after initialization, so the engine is set up before it gets
        // a GL surface.
        assertTrue(StandInEngine.calls.indexOf("nativeOnSurfaceCreated()")
                > StandInEngine.calls.indexOf(callsOf("nativeInitialize").get(0)));
        // The splash is the third child, above the surface and the text input.
        assertTrue(root.getChildAt(2) instanceof NewkoSplashView);
        advance(Duration.ofSeconds(5));
        // After five seconds the splash has removed itself, leaving the surface and the text
        // input.
        assertEquals(2, root.getChildCount());
    }

    @Test
    public void secondStartReusesTheInstall() throws Exception {
        start();
        File keep = new File(data, "keep");
        // A file outside the manifest survives only if the second start does not extract again.
        assertTrue(keep.createNewFile());
        destroy();
        start();
        assertTrue(keep.exists());
        // Each start initializes the engine again, even though the install is reused.
        assertEquals(2, callsOf("nativeInitialize").size());
    }

    @Test
    public void storedManifestWithFewerFilesIsExtendedAppendOnly() throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // Builds a stored install that matches the bundled manifest minus its third file, with the
        // count and revision adjusted to fit.
        byte[] bundled = assets.open("ixribex-bootstrap/bootstrap-manifest.json").readAllBytes();
        JSONObject manifest = new JSONObject(new String(bundled, StandardCharsets.UTF_8));
        JSONArray files = manifest.getJSONArray("files");
        String added = files.getJSONObject(2).getString("path");
        files.remove(2);
        // A made-up revision, written to both the stored manifest and the completion marker so
        // that the two agree.
        String revision = "0".repeat(64);
        manifest.put("file_count", 2).put("bundle_revision", revision);
        for (int index = 0; index < 2; index++) {
            File file = new File(data, files.getJSONObject(index).getString("path"));
            file.getParentFile().mkdirs();
            // The bundled copy lives at the same relative path under the files folder of the
            // bootstrap assets.
            try (InputStream input = assets.open("ixribex-bootstrap/files/" + data.toPath().relativize(file.toPath()))) {
                Files.copy(input, file.toPath());
            }
        }
        Files.writeString(new File(data, ".bootstrap-manifest.json").toPath(), manifest.toString());
        Files.writeString(new File(data, ".bootstrap-complete").toPath(), revision);
        File keep = new File(data, "keep");
        assertTrue(keep.createNewFile());

        start();
        // The surviving extra file shows the install was extended, not replaced.
        assertTrue(keep.exists());
        assertTrue(new File(data, added).isFile());
        // After the extension, the stored manifest is byte-for-byte the bundled one.
        assertArrayEquals(bundled, Files.readAllBytes(new File(data, ".bootstrap-manifest.json").toPath()));
    }

    @Test
    public void brokenCompletionMarkerMakesAFreshInstall() throws Exception {
        start();
        File keep = new File(data, "keep");
        assertTrue(keep.createNewFile());
        File marker = new File(data, ".bootstrap-complete");
        String revision = Files.readString(marker.toPath());
        // A marker that no longer holds the revision makes the existing install unusable.
        Files.writeString(marker.toPath(), "broken");
        destroy();
        start();
        // The extra file is gone, so extraction started from scratch, and the marker again holds
        // the original revision.
        assertFalse(keep.exists());
        assertEquals(revision, Files.readString(marker.toPath()));
        assertTrue(new File(data, "data/items.txt").isFile());
    }

    @Test
    public void aDisplayFasterThanTheEngineRendersAtTheRateTheEngineAskedFor() {
        // An 8 ms frame delay makes the display about 125 Hz, faster than the engine's requested
        // rate.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(8));
        start();
        int before = callsOf("nativeRenderFrame").size();
        advance(Duration.ofSeconds(1));
        int frames = callsOf("nativeRenderFrame").size() - before;
        // A tolerance of 3 frames absorbs partial frame periods at either end of the second.
        assertTrue("frames " + frames, Math.abs(frames - StandInEngine.requestedFrameRate) <= 3);
    }

    @Test
    public void pauseResumeAndDestroyReachTheEngineButAConfigurationChangeDoesNotShutItDown() {
        start();
        phone.pause();
        runUntil(() -> callsOf("nativeOnPause").size() == 1);
        phone.resume();
        // Two resumes are expected because starting the activity already resumed it once.
        runUntil(() -> callsOf("nativeOnResume").size() == 2);
        Configuration night = new Configuration(phone.get().getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES;
        // The night-mode change leads to a second surface creation, yet the engine is neither shut
        // down nor initialized again.
        phone.configurationChange(night);
        phone.visible();
        runUntil(() -> callsOf("nativeOnSurfaceCreated").size() == 2);
        assertTrue(callsOf("nativeShutdown").isEmpty());
        assertEquals(1, callsOf("nativeInitialize").size());
        destroy();
        // Only destroying the activity shuts the engine down, and only once.
        assertEquals(1, callsOf("nativeShutdown").size());
    }
}
