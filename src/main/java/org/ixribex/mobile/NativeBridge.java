/*
 * Declares the Java side of a JNI boundary: every method is static and native, with its body in
 * the ixribex_mobile library that is loaded when the class initialises. The declarations cover
 * engine lifecycle and surface events, rendering and pointer input, IME text, login and server
 * choice, character flows, the background Genie, a download screen, and many entry points whose
 * names end in Test or ForTest. Calls carry only primitives, Strings and arrays, and nothing is
 * cached on the Java side, so each call crosses into native code.
 */
package org.ixribex.mobile;

final class NativeBridge {
    static {
        // Runs once, on first use of the class; if the library cannot be found or loaded,
        // initialisation fails with UnsatisfiedLinkError, and later uses of the class fail with
        // NoClassDefFoundError, so no method here can be reached.
        System.loadLibrary("ixribex_mobile");
    }

    /**
     * The private constructor keeps the class a holder of static declarations only.
     */
    private NativeBridge() {}

    /**
     * Each signature must match an exported JNI symbol exactly; renaming a method, changing a
     * parameter type or moving the class to another package breaks the link, and this only
     * surfaces as UnsatisfiedLinkError when that method is first called.
     */
    static native void nativeInitialize(String url, String version);
    static native String nativeGetResellerUrl();
    static native void nativeSetServiceProbeTarget(String target);
    static native void nativeSetServiceProbeSecret(String secret);
    static native int nativeGetRequestedFrameRate();
    static native int nativeGetRenderScalePercent();
    static native void nativeShutdown();
    static native void nativeOnSurfaceCreated();
    static native void nativeOnSurfaceChanged(int width, int height);
    static native void nativeOnResume();
    static native void nativeOnPause();
    static native void nativeRenderFrame(long frameTimeNanos);
    static native int nativeOnPointer(int action, int pointerId, float x, float y);
    static native void nativeSetUiZoom(float zoom);
    static native int nativeOnImeAction(int action);
    static native void nativeOnTextInput(int kind, String text);
    static native void nativeOnChatImeDismissed();
    static native String nativeGetFocusedText();
    static native int[] nativeGetFocusedEditBounds();
    static native boolean nativeHandleBack();
    static native void nativeOnAudioFocusChanged(boolean gained);
    static native void nativeProbeTcpEndpoint(String host, String port, int timeoutMs);
    static native void nativeSetLoginCredentials(String username, String password);
    static native void nativeSetLoginCredentialsForTest(String username, String password);
    static native String nativeServerList();
    static native void nativeSelectServer(int index);
    /**
     * The login, game-connection and character calls return ints, while the nativeApply...Result
     * methods below take an int named ticket.
     */
    static native int nativeSubmitLogin(String avowed, int requestId);
    static native int nativeContinueLoadingLogin();
    static native int nativeLoginPhase();
    static native int nativeConnectSelectedGameServer();
    static native int nativeSelectNation();
    static native void nativeApplyLoginResult(int ticket);
    static native void nativeApplyGameConnectionResult(int ticket);
    static native int nativeCreatePendingCharacter();
    static native int nativeDeletePendingCharacter();
    static native int nativeSelectCurrentCharacter();
    static native int nativeReturnToCharacterSelection();
    static native void nativeApplyCharacterDeleteResult(int ticket);
    static native void nativeApplyCharacterCreateResult(int ticket);
    static native void nativeApplyCharacterSelectionResult(int ticket);
    static native void nativeApplyWorldReturnToSelectionResult(int ticket);
    static native boolean nativeGenieHandOff();
    static native int nativeGenieBackgroundMinutes();
    static native int nativeConsumeHaptic();
    /**
     * The test entries are ordinary native methods of the same class, so the library must export
     * them as well, and any caller in the package can reach them, since nothing here limits them
     * to test builds.
     */
    static native void nativeForceWorldSocketDropForTest();
    static native boolean nativeConsumeLoginDisconnected();
    static native void nativePrepareFirstServerForTest();
    static native void nativePrepareCurrentCharacterForTest();
    static native void nativePrepareCharacterForTest(int index);
    static native void nativeEnterOfflineVisualTest(int mode, float local_x, float local_z);
    static native void nativeEnterOfflineGenieTest();
    static native void nativeProbeNearestNpcOpenForTest();
    static native void nativeApproachAndOpenNearestNpcForTest();
    static native void nativePlayNearestNpcSpatialSoundForTest();
    static native void nativePlaceWorldForVisualTest(float local_x, float local_z);
    static native void nativeOpenOfflineNationTransferTest(int mode);
    static native void nativeOpenOfflineNationChatTest();
    static native void nativeRequestNearestTradeForTest();
    static native void nativeOpenOfflineNationChatRoomTest();
    static native void nativeOpenOfflineTerrainEffectsTest(int mode);
    static native void nativeOpenOfflineHairChangeTest();
    static native void nativeOpenOfflineGenderChangeTest();
    static native void nativeOpenOfflinePresetTest(boolean cinderella);
    static native void nativeOpenOfflineReportTest();
    static native void nativeOpenOfflineExpSealTest();
    static native void nativeOpenOfflineReportBoardTest();
    static native void nativeOpenOfflineLogoShoutTest(int mode);
    static native void nativeOpenOfflineCharacterSelectTest(int mode);
    static native void nativeOpenOfflineCharacterCreateTest(int mode);
    static native void nativeShowNoticeForTest(String text);
    static native void nativeShowWarMessageForTest(String text);
    static native void nativeShowSystemChatForTest(int type, String text);
    static native void nativeSendChatForTest(String payload);
    static native void nativeRunGenieTestAction(int action);
    static native void nativeRunPartyTestAction(int action, int avowed_id);
    static native void nativeRunChatProtocolTest(String command);
    static native void nativeSelectActorForTest(int avowed_id);
    static native void nativePerformAttackForTest();
    static native void nativePerformSkillForTest(int skill_id);
    static native void nativePerformNearestPlayerSkillForTest(int skill_id);
    static native void nativeTriggerFxForTest(int mode);
    static native void nativeProbeLilithN3FxPlugForTest();
    static native void nativeRequestClassChangeForTest(int target_class);
    static native void nativeAssignSkillForTest(int slot, int skill_id);
    static native void nativeBeginNearestSkillTest(int skill_id);
    static native void nativeBeginNearestComboWeaveTest(int prelude_skill);
    static native void nativeBeginNearestPlayerComboWeaveTest(int prelude_skill);
    static native void nativeWarpForTest(float local_x, float local_z);
    static native void nativeOpenNearestAnvilForTest();
    static native void nativeOpenNearestWarpForTest();
    static native void nativeOpenServiceUiForTest(int screen);
    static native void nativeSetN3ChrAccessoryVisualForTest(int mode);
    static native void nativeSetPathosVisualForTest(int mode);
    /**
     * Takes the byte array and a separate length, so a caller may pass a buffer with unused bytes
     * at its end.
     */
    static native boolean nativeOnCrestImagePicked(byte[] bytes, int length);
    /**
     * Pixels travel as an int array, with width and height given alongside.
     */
    static native void nativeDownloadScreenSetImage(int slot, int[] pixels, int width, int height);
    static native void nativeDownloadScreenDraw(int style, int phase, float progress, String text);
    static native void nativeDownloadScreenContextLost();
    static native void nativeDownloadScreenRelease();
    static native String nativeWorldCharacterName();
    static native void nativeEnterRepairModeForTest();
}
