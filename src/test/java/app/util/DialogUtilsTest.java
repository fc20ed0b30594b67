/*
 * Robolectric tests of DialogUtils on a hosted activity: a cancelled confirm and a prompt closed
 * with its negative button both answer no, and a dialog whose activity is finishing is not shown.
 * The helpers idle the main looper before reading the latest dialog and after a button tap, so
 * posted callbacks have run.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.jalriro.tplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.activity.ActivityHost;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    private ActivityHost activity;
    /**
     * Answers from both dialogs in call order, compared as one list.
     */
    private final List<Object> answers = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(ActivityHost.class).setup().get();
    }

    private AlertDialog shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void tap(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cancelledConfirmAndPromptAnswerNo() {
        DialogUtils.confirm(activity, "Delete?", answers::add);
        shown().cancel();
        DialogUtils.showPrompt(activity, "Name?", "Ann", (ok, value) -> answers.add(ok + ":" + value));
        tap(shown(), DialogInterface.BUTTON_NEGATIVE);
        // Cancel gives false, and the negative prompt gives ok false with a null value even though
        // "Ann" was preset.
        assertEquals(List.of(false, "false:null"), answers);
    }

    @Test
    public void dialogOfFinishingActivityIsNotShown() {
        Dialog dialog = DialogUtils.createDialog(activity, R.layout.dialog_edit_song);
        activity.finish();
        DialogUtils.show(dialog);
        assertFalse(dialog.isShowing());
    }
}
