package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.jalriro.tplayer.R;

import java.util.function.Consumer;

/**
 * Dialogs of the app: layout dialogs on AppTheme.Dialog, and confirm/options/alert/prompt dialogs
 * on AppTheme.AlertDialog that report the user's choice to a callback.
 */
public class DialogUtils {

    /**
     * The layout is inflated with the activity's inflater, so its views' context is the activity.
     * The dialog is not shown yet.
     */
    public static Dialog createDialog(Activity activity, @LayoutRes int layout) {
        Dialog dialog = new AppCompatDialog(activity, R.style.AppTheme_Dialog);
        // With no parent, the layout root's layout_ attributes are dropped.
        dialog.setContentView(activity.getLayoutInflater().inflate(layout, null));
        return dialog;
    }

    /**
     * Not shown when the activity owning the dialog is finishing.
     */
    public static void show(Dialog dialog) {
        Context context = dialog.getContext();
        // The dialog's context can be a theme wrapper around the activity; unwrapping reaches the
        // activity.
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        // Showing a window for a finishing activity can fail with a bad window token.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        dialog.show();
    }

    public static void dismiss(Dialog dialog) {
        // Accepts null and dialogs already dismissed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The callback gets true for Yes, false for No or when the dialog is cancelled.
     */
    public static void confirm(Activity activity, String message, Consumer<Boolean> callback) {
        // Buttons dismiss rather than cancel, so each dialog reports once.
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialog)
                .setMessage(message)
                .setPositiveButton("Yes", (d, which) -> callback.accept(true))
                .setNegativeButton("No", (d, which) -> callback.accept(false))
                .setOnCancelListener(d -> callback.accept(false))
                .create();
        show(dialog);
    }

    /**
     * The callback gets the index of the chosen item; nothing when the dialog is cancelled.
     */
    public static void showOptions(Activity activity, String title, String[] items, Consumer<Integer> callback) {
        // Picking an item also dismisses the dialog.
        show(new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialog)
                .setTitle(title)
                .setItems(items, (d, which) -> callback.accept(which))
                .create());
    }

    public static void showAlert(Activity activity, String message) {
        show(new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialog)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .create());
    }

    /**
     * An input dialog starting with defaultValue: OK reports (true, text), Cancel or a cancel
     * reports (false, null).
     */
    public static void showPrompt(Activity activity, String message, String defaultValue, PromptCallback callback) {
        EditText input = new EditText(activity);
        // A null defaultValue shows an empty field.
        input.setText(defaultValue);
        show(new AlertDialog.Builder(activity, R.style.AppTheme_AlertDialog)
                .setMessage(message)
                .setView(input)
                .setPositiveButton("OK", (d, which) -> callback.onResult(true, input.getText().toString()))
                .setNegativeButton("Cancel", (d, which) -> callback.onResult(false, null))
                .setOnCancelListener(d -> callback.onResult(false, null))
                .create());
    }

    public static Menu popupMenu(Activity activity, View anchor) {
        return new Menu(activity, anchor);
    }

    public interface PromptCallback {
        void onResult(boolean confirm, String value);
    }

    /**
     * A popup menu at an anchor view; each entry runs its action when picked.
     */
    public static class Menu {
        private final PopupMenu popupMenu;

        /**
         * Built through DialogUtils.popupMenu.
         */
        Menu(Activity activity, View anchor) {
            popupMenu = new PopupMenu(activity, anchor);
        }

        public Menu add(String title, Runnable action) {
            // The item count is both id and order, so items appear in add order: 0, 1, 2.
            int position = popupMenu.getMenu().size();
            popupMenu.getMenu().add(0, position, position, title).setOnMenuItemClickListener(item -> {
                action.run();
                // Returning true marks the click as handled.
                return true;
            });
            return this;
        }

        public void show() {
            popupMenu.show();
        }
    }
}
