/*
 * Shifts the timing of a chosen SRT file in 100 ms steps and saves the shifted text. selectSrt
 * loads the picked file into a SubtitleTrack and moves the screen from step1 to step2. ahead and
 * delay change the track's offset, and refresh redraws the text and the offset label. save writes
 * the text currently displayed to a document the user creates, under the original file's name.
 */
package app.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.tplayer.R;

import app.player.SubtitleTrack;

import java.io.IOException;

import app.util.DocumentUtils;
import app.util.FileHelper;
import app.core.BaseActivity;

public final class SyncSubtitleActivity extends BaseActivity {
    /**
     * Display path of the chosen file; it is used as the suggested save name and as the source of
     * the MIME type.
     */
    private String srtPath;
    private SubtitleTrack subtitleTrack;
    private TextView subtitleView;
    private TextView timeView;

    /**
     * Both views are rebuilt from subtitleTrack, so it must be non-null whenever a step button can be
     * pressed.
     */
    private void refresh() {
        // save writes exactly this text, so the saved file is whatever the track's toString
        // returns.
        subtitleView.setText(subtitleTrack.toString());
        timeView.setText(subtitleTrack.getOffsetMs() + "ms");
    }

    private void saveSrt(Uri uri) {
        try {
            FileHelper.writeString(getActivity(), subtitleView.getText().toString(), uri);
            Toast.makeText(getActivity(), "save success", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "save file error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public static void launch(Context context) {
        context.startActivity(ProxyDelegate.createIntent(context, SyncSubtitleActivity.class));
    }

    public void ahead(View view) {
        // Each press subtracts 100 ms; for example, an offset of 0 becomes -100 and the label
        // shows "-100ms".
        subtitleTrack.setOffsetMs(subtitleTrack.getOffsetMs() - 100);
        refresh();
    }

    /**
     * Clearing subtitleTrack means ahead, delay and refresh would throw until a new file is selected.
     */
    public void cancel(View view) {
        getView(R.id.step1).setVisibility(View.VISIBLE);
        getView(R.id.step2).setVisibility(View.GONE);
        subtitleTrack = null;
    }

    public void delay(View view) {
        // Each press adds 100 ms; for example, two presses from 0 give 200 and the label shows
        // "200ms".
        subtitleTrack.setOffsetMs(subtitleTrack.getOffsetMs() + 100);
        refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sync_subtitle);

        subtitleView = getView(R.id.subtitleContent, TextView.class);
        timeView = getView(androidx.media.R.id.time, TextView.class);
    }

    public void save(View view) {
        // Suggests the original name unchanged, for example "movie.srt".
        DocumentUtils.createDocument(getActivity(), FileHelper.getMimeType(srtPath), srtPath, this::saveSrt);
    }

    public void selectSrt(View view) {
        // Limits the picker to srt files.
        DocumentUtils.openDocument(getActivity(), new String[]{"srt"}, new DocumentUtils.FileSelectionCallback() {
            @Override
            public void onFileSelected(Uri uri, String path, long size) {
                srtPath = path;
                try {
                    subtitleTrack = SubtitleTrack.load(getActivity(), uri);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "error srt file", Toast.LENGTH_SHORT).show();
                    // On a load error the screen stays on step1 and subtitleTrack keeps its previous
                    // value.
                    return;
                }
                // The views are filled before step2 becomes visible.
                refresh();
                getView(R.id.step1).setVisibility(View.GONE);
                getView(R.id.step2).setVisibility(View.VISIBLE);
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
