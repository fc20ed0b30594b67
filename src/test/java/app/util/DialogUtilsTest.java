package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.jalriro.tplayer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

import app.activity.ActivityHost;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    private ActivityHost activity;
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
    public void confirmReportsYesNoAndCancel() {
        DialogUtils.confirm(activity, "Delete?", answers::add);
        tap(shown(), DialogInterface.BUTTON_POSITIVE);
        DialogUtils.confirm(activity, "Delete?", answers::add);
        tap(shown(), DialogInterface.BUTTON_NEGATIVE);
        DialogUtils.confirm(activity, "Delete?", answers::add);
        shown().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true, false, false), answers);
    }

    @Test
    public void optionsReportChosenIndex() {
        DialogUtils.showOptions(activity, "Sort by", new String[]{"Name", "Date", "Size"}, answers::add);
        ListView list = shown().getListView();
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 2, 2);
        assertEquals(List.of(2), answers);
    }

    @Test
    public void popupMenuRunsPickedAction() {
        View anchor = new View(activity);
        activity.setContentView(anchor);
        DialogUtils.Menu menu = DialogUtils.popupMenu(activity, anchor);
        menu.add("Reload", () -> answers.add("reload")).add("Setting", () -> answers.add("setting"));
        menu.show();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(popup);
        assertEquals(2, popup.getMenu().size());
        popup.getMenu().performIdentifierAction(1, 0);
        assertEquals(List.of("setting"), answers);
    }

    @Test
    public void layoutDialogShowsAndDismisses() {
        Dialog dialog = DialogUtils.createDialog(activity, R.layout.dialog_edit_song);
        assertNotNull(dialog.findViewById(R.id.save));
        assertFalse(dialog.isShowing());
        DialogUtils.show(dialog);
        assertTrue(dialog.isShowing());
        DialogUtils.dismiss(dialog);
        assertFalse(dialog.isShowing());
        DialogUtils.dismiss(null);

        activity.finish();
        DialogUtils.show(dialog);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void alertAndPrompt() {
        DialogUtils.showAlert(activity, "Hello");
        AlertDialog alert = shown();
        assertTrue(alert.isShowing());
        tap(alert, DialogInterface.BUTTON_POSITIVE);
        assertFalse(alert.isShowing());

        DialogUtils.showPrompt(activity, "Name?", "Ann", (ok, value) -> answers.add(ok + ":" + value));
        AlertDialog prompt = shown();
        EditText input = (EditText) ((ViewGroup) prompt.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("Ann", input.getText().toString());
        input.setText("Bob");
        tap(prompt, DialogInterface.BUTTON_POSITIVE);
        DialogUtils.showPrompt(activity, "Name?", "Ann", (ok, value) -> answers.add(ok + ":" + value));
        tap(shown(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("true:Bob", "false:null"), answers);
    }
}
