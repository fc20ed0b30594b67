/*
 * Saves edited title, artist and album tags for an MP3 behind a content Uri, as a job run by
 * AsyncRunner. The background step copies the song to "tmp.mp3" in app storage, writes the ID3v2
 * fields there, and returns either the file or the exception. onResult shows a toast on error.
 * Otherwise it hands the file to DocumentUtils.retryWithPermission, whose callback copies it back,
 * deletes it, rescans it, updates the row's AudioDTO and reloads the list.
 */
package app.ui;

import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.tplayer.dto.AudioDTO;

import java.io.File;

import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.id3.AbstractID3v2Tag;
import org.jaudiotagger.tag.id3.ID3v23Tag;

import app.activity.ActivityHost;

import app.util.AsyncRunner;
import app.util.DocumentUtils;
import app.util.FileHelper;
import app.util.MediaScanner;

class EditSongTask extends AsyncRunner.AsyncCallback {
    final TrackClickListener listener;
    final Uri uri;
    final EditText titleEdit;
    final EditText artistEdit;
    final EditText albumEdit;
    final JSONObject rowData;

    EditSongTask(TrackClickListener trackClickListener, Uri uri, EditText title, EditText artist, EditText album, JSONObject data) {
        this.listener = trackClickListener;
        this.uri = uri;
        this.titleEdit = title;
        this.artistEdit = artist;
        this.albumEdit = album;
        this.rowData = data;
    }

    private void applyTagEdits(File temp, JSONObject data, EditText title, EditText artist, EditText album, Uri target) {
        try {
            // The copy has to finish before the temp file is deleted. The media scan comes after
            // the copy so the scan sees the new tags.
            FileHelper.copyToUri(listener.fragment.getContext(), temp, target, null);
            FileHelper.delete(temp);

            MediaScanner.scanFile(listener.fragment.getActivity(), target);

            // The "tag" entry is the AudioDTO that loadTracks put into the row, so setting its
            // fields changes the in-memory track before the list is rebuilt from it.
            AudioDTO audio = (AudioDTO) data.get("tag");
            audio.title = title.getText().toString().trim();
            audio.artist = artist.getText().toString().trim();
            audio.album = album.getText().toString().trim();
            listener.fragment.loadTracks();

        } catch (Exception e) {
            // Any failure in the copy, scan or update is wrapped unchecked and propagates out of
            // the permission callback.
            throw new RuntimeException(e);
        }
    }

    // writes the new tags into a temporary copy of the song
    @Override
    public Object doInBackground(AsyncRunner.QueryContext context) {
        try {
            // The fixed name means every edit reuses the same temp file. Deleting it first removes
            // a leftover from an earlier run before the song is copied in.
            File tmp = listener.fragment.getContext().getFileStreamPath("tmp.mp3");
            FileHelper.delete(tmp);
            FileHelper.copyUriToFile(listener.fragment.getContext(), uri, tmp);

            MP3File mp3 = new MP3File(tmp);
            AbstractID3v2Tag tag = mp3.getID3v2Tag();
            // A song without an ID3v2 tag gets a new v2.3 tag, so the three fields can still be
            // written.
            if (tag == null) {
                tag = new ID3v23Tag();
            }

            tag.setField(FieldKey.TITLE, titleEdit.getText().toString().trim());
            tag.setField(FieldKey.ARTIST, artistEdit.getText().toString().trim());
            tag.setField(FieldKey.ALBUM, albumEdit.getText().toString().trim());
            mp3.setID3v2Tag(tag);
            mp3.save();
            return tmp;

        } catch (Exception e) {
            e.printStackTrace();
            // Errors are returned rather than thrown; onResult tells them from the File
            // result by type.
            return e;
        }
    }

    // copies the tagged file back over the original once write access is granted
    @Override
    public void onResult(Object result) {
        if (result instanceof Exception) {
            Exception e = (Exception) result;
            Toast.makeText(listener.fragment.getActivity(), "save failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();

        } else if (result instanceof File) {
            File temp = (File) result;
            // retryWithPermission passes a target Uri to the lambda, and that Uri is where
            // applyTagEdits writes the tagged copy.
            DocumentUtils.retryWithPermission((ActivityHost) listener.fragment.getActivity(), uri, (target) -> applyTagEdits(temp, rowData, titleEdit, artistEdit, albumEdit, target));
        }
    }
}
