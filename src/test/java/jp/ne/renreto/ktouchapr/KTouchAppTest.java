/*
 * Checks under Robolectric that the launched activity puts the game surface view inside its own
 * container, and that the back key opens a confirmation dialog while other keys open none. The
 * back-key test goes through the dialog twice, first with the negative button and then with the
 * positive one. It idles the main looper after each click so that posted dismissal and finish work
 * has run before the asserts.
 */
package jp.ne.renreto.ktouchapr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class KTouchAppTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh activity; setup() takes
     * it through create, start and resume, so its views already exist.
     */
    private final KTouchApp app = Robolectric.buildActivity(KTouchApp.class).setup().get();

    @Test
    public void startShowsTheGameViewInItsArea() {
        View view = app.findViewById(R.id.cocos2dx_glsurfaceview);
        assertTrue(view instanceof Cocos2dxGLSurfaceView);
        // Checking the parent's id proves the surface view was added into the area container, not
        // set directly as the content view.
        assertEquals(R.id.cocos2dx_glsurfaceview_area, ((View) view.getParent()).getId());
    }

    @Test
    public void backAsksBeforeQuittingAndOtherKeysOpenNothing() {
        // A key other than back, sent as a key-down, must leave ShadowDialog with no latest
        // dialog, meaning no dialog was shown at all.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertNull(ShadowDialog.getLatestDialog());

        AlertDialog dialog = pressBack();
        assertEquals("KTouchApp", shadowOf(dialog).getTitle());
        assertEquals("アプリを終了しますか？",
            ((TextView) dialog.findViewById(R.id.activity_finish_message)).getText().toString());
        assertEquals("いいえ", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The effects of the click are posted to the main looper, so the looper is idled before
        // the dialog's state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(app.isFinishing());

        // Pressing back a second time proves the dialog can be opened again after the negative
        // button dismissed it.
        dialog = pressBack();
        assertEquals("はい", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.isFinishing());
    }

    private AlertDialog pressBack() {
        // dispatchKeyEvent must return true, meaning the back key was consumed; the helper then
        // returns the most recent dialog and fails unless it is showing.
        assertTrue(app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }
}
