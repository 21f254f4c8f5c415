/*
 * Launches the activity and waits for the threads it started, so that work posted back to the main
 * looper can run. It then prints the view tree under the content frame, one class name per line
 * with two more spaces for each level of depth. If an alert dialog is showing, it also prints the
 * dialog's title, message and both button labels. The thread list is taken before the launch so
 * that only threads started by the launch are joined.
 */
package jp.ne.renreto.ktouchapr;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts KTouchApp under Robolectric and prints what its screen holds. Not a test: the README's
 * start command runs it with -Dtest=StartKTouchApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartKTouchApp {

    @Test
    public void start() throws InterruptedException {
        // The snapshot is taken before the build so that the loop below can pick out only the
        // threads created during the launch.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        KTouchApp app = Robolectric.buildActivity(KTouchApp.class).setup().get();
        // The update check runs on a thread of its own and posts its result to the main looper.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only threads that are new since the snapshot and are not daemons are joined; any new
            // daemon thread is left running.
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join();
            }
        }
        // After the join, the results the joined threads posted are still queued on the main
        // looper; idling runs them.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("KTouchApp screen:");
        print(app.findViewById(android.R.id.content), "  ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog may return null or a dialog that is not an alert; instanceof is false
        // for null, so this one check covers both.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            AlertDialog alert = (AlertDialog) dialog;
            System.out.println("dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage()
                + " [" + alert.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                + "] [" + alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        }
    }

    private static void print(View view, String indent) {
        // A view without an id prints only its class name; the content frame prints as
        // "android.widget.FrameLayout id/content" or similar, with the resource entry name after
        // "id/".
        String id = view.getId() == View.NO_ID ? "" : " id/" + view.getResources().getResourceEntryName(view.getId());
        System.out.println(indent + view.getClass().getName() + id);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
