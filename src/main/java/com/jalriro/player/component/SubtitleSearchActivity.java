/*
 * Collects a search keyword and a language, searches for subtitles, and passes the user's final
 * pick back to the caller. The keyword box starts with the title given to launchForResult, and
 * tapping a language row starts a search. The search results go to
 * SubtitleDownloadActivity.pickSubtitle. The SubtitleUri it returns becomes this screen's own
 * result under the same subtitleUri key, so the two screens close in turn and the caller's
 * callback receives it.
 */
package com.jalriro.player.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson2.JSONObject;
import com.github.wtekiela.opensub4j.response.SubtitleInfo;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.juicer.view.JListView;

import app.player.LayoutIds;
import app.player.ViewIds;
import app.util.LanguageList;

import subtitle.SubtitleDownloader;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import app.activity.ActivityHost;
import app.activity.ActivityResultCallback;

public final class SubtitleSearchActivity extends ProxyDelegate {
    private EditText keywordInput;

    private JListView languageList;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(LayoutIds.subtitleSearch);

        keywordInput = getView(ViewIds.keywordInput, EditText.class);
        languageList = getView(ViewIds.listView, JListView.class);

        keywordInput.setText(getIntent().getStringExtra("title"));

        // Rows are filled from LanguageList in its order, and the adapter is refreshed once. The
        // row text is later turned into the language code.
        List<String> languageNames = LanguageList.getLanguageNames();
        languageNames.forEach(this::addLanguageItem);
        languageList.getAdapter().notifyDataSetChanged();

        languageList.setOnListClickListener(new JListView.OnListClickListener() {
            // Passes the download screen's result on unchanged as this activity's result and then
            // closes, which chains the two results back to launchForResult.
            private void returnResult(SubtitleDownloadActivity.SubtitleUri subtitleUri) {
                Intent intent = new Intent();
                intent.putExtra("subtitleUri", subtitleUri);
                getActivity().setResult(Activity.RESULT_OK, intent);
                finish();
            }

            private void showPicker(List<SubtitleInfo> subtitleInfoList) {
                SubtitleDownloadActivity.pickSubtitle(getActivity(), subtitleInfoList, (SubtitleDownloadActivity.SubtitleUri result) -> {
                    returnResult(result);
                });
            }

            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                // The keyword is trimmed, so a keyword made only of spaces counts as empty.
                String keyword = keywordInput.getText().toString().trim();
                // The language code is the first three letters of the lowercased name, for example
                // "English" becomes "eng"; the five names whose OpenSubtitles code differs are
                // mapped first. Every name from LanguageList must be at least three
                // characters long, or substring throws.
                String languageName = data.getString("text").toLowerCase();
                String languageCode = switch (languageName) {
                    case "irish" -> "gle";
                    case "japanese" -> "jpn";
                    case "malay" -> "may";
                    case "romanian" -> "rum";
                    case "serbian" -> "scc";
                    default -> languageName.substring(0, 3);
                };
                // An empty keyword stops here with a toast, and no search runs.
                if(StringUtils.isEmpty(keyword)) {
                    Toast.makeText(getActivity(), "keyword is null", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Each tap starts a new search. The results open the picker, and its selection
                // ends this screen through returnResult.
                SubtitleDownloader.searchSubtitles(getActivity(), true, keyword, languageCode, (List<SubtitleInfo> subtitleInfoList) -> {
                    showPicker(subtitleInfoList);
                });
            }
        });
    }

    private void addLanguageItem(String text) {
        JSONObject item = new JSONObject();
        item.put("text", text);
        languageList.addItem(item, LayoutIds.languageItem, false);
    }

    /**
     * title only pre-fills the keyword box; cb runs only when success is reported with the
     * returned SubtitleUri.
     */
    public static void launchForResult(ActivityHost activity, String title, Consumer<SubtitleDownloadActivity.SubtitleUri> cb) {
        activity.launchForResult(new ActivityResultCallback<SubtitleDownloadActivity.SubtitleUri>() {
            @Override
            public SubtitleDownloadActivity.SubtitleUri parseResult(int resultCode, Intent data) {
                return (SubtitleDownloadActivity.SubtitleUri) data.getSerializableExtra("subtitleUri");
            }

            @Override
            public Intent createIntent(Context context) {
                Intent intent = ProxyDelegate.createIntent(context, SubtitleSearchActivity.class);
                intent.putExtra("title", title);
                return intent;
            }

            @Override
            public void onActivityResult(boolean success, SubtitleDownloadActivity.SubtitleUri data) {
                if(success) {
                    cb.accept(data);
                }
            }
        });
    }
}
