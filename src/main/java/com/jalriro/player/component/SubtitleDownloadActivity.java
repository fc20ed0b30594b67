/*
 * Lets the user pick one subtitle from a list of search results, download it, and then either
 * return it to the caller or save a copy to a document of the user's choice. pickSubtitle turns
 * the list into JSON and launches this screen, and onCreate parses it back into one list row per
 * entry. A tap opens a Download / Save As menu, and the chosen index travels through
 * downloadSubtitle to onDownloaded. Download finishes the screen with a SubtitleUri result, which
 * pickSubtitle passes to its callback.
 */
package com.jalriro.player.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.juicer.view.JListView;

import app.player.LayoutIds;
import app.player.ViewIds;
import app.util.DialogUtils;
import app.util.DocumentUtils;
import app.util.FileHelper;
import app.util.FormatUtils;

import subtitle.SubtitleDownloader;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

import app.activity.ActivityHost;
import app.activity.ActivityResultCallback;

public final class SubtitleDownloadActivity extends ProxyDelegate {
    private JListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(LayoutIds.subtitleDownload);
        listView = getView(ViewIds.listView, JListView.class);
        listView.setOnListClickListener(new JListView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                // addSubtitleItem stored the whole Subtitle under the key obj, so the row's data
                // gives back the entry without looking up an index.
                Subtitle subtitle = data.getObject("obj", Subtitle.class);
                handleItemClick(SubtitleDownloadActivity.this, subtitle);
            }
        });

        // Each serialised SubtitleInfo is read into a Subtitle by matching property names. Keys
        // without a matching field are dropped, and fields without a matching key keep their
        // defaults.
        List<Subtitle> subtitleInfoList = JSON.parseArray(getIntent().getStringExtra("subtitleInfoList"),
                Subtitle.class);
        subtitleInfoList.forEach(this::addSubtitleItem);
        // The adapter is refreshed once, after all rows have been added.
        listView.getAdapter().notifyDataSetChanged();
    }

    static void handleItemClick(SubtitleDownloadActivity activity, Subtitle subtitle) {
        activity.showActionMenu(subtitle);
    }

    private void showActionMenu(Subtitle subtitle) {
        DialogUtils.showOptions(getActivity(), null, new String[] {
                "Download", "Save As"
        }, (Integer actionIndex) -> {
            downloadSubtitle(subtitle, actionIndex);
        });
    }

    private void saveToFile(File srcFile, Uri uri) {
        try {
            FileHelper.copyToUri(getActivity(), srcFile, uri, null);
            Toast.makeText(getActivity(), "save success", Toast.LENGTH_SHORT).show();
        } catch(IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "save file error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any index other than 0 is handled as Save As.
     */
    private void onDownloaded(Integer actionIndex, Subtitle subtitleInfo, File destFile) {
        if(actionIndex == 0) {
            // download
            SubtitleUri result = new SubtitleUri();
            // The caller receives a file Uri string for the downloaded file together with the
            // subtitle's file name.
            result.uri = Uri.fromFile(destFile).toString();
            result.name = subtitleInfo.fileName;

            Intent intent = new Intent();
            intent.putExtra("subtitleUri", result);
            getActivity().setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // save as
            DocumentUtils.createDocument(getActivity(), FileHelper.getMimeType(subtitleInfo.fileName),
                    subtitleInfo.fileName, (Uri uri) -> {
                saveToFile(destFile, uri);
            });
        }
    }

    private void downloadSubtitle(Subtitle subtitleInfo, Integer actionIndex) {
        // The file is fetched from the entry's zipDownloadLink, and onDownloaded runs only through
        // SubtitleDownloader's callback with the resulting file.
        SubtitleDownloader.downloadSubtitle(getActivity(), true, subtitleInfo.zipDownloadLink, downloadedFile -> {
            onDownloaded(actionIndex, subtitleInfo, downloadedFile);
        });
    }

    /**
     * A local copy of the search-result fields this screen uses. It is Serializable and is stored
     * inside each list row under the key obj.
     */
    private static class Subtitle implements Serializable {
        public String fileName;
        public String zipDownloadLink;
        public String language;
        public double subtitleRating;
        public int downloadsNo;
        public int subtitleSize;
        public String format;
    }

    private void addSubtitleItem(Subtitle subtitle) {
        JSONObject item = new JSONObject();
        item.put("title", subtitle.fileName);
        item.put("rating", "rating " + subtitle.subtitleRating);
        item.put("downloadNum", "download " + subtitle.downloadsNo);
        // The format and the formatted size are joined with a slash, so an srt entry reads "srt/"
        // followed by the size text from FormatUtils.
        item.put("format", subtitle.format + "/" + FormatUtils.formatFileSize(subtitle.subtitleSize));
        item.put("obj", subtitle);
        listView.addItem(item, LayoutIds.subtitleItem, false);
    }

    /**
     * Passed between activities as a Serializable extra under the key subtitleUri; uri holds the
     * string form of a file Uri.
     */
    public static class SubtitleUri implements Serializable {
        public String uri;
        public String name;
    }

    public static void pickSubtitle(ActivityHost activity,
                                    List<SubtitleInfo> subtitleInfoList, Consumer<SubtitleUri> cb) {
        activity.launchForResult(new ActivityResultCallback<SubtitleUri>() {
            @Override
            public SubtitleUri parseResult(int resultCode, Intent data) {
                // Reads the same key that onDownloaded sets on the result intent.
                return (SubtitleUri) data.getSerializableExtra("subtitleUri");
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = ProxyDelegate.createIntent(context, SubtitleDownloadActivity.class);
                intent.putExtra("subtitleInfoList", JSON.toJSONString(subtitleInfoList));
                return intent;
            }

            @Override
            public void onActivityResult(boolean success, SubtitleUri data) {
                // Results that do not report success never reach cb.
                if(success) {
                    cb.accept(data);
                }
            }
        });
    }
}
