/*
 * Exercises the activity's input paths. A touch the engine answers with a text-field code opens an
 * EditText over the field's bounds, fills it with the engine's text and shows the keyboard. Typing
 * forwards the whole text, and a move forwards every pointer. An editor action or Back closes the
 * text input. With no input open, Back goes to the engine and finishes the app when unhandled. A
 * haptic request drives the vibrator.
 */
package org.ixribex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.ixribex.mobile.StandInEngine.callsOf;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.time.Duration;
import java.util.List;

import org.junit.Test;

public class MainActivityInputTest extends RunningApp {
    private MainActivity app;
    private View surface;
    private EditText textInput;

    /**
     * A pointer answer of 6 is one of the IME target codes, and the engine supplies the field's
     * text and bounds.
     */
    private void startWithTextInputOpen() {
        app = start();
        ViewGroup root = (ViewGroup) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
        surface = root.getChildAt(0);
        // The EditText is the root's second child, after the surface.
        textInput = (EditText) root.getChildAt(1);
        StandInEngine.pointerAnswer = 6;
        StandInEngine.focusedText = "Mage";
        // The first bound becomes the input's left edge and the third its width, as checked below.
        StandInEngine.focusedEditBounds = new int[] {10, 20, 200, 40};
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
        advance(Duration.ofMillis(100));
    }

    private boolean keyboardShown() {
        return shadowOf(app.getSystemService(InputMethodManager.class)).isSoftInputVisible();
    }

    @Test
    public void touchOnAFieldOpensTextInputWithTheEnginesTextAndTypingReachesTheEngine() {
        startWithTextInputOpen();
        assertEquals(List.of("nativeOnPointer(0, 0, 30.0, 40.0)"), callsOf("nativeOnPointer"));
        assertEquals(View.VISIBLE, textInput.getVisibility());
        assertEquals("Mage", textInput.getText().toString());
        assertEquals(10, textInput.getLeft());
        assertEquals(200, textInput.getWidth());
        assertTrue(keyboardShown());
        // Putting the engine's text into the field must not be echoed back as input.
        assertTrue(callsOf("nativeOnTextInput").isEmpty());
        textInput.append("s");
        // The engine gets the target code and the full new text, not just the typed character.
        assertEquals(List.of("nativeOnTextInput(6, Mages)"), callsOf("nativeOnTextInput"));

        // A move gives the engine every pointer.
        StandInEngine.pointerAnswer = 0;
        MotionEvent.PointerProperties[] pointers = {new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coordinates = {new MotionEvent.PointerCoords(),
                new MotionEvent.PointerCoords()};
        for (int index = 0; index < 2; index++) {
            // Pointer ids 3 and 4 at x 50 and 51 let each reported call be matched to its pointer.
            pointers[index].id = index + 3;
            coordinates[index].x = 50 + index;
            coordinates[index].y = 60;
        }
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, pointers,
                coordinates, 0, 0, 1, 1, 0, 0, 0, 0));
        // Each pointer is reported with action 2 (ACTION_MOVE), its own id and its coordinates,
        // after the earlier ACTION_DOWN (0) at pointer id 0.
        assertEquals(List.of("nativeOnPointer(0, 0, 30.0, 40.0)", "nativeOnPointer(2, 3, 50.0, 60.0)",
                "nativeOnPointer(2, 4, 51.0, 60.0)"), callsOf("nativeOnPointer"));
    }

    @Test
    public void editorActionAnsweredWithoutAnImeTargetClosesTheKeyboard() {
        startWithTextInputOpen();
        textInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(List.of("nativeOnImeAction(" + EditorInfo.IME_ACTION_SEND + ")"),
                callsOf("nativeOnImeAction"));
        assertFalse(keyboardShown());
        assertEquals(View.GONE, textInput.getVisibility());
    }

    @Test
    public void backClosesOpenTextInputFirst() {
        startWithTextInputOpen();
        // With text input open, Back dismisses it and tells the engine the chat input was
        // dismissed instead of passing Back on.
        app.onBackPressed();
        assertFalse(keyboardShown());
        assertEquals(List.of("nativeOnChatImeDismissed()"), callsOf("nativeOnChatImeDismissed"));
        assertTrue(callsOf("nativeHandleBack").isEmpty());
        assertFalse(app.isFinishing());
    }

    @Test
    public void backHandledByTheEngineKeepsTheApp() {
        app = start();
        // The engine reports Back as handled, so the activity must stay open.
        StandInEngine.backHandled = true;
        app.onBackPressed();
        assertEquals(1, callsOf("nativeHandleBack").size());
        assertFalse(app.isFinishing());
    }

    @Test
    public void backLeftUnhandledFinishes() {
        app = start();
        // Without that flag, Back is left unhandled and the activity finishes.
        app.onBackPressed();
        assertEquals(1, callsOf("nativeHandleBack").size());
        assertTrue(app.isFinishing());
    }

    @Test
    public void hapticRequestVibratesForItsMilliseconds() {
        app = start();
        // Advancing 20 ms of frames gives the activity time to act on the 40 ms request.
        StandInEngine.haptic = 40;
        advance(Duration.ofMillis(20));
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
    }
}
