/*
 * Runs MainActivity under Robolectric and drives each command flow by touching the surface while
 * StandInEngine answers the touch with a command code, then checks which native calls follow and
 * in what order. Results come back from a worker thread and are posted to the main looper, which
 * here also plays the GL thread. A test either runs the looper until a call appears, or first
 * waits on the real clock so it can change state before a posted result is applied. Covers login,
 * a queued connection, a disconnect during login, nation selection, character creation, crest
 * picking and the reseller link.
 */
package org.ixribex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.ixribex.mobile.StandInEngine.calls;
import static org.ixribex.mobile.StandInEngine.callsOf;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainActivityCommandTest extends RunningApp {
    /**
     * The activity under test, set by each test's start call.
     */
    private MainActivity app;

    /** A touch that the engine answers with the given command. */
    private void command(int id) {
        // Encoding the id puts the engine's pointer answer into the command band.
        StandInEngine.pointerAnswer = NativePointerResult.command(id);
        // The surface is the first child of the content view's root layout.
        ViewGroup root = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        // A single ACTION_DOWN at (5, 5) is enough for the activity to ask the engine and act on
        // the command.
        root.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    }

    /** Waits until the worker has made its call and posted the result to the GL thread. */
    private static void awaitResultPosted(String call) {
        // A non-idle main looper means the worker has posted its result but nothing has applied it
        // yet.
        await(() -> !callsOf(call).isEmpty() && !shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void loginThenConnectThroughTheQueueToACharacterList() {
        app = start();
        // Queued results for login, connection and continued loading, in that order: 0 for login,
        // 20005 for queue position 5, and 1001 for a ready character list.
        StandInEngine.flowResults.addAll(List.of(0, 20005, 1001));
        command(MainActivity.COMMAND_LOGIN);
        runUntil(() -> !callsOf("nativeApplyLoginResult").isEmpty());
        command(MainActivity.COMMAND_CONNECT);
        runUntil(() -> !callsOf("nativeApplyGameConnectionResult").isEmpty());
        // The queued code 20005 is never applied. It leads to a continue-loading call instead, and
        // the 1001 returned by that call is the result that gets applied.
        assertEquals(List.of("nativeSubmitLogin(1.0.0, 1)", "nativeApplyLoginResult(0)",
                "nativeConnectSelectedGameServer()", "nativeContinueLoadingLogin()",
                "nativeApplyGameConnectionResult(1001)"),
                calls.stream().filter(call -> call.matches("native(SubmitLogin|ApplyLogin|Connect"
                        + "SelectedGameServer|ContinueLoadingLogin|ApplyGameConnection).*")).toList());
        // The toast shows the queue order decoded from 20005.
        assertEquals("Giriş sırası: 5", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readyListBeforeTheLoginNoticeWaitsForTheLoginResult() {
        app = start();
        // The connection answers 1002 before any login result exists, and the later login answers
        // 0.
        StandInEngine.flowResults.addAll(List.of(1002, 0));
        command(MainActivity.COMMAND_CONNECT);
        awaitResultPosted("nativeConnectSelectedGameServer");
        // Idling applies everything posted, yet the connection result must still be held back.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(callsOf("nativeApplyGameConnectionResult").isEmpty());
        command(MainActivity.COMMAND_LOGIN);
        runUntil(() -> !callsOf("nativeApplyGameConnectionResult").isEmpty());
        // The held connection result is applied immediately after the login result.
        assertEquals(calls.indexOf("nativeApplyLoginResult(0)") + 1,
                calls.indexOf("nativeApplyGameConnectionResult(1002)"));
    }

    @Test
    public void disconnectDropsAResultInFlight() {
        app = start();
        command(MainActivity.COMMAND_LOGIN);
        awaitResultPosted("nativeSubmitLogin");
        // The posted login result is still waiting, so marking the login disconnected and then
        // drawing a frame must cause that result to be dropped.
        StandInEngine.loginDisconnected = true;
        app.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("nativeSubmitLogin(1.0.0, 1)"), callsOf("nativeSubmitLogin"));
        assertTrue(callsOf("nativeApplyLoginResult").isEmpty());
    }

    @Test
    public void nationSelectionResultIsApplied() {
        app = start();
        // The expected call below shows that NATION_SELECTION_REQUIRED is applied as 1000.
        StandInEngine.flowResults.add(IxriBexGameConnectionResult.NATION_SELECTION_REQUIRED);
        command(MainActivity.COMMAND_SELECT_NATION);
        runUntil(() -> !callsOf("nativeApplyGameConnectionResult").isEmpty());
        assertEquals(List.of("nativeSelectNation()"), callsOf("nativeSelectNation"));
        assertEquals(List.of("nativeApplyGameConnectionResult(1000)"),
                callsOf("nativeApplyGameConnectionResult"));
    }

    @Test
    public void characterCreationResultIsApplied() {
        app = start();
        // The flow result is 7, and the test checks that this code reaches the engine unchanged.
        StandInEngine.flowResults.add(7);
        command(MainActivity.COMMAND_CREATE_CHARACTER);
        runUntil(() -> !callsOf("nativeApplyCharacterCreateResult").isEmpty());
        assertEquals(List.of("nativeCreatePendingCharacter()"), callsOf("nativeCreatePendingCharacter"));
        assertEquals(List.of("nativeApplyCharacterCreateResult(7)"),
                callsOf("nativeApplyCharacterCreateResult"));
    }

    @Test
    public void pickedCrestImageReachesTheEngine() throws Exception {
        app = start();
        command(MainActivity.COMMAND_PICK_CREST);
        // The crest picker asks for any image through ACTION_GET_CONTENT.
        Intent pick = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        File image = new File(app.getCacheDir(), "crest.png");
        // Five bytes, matching the 5 in the expected engine call.
        Files.write(image.toPath(), new byte[] {1, 2, 3, 4, 5});
        shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        runUntil(() -> !callsOf("nativeOnCrestImagePicked").isEmpty());
        assertEquals(List.of("nativeOnCrestImagePicked(5)"), callsOf("nativeOnCrestImagePicked"));
    }

    @Test
    public void resellerPageOpensAndAnEmptyUrlOpensNothing() {
        app = start();
        // Clears activities started during startup so only what the reseller command starts is
        // seen.
        shadowOf(app).clearNextStartedActivities();
        command(MainActivity.COMMAND_OPEN_RESELLER);
        // With no reseller URL set, the command starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
        StandInEngine.resellerUrl = "https://shop.example/ixribex";
        command(MainActivity.COMMAND_OPEN_RESELLER);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URL becomes the VIEW intent's data unchanged.
        assertEquals(Uri.parse("https://shop.example/ixribex"), view.getData());
    }
}
