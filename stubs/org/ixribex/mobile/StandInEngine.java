/*
 * Stand-in for the native engine library ixribex_mobile, which is not part of this repository: a
 * Robolectric shadow of NativeBridge. It loads no library, logs every call the app makes with its
 * arguments (tag IxriBexEngine), keeps the calls in order, and answers from static fields that a
 * test may set and that the resetter restores.
 */
package org.ixribex.mobile;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(className = "org.ixribex.mobile.NativeBridge", isInAndroidSdk = false)
public class StandInEngine {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    public static volatile int requestedFrameRate = 60;
    public static volatile int renderScalePercent = 100;
    public static volatile int pointerAnswer;
    public static volatile int imeActionAnswer;
    public static volatile boolean backHandled;
    public static volatile String focusedText = "";
    public static volatile int[] focusedEditBounds = {0, 0, 0, 0};
    public static volatile int haptic;
    public static volatile boolean loginDisconnected;
    public static volatile String resellerUrl = "";
    public static volatile boolean genieHandOff;
    public static volatile int genieMinutes;
    public static volatile String worldCharacterName = "";
    /** Results of the flow calls (login, connect, continue, nation, characters), in turn. */
    public static final Queue<Integer> flowResults = new ConcurrentLinkedQueue<>();

    @Resetter
    public static void reset() {
        calls.clear();
        requestedFrameRate = 60;
        renderScalePercent = 100;
        pointerAnswer = 0;
        imeActionAnswer = 0;
        backHandled = false;
        focusedText = "";
        focusedEditBounds = new int[] {0, 0, 0, 0};
        haptic = 0;
        loginDisconnected = false;
        resellerUrl = "";
        genieHandOff = false;
        genieMinutes = 0;
        worldCharacterName = "";
        flowResults.clear();
    }

    /** Calls whose text starts with the given name, such as "nativeRenderFrame". */
    public static List<String> callsOf(String name) {
        List<String> found = new ArrayList<>();
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(name + "(")) found.add(call);
            }
        }
        return found;
    }

    private static void record(String name, Object... arguments) {
        String call = name + Arrays.stream(arguments).map(String::valueOf)
                .collect(Collectors.joining(", ", "(", ")"));
        Log.i("IxriBexEngine", call);
        calls.add(call);
    }

    /**
     * This empty body takes the place of NativeBridge's static initializer, so under Robolectric
     * none of that class's own static setup runs when the class is first used.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void nativeInitialize(String url, String version) {
        record("nativeInitialize", url, version);
    }

    @Implementation
    protected static int nativeGetRequestedFrameRate() {
        return requestedFrameRate;
    }

    @Implementation
    protected static int nativeGetRenderScalePercent() {
        return renderScalePercent;
    }

    @Implementation
    protected static void nativeShutdown() {
        record("nativeShutdown");
    }

    @Implementation
    protected static void nativeOnSurfaceCreated() {
        record("nativeOnSurfaceCreated");
    }

    @Implementation
    protected static void nativeOnSurfaceChanged(int width, int height) {
        record("nativeOnSurfaceChanged", width, height);
    }

    @Implementation
    protected static void nativeOnResume() {
        record("nativeOnResume");
    }

    @Implementation
    protected static void nativeOnPause() {
        record("nativeOnPause");
    }

    @Implementation
    protected static void nativeRenderFrame(long frameTimeNanos) {
        record("nativeRenderFrame", frameTimeNanos);
    }

    @Implementation
    protected static int nativeOnPointer(int action, int pointerId, float x, float y) {
        record("nativeOnPointer", action, pointerId, x, y);
        return pointerAnswer;
    }

    @Implementation
    protected static int nativeOnImeAction(int action) {
        record("nativeOnImeAction", action);
        return imeActionAnswer;
    }

    @Implementation
    protected static void nativeOnTextInput(int kind, String text) {
        record("nativeOnTextInput", kind, text);
        focusedText = text;
    }

    @Implementation
    protected static void nativeOnChatImeDismissed() {
        record("nativeOnChatImeDismissed");
    }

    @Implementation
    protected static String nativeGetFocusedText() {
        return focusedText;
    }

    @Implementation
    protected static int[] nativeGetFocusedEditBounds() {
        return focusedEditBounds.clone();
    }

    @Implementation
    protected static boolean nativeHandleBack() {
        record("nativeHandleBack");
        return backHandled;
    }

    /** Handed out once, then reset. */
    @Implementation
    protected static int nativeConsumeHaptic() {
        int millis = haptic;
        haptic = 0;
        return millis;
    }

    /** Handed out once, then reset. */
    @Implementation
    protected static boolean nativeConsumeLoginDisconnected() {
        boolean disconnected = loginDisconnected;
        loginDisconnected = false;
        return disconnected;
    }

    private static int flow(String name, Object... arguments) {
        record(name, arguments);
        Integer result = flowResults.poll();
        return result == null ? 0 : result;
    }

    @Implementation
    protected static int nativeSubmitLogin(String avowed, int requestId) {
        return flow("nativeSubmitLogin", avowed, requestId);
    }

    @Implementation
    protected static int nativeContinueLoadingLogin() {
        return flow("nativeContinueLoadingLogin");
    }

    @Implementation
    protected static int nativeConnectSelectedGameServer() {
        return flow("nativeConnectSelectedGameServer");
    }

    @Implementation
    protected static int nativeSelectNation() {
        return flow("nativeSelectNation");
    }

    @Implementation
    protected static int nativeCreatePendingCharacter() {
        return flow("nativeCreatePendingCharacter");
    }

    @Implementation
    protected static int nativeDeletePendingCharacter() {
        return flow("nativeDeletePendingCharacter");
    }

    @Implementation
    protected static int nativeSelectCurrentCharacter() {
        return flow("nativeSelectCurrentCharacter");
    }

    @Implementation
    protected static int nativeReturnToCharacterSelection() {
        return flow("nativeReturnToCharacterSelection");
    }

    @Implementation
    protected static void nativeApplyLoginResult(int ticket) {
        record("nativeApplyLoginResult", ticket);
    }

    @Implementation
    protected static void nativeApplyGameConnectionResult(int ticket) {
        record("nativeApplyGameConnectionResult", ticket);
    }

    @Implementation
    protected static void nativeApplyCharacterDeleteResult(int ticket) {
        record("nativeApplyCharacterDeleteResult", ticket);
    }

    @Implementation
    protected static void nativeApplyCharacterCreateResult(int ticket) {
        record("nativeApplyCharacterCreateResult", ticket);
    }

    @Implementation
    protected static void nativeApplyCharacterSelectionResult(int ticket) {
        record("nativeApplyCharacterSelectionResult", ticket);
    }

    @Implementation
    protected static void nativeApplyWorldReturnToSelectionResult(int ticket) {
        record("nativeApplyWorldReturnToSelectionResult", ticket);
    }

    @Implementation
    protected static boolean nativeOnCrestImagePicked(byte[] bytes, int length) {
        record("nativeOnCrestImagePicked", length);
        return length > 0;
    }

    @Implementation
    protected static String nativeGetResellerUrl() {
        return resellerUrl;
    }

    @Implementation
    protected static boolean nativeGenieHandOff() {
        return genieHandOff;
    }

    @Implementation
    protected static int nativeGenieBackgroundMinutes() {
        return genieMinutes;
    }

    @Implementation
    protected static String nativeWorldCharacterName() {
        return worldCharacterName;
    }

    @Implementation
    protected static void nativeSetUiZoom(float zoom) {
        record("nativeSetUiZoom", zoom);
    }

    @Implementation
    protected static void nativeOnAudioFocusChanged(boolean gained) {
        record("nativeOnAudioFocusChanged", gained);
    }

    @Implementation
    protected static void nativeDownloadScreenSetImage(int slot, int[] pixels, int width,
            int height) {
        record("nativeDownloadScreenSetImage", slot, pixels.length, width, height);
    }

    @Implementation
    protected static void nativeDownloadScreenDraw(int style, int phase, float progress,
            String text) {
        record("nativeDownloadScreenDraw", style, phase, progress, text);
    }

    @Implementation
    protected static void nativeDownloadScreenContextLost() {
        record("nativeDownloadScreenContextLost");
    }

    @Implementation
    protected static void nativeDownloadScreenRelease() {
        record("nativeDownloadScreenRelease");
    }
}
