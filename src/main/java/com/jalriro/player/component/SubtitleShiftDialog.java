/*
 * Shifts the timing of the subtitle at the given Uri by a number of milliseconds the user chooses,
 * and hands the caller a Uri to the shifted copy. showOffsetDialog opens a dialog whose minus and
 * plus buttons step an offset that is kept on the offset label. OK loads the track, applies the
 * offset, writes it to a private app file and returns that file's Uri through the callback.
 * Loading and writing run in the background, and errors come back as the result and are shown as a
 * toast.
 */
package com.jalriro.player.component;

import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.player.LayoutIds;
import app.player.SubtitleTrack;
import app.player.ViewIds;
import app.util.AsyncRunner;
import app.util.DialogUtils;
import app.util.FileHelper;

import java.io.File;
import java.util.function.Consumer;

import org.apache.commons.io.FileUtils;

import app.activity.ActivityHost;

public class SubtitleShiftDialog {
    private ActivityHost activity;
    private Uri uri;

    public SubtitleShiftDialog(ActivityHost activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    public void showOffsetDialog(Consumer<Uri> cb) {
        // Without a source Uri, no dialog is shown and cb is never called.
        if(this.uri == null) {
            Toast.makeText(activity, "please load a srt subtitle", Toast.LENGTH_SHORT).show();
            return;
        }
        Dialog dialog = DialogUtils.createDialog(activity, LayoutIds.subtitleShift);
        DialogUtils.show(dialog);
        View rootView = dialog.getWindow().getDecorView().getRootView();
        TextView offsetText = rootView.findViewById(ViewIds.offsetText);
        // The offset lives in the label's tag as a Long, starting at 0, and each click steps it by
        // 100 ms. For example, two minus clicks give -200 and the label reads "-200ms". The tag
        // must hold a Long, because the casts below unbox it.
        offsetText.setTag(Long.valueOf(0));
        rootView.findViewById(ViewIds.minusButton).setOnClickListener((View v) -> {
            long offset = (long) offsetText.getTag() - 100;
            offsetText.setTag(Long.valueOf(offset));
            offsetText.setText(offset + "ms");
        });
        rootView.findViewById(ViewIds.plusButton).setOnClickListener((View v) -> {
            long offset = (long) offsetText.getTag() + 100;
            offsetText.setTag(Long.valueOf(offset));
            offsetText.setText(offset + "ms");
        });
        rootView.findViewById(ViewIds.cancelButton).setOnClickListener((View v) -> {
            DialogUtils.dismiss(dialog);
        });
        rootView.findViewById(ViewIds.okButton).setOnClickListener((View v) -> {
            AsyncRunner.AsyncOptions options = new AsyncRunner.AsyncOptions();
            options.showProgress = true;
            AsyncRunner.execute(activity, options, new AsyncRunner.AsyncCallback() {
                @Override
                public Object doInBackground(AsyncRunner.QueryContext context) {
                    // Exceptions are returned instead of thrown, so onResult can tell them apart
                    // from the Uri by type.
                    try {
                        long offset = (long) offsetText.getTag();

                        SubtitleTrack subtitleTrack = SubtitleTrack.load(activity, uri);
                        subtitleTrack.setOffsetMs(offset);
                        // Each run overwrites the same private file named subtitle, so a Uri
                        // handed out earlier then points at the newest content.
                        File dest = activity.getFileStreamPath("subtitle");
                        FileHelper.prepareFile(dest);
                        String content = subtitleTrack.toString();
                        FileUtils.writeStringToFile(dest, content, "utf-8", false);
                        return Uri.fromFile(dest);
                    } catch (Exception e) {
                        return e;
                    }
                }

                @Override
                public void onResult(Object result) {
                    DialogUtils.dismiss(dialog);
                    // An Exception result is reported and cb is skipped; any other result is the
                    // file Uri returned by doInBackground.
                    if(result instanceof Exception) {
                        Exception error = (Exception) result;
                        Toast.makeText(activity, "parse subtitle error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        cb.accept((Uri) result);
                    }
                }
            });
        });
    }
}
