/*
 * Converts a subtitle document the user picks into SRT text with FFmpeg, and lets the user save
 * that text as a new document. selectSubtitle opens a picker, then a background task copies the
 * chosen content into app-private storage. FFmpeg writes "<name>.srt" next to the copy, taking the
 * output format from the .srt extension, and the text is read back before both temporary files are
 * deleted. onResult shows the text and swaps the step1 panel for step2. cancel swaps the panels
 * back, and save writes whatever text the view holds at that moment.
 */
package app.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.arthenica.mobileffmpeg.FFmpeg;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.tplayer.R;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import app.util.AsyncRunner;
import app.util.DocumentUtils;
import app.util.FileHelper;
import app.core.BaseActivity;

public final class ConvertSubtitleActivity extends BaseActivity {
    /**
     * Display path of the most recently picked document; it is set when a file is chosen and used
     * to name both the temporary output and the suggested save name.
     */
    private String sourcePath;
    private TextView subtitleView;

    /**
     * Writes the text shown in subtitleView to the chosen document URI; an IOException is shown in
     * a toast instead of being thrown.
     */
    private void saveOutput(Uri uri) {
        try {
            FileHelper.writeString(getActivity(), subtitleView.getText().toString(), uri);
            Toast.makeText(getActivity(), "save success", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "save file error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public static void launch(Context context) {
        context.startActivity(ProxyDelegate.createIntent(context, ConvertSubtitleActivity.class));
    }

    /**
     * Only switches the panels back; the converted text and sourcePath keep their values.
     */
    public void cancel(View view) {
        getView(R.id.step1).setVisibility(View.VISIBLE);
        getView(R.id.step2).setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.convert_subtitle);

        subtitleView = getView(R.id.subtitleContent, TextView.class);
    }

    public void save(View view) {
        // Suggests "<sourcePath>.srt" as the file name, so "movie.ass" becomes "movie.ass.srt",
        // and takes the MIME type from that same name.
        DocumentUtils.createDocument(getActivity(), FileHelper.getMimeType(sourcePath + ".srt"), sourcePath + ".srt", this::saveOutput);
    }

    public void selectSubtitle(View view) {
        DocumentUtils.openDocument(getActivity(), null, new DocumentUtils.FileSelectionCallback() {
            @Override
            public void onFileSelected(Uri uri, String path, long size) {
                sourcePath = path;
                AsyncRunner.AsyncOptions options = new AsyncRunner.AsyncOptions();
                options.message = "converting";
                AsyncRunner.execute(getActivity(), options, new AsyncRunner.AsyncCallback() {
                    @Override
                    public Object doInBackground(AsyncRunner.QueryContext context) {
                        // Both the copy and the FFmpeg output are kept in the app's private files
                        // directory, under names taken from the picked document's path.
                        File file = getActivity().getFileStreamPath(path);
                        // Declared before the try so the finally block can reach it; it stays null
                        // if the copy throws.
                        File out = null;
                        try {
                            FileHelper.copyUriToFile(getActivity(), uri, file);
                            out = getActivity().getFileStreamPath(path + ".srt");

                            // arguments passed separately so file names with spaces stay whole
                            int exitCode = FFmpeg.execute(new String[]{"-i", file.getAbsolutePath(), out.getAbsolutePath()});
                            // A non-zero exit code falls through to the final return null, which
                            // onResult reports as a failed conversion.
                            if (exitCode == 0) {
                                // The text is read before the finally block runs, so deleting the
                                // output file afterwards does not change the returned string.
                                return FileUtils.readFileToString(out, "utf-8");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Runs on both success and failure, so every attempt removes its own
                            // temporary copy and output.
                            FileHelper.delete(file);
                            FileHelper.delete(out);
                        }
                        return null;
                    }

                    @Override
                    public void onResult(Object result) {
                        // null comes from the catch block or from a non-zero FFmpeg exit code.
                        if (result == null) {
                            Toast.makeText(getActivity(), "convert failed", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        subtitleView.setText(result.toString());
                        Toast.makeText(getActivity(), "convert success", Toast.LENGTH_SHORT).show();
                        // Only a successful conversion moves the screen from step1 to step2.
                        getView(R.id.step1).setVisibility(View.GONE);
                        getView(R.id.step2).setVisibility(View.VISIBLE);
                    }
                });
            }

            @Override
            public void onCancel() {
            }
        });
    }
}
