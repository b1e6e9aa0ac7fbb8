/*
 * Plays game audio on Android through two back ends chosen per request. Non-looping files accepted
 * by the pooling policy load into one shared SoundPool and become pooled players; everything else
 * gets its own MediaPlayer and becomes a media player. Both kinds draw ids from one counter, so an
 * id lives in at most one map. All shared state is guarded by the class monitor, and work on the
 * three daemon executors re-enters that monitor and checks generation numbers before acting.
 * initialize must run before play can succeed; pauseAll and resumeAll bracket app pauses; shutdown
 * or a later initialize releases everything.
 */
package org.ixribex.mobile;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class IxriBexAudioBridge {
    /**
     * Byte limit handed to IxriBexOneShotAudioPolicy.shouldPool together with the file's name and
     * length.
     */
    private static final long MAX_POOLED_ONE_SHOT_BYTES = 1_500_000L;
    /**
     * A warm stream is stopped this many milliseconds after it starts, by a task on FADE_EXECUTOR.
     */
    private static final long PRELOAD_WARM_STREAM_MILLIS = 120L;
    /**
     * SoundPool reports no completion, so a non-looping pooled player counts as finished 5 seconds
     * after its stream started, whatever the sample's real length.
     */
    private static final long POOLED_EFFECT_LIFETIME_NANOS = 5_000_000_000L;
    /**
     * Fade tick period; a 1 second fade gets a tick at 0 ms and then about one every 50 ms,
     * roughly 21 ticks in all.
     */
    private static final long FADE_STEP_MILLIS = 50L;
    /**
     * Once 32 fades are scheduled, scheduleFadeLocked jumps further fades straight to their target
     * volume.
     */
    private static final int MAX_ACTIVE_FADES = 32;
    /**
     * Upper bound applied by clampFadeSeconds, so a 90 second request fades over 60 seconds.
     */
    private static final float MAX_FADE_SECONDS = 60f;
    private static final String FADE_LOG_TAG = "IxriBexAudioFade";
    /**
     * After this many fade log lines one suppression notice is written and then nothing more;
     * releaseAllLocked does not reset the count.
     */
    private static final int MAX_FADE_LOGS = 128;
    /**
     * Null until initialize gets a usable context; play and preloadStream return failure while it
     * is null.
     */
    private static Context applicationContext;
    /**
     * Null before initialize and after releaseAllLocked; queued work compares its captured pool
     * with this field to detect a reinitialize.
     */
    private static SoundPool soundPool;
    /**
     * Live media players by id; releaseMediaLocked removes the entry, and callbacks compare the
     * stored state by identity to ignore stale instances.
     */
    private static final Map<Integer, MediaPlayerState> MEDIA_PLAYERS = new HashMap<>();
    /**
     * At most one prepared, not yet started MediaPlayer per absolute path; playMediaLocked removes
     * and reuses it, so each prepared player is consumed once.
     */
    private static final Map<String, MediaPlayer> PREPARED_STREAMS = new HashMap<>();
    private static final Map<Integer, PooledPlayer> POOLED_PLAYERS = new HashMap<>();
    /**
     * SAMPLES_BY_PATH and SAMPLES_BY_ID always hold the same SoundSample objects; the path key
     * serves callers and the id key serves the load-complete callback.
     */
    private static final Map<String, SoundSample> SAMPLES_BY_PATH = new HashMap<>();
    private static final Map<Integer, SoundSample> SAMPLES_BY_ID = new HashMap<>();
    /**
     * Ids of media players that resumeAll must start: those paused by pauseAll and loops created
     * while paused.
     */
    private static final Set<Integer> PAUSED_BY_LIFECYCLE = new HashSet<>();

    // Single worker for one-shot SoundPool playback. The queue is bounded and
    // drops the oldest request, so callers never wait for playback.
    private static final ThreadPoolExecutor ONE_SHOT_EXECUTOR =
            new ThreadPoolExecutor(
                    1,
                    1,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(64),
                    runnable -> {
                        // Daemon threads so the one-shot worker never keeps the process alive.
                        Thread thread = new Thread(runnable, "IxriBex-OneShotAudio");
                        thread.setDaemon(true);
                        return thread;
                    },
                    new ThreadPoolExecutor.DiscardOldestPolicy());

    // Runs lifecycle resume work off the calling thread.
    private static final ThreadPoolExecutor LIFECYCLE_EXECUTOR =
            new ThreadPoolExecutor(
                    1,
                    1,
                    0L,
                    TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(2),
                    runnable -> {
                        // The queue holds two tasks and drops the oldest; each resume task
                        // re-checks the pause flag and bridgeGeneration, so a dropped one loses
                        // nothing.
                        Thread thread = new Thread(runnable, "IxriBex-AudioLifecycle");
                        thread.setDaemon(true);
                        return thread;
                    },
                    new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * One thread runs both periodic fade ticks and the delayed warm-stream stops, so those never
     * run concurrently with each other.
     */
    private static final ScheduledThreadPoolExecutor FADE_EXECUTOR =
            createFadeExecutor();
    /**
     * Shared by media and pooled players; releaseAllLocked does not reset it, so ids handed out
     * before a reinitialize are not handed out again right away.
     */
    private static int nextPlayerId = 1;
    /**
     * Only written into fade log lines as the instance number.
     */
    private static long nextPlayerGeneration = 1L;
    /**
     * Incremented by every releaseAllLocked; scheduled fades, warm stops and resume tasks capture
     * it and do nothing if it has changed.
     */
    private static long bridgeGeneration = 1L;
    /**
     * Set by pauseAll, cleared by resumeAll and releaseAllLocked; while set, new pooled starts,
     * warm streams, fade ticks and queued one-shots are skipped.
     */
    private static boolean lifecyclePaused;
    /**
     * Number of upcoming queued one-shots that write a trace log line, 0 to 4.
     */
    private static int oneShotTraceBudget;
    /**
     * Counts players whose fadeTask is non-null; incremented when a fade is scheduled and
     * decremented on cancel or completion, never below zero.
     */
    private static int activeFadeCount;
    private static int fadeLogCount;

    /**
     * Only static members; no instances.
     */
    private IxriBexAudioBridge() {
    }

    /**
     * Cancelled periodic fades are removed from the queue at once instead of waiting for their
     * next run, and after a shutdown no queued or periodic task would run.
     */
    private static ScheduledThreadPoolExecutor createFadeExecutor() {
        ScheduledThreadPoolExecutor executor =
                new ScheduledThreadPoolExecutor(1, runnable -> {
                    Thread thread = new Thread(runnable, "IxriBex-StreamFade");
                    thread.setDaemon(true);
                    return thread;
                });
        executor.setRemoveOnCancelPolicy(true);
        executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        return executor;
    }

    /**
     * Tears down any earlier session first, so calling it twice leaves one pool. With a null
     * context, or one whose application context is null, the bridge stays uninitialized and play
     * keeps returning -1.
     */
    static synchronized void initialize(Context context) {
        releaseAllLocked();
        // Start the lifecycle worker before the first lifecycle callback arrives.
        LIFECYCLE_EXECUTOR.prestartAllCoreThreads();
        // Keeps the application-wide context rather than the caller's, so the bridge's lifetime is
        // not tied to the object passed in.
        applicationContext = context == null ? null : context.getApplicationContext();
        if (applicationContext == null) {
            return;
        }

        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        // Beyond 24 concurrent streams SoundPool itself picks which stream to drop, by priority.
        soundPool = new SoundPool.Builder()
                .setMaxStreams(24)
                .setAudioAttributes(attributes)
                .build();
        // Loads finish asynchronously on a SoundPool thread, so the callback takes the class lock
        // before touching the maps; status 0 means success.
        soundPool.setOnLoadCompleteListener((loadedSoundPool, sampleId, status) -> {
            synchronized (IxriBexAudioBridge.class) {
                SoundSample sample = SAMPLES_BY_ID.get(sampleId);
                if (sample == null) {
                    return;
                }
                // A failed sample stays in both maps, so later pooled plays and preloads of that
                // path fail at once without reloading.
                sample.loaded = status == 0;
                sample.failed = status != 0;
                if (sample.failed) {
                    return;
                }
                boolean playedPendingEffect = false;
                // Starts every pooled player requested while the sample was still loading; those
                // are the ones with streamId 0.
                for (PooledPlayer player : new ArrayList<>(POOLED_PLAYERS.values())) {
                    if (player.sample == sample && player.streamId == 0) {
                        startPooledLocked(player);
                        playedPendingEffect = true;
                    }
                }
                // A sample that just started a real effect is not warmed, since warming only
                // primes the output for a later play.
                if (shouldWarmPreloadedSample(
                        sample.preloadRequested,
                        sample.loaded,
                        sample.failed,
                        playedPendingEffect,
                        sample.warmStreamId)) {
                    // Play the preloaded sample briefly at zero gain to warm the output path.
                    warmPreloadedSampleLocked(loadedSoundPool, sample);
                }
            }
        });
    }

    /**
     * Leaves soundPool and applicationContext null, so every entry point fails until initialize
     * runs again.
     */
    static synchronized void shutdown() {
        releaseAllLocked();
        applicationContext = null;
    }

    /**
     * Returns a player id, or -1 when uninitialized, given an empty path, blocked by the lifecycle
     * policy, not a regular file, or when the chosen back end fails. Example: a small non-looping
     * effect goes to the pool; the same file with loop true gets a MediaPlayer.
     */
    static synchronized int play(
            String path,
            boolean loop,
            float left,
            float right,
            float fadeSeconds
    ) {
        if (applicationContext == null || path == null || path.isEmpty()) {
            return -1;
        }
        // IxriBexAudioLifecyclePolicy decides from the pause flag and loop whether a new request is
        // refused while paused.
        if (IxriBexAudioLifecyclePolicy.shouldDropNewOneShot(lifecyclePaused, loop)) {
            return -1;
        }
        File sourceFile = new File(path);
        // A missing path or a directory fails here before any player is created.
        if (!sourceFile.isFile()) {
            return -1;
        }
        if (!loop && shouldPool(sourceFile)) {
            return playPooledLocked(sourceFile, left, right);
        }
        return playMediaLocked(sourceFile, loop, left, right, fadeSeconds);
    }

    // Plays an already loaded sample on the one-shot worker instead of the caller's thread.
    static boolean playOneShotIfLoaded(String path, float left, float right) {
        final SoundPool pool;
        final int sampleId;
        synchronized (IxriBexAudioBridge.class) {
            if (soundPool == null || lifecyclePaused || path == null || path.isEmpty()) {
                return false;
            }
            SoundSample sample = SAMPLES_BY_PATH.get(new File(path).getAbsolutePath());
            if (sample == null || !sample.loaded || sample.failed) {
                return false;
            }
            // The pool and sample id are copied under the lock because the queued task reads them
            // later without holding it.
            pool = soundPool;
            sampleId = sample.soundId;
        }
        final float clampedLeft = clamp(left);
        final float clampedRight = clamp(right);
        ONE_SHOT_EXECUTOR.execute(() -> {
            boolean traceFrame;
            synchronized (IxriBexAudioBridge.class) {
                // A pause, or a reinitialize that replaced the pool, after queuing makes the task
                // drop the sound.
                if (IxriBexAudioLifecyclePolicy.shouldRunQueuedOneShot(
                        lifecyclePaused, soundPool == pool)) {
                    // Each one-shot that actually plays uses one unit of the trace budget; e.g.
                    // after armOneShotTrace(2), the next two plays log.
                    traceFrame = oneShotTraceBudget > 0;
                    if (traceFrame) {
                        oneShotTraceBudget--;
                    }
                } else {
                    return;
                }
            }
            try {
                // Priority 1, no loop, normal rate; SoundPool returns 0 as the stream id when it
                // cannot play.
                int streamId = pool.play(sampleId, clampedLeft, clampedRight, 1, 0, 1.0f);
                if (traceFrame) {
                    Log.i("IxriBexMobile", "Android SoundPool spatial trace path=" +
                            new File(path).getName() + " sample=" + sampleId +
                            " stream=" + streamId +
                            " left=" + clampedLeft + " right=" + clampedRight);
                }
            } catch (RuntimeException cause) {
                // A rejected one-shot is dropped.
            }
        });
        // If 64 requests are already waiting, DiscardOldestPolicy drops the oldest waiting one so
        // this one still fits.
        return true;
    }

    /**
     * Clamps the request to 0..4, e.g. 10 becomes 4 and -3 becomes 0.
     */
    static synchronized void armOneShotTrace(int traceCount) {
        oneShotTraceBudget = Math.max(0, Math.min(4, traceCount));
    }

    /**
     * Starts an asynchronous load and returns true if it was accepted; the zero-gain warm-up then
     * happens in the load-complete callback because preloadRequested is already set. Returns false
     * for non-poolable files or a sample known to have failed.
     */
    static synchronized boolean preloadOneShot(String path) {
        if (soundPool == null || path == null || path.isEmpty()) {
            return false;
        }
        File sourceFile = new File(path);
        if (!sourceFile.isFile() || !shouldPool(sourceFile)) {
            return false;
        }
        SoundSample sample = SAMPLES_BY_PATH.get(sourceFile.getAbsolutePath());
        if (sample != null) {
            // Set even on an existing sample, so one still loading is warmed when its load
            // completes.
            sample.preloadRequested = true;
            if (shouldWarmPreloadedSample(
                    sample.preloadRequested,
                    sample.loaded,
                    sample.failed,
                    hasPendingRealPlayerLocked(sample),
                    sample.warmStreamId)) {
                warmPreloadedSampleLocked(soundPool, sample);
            }
            // A sample still loading counts as success here.
            return !sample.failed;
        }
        int sampleId;
        try {
            sampleId = soundPool.load(sourceFile.getAbsolutePath(), 1);
        } catch (RuntimeException cause) {
            return false;
        }
        // SoundPool.load returns 0 when it cannot load.
        if (sampleId == 0) {
            return false;
        }
        // New samples start neither loaded nor failed, so hasPendingRealPlayerLocked and the
        // listener see them as loading.
        sample = new SoundSample(sourceFile.getAbsolutePath(), sampleId);
        sample.preloadRequested = true;
        SAMPLES_BY_PATH.put(sample.path, sample);
        SAMPLES_BY_ID.put(sampleId, sample);
        return true;
    }

    /**
     * True when some pooled player for this sample has no stream yet, meaning it is waiting on the
     * load or SoundPool refused its play.
     */
    private static boolean hasPendingRealPlayerLocked(SoundSample sample) {
        for (PooledPlayer player : POOLED_PLAYERS.values()) {
            if (player.sample == sample && player.streamId == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-checks every condition under the lock because the listener passes the pool that finished
     * loading, which may no longer be the current one, and the pause flag may have changed.
     */
    private static void warmPreloadedSampleLocked(SoundPool pool, SoundSample sample) {
        if (pool == null || soundPool != pool || lifecyclePaused ||
                !shouldWarmPreloadedSample(
                        sample.preloadRequested,
                        sample.loaded,
                        sample.failed,
                        hasPendingRealPlayerLocked(sample),
                        sample.warmStreamId)) {
            return;
        }
        int streamId;
        try {
            // Zero volume on both channels and priority 0, lower than the priority 1 used by real
            // effects.
            streamId = pool.play(sample.soundId, 0f, 0f, 0, 0, 1.0f);
        } catch (RuntimeException cause) {
            return;
        }
        if (streamId == 0) {
            return;
        }
        sample.warmStreamId = streamId;
        // The new warm generation makes any stop scheduled for an earlier warm stream of this
        // sample a no-op.
        long warmGeneration = ++sample.warmGeneration;
        long activeBridgeGeneration = bridgeGeneration;
        Log.i("IxriBexMobile", "Android SoundPool preload warm stream started path=" +
                new File(sample.path).getName() + " stream=" + streamId);
        FADE_EXECUTOR.schedule(
                () -> stopWarmStream(
                        pool, sample, streamId, activeBridgeGeneration, warmGeneration),
                PRELOAD_WARM_STREAM_MILLIS,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on FADE_EXECUTOR. It clears warmStreamId under the lock but calls pool.stop outside it,
     * so a slow stop does not hold up other bridge calls.
     */
    private static void stopWarmStream(
            SoundPool pool,
            SoundSample sample,
            int streamId,
            long expectedBridgeGeneration,
            long expectedWarmGeneration) {
        synchronized (IxriBexAudioBridge.class) {
            // Skips when the pool was replaced, the bridge was reinitialized, a newer warm
            // started, or the warm stream was already cleared.
            if (soundPool != pool ||
                    !canStopWarmStream(
                            bridgeGeneration,
                            expectedBridgeGeneration,
                            sample.warmGeneration,
                            expectedWarmGeneration,
                            sample.warmStreamId,
                            streamId)) {
                return;
            }
            // Cleared before stopping so the sample can be warmed again afterwards.
            sample.warmStreamId = 0;
        }
        try {
            pool.stop(streamId);
        } catch (RuntimeException cause) {
            return;
        }
        Log.i("IxriBexMobile", "Android SoundPool preload warm stream stopped path=" +
                new File(sample.path).getName() + " stream=" + streamId);
    }

    /**
     * Prepares synchronously while holding the class lock, so other bridge calls wait for prepare
     * to finish. Returns true if a prepared player now exists for the path.
     */
    static synchronized boolean preloadStream(String path) {
        if (applicationContext == null || path == null || path.isEmpty()) {
            return false;
        }
        File sourceFile = new File(path);
        if (!sourceFile.isFile()) {
            return false;
        }
        String absolutePath = sourceFile.getAbsolutePath();
        // A path that is already prepared keeps its existing player and reports success.
        if (PREPARED_STREAMS.containsKey(absolutePath)) {
            return true;
        }

        // Prepare the stream at zero volume without starting it, so a later
        // play of the same path can reuse the prepared player.
        MediaPlayer player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            player.setDataSource(absolutePath);
            player.setVolume(0f, 0f);
            player.prepare();
            // Stored only after prepare succeeds; a failed attempt leaves no entry.
            PREPARED_STREAMS.put(absolutePath, player);
            Log.i("IxriBexMobile", "Android stream preload ready path=" + sourceFile.getName());
            return true;
        } catch (IOException | RuntimeException cause) {
            try {
                player.release();
            } catch (RuntimeException ignored) {
                // The preparation is optional; a failed release is ignored.
            }
            return false;
        }
    }

    /**
     * Uses the same absolute-path key as preloadStream; an unknown path, or one already taken by
     * play, is a no-op.
     */
    static synchronized void releasePreloadedStream(String path) {
        if (path == null || path.isEmpty()) {
            return;
        }
        MediaPlayer player = PREPARED_STREAMS.remove(new File(path).getAbsolutePath());
        if (player == null) {
            return;
        }
        try {
            player.release();
        } catch (RuntimeException ignored) {
            // A prepared player is optional state; release failure is treated
            // as already gone.
        }
    }

    /**
     * Returns an id even while the sample is still loading; the load-complete callback starts such
     * players later. Returns -1 only if loading cannot begin or the sample is known to have
     * failed.
     */
    private static int playPooledLocked(File sourceFile, float left, float right) {
        if (soundPool == null) {
            return -1;
        }
        String absolutePath = sourceFile.getAbsolutePath();
        SoundSample sample = SAMPLES_BY_PATH.get(absolutePath);
        if (sample == null) {
            int sampleId;
            try {
                sampleId = soundPool.load(absolutePath, 1);
            } catch (RuntimeException cause) {
                return -1;
            }
            if (sampleId == 0) {
                return -1;
            }
            sample = new SoundSample(absolutePath, sampleId);
            SAMPLES_BY_PATH.put(absolutePath, sample);
            SAMPLES_BY_ID.put(sampleId, sample);
        }
        // Only an existing sample can already be failed; a sample created just above is still
        // loading.
        if (sample.failed) {
            return -1;
        }

        int playerId = nextPlayerId++;
        // Always created non-looping since play pools only non-looping requests; setLooping can
        // change that later.
        PooledPlayer player = new PooledPlayer(
                playerId,
                sample,
                false,
                clamp(left),
                clamp(right));
        POOLED_PLAYERS.put(playerId, player);
        // Unloaded samples leave streamId at 0 until the listener calls startPooledLocked.
        if (sample.loaded) {
            startPooledLocked(player);
        }
        return playerId;
    }

    /**
     * Does nothing while paused or if already started. A loaded player left with streamId 0 is
     * later dropped by isPlaying.
     */
    private static void startPooledLocked(PooledPlayer player) {
        if (soundPool == null || lifecyclePaused || player.sample.failed || player.streamId != 0) {
            return;
        }
        // Loop count -1 repeats forever; 0 plays once.
        player.streamId = soundPool.play(
                player.sample.soundId,
                player.left,
                player.right,
                1,
                player.looping ? -1 : 0,
                1.0f);
        // A refused play leaves streamId 0; isPlaying then removes the player once it sees the
        // loaded sample.
        if (player.streamId == 0) {
            player.finishAtNanos = 0L;
            return;
        }
        // Example: started at time T, a non-looping effect reports playing until T plus 5 seconds.
        player.finishAtNanos = player.looping
                ? Long.MAX_VALUE
                : System.nanoTime() + POOLED_EFFECT_LIFETIME_NANOS;
    }

    /**
     * Reuses a prepared player for the path when one exists, otherwise builds and prepares a new
     * one. A positive fade starts the player silent and fades it to the target; while paused, a
     * loop is registered but left unstarted for resumeAll.
     */
    private static int playMediaLocked(
            File sourceFile,
            boolean loop,
            float left,
            float right,
            float fadeSeconds
    ) {
        String absolutePath = sourceFile.getAbsolutePath();
        MediaPlayer player = PREPARED_STREAMS.remove(absolutePath);
        // A prepared player already has its attributes, data source and prepared state, so only
        // looping and volume are set on it.
        boolean preparedStream = player != null;
        if (player == null) {
            player = new MediaPlayer();
        }
        float targetLeft = clamp(left);
        float targetRight = clamp(right);
        float clampedFadeSeconds = clampFadeSeconds(fadeSeconds);
        try {
            if (!preparedStream) {
                player.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                player.setDataSource(absolutePath);
            }
            player.setLooping(loop);
            // Example: fadeSeconds 2 starts at 0 and fades to the target over 2 seconds;
            // fadeSeconds 0 or NaN plays at the target volume at once.
            player.setVolume(
                    clampedFadeSeconds > 0f ? 0f : targetLeft,
                    clampedFadeSeconds > 0f ? 0f : targetRight
            );
            if (!preparedStream) {
                player.prepare();
            }
            int playerId = nextPlayerId++;
            // The initial volume stored here matches what was just set on the player, so a fade
            // starts from the audible value.
            MediaPlayerState state = new MediaPlayerState(
                    playerId,
                    nextPlayerGeneration++,
                    player,
                    clampedFadeSeconds > 0f ? 0f : targetLeft,
                    clampedFadeSeconds > 0f ? 0f : targetRight);
            // Only players not looping when they complete (setLooping may have changed that)
            // release themselves, and only if this exact state and player are still registered; a
            // late callback after release or replacement is ignored.
            player.setOnCompletionListener(completedPlayer -> {
                synchronized (IxriBexAudioBridge.class) {
                    if (!completedPlayer.isLooping() &&
                            MEDIA_PLAYERS.get(playerId) == state &&
                            state.player == completedPlayer) {
                        releaseMediaLocked(state, "completion");
                    }
                }
            });
            MEDIA_PLAYERS.put(playerId, state);
            // When the lifecycle policy defers the loop, its id goes into PAUSED_BY_LIFECYCLE so
            // resumeAll starts it.
            if (IxriBexAudioLifecyclePolicy.shouldDeferNewLoop(lifecyclePaused, loop)) {
                PAUSED_BY_LIFECYCLE.add(playerId);
                if (clampedFadeSeconds > 0f) {
                    // Remember the requested target and full duration; the fade
                    // is scheduled once the lifecycle resumes.
                    state.pausedFade = true;
                    state.pausedFadeRemainingNanos = secondsToNanos(clampedFadeSeconds);
                    state.pausedFadeTargetLeft = targetLeft;
                    state.pausedFadeTargetRight = targetRight;
                    state.pausedStopOnFadeComplete = false;
                }
                return playerId;
            }
            // Started before the fade is scheduled, so the first fade tick acts on a running
            // player.
            player.start();
            if (clampedFadeSeconds > 0f) {
                scheduleFadeLocked(state, targetLeft, targetRight,
                        secondsToNanos(clampedFadeSeconds), false, "fade-in");
            }
            return playerId;
        } catch (IOException | RuntimeException cause) {
            player.release();
            return -1;
        }
    }

    /**
     * A looping media player counts as playing even while paused. Pooled players are pruned lazily
     * here: failed, refused or expired entries are removed and reported false; an unknown id is
     * false.
     */
    static synchronized boolean isPlaying(int playerId) {
        MediaPlayerState mediaPlayer = MEDIA_PLAYERS.get(playerId);
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.player.isPlaying() || mediaPlayer.player.isLooping();
            } catch (IllegalStateException cause) {
                return false;
            }
        }
        PooledPlayer pooledPlayer = POOLED_PLAYERS.get(playerId);
        if (pooledPlayer == null) {
            return false;
        }
        if (pooledPlayer.sample.failed) {
            POOLED_PLAYERS.remove(playerId);
            return false;
        }
        // Loaded yet without a stream means the start was skipped or refused, so the player will
        // never sound.
        if (pooledPlayer.sample.loaded && pooledPlayer.streamId == 0) {
            POOLED_PLAYERS.remove(playerId);
            return false;
        }
        // Still loading, so it is reported as playing until the load callback starts it.
        if (pooledPlayer.streamId == 0) {
            return true;
        }
        // Example: 5.1 seconds after start a non-looping effect is removed and reported finished.
        if (!pooledPlayer.looping && System.nanoTime() >= pooledPlayer.finishAtNanos) {
            POOLED_PLAYERS.remove(playerId);
            return false;
        }
        return true;
    }

    /**
     * Unknown ids are ignored. For a pooled player the values are stored even without a stream, so
     * a player waiting on its load starts at the new volume.
     */
    static synchronized void setVolume(int playerId, float left, float right) {
        MediaPlayerState mediaPlayer = MEDIA_PLAYERS.get(playerId);
        if (mediaPlayer != null) {
            // An explicit volume replaces any running fade.
            cancelFadeLocked(mediaPlayer, "set-volume", true);
            setMediaVolumeLocked(mediaPlayer, clamp(left), clamp(right));
            return;
        }
        PooledPlayer pooledPlayer = POOLED_PLAYERS.get(playerId);
        if (pooledPlayer == null) {
            return;
        }
        pooledPlayer.left = clamp(left);
        pooledPlayer.right = clamp(right);
        if (soundPool != null && pooledPlayer.streamId != 0) {
            soundPool.setVolume(pooledPlayer.streamId, pooledPlayer.left, pooledPlayer.right);
        }
    }

    /**
     * For a pooled player, turning looping off restarts the 5 second lifetime from now; turning it
     * on makes it never expire in isPlaying.
     */
    static synchronized void setLooping(int playerId, boolean loop) {
        MediaPlayerState mediaPlayer = MEDIA_PLAYERS.get(playerId);
        if (mediaPlayer != null) {
            try {
                mediaPlayer.player.setLooping(loop);
            } catch (IllegalStateException ignored) {
                // The player can finish and be released between observer events.
            }
            return;
        }
        PooledPlayer pooledPlayer = POOLED_PLAYERS.get(playerId);
        if (pooledPlayer == null) {
            return;
        }
        pooledPlayer.looping = loop;
        pooledPlayer.finishAtNanos = loop
                ? Long.MAX_VALUE
                : System.nanoTime() + POOLED_EFFECT_LIFETIME_NANOS;
        if (soundPool != null && pooledPlayer.streamId != 0) {
            soundPool.setLoop(pooledPlayer.streamId, loop ? -1 : 0);
        }
    }

    /**
     * Affects only media players; pooled ids are ignored. A non-positive or non-finite duration
     * sets the volume at once through scheduleFadeLocked.
     */
    static synchronized void fadeTo(
            int playerId,
            float left,
            float right,
            float seconds
    ) {
        MediaPlayerState player = MEDIA_PLAYERS.get(playerId);
        if (player == null) {
            return;
        }
        long durationNanos = secondsToNanos(clampFadeSeconds(seconds));
        scheduleFadeLocked(player, clamp(left), clamp(right), durationNanos, false, "volume-fade");
    }

    /**
     * Media players are stopped and released; pooled players are removed and their stream stopped;
     * unknown ids do nothing.
     */
    static synchronized void release(int playerId) {
        MediaPlayerState mediaPlayer = MEDIA_PLAYERS.get(playerId);
        if (mediaPlayer != null) {
            releaseMediaLocked(mediaPlayer, "release");
            return;
        }
        PooledPlayer pooledPlayer = POOLED_PLAYERS.remove(playerId);
        if (pooledPlayer != null && soundPool != null && pooledPlayer.streamId != 0) {
            soundPool.stop(pooledPlayer.streamId);
        }
    }

    /**
     * Ids that are not media players go to release, so a pooled effect stops immediately whatever
     * seconds is. Otherwise a positive duration fades to silence and releases at the end.
     */
    static synchronized void stop(int playerId, float seconds) {
        MediaPlayerState player = MEDIA_PLAYERS.get(playerId);
        if (player == null) {
            release(playerId);
            return;
        }
        float fadeSeconds = clampFadeSeconds(seconds);
        if (fadeSeconds <= 0f) {
            releaseMediaLocked(player, "instant-stop");
            return;
        }
        scheduleFadeLocked(player, 0f, 0f, secondsToNanos(fadeSeconds), true, "fade-out");
    }

    /**
     * Freezes running fades with their remaining time, pauses only media players that are playing,
     * then pauses all SoundPool streams. The policy decides whether a second pause is captured
     * again.
     */
    static synchronized void pauseAll() {
        if (!IxriBexAudioLifecyclePolicy.shouldCapturePause(lifecyclePaused)) {
            return;
        }
        lifecyclePaused = true;
        PAUSED_BY_LIFECYCLE.clear();
        long now = System.nanoTime();
        for (MediaPlayerState player : new ArrayList<>(MEDIA_PLAYERS.values())) {
            if (player.fadeTask != null) {
                // Preserve elapsed fade time independently of whether the
                // player is currently playing.
                applyFadeProgressLocked(player, now);
                // Example: a 2 second fade started 0.5 seconds ago saves 1.5 seconds, and resume
                // fades from the current volume over 1.5 seconds.
                player.pausedFade = true;
                player.pausedFadeRemainingNanos = Math.max(
                        0L,
                        player.fadeStartedNanos + player.fadeDurationNanos - now);
                player.pausedFadeTargetLeft = player.fadeTargetLeft;
                player.pausedFadeTargetRight = player.fadeTargetRight;
                player.pausedStopOnFadeComplete = player.stopOnFadeComplete;
                // Progress was already applied at now just above, so it is not applied again.
                cancelFadeLocked(player, "lifecycle-pause", false);
            }
            try {
                // Only the instances paused here are restarted on resume.
                if (player.player.isPlaying()) {
                    player.player.pause();
                    PAUSED_BY_LIFECYCLE.add(player.playerId);
                }
            } catch (IllegalStateException cause) {
                // Missing one player must not block the rest of the
                // lifecycle transition.
            }
        }
        if (soundPool != null) {
            // autoPause pauses every active stream of this pool, including warm streams.
            soundPool.autoPause();
        }
    }

    /**
     * Clears the pause flag at once on the caller's thread, then restarts players and fades on the
     * lifecycle worker.
     */
    static void resumeAll() {
        final long expectedBridgeGeneration;
        synchronized (IxriBexAudioBridge.class) {
            if (!IxriBexAudioLifecyclePolicy.shouldScheduleResume(lifecyclePaused)) {
                return;
            }
            lifecyclePaused = false;
            expectedBridgeGeneration = bridgeGeneration;
        }
        LIFECYCLE_EXECUTOR.execute(() -> {
            long started = System.nanoTime();
            int restored = 0;
            synchronized (IxriBexAudioBridge.class) {
                // A pause or reinitialize that happened after this resume was requested makes the
                // queued task do nothing.
                if (lifecyclePaused || bridgeGeneration != expectedBridgeGeneration) {
                    Log.i(FADE_LOG_TAG, "lifecycle resume skipped after newer pause/reinitialize");
                    return;
                }
                for (Integer playerId : new HashSet<>(PAUSED_BY_LIFECYCLE)) {
                    MediaPlayerState mediaPlayer = MEDIA_PLAYERS.get(playerId);
                    if (mediaPlayer != null) {
                        try {
                            mediaPlayer.player.start();
                            restored++;
                        } catch (IllegalStateException cause) {
                            // Players that can no longer start are skipped.
                        }
                    }
                }
                // Cleared so a later resume does not restart the same players again.
                PAUSED_BY_LIFECYCLE.clear();
                // Reschedules every frozen fade with its saved remaining time; a loop deferred
                // with a fade uses its full requested duration.
                for (MediaPlayerState player : new ArrayList<>(MEDIA_PLAYERS.values())) {
                    if (!player.pausedFade) {
                        continue;
                    }
                    player.pausedFade = false;
                    scheduleFadeLocked(player, player.pausedFadeTargetLeft,
                            player.pausedFadeTargetRight,
                            player.pausedFadeRemainingNanos,
                            player.pausedStopOnFadeComplete,
                            "lifecycle-resume");
                }
                if (soundPool != null) {
                    soundPool.autoResume();
                }
            }
            Log.i(FADE_LOG_TAG, "lifecycle resume async players=" + restored
                    + " duration_ms=" + String.format(Locale.US,
                    "%.2f", (System.nanoTime() - started) / 1_000_000d));
        });
    }

    /**
     * The decision is IxriBexOneShotAudioPolicy's, from the file name, its length in bytes and the
     * byte limit.
     */
    private static boolean shouldPool(File sourceFile) {
        return IxriBexOneShotAudioPolicy.shouldPool(
                sourceFile.getName(),
                sourceFile.length(),
                MAX_POOLED_ONE_SHOT_BYTES);
    }

    /**
     * Shared teardown for initialize and shutdown: invalidates queued work, releases every
     * MediaPlayer, stops pooled and warm streams, releases the pool, then empties all maps.
     */
    private static void releaseAllLocked() {
        // Incremented first so fade ticks, warm stops and resume tasks already queued see a
        // changed generation and do nothing.
        bridgeGeneration++;
        lifecyclePaused = false;
        oneShotTraceBudget = 0;
        for (MediaPlayerState player : new ArrayList<>(MEDIA_PLAYERS.values())) {
            // Uses a copy because releaseMediaLocked removes each entry from MEDIA_PLAYERS.
            releaseMediaLocked(player, "reinitialize");
        }
        for (MediaPlayer preloadedPlayer : PREPARED_STREAMS.values()) {
            try {
                preloadedPlayer.release();
            } catch (RuntimeException ignored) {
                // Release is teardown-only and must not abort lifecycle cleanup.
            }
        }
        PREPARED_STREAMS.clear();
        PAUSED_BY_LIFECYCLE.clear();
        if (soundPool != null) {
            for (PooledPlayer player : POOLED_PLAYERS.values()) {
                if (player.streamId != 0) {
                    soundPool.stop(player.streamId);
                }
            }
            for (SoundSample sample : SAMPLES_BY_PATH.values()) {
                // Bumping the warm generation keeps any scheduled stopWarmStream from acting on
                // this sample.
                sample.warmGeneration++;
                if (sample.warmStreamId != 0) {
                    try {
                        soundPool.stop(sample.warmStreamId);
                    } catch (RuntimeException ignored) {
                        // Teardown must still release the pool.
                    }
                    sample.warmStreamId = 0;
                }
            }
            // Streams are stopped before the pool itself is released; the pool and maps are
            // cleared even when no pool existed.
            soundPool.release();
        }
        soundPool = null;
        POOLED_PLAYERS.clear();
        SAMPLES_BY_PATH.clear();
        SAMPLES_BY_ID.clear();
    }

    /**
     * Ignores players no longer registered. An existing fade is cancelled with its progress
     * applied, so the new fade starts from the volume currently heard. A zero duration, or a full
     * fade capacity, sets the target at once and releases immediately when stopOnFadeComplete is
     * set.
     */
    private static void scheduleFadeLocked(
            MediaPlayerState player,
            float targetLeft,
            float targetRight,
            long durationNanos,
            boolean stopOnFadeComplete,
            String reason
    ) {
        if (MEDIA_PLAYERS.get(player.playerId) != player) {
            return;
        }
        cancelFadeLocked(player, "replaced-by-" + reason, true);
        player.pausedFade = false;
        float clampedLeft = clamp(targetLeft);
        float clampedRight = clamp(targetRight);
        // Example: with 32 fades running, a 33rd request jumps straight to its target volume.
        if (durationNanos <= 0L || activeFadeCount >= MAX_ACTIVE_FADES) {
            setMediaVolumeLocked(player, clampedLeft, clampedRight);
            if (activeFadeCount >= MAX_ACTIVE_FADES) {
                logFade("cancel", player, reason + " capacity");
            }
            if (stopOnFadeComplete) {
                releaseMediaLocked(player, reason + "-instant");
            }
            return;
        }
        // currentLeft and currentRight are the last values set on the player, so the fade
        // continues from there.
        player.fadeStartLeft = player.currentLeft;
        player.fadeStartRight = player.currentRight;
        player.fadeTargetLeft = clampedLeft;
        player.fadeTargetRight = clampedRight;
        player.fadeStartedNanos = System.nanoTime();
        player.fadeDurationNanos = durationNanos;
        player.stopOnFadeComplete = stopOnFadeComplete;
        // The tick task captures this generation; any later cancel or reschedule increments it and
        // turns the old task into a no-op.
        long generation = ++player.fadeGeneration;
        long scheduledBridgeGeneration = bridgeGeneration;
        activeFadeCount++;
        // Initial delay 0, so the first tick applies the starting volume right away.
        player.fadeTask = FADE_EXECUTOR.scheduleAtFixedRate(
                () -> advanceFade(
                        player.playerId, player, scheduledBridgeGeneration, generation),
                0L,
                FADE_STEP_MILLIS,
                TimeUnit.MILLISECONDS
        );
        logFade("schedule", player, reason + " durationMs=" +
                TimeUnit.NANOSECONDS.toMillis(durationNanos));
    }

    /**
     * One fade tick, on FADE_EXECUTOR. It applies interpolated progress and, once progress reaches
     * 1, cancels its own task, lowers the active count and releases the player for a fade-out.
     */
    private static void advanceFade(
            int playerId,
            MediaPlayerState player,
            long expectedBridgeGeneration,
            long expectedFadeGeneration
    ) {
        synchronized (IxriBexAudioBridge.class) {
            MediaPlayerState current = MEDIA_PLAYERS.get(playerId);
            if (current != player ||
                    bridgeGeneration != expectedBridgeGeneration ||
                    current.fadeGeneration != expectedFadeGeneration ||
                    current.fadeTask == null ||
                    lifecyclePaused) {
                // Cancellation may race with one already-dispatched sample. The
                // generation check makes that stale edge harmless instead of
                // letting it overwrite a newer fade or player edge.
                return;
            }
            // Not finished yet; the next tick continues from the real elapsed time, so late ticks
            // skip ahead rather than slow the fade.
            if (!applyFadeProgressLocked(current, System.nanoTime())) {
                return;
            }
            ScheduledFuture<?> task = current.fadeTask;
            current.fadeTask = null;
            if (activeFadeCount > 0) {
                activeFadeCount--;
            }
            // Cancelling without interrupt from inside its own run is fine; with the
            // remove-on-cancel policy no further run is queued.
            task.cancel(false);
            logFade("complete", current, current.stopOnFadeComplete
                    ? "fade-out" : "fade-in");
            if (current.stopOnFadeComplete) {
                releaseMediaLocked(current, "fade-out-complete");
            }
        }
    }

    /**
     * Linear interpolation from the fade start to the target by elapsed time, clamped to 0..1.
     * Example: start 0, target 0.8, 1 second fade, 250 ms elapsed gives 0.2. Returns true when the
     * fade has finished.
     */
    private static boolean applyFadeProgressLocked(
            MediaPlayerState player,
            long nowNanos
    ) {
        // A zero duration goes straight to the target, avoiding a division by zero.
        if (player.fadeDurationNanos <= 0L) {
            setMediaVolumeLocked(player, player.fadeTargetLeft, player.fadeTargetRight);
            return true;
        }
        float progress = Math.max(0f, Math.min(1f,
                (float) (nowNanos - player.fadeStartedNanos) / player.fadeDurationNanos));
        setMediaVolumeLocked(player,
                player.fadeStartLeft + (player.fadeTargetLeft - player.fadeStartLeft) * progress,
                player.fadeStartRight + (player.fadeTargetRight - player.fadeStartRight) * progress);
        return progress >= 1f;
    }

    /**
     * Does nothing without a running fade. The generation increment invalidates a tick already
     * dispatched but waiting for the lock, and the active count drops only when a task existed.
     */
    private static void cancelFadeLocked(
            MediaPlayerState player,
            String reason,
            boolean applyCurrentProgress
    ) {
        ScheduledFuture<?> task = player.fadeTask;
        if (task == null) {
            return;
        }
        if (applyCurrentProgress) {
            applyFadeProgressLocked(player, System.nanoTime());
        }
        player.fadeTask = null;
        player.fadeGeneration++;
        task.cancel(false);
        if (activeFadeCount > 0) {
            activeFadeCount--;
        }
        logFade("cancel", player, reason);
    }

    /**
     * The identity check makes repeated releases of the same state harmless. The completion
     * listener is cleared before stop, so stopping cannot trigger another release through the
     * callback.
     */
    private static void releaseMediaLocked(MediaPlayerState player, String reason) {
        if (MEDIA_PLAYERS.get(player.playerId) != player) {
            return;
        }
        cancelFadeLocked(player, reason, false);
        logFade("release", player, reason);
        player.pausedFade = false;
        MEDIA_PLAYERS.remove(player.playerId);
        PAUSED_BY_LIFECYCLE.remove(player.playerId);
        try {
            player.player.setOnCompletionListener(null);
            player.player.stop();
        } catch (IllegalStateException ignored) {
            // The player may already be in an invalid state after a source failure.
        }
        try {
            player.player.release();
        } catch (IllegalStateException ignored) {
            // Release is idempotent from the bridge's perspective.
        }
    }

    /**
     * Stores the clamped values even when setVolume throws, so later fades start from the
     * requested volume.
     */
    private static void setMediaVolumeLocked(MediaPlayerState player, float left, float right) {
        player.currentLeft = clamp(left);
        player.currentRight = clamp(right);
        try {
            player.player.setVolume(player.currentLeft, player.currentRight);
        } catch (IllegalStateException ignored) {
            // A completion callback can release the player while a fade tick is queued.
        }
    }

    /**
     * NaN, infinities, zero and negatives become 0, which callers treat as no fade; e.g. 90
     * becomes 60.
     */
    private static float clampFadeSeconds(float seconds) {
        if (!Float.isFinite(seconds) || seconds <= 0f) {
            return 0f;
        }
        return Math.min(seconds, MAX_FADE_SECONDS);
    }

    /**
     * Example: 0.5 seconds becomes 500_000_000 nanoseconds.
     */
    private static long secondsToNanos(float seconds) {
        return (long) (seconds * TimeUnit.SECONDS.toNanos(1));
    }

    /**
     * At exactly 128 lines the counter moves to 129 while writing the notice, so the notice
     * appears once.
     */
    private static void logFade(String event, MediaPlayerState player, String reason) {
        if (fadeLogCount >= MAX_FADE_LOGS) {
            if (fadeLogCount == MAX_FADE_LOGS) {
                fadeLogCount++;
                Log.i(FADE_LOG_TAG, "diagnostic log limit reached; further fade logs suppressed");
            }
            return;
        }
        fadeLogCount++;
        Log.i(FADE_LOG_TAG, event
                + " player=" + player.playerId
                + " instance=" + player.playerGeneration
                + " " + reason
                + " active=" + activeFadeCount);
    }

    /**
     * Keeps volumes within the 0..1 range that SoundPool and MediaPlayer accept; e.g. 1.4 becomes
     * 1 and -0.2 becomes 0.
     */
    private static float clamp(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    /**
     * Package-visible pure test: a warm stop acts only when bridge generation, warm generation and
     * stream id all still match what was captured.
     */
    static boolean canStopWarmStream(
            long currentBridgeGeneration,
            long expectedBridgeGeneration,
            long currentWarmGeneration,
            long expectedWarmGeneration,
            int currentWarmStreamId,
            int expectedStreamId
    ) {
        return currentBridgeGeneration == expectedBridgeGeneration
                && currentWarmGeneration == expectedWarmGeneration
                && currentWarmStreamId == expectedStreamId;
    }

    /**
     * Package-visible pure test used by both the load callback and preloadOneShot, so both apply
     * the same warm rules.
     */
    static boolean shouldWarmPreloadedSample(
            boolean preloadRequested,
            boolean loaded,
            boolean failed,
            boolean hasPendingRealPlayer,
            int warmStreamId
    ) {
        return preloadRequested
                && loaded
                && !failed
                && !hasPendingRealPlayer
                && warmStreamId == 0;
    }

    /**
     * Per MediaPlayer state: identity used in stale checks, the last volume set, the running fade,
     * and the fade saved by pauseAll for resumeAll.
     */
    private static final class MediaPlayerState {
        final int playerId;
        final long playerGeneration;
        final MediaPlayer player;
        float currentLeft;
        float currentRight;
        /**
         * Non-null exactly while the fade is counted in activeFadeCount.
         */
        ScheduledFuture<?> fadeTask;
        long fadeGeneration;
        float fadeStartLeft;
        float fadeStartRight;
        float fadeTargetLeft;
        float fadeTargetRight;
        long fadeStartedNanos;
        long fadeDurationNanos;
        boolean stopOnFadeComplete;
        /**
         * Set when a fade is frozen by pauseAll or deferred with a new loop; cleared when
         * rescheduled or released.
         */
        boolean pausedFade;
        long pausedFadeRemainingNanos;
        float pausedFadeTargetLeft;
        float pausedFadeTargetRight;
        boolean pausedStopOnFadeComplete;

        MediaPlayerState(
                int playerId,
                long playerGeneration,
                MediaPlayer player,
                float currentLeft,
                float currentRight
        ) {
            this.playerId = playerId;
            this.playerGeneration = playerGeneration;
            this.player = player;
            this.currentLeft = currentLeft;
            this.currentRight = currentRight;
        }
    }

    /**
     * Both flags are false while loading; the load callback sets exactly one of them.
     */
    private static final class SoundSample {
        final String path;
        final int soundId;
        boolean loaded;
        boolean failed;
        boolean preloadRequested;
        /**
         * 0 means no warm stream is running.
         */
        int warmStreamId;
        long warmGeneration;

        SoundSample(String path, int soundId) {
            this.path = path;
            this.soundId = soundId;
        }
    }

    /**
     * One pooled play request; streamId 0 means not started yet, and finishAtNanos is the
     * isPlaying deadline, Long.MAX_VALUE while looping.
     */
    private static final class PooledPlayer {
        final int playerId;
        final SoundSample sample;
        int streamId;
        boolean looping;
        float left;
        float right;
        long finishAtNanos;

        PooledPlayer(
                int playerId,
                SoundSample sample,
                boolean looping,
                float left,
                float right
        ) {
            this.playerId = playerId;
            this.sample = sample;
            this.looping = looping;
            this.left = left;
            this.right = right;
        }
    }
}
