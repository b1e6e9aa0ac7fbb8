/*
 * The single activity: a GLSurfaceView that the native engine renders into, a hidden EditText for
 * text input and the splash overlay. It installs the bundled game data on a worker thread, shows
 * the engine's download screen meanwhile, then attaches the engine runtime to the installed data
 * directory, paces frames to the engine's requested rate and forwards lifecycle and audio focus,
 * touches, text input, back and the engine's commands. Surface, render, lifecycle and result
 * calls reach the engine on the GL thread through queueEvent; calls whose answer is needed at once
 * are made on the UI thread, and blocking calls on one worker thread.
 */
package org.ixribex.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Render mode is set to when-dirty, so frames are drawn only when requestRender is called. The
 * Choreographer callback is what calls it each paced frame. The GLSurfaceView.Renderer callbacks
 * run on the GL thread, while doFrame and the input handlers run on the UI thread.
 */
public class MainActivity extends Activity
        implements GLSurfaceView.Renderer, Choreographer.FrameCallback {
    private static final String TAG = "IxriBexMobile";
    /**
     * Request codes that tell the notification permission prompt apart from the crest image picker
     * result checked in onActivityResult.
     */
    private static final int REQUEST_NOTIFICATIONS = 1;
    private static final int REQUEST_CREST_IMAGE = 2;
    /**
     * Command numbers decoded from engine answers. runCommand treats the range from COMMAND_LOGIN
     * to COMMAND_RETURN_TO_SELECTION as flow commands, so those seven values must stay contiguous.
     */
    static final int COMMAND_LOGIN = 1;
    static final int COMMAND_CONNECT = 2;
    static final int COMMAND_SELECT_NATION = 3;
    static final int COMMAND_CREATE_CHARACTER = 4;
    static final int COMMAND_DELETE_CHARACTER = 5;
    static final int COMMAND_SELECT_CHARACTER = 6;
    static final int COMMAND_RETURN_TO_SELECTION = 7;
    static final int COMMAND_PICK_CREST = 8;
    static final int COMMAND_OPEN_RESELLER = 9;
    /**
     * Delay between retries while activateKeyboard has to wait before the input method can take
     * the view.
     */
    private static final long KEYBOARD_RETRY_MILLIS = 50L;

    /** The engine lives once per process, so a recreated activity finds it attached. */
    private static volatile boolean runtimeAttached;

    /**
     * Single-threaded, so install, flow calls and crest reads run one at a time in submission
     * order. A flow command queued during install waits until the install finishes.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Worker code reaches the UI thread through this handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final IxriBexFramePacingPolicy framePacing = new IxriBexFramePacingPolicy();
    /**
     * Advanced for every flow command and on a login disconnect. A result captured with an older
     * value then fails canPublish and is dropped.
     */
    private final AtomicInteger requestToken = new AtomicInteger();
    private GLSurfaceView surfaceView;
    private EditText textInput;
    private AudioFocusRequest audioFocus;
    private String versionName;
    /**
     * Advanced in onDestroy, so work submitted by this instance stops publishing. It is read on
     * the UI thread, the GL thread and from worker-posted code, hence volatile.
     */
    private volatile int generation;
    /**
     * Written on the UI thread by onResume and onPause. It is also read inside the GL event queued
     * by attachRuntime.
     */
    private boolean resumed;
    /**
     * The last frame rate given to framePacing, compared on each vsync so the target is reset only
     * when the engine changes it.
     */
    private int requestedFrameRate;
    /**
     * The last size given to setFixedSize, with 0 by 0 standing for the layout size.
     * applyRenderScale uses it to skip unchanged sizes.
     */
    private int fixedWidth;
    private int fixedHeight;
    /**
     * The IME target answer that opened the text field, sent back with each text change.
     */
    private int textKind;
    /**
     * Raised by each showTextInput. A delayed keyboard retry carries the revision it was made for
     * and stops once a newer one exists.
     */
    private int imeRevision;
    /**
     * True only while showTextInput copies engine text into the EditText, so the watcher does not
     * echo it back to the engine.
     */
    private boolean showingEngineText;

    // GL thread state.
    private boolean glRuntimeReady;
    /**
     * A character list code from connect or nation select is held here until the login result has
     * been applied.
     */
    private boolean loginNoticeReceived;
    private int keptCharacterListCode;
    /**
     * Written on the GL thread by onSurfaceChanged and read on the UI thread for touch and
     * text-field scaling. Both stay 0 until the first surface exists.
     */
    private volatile int surfaceWidth;
    private volatile int surfaceHeight;
    /**
     * The Choreographer time of the vsync that asked for the frame, handed to nativeRenderFrame.
     */
    private volatile long frameTimeNanos;
    /**
     * Download screen state, written on the UI thread by install progress or failure and read on
     * the GL thread by onDrawFrame.
     */
    private volatile int downloadPercent;
    private volatile int downloadPhase;
    private volatile String downloadText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // The version name is passed to nativeInitialize and nativeSubmitLogin. It falls back
            // to empty when the package lookup fails.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            versionName = "";
        }
        // An activity recreated while the engine is already attached skips the download screen.
        // Its new surface goes straight to nativeOnSurfaceCreated.
        glRuntimeReady = runtimeAttached;
        FrameLayout root = new FrameLayout(this);
        surfaceView = new GLSurfaceView(this);
        surfaceView.setEGLContextClientVersion(3);
        surfaceView.setRenderer(this);
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // resumed is still false in a fresh instance. shouldPauseNewSurface decides whether the
        // view is held paused until onResume.
        if (IxriBexBootstrapInstallRules.shouldPauseNewSurface(resumed)) {
            surfaceView.onPause();
        }
        root.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        textInput = new EditText(this);
        // The field stays hidden until the engine answers with an IME target.
        textInput.setVisibility(View.GONE);
        textInput.setSingleLine(true);
        textInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                // Each edit is forwarded with textKind, except edits made by showTextInput itself
                // and those that shouldSuspendBridge rejects given whether the activity is
                // finishing and whether a surface exists.
                if (!showingEngineText && !IxriBexImeLifecyclePolicy.shouldSuspendBridge(
                        !isFinishing(), surfaceWidth > 0)) {
                    NativeBridge.nativeOnTextInput(textKind, text.toString());
                }
            }
        });
        // An editor action is forwarded to the engine. The field hides unless the answer is again
        // an IME target. The answer is then handled, which may reopen the field for the next input
        // or run a command. Returning true consumes the action.
        textInput.setOnEditorActionListener((view, actionId, event) -> {
            int answer = NativeBridge.nativeOnImeAction(actionId);
            if (!NativePointerResult.isImeTarget(answer)) {
                hideTextInput();
            }
            handleEngineAnswer(answer);
            return true;
        });
        surfaceView.setOnTouchListener(this::onSurfaceTouch);
        root.addView(textInput, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // The splash overlay is added on top after the content view is set.
        NewkoSplashView.showOnce(root);
        // Only AUDIOFOCUS_GAIN counts as gained. Every other change, including loss, transient
        // loss and ducking, is reported to the engine as lost.
        audioFocus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener(change ->
                        onAudioFocusChanged(change == AudioManager.AUDIOFOCUS_GAIN))
                .build();
        // From Android 13, posting notifications needs a runtime grant. It is requested here
        // whenever it has not yet been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATIONS);
        }
        // Install runs on every creation, including recreation. attachRuntime later returns early
        // when the engine is already attached.
        startInstall();
    }

    private void startInstall() {
        // The generation and token captured here let canPublish drop the result if the activity
        // was destroyed or a newer request was made meanwhile.
        final int requestGeneration = generation;
        final int token = requestToken.get();
        worker.execute(() -> {
            Runnable result;
            try {
                // The install runs on the worker. Each progress report is posted to the UI thread
                // as an InstallProgressUpdate, with the percent computed by progressPercent from
                // the byte counts. The installer is given this::isFinishing to poll.
                File dataDirectory = IxriBexAssetInstaller.install(this, (file, filesDone,
                        filesTotal, bytesDone, bytesTotal) -> ui.post(
                                new InstallProgressUpdate(this,
                                        IxriBexBootstrapInstallRules.progressPercent(bytesDone,
                                                bytesTotal), file, filesDone, filesTotal)),
                        this::isFinishing);
                result = () -> attachRuntime(dataDirectory);
            } catch (IOException exception) {
                // On failure the exception message becomes the download screen text, and a null
                // message shows as the text "null". The screen is then redrawn.
                result = () -> {
                    Log.e(TAG, "Game data install failed", exception);
                    downloadText = String.valueOf(exception.getMessage());
                    surfaceView.requestRender();
                };
            }
            Runnable publish = result;
            // Success or failure is published on the UI thread, and only when canPublish accepts
            // the captured and current generation and token.
            ui.post(() -> {
                if (IxriBexBootstrapInstallRules.canPublish(generation, requestGeneration, token,
                        requestToken.get(), !isDestroyed())) {
                    publish.run();
                }
            });
        });
    }

    /** Download screen progress, posted by the install listener. */
    static void showInstallProgress(MainActivity activity, int percent,
            String file, int filesDone, int filesTotal) {
        // This is static so InstallProgressUpdate can call it. Phase is 1 once filesDone reaches
        // filesTotal (12 of 12) and 0 before that. The text reads like "name 3/12".
        activity.downloadPercent = percent;
        activity.downloadPhase = filesDone >= filesTotal ? 1 : 0;
        activity.downloadText = file + " " + filesDone + "/" + filesTotal;
        Log.i(TAG, "Install " + percent + "% " + activity.downloadText);
        activity.surfaceView.requestRender();
    }

    private void attachRuntime(File dataDirectory) {
        // The check passes the already-attached flag together with the finishing and destroyed
        // states. A second install result after recreation stops here.
        if (!IxriBexBootstrapInstallRules.shouldAttachRuntime(runtimeAttached, isFinishing(),
                isDestroyed())) {
            return;
        }
        // The flag is set on the UI thread before the GL event runs. From here on, doFrame,
        // touches, back and lifecycle calls are forwarded to the engine.
        runtimeAttached = true;
        // File.toURI adds a trailing slash for an existing directory. The engine joins sound paths
        // onto this URL.
        String url = dataDirectory.toURI().toString();
        // On the GL thread, the download screen is released before initialize. onSurfaceCreated
        // and onSurfaceChanged went to the download screen until now, so an existing surface is
        // replayed afterwards, followed by resume if the activity is resumed.
        surfaceView.queueEvent(() -> {
            NativeBridge.nativeDownloadScreenRelease();
            NativeBridge.nativeInitialize(url, versionName);
            glRuntimeReady = true;
            if (surfaceWidth > 0) {
                NativeBridge.nativeOnSurfaceCreated();
                runtimeSurfaceChanged(surfaceWidth, surfaceHeight);
            }
            if (resumed) {
                NativeBridge.nativeOnResume();
            }
        });
        IxriBexAudioBridge.initialize(this);
        // Seeds frame pacing right away. doFrame retargets it later whenever the engine's rate
        // changes.
        requestedFrameRate = NativeBridge.nativeGetRequestedFrameRate();
        framePacing.setTargetFps(requestedFrameRate);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Once the engine is ready, a new GL context is simply reported to it.
        if (glRuntimeReady) {
            NativeBridge.nativeOnSurfaceCreated();
            return;
        }
        // A new context means objects from any previous context are gone. The download screen is
        // told so before the launcher icon is uploaded as ARGB pixel ints, using the same first
        // argument 0 that nativeDownloadScreenDraw uses.
        NativeBridge.nativeDownloadScreenContextLost();
        Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        int[] pixels = new int[icon.getWidth() * icon.getHeight()];
        icon.getPixels(pixels, 0, icon.getWidth(), 0, 0, icon.getWidth(), icon.getHeight());
        NativeBridge.nativeDownloadScreenSetImage(0, pixels, icon.getWidth(), icon.getHeight());
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The size is stored even before the runtime is ready, so attachRuntime can replay it and
        // touches can be scaled.
        surfaceWidth = width;
        surfaceHeight = height;
        if (glRuntimeReady) {
            runtimeSurfaceChanged(width, height);
        }
    }

    private void runtimeSurfaceChanged(int width, int height) {
        NativeBridge.nativeOnSurfaceChanged(width, height);
        // UI zoom is set to the display density on each size change.
        NativeBridge.nativeSetUiZoom(getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!glRuntimeReady) {
            // The percent becomes a fraction, for example 45 to 0.45f.
            NativeBridge.nativeDownloadScreenDraw(0, downloadPhase, downloadPercent / 100f,
                    downloadText);
            return;
        }
        NativeBridge.nativeRenderFrame(frameTimeNanos);
        // The haptic request is drained each frame, and a value of 0 or less means no vibration.
        int hapticMillis = NativeBridge.nativeConsumeHaptic();
        if (hapticMillis > 0) {
            getSystemService(Vibrator.class).vibrate(VibrationEffect.createOneShot(hapticMillis,
                    VibrationEffect.DEFAULT_AMPLITUDE));
        }
        // After a disconnect, flow results still pending fail canPublish. A held character list is
        // also discarded.
        if (NativeBridge.nativeConsumeLoginDisconnected()) {
            // Results still in flight belong to the lost login.
            requestToken.incrementAndGet();
            loginNoticeReceived = false;
            keptCharacterListCode = 0;
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        // Rescheduling stops while paused. onResume posts the callback again.
        if (!resumed) {
            return;
        }
        // The next vsync is posted before the engine calls below run.
        Choreographer.getInstance().postFrameCallback(this);
        if (runtimeAttached) {
            // The engine's rate and render scale are polled each vsync. The pacing target is reset
            // only when the rate has changed.
            int rate = NativeBridge.nativeGetRequestedFrameRate();
            if (rate != requestedFrameRate) {
                requestedFrameRate = rate;
                framePacing.setTargetFps(rate);
            }
            applyRenderScale(NativeBridge.nativeGetRenderScalePercent());
        }
        // framePacing, targeted at the engine's rate, decides which vsync times produce a frame.
        if (framePacing.shouldRequestRender(frameTimeNanos)) {
            this.frameTimeNanos = frameTimeNanos;
            surfaceView.requestRender();
        }
    }

    /** A scale of 1 to 99 percent renders into a smaller surface that the display stretches. */
    private void applyRenderScale(int percent) {
        // Example: a view of 1080 by 2400 at 50 percent gives a 540 by 1200 buffer. 0 or 100 gives
        // 0 by 0, which restores the layout size. Math.max keeps small views nonzero: 1 percent of
        // 50 pixels gives 1.
        boolean scaled = percent >= 1 && percent <= 99;
        int width = scaled ? Math.max(1, surfaceView.getWidth() * percent / 100) : 0;
        int height = scaled ? Math.max(1, surfaceView.getHeight() * percent / 100) : 0;
        // The holder is changed only when the size changes, so repeat calls each vsync do nothing.
        if (width == fixedWidth && height == fixedHeight) {
            return;
        }
        fixedWidth = width;
        fixedHeight = height;
        if (scaled) {
            surfaceView.getHolder().setFixedSize(width, height);
        } else {
            surfaceView.getHolder().setSizeFromLayout();
        }
    }

    /** Surface pixels per view pixel, below 1 while the engine renders at a reduced scale. */
    private static float surfaceScale(int viewSize, int surfaceSize) {
        // Example: view 1080 with surface 540 gives 0.5. When either size is still 0, the result
        // is 1.
        return viewSize > 0 && surfaceSize > 0 ? surfaceSize / (float) viewSize : 1f;
    }

    private boolean onSurfaceTouch(View view, MotionEvent event) {
        // Before attach, touches are consumed and dropped.
        if (!runtimeAttached) {
            return true;
        }
        // View coordinates become surface pixels, for example x 800 at scale 0.5 becomes 400.
        float scaleX = surfaceScale(view.getWidth(), surfaceWidth);
        float scaleY = surfaceScale(view.getHeight(), surfaceHeight);
        int action = event.getActionMasked();
        // A move event carries every pointer, so each one is sent. Down and up events send only
        // the pointer at the action index.
        boolean move = action == MotionEvent.ACTION_MOVE;
        int first = move ? 0 : event.getActionIndex();
        int last = move ? event.getPointerCount() - 1 : first;
        for (int index = first; index <= last; index++) {
            // Each pointer's answer is handled on its own, so any of them can open text input or
            // run a command.
            handleEngineAnswer(NativeBridge.nativeOnPointer(action, event.getPointerId(index),
                    event.getX(index) * scaleX, event.getY(index) * scaleY));
        }
        return true;
    }

    /** A pointer or editor-action answer: open text input for that kind, or run a command. */
    private void handleEngineAnswer(int answer) {
        // Answers that are neither an IME target nor a command are ignored.
        if (NativePointerResult.isImeTarget(answer)) {
            showTextInput(answer);
        } else if (NativePointerResult.isCommand(answer)) {
            runCommand(NativePointerResult.decodeCommand(answer));
        }
    }

    private void runCommand(int command) {
        if (command == COMMAND_PICK_CREST) {
            // The system content picker is opened for images, and the choice arrives in
            // onActivityResult.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"),
                    REQUEST_CREST_IMAGE);
        } else if (command == COMMAND_OPEN_RESELLER) {
            String url = NativeBridge.nativeGetResellerUrl();
            // A null or empty URL from the engine opens nothing.
            if (url != null && !url.isEmpty()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        } else if (command >= COMMAND_LOGIN && command <= COMMAND_RETURN_TO_SELECTION) {
            int requestGeneration = generation;
            // A fresh token makes any earlier flow that is still pending fail canPublish.
            int token = requestToken.incrementAndGet();
            worker.execute(() -> {
                int code = runFlow(command, token);
                // The blocking call runs on the worker. Its code is applied on the GL thread only
                // if canPublish accepts the generation, the token and runtimeAttached.
                surfaceView.queueEvent(() -> {
                    if (IxriBexBootstrapInstallRules.canPublish(generation, requestGeneration,
                            requestToken.get(), token, runtimeAttached)) {
                        applyFlowResult(command, code);
                    }
                });
            });
        } else {
            Log.w(TAG, "Unknown engine command " + command);
        }
    }

    /** The blocking engine call of a flow command, on the worker. */
    private int runFlow(int command, int token) {
        switch (command) {
            case COMMAND_LOGIN:
                // The token is also passed to the engine with the login.
                return NativeBridge.nativeSubmitLogin(versionName, token);
            case COMMAND_CONNECT:
                // While the code reports a queued login, the queue position is toasted on the UI
                // thread and the worker waits in nativeContinueLoadingLogin. The first code that
                // is not queued is returned. Other worker tasks wait throughout.
                int code = NativeBridge.nativeConnectSelectedGameServer();
                while (IxriBexGameConnectionResult.isLoadingLoginQueued(code)) {
                    int order = IxriBexGameConnectionResult.loadingLoginQueueOrder(code);
                    ui.post(() -> Toast.makeText(this, "Giriş sırası: " + order,
                            Toast.LENGTH_SHORT).show());
                    code = NativeBridge.nativeContinueLoadingLogin();
                }
                return code;
            case COMMAND_SELECT_NATION:
                return NativeBridge.nativeSelectNation();
            case COMMAND_CREATE_CHARACTER:
                return NativeBridge.nativeCreatePendingCharacter();
            case COMMAND_DELETE_CHARACTER:
                return NativeBridge.nativeDeletePendingCharacter();
            case COMMAND_SELECT_CHARACTER:
                return NativeBridge.nativeSelectCurrentCharacter();
            default:
                // The default case is COMMAND_RETURN_TO_SELECTION, the only remaining value
                // runCommand sends here.
                return NativeBridge.nativeReturnToCharacterSelection();
        }
    }

    /** Hands a flow result to the engine, on the GL thread. */
    private void applyFlowResult(int command, int code) {
        switch (command) {
            case COMMAND_LOGIN:
                NativeBridge.nativeApplyLoginResult(code);
                loginNoticeReceived = true;
                // A character list held from connect or nation select is applied once the login
                // result is in, if shouldAutoAdvanceToCharacterSelection agrees, and the held code
                // is then cleared.
                if (IxriBexGameConnectionResult.shouldAutoAdvanceToCharacterSelection(
                        loginNoticeReceived, keptCharacterListCode)) {
                    NativeBridge.nativeApplyGameConnectionResult(keptCharacterListCode);
                    keptCharacterListCode = 0;
                }
                break;
            case COMMAND_CONNECT:
            case COMMAND_SELECT_NATION:
                // A ready character list waits for the login notice.
                if (IxriBexGameConnectionResult.isCharacterListReady(code)
                        && !IxriBexGameConnectionResult.shouldAutoAdvanceToCharacterSelection(
                                loginNoticeReceived, code)) {
                    keptCharacterListCode = code;
                } else {
                    NativeBridge.nativeApplyGameConnectionResult(code);
                }
                break;
            case COMMAND_CREATE_CHARACTER:
                NativeBridge.nativeApplyCharacterCreateResult(code);
                break;
            case COMMAND_DELETE_CHARACTER:
                NativeBridge.nativeApplyCharacterDeleteResult(code);
                break;
            case COMMAND_SELECT_CHARACTER:
                NativeBridge.nativeApplyCharacterSelectionResult(code);
                break;
            default:
                NativeBridge.nativeApplyWorldReturnToSelectionResult(code);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful crest pick that carries a URI goes on.
        if (requestCode != REQUEST_CREST_IMAGE || resultCode != RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        Uri image = data.getData();
        // The image is read on the worker, and nativeOnCrestImagePicked is called from there with
        // the bytes and their length. Refusals and read errors are only logged.
        worker.execute(() -> {
            try {
                byte[] bytes = IxriBexAssetInstaller.readAll(
                        getContentResolver().openInputStream(image));
                if (!NativeBridge.nativeOnCrestImagePicked(bytes, bytes.length)) {
                    Log.w(TAG, "Crest image refused: " + image);
                }
            } catch (IOException exception) {
                Log.e(TAG, "Crest image unreadable: " + image, exception);
            }
        });
    }

    /** Places the EditText over the engine's focused field, with its text, and shows it. */
    private void showTextInput(int kind) {
        textKind = kind;
        String text = NativeBridge.nativeGetFocusedText();
        // The bounds are used as left, top, width and height in surface pixels. Dividing by the
        // scale gives view pixels, for example 100 at scale 0.5 gives 200.
        int[] bounds = NativeBridge.nativeGetFocusedEditBounds();
        float scaleX = surfaceScale(surfaceView.getWidth(), surfaceWidth);
        float scaleY = surfaceScale(surfaceView.getHeight(), surfaceHeight);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(bounds[2] / scaleX), Math.round(bounds[3] / scaleY));
        params.leftMargin = Math.round(bounds[0] / scaleX);
        params.topMargin = Math.round(bounds[1] / scaleY);
        textInput.setLayoutParams(params);
        // The guard keeps the watcher from sending the engine's own text back while the text and
        // caret are set.
        showingEngineText = true;
        textInput.setText(text);
        // The caret goes to the end of the copied text.
        textInput.setSelection(textInput.length());
        showingEngineText = false;
        textInput.setVisibility(View.VISIBLE);
        textInput.requestFocus();
        // A new revision cancels retries still pending from an earlier show.
        activateKeyboard(++imeRevision);
    }

    private void activateKeyboard(int revision) {
        // A retry stops once a newer show happened or the field has been hidden.
        if (revision != imeRevision || textInput.getVisibility() != View.VISIBLE) {
            return;
        }
        InputMethodManager input = getSystemService(InputMethodManager.class);
        boolean available = input != null;
        boolean attached = textInput.isAttachedToWindow();
        boolean visible = textInput.isShown();
        // While shouldDeferActivation says so, the call retries every KEYBOARD_RETRY_MILLIS.
        // Otherwise the keyboard is shown if canUseInputMethodManager allows.
        if (IxriBexImeLifecyclePolicy.shouldDeferActivation(available, attached, visible, revision)) {
            textInput.postDelayed(() -> activateKeyboard(revision), KEYBOARD_RETRY_MILLIS);
        } else if (IxriBexImeLifecyclePolicy.canUseInputMethodManager(available, attached, visible)) {
            input.showSoftInput(textInput, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideTextInput() {
        InputMethodManager input = getSystemService(InputMethodManager.class);
        // The keyboard is dismissed only when the policy allows it, but the field is hidden in
        // every case.
        if (IxriBexImeLifecyclePolicy.shouldIssueDismissBinder(input != null,
                textInput.isAttachedToWindow(), textInput.isShown())) {
            input.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
        }
        textInput.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back first closes open text input and tells the engine. Otherwise the engine may take
        // it. The activity finishes when the engine is not attached or declines.
        if (textInput.getVisibility() == View.VISIBLE) {
            hideTextInput();
            NativeBridge.nativeOnChatImeDismissed();
        } else if (!runtimeAttached || !NativeBridge.nativeHandleBack()) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed is set before the GL view resumes, so a queued attach on the GL thread sees it.
        resumed = true;
        surfaceView.onResume();
        if (runtimeAttached) {
            surfaceView.queueEvent(NativeBridge::nativeOnResume);
        }
        IxriBexAudioBridge.resumeAll();
        // An immediate grant is reported as gained here. Later changes arrive through the
        // listener.
        if (getSystemService(AudioManager.class).requestAudioFocus(audioFocus)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            onAudioFocusChanged(true);
        }
        // Restarts the vsync loop that doFrame stopped while paused.
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    protected void onPause() {
        resumed = false;
        // The vsync loop stops first, so no render is requested after the GL view pauses.
        Choreographer.getInstance().removeFrameCallback(this);
        surfaceView.onPause();
        if (runtimeAttached) {
            surfaceView.queueEvent(NativeBridge::nativeOnPause);
        }
        IxriBexAudioBridge.pauseAll();
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Any Genie countdown notification is stopped whenever the activity becomes visible.
        GenieNotifications.stop(this);
    }

    /** With the engine handing its Genie off, the countdown runs on as a notification. */
    @Override
    protected void onStop() {
        // The end time is now plus the engine's minutes, for example 30 minutes adds 1,800,000 ms.
        if (runtimeAttached && NativeBridge.nativeGenieHandOff()) {
            GenieNotifications.start(this, NativeBridge.nativeWorldCharacterName(),
                    System.currentTimeMillis()
                            + TimeUnit.MINUTES.toMillis(NativeBridge.nativeGenieBackgroundMinutes()));
        }
        super.onStop();
    }

    private void onAudioFocusChanged(boolean gained) {
        if (runtimeAttached) {
            surfaceView.queueEvent(() -> NativeBridge.nativeOnAudioFocusChanged(gained));
        }
    }

    @Override
    protected void onDestroy() {
        // Install and flow results captured with the old generation are no longer published.
        generation++;
        // shouldShutdownOnDestroy decides from isChangingConfigurations whether the engine is shut
        // down. Clearing the static flag lets the next activity attach again.
        if (IxriBexBootstrapInstallRules.shouldShutdownOnDestroy(isChangingConfigurations())
                && runtimeAttached) {
            runtimeAttached = false;
            NativeBridge.nativeShutdown();
            IxriBexAudioBridge.shutdown();
        }
        getSystemService(AudioManager.class).abandonAudioFocusRequest(audioFocus);
        worker.shutdown();
        super.onDestroy();
    }
}
