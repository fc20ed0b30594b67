/*
 * Receives the file chosen from the document picker when the user loads a subtitle from disk.
 * Names not ending in .srt, in any case, are refused with a toast. Otherwise the text is copied
 * into the app's private file "subtitle" and passed to the owner's addSubtitle, and any failure is
 * shown as a toast.
 */
package com.jalriro.player;

import android.net.Uri;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

import app.util.DocumentUtils;
import app.util.FileHelper;

class SubtitlePickCallback implements DocumentUtils.FileSelectionCallback {

    final VideoPlayerView owner;

    SubtitlePickCallback(VideoPlayerView owner) {
        this.owner = owner;
    }

    @Override
    public void onFileSelected(Uri fileUri, String displayName, long fileSize) {

        if (!displayName.toLowerCase().endsWith(".srt")) {
            Toast.makeText(VideoPlayerView.getActivity(owner), "only support srt subtitle", Toast.LENGTH_SHORT).show();
        }
        else {

            try {
                final String fileName = FileHelper.getFileName(VideoPlayerView.getActivity(owner), fileUri);
                String text = FileHelper.readText(VideoPlayerView.getActivity(owner), fileUri, fileName);

                var toLocal = VideoPlayerView.getActivity(owner).getFileStreamPath("subtitle");
                // Every pick reuses the same private file, so the old copy is deleted and
                // overwritten, and the Uri given to the player points to the latest pick.
                FileHelper.delete(toLocal);

                FileUtils.writeStringToFile(toLocal, text, StandardCharsets.UTF_8, false);

                owner.addSubtitle(Uri.fromFile(toLocal), displayName, null);
            }
            catch (Exception e) {
                e.printStackTrace();

                Toast.makeText(VideoPlayerView.getActivity(owner), "read subtitle error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCancel() {

    }
}
