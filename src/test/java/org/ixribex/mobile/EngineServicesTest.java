/*
 * Checks what the attached engine relies on from the Java side, with each test starting the app
 * through start() and driving lifecycle through phone. Short WAV files go through a SoundPool read
 * by reflection. Looping files go through MediaPlayers collected by a ShadowMediaPlayer create
 * listener into createdPlayers, covering fades, pause and resume, and release. Text rasterizing
 * returns a width and height header followed by pixels. The Genie hand-off is driven by
 * StandInEngine fields and observed through the notification and alarm shadows, and conditions
 * reached later are checked with await.
 */
package org.ixribex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

/** What the engine asks of the Java side once MainActivity attached it: sound and text pixels. */
public class EngineServicesTest extends RunningApp {
    /**
     * Set by start() at the beginning of each test.
     */
    private MainActivity app;
    /**
     * Filled by the create listener that playLoop installs, so index 0 is the first player made in
     * the test.
     */
    private final List<MediaPlayer> createdPlayers = new ArrayList<>();

    /** A sound file in the installed data, as the engine names it. */
    private File sound(String name) throws Exception {
        // The file sits under the installed data directory and holds 2048 zero bytes. Only its
        // path matters to the shadows.
        File file = new File(app.getFilesDir(), "ixribex-client-data/sounds/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[2048]);
        return file;
    }

    private static ShadowSoundPool soundPool() throws Exception {
        // Reads the bridge's private static soundPool field, so this depends on that field's name.
        Field pool = IxriBexAudioBridge.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        return shadowOf((SoundPool) pool.get(null));
    }

    /** Plays a looping file, with the media info that the device would read from it. */
    private int playLoop(String name, float volume, float fadeSeconds) throws Exception {
        String path = sound(name).getAbsolutePath();
        // Registers a 60,000 ms duration with no preparation delay for this path, so the shadow
        // player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> createdPlayers.add(player));
        return IxriBexAudioBridge.play(path, true, volume, volume, fadeSeconds);
    }

    @Test
    public void shortWavIsPooledAndPlaysOnceLoaded() throws Exception {
        app = start();
        String path = sound("hit.wav").getAbsolutePath();
        // A non-looping play with left 0.5, right 0.25 and no fade must wait for the pool to
        // report the file loaded.
        int id = IxriBexAudioBridge.play(path, false, 0.5f, 0.25f, 0f);
        ShadowSoundPool pool = soundPool();
        assertFalse(pool.wasPathPlayed(path));
        pool.notifyPathLoaded(path, true);
        assertEquals(1, pool.getPathPlaybacks(path).size());
        assertEquals(0.5f, pool.getPathPlaybacks(path).get(0).leftVolume, 0f);
        assertEquals(0.25f, pool.getPathPlaybacks(path).get(0).rightVolume, 0f);
        assertTrue(IxriBexAudioBridge.isPlaying(id));

        // The engine joins its data directory URL, which ends in a slash, with a sound's path.
        String enginePath = app.getFilesDir() + "/ixribex-client-data//sounds/hit.wav";
        assertTrue(IxriBexAudioBridge.playOneShotIfLoaded(enginePath, 1f, 1f));
        await(() -> pool.getPathPlaybacks(path).size() == 2);
    }

    @Test
    public void loopFadesInAndAFadingStopReleasesIt() throws Exception {
        app = start();
        int id = playLoop("theme.ogg", 0.8f, 1f);
        MediaPlayer player = createdPlayers.get(0);
        assertEquals(State.STARTED, shadowOf(player).getState());
        // The fade starts below the 0.8 target and climbs to it within one second.
        assertTrue(shadowOf(player).getLeftVolume() < 0.8f);
        await(() -> shadowOf(player).getLeftVolume() == 0.8f);
        IxriBexAudioBridge.stop(id, 0.2f);
        // A 0.2 second fading stop keeps the player running until the fade ends, and the player is
        // then released.
        assertEquals(State.STARTED, shadowOf(player).getState());
        await(() -> shadowOf(player).getState() == State.END);
        assertFalse(IxriBexAudioBridge.isPlaying(id));
    }

    @Test
    public void loopPausesAndResumesWithTheApp() throws Exception {
        app = start();
        playLoop("wind.ogg", 1f, 0f);
        MediaPlayer player = createdPlayers.get(0);
        // Pausing the app pauses the loop, and resuming restarts it later.
        phone.pause();
        assertEquals(State.PAUSED, shadowOf(player).getState());
        phone.resume();
        await(() -> shadowOf(player).getState() == State.STARTED);
    }

    @Test
    public void aLoopTurnedIntoAOneShotIsReleasedWhenItEnds() throws Exception {
        app = start();
        int id = playLoop("rain.ogg", 1f, 0f);
        MediaPlayer player = createdPlayers.get(0);
        // Once looping is turned off, completion ends and releases the player.
        IxriBexAudioBridge.setLooping(id, false);
        shadowOf(player).invokeCompletionListener();
        assertEquals(State.END, shadowOf(player).getState());
        assertFalse(IxriBexAudioBridge.isPlaying(id));
    }

    @Test
    public void textBecomesWhitePixelsOfTheSizeItsLinesNeed() {
        app = start();
        // Empty text yields only the header, width 0 and height 0.
        assertArrayEquals(new int[] {0, 0}, IxriBexFontRasterizer.rasterize("", 20, false, false));
        int[] line = IxriBexFontRasterizer.rasterize("Ab", 20, true, false);
        int[] text = IxriBexFontRasterizer.rasterize("Ab\nc", 20, true, false);
        int width = text[0];
        int height = text[1];
        assertEquals(line[0], width);
        // Two lines take the width of the wider one and twice the line height. The pixels follow
        // the two header ints row by row.
        assertEquals(2 * line[1], height);
        assertEquals(2 + width * height, text.length);
        assertTrue(whiteInkBetween(text, 0, line[1]));
        assertTrue(whiteInkBetween(text, line[1], height));
    }

    private static boolean whiteInkBetween(int[] text, int fromRow, int toRow) {
        boolean inked = false;
        // Walks the rows from fromRow to toRow at offset 2 plus row times width. Any pixel with
        // nonzero alpha must be pure white.
        for (int index = 2 + fromRow * text[0]; index < 2 + toRow * text[0]; index++) {
            if (text[index] >>> 24 != 0) {
                assertEquals(0xFFFFFF, text[index] & 0xFFFFFF);
                inked = true;
            }
        }
        return inked;
    }

    @Test
    public void genieHandOffNotifiesInTheBackgroundUntilTheAppStartsOrTheGenieEnds() {
        app = start();
        StandInEngine.genieHandOff = true;
        StandInEngine.genieMinutes = 30;
        StandInEngine.worldCharacterName = "Mage";
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Pausing and then stopping runs onStop with the hand-off on. This posts notification 7701
        // titled with the character name and an alarm about 30 minutes out, checked within one
        // minute.
        phone.pause().stop();
        assertEquals("Knight Genie · Mage",
                notifications.getNotification(7701).extras.getString(Notification.EXTRA_TITLE));
        long end = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(30);
        assertTrue(Math.abs(alarms.getNextScheduledAlarm().getTriggerAtMs() - end) < 60_000);

        // Restarting runs onStart, which clears both the notification and the alarm.
        phone.restart();
        assertNull(notifications.getNotification(7701));
        assertNull(alarms.getNextScheduledAlarm());

        // Stopping again schedules a fresh alarm. Firing it and idling the main looper replaces
        // 7701 with notification 7702, whose text names the character.
        phone.stop();
        try {
            alarms.getNextScheduledAlarm().operation.send();
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(7701));
        assertEquals("Mage: Genie süresi doldu, karakterin oyundan çıktı.",
                notifications.getNotification(7702).extras.getString(Notification.EXTRA_TEXT));
    }
}
