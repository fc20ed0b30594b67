/*
 * Music screen that loads audio through AudioLoader in the stored sort order, shows it as tabs
 * (Favorites first, then one tab per folder), and mirrors MusicService in a control card. The
 * previous, play and next buttons send action strings to MusicService. "Music.Action" broadcasts
 * then update the current item, play state and progress, and tapping the card passes that state to
 * MusicPlayerActivity. allAudio and audioByFolder are shared state that each AudioListFragment
 * reads through its static owner. showAudio rebuilds both before pages are created or reloaded,
 * and it builds the tabs only on the first load.
 */
package app.ui;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import app.widget.PriceItemView;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.google.android.material.tabs.TabLayout;
import com.jalriro.common.util.KeyValueUtil;
import com.jalriro.juicer.view.JListView;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.player.component.MusicService;
import com.jalriro.player.dto.MusicPlayListItem;
import com.jalriro.tplayer.PlayerApplication;
import com.jalriro.tplayer.R;
import com.jalriro.tplayer.dto.AudioDTO;
import com.jalriro.tplayer.enums.MediaType;

import app.media.MusicPlayerActivity;
import app.media.SettingsActivity;

import storage.AudioLoader;
import storage.FavoriteList;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import app.util.AsyncRunner;
import app.util.DialogUtils;

public class MusicFragment extends Fragment {
    private PriceItemView controlHelper;
    private ImageView playButton;
    private CardView controlCard;
    private TabLayout tabLayout;
    private JViewPager viewPager;

    /**
     * This list is cleared and refilled in place, so the reference returned by getAllAudio stays
     * valid across loads.
     */
    private List<AudioDTO> allAudio = new LinkedList<>();
    /**
     * A TreeMap sorts folders by name, which also sets the order of the folder tabs after
     * Favorites.
     */
    private Map<String, List<AudioDTO>> audioByFolder = new TreeMap<>();
    /**
     * duration and position come only from "Progress" broadcasts and stay 0 until the first one
     * arrives. Both are handed to the player screen.
     */
    private int duration = 0;
    private int position = 0;
    /**
     * Set by playItem and by "StatusChange" broadcasts. It decides both the play button icon and
     * the action togglePlay sends.
     */
    private boolean playing = false;
    private MusicPlayListItem currentItem;
    private BroadcastReceiver receiver;

    /**
     * Tracks are regrouped in input order. For example, x (folder B), y (A), z (B) give A:[y] and
     * B:[x, z], and the tabs Favorites, A, B.
     */
    private void showAudio(List<AudioDTO> audioList) {
        audioByFolder.clear();
        allAudio.clear();
        for (AudioDTO audio : audioList) {
            List<AudioDTO> audios = audioByFolder.get(audio.folder);
            if (audios == null) {
                audios = new LinkedList<>();
                audioByFolder.put(audio.folder, audios);
            }
            audios.add(audio);
        }
        allAudio.addAll(audioList);

        // the pages are created once; later loads only refresh their lists
        if (tabLayout.getTabCount() == 0) {
            tabLayout.setupWithViewPager(viewPager);
            // The page limit is the folder count plus one for Favorites, which keeps every page
            // alive off screen.
            viewPager.setOffscreenPageLimit(audioByFolder.keySet().size() + 1);
            viewPager.getAdapter().clear(true);

            FavoritesPage favoritesPage = new FavoritesPage(this, "Favorites");
            viewPager.addPage(favoritesPage, false);
            for (String folder : audioByFolder.keySet()) {
                viewPager.addPage(new FolderPage(this, folder), false);
            }
            viewPager.getAdapter().notifyDataSetChanged();
            // Position 1 is the first folder tab in name order. Favorites sits at position 0.
            viewPager.setCurrentItem(1, false);

        } else {
            // Later loads add or remove no tabs; each existing page reloads from the rebuilt maps
            // instead. A folder with no tracks left shows an empty list because getAudioByFolder
            // falls back to an empty list.
            int cnt = viewPager.getAdapter().getCount();
            for (int i = 0; i < cnt; i++) {
                AudioListFragment listFragment = (AudioListFragment) viewPager.getAdapter().getItem(i);
                listFragment.loadTracks();
            }
        }
    }

    private void reload() {
        // reload and the sort actions pass true for query.refresh, while the delayed startup load
        // passes false.
        loadAudio(true);
    }

    private void openSoundSettings() {
        startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS));
    }

    private void openSettings() {
        SettingsActivity.start(getActivity());
    }

    private void previous(View button) {
        MusicService.sendAction(getActivity(), "Previous");
    }

    private void togglePlay(View button) {
        String action = playing ? "Pause" : "Play";
        MusicService.sendAction(getActivity(), action);
    }

    private void next(View button) {
        MusicService.sendAction(getActivity(), "Next");
    }

    private void reloadPlaylist() {
        loadAudio(false);
    }

    private void sortByDateDesc() {
        // Each sort choice is stored under "MusicSort" before reloading, so loadAudio and later
        // launches use it.
        KeyValueUtil.put("MusicSort", "DateDesc");
        loadAudio(true);
    }

    private void sortByNameAsc() {
        KeyValueUtil.put("MusicSort", "NameAsc");
        loadAudio(true);
    }

    private void sortByNameDesc() {
        KeyValueUtil.put("MusicSort", "NameDesc");
        loadAudio(true);
    }

    private void sortByDateAsc() {
        KeyValueUtil.put("MusicSort", "DateAsc");
        loadAudio(true);
    }

    public static MusicFragment newInstance() {
        MusicFragment fragment = new MusicFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void loadAudio(boolean reloadSnapshot) {
        AudioLoader.AudioQuery query = new AudioLoader.AudioQuery();
        query.refresh = reloadSnapshot;

        // "NameAsc" is the default when nothing is stored. A stored value matching no case leaves
        // the query's sort fields as built.
        String sort = KeyValueUtil.getString("MusicSort", "NameAsc");
        switch (sort) {
            case "NameAsc" : {
                query.sortColumn = MediaStore.Audio.Media.DISPLAY_NAME;
                query.sortOrder = "asc";
                break;
            }
            case "NameDesc" : {
                query.sortColumn = MediaStore.Audio.Media.DISPLAY_NAME;
                query.sortOrder = "desc";
                break;
            }
            case "DateAsc" : {
                query.sortColumn = "date_added";
                query.sortOrder = "asc";
                break;
            }
            case "DateDesc" : {
                query.sortColumn = "date_added";
                query.sortOrder = "desc";
                break;
            }
        }

        AudioLoader.loadAudioList(getActivity(), query, (list) -> showAudio(list));
    }

    public List<AudioDTO> getAllAudio() {
        return allAudio;
    }

    public void refreshFavorites() {
        // Favorites is always adapter item 0, because showAudio adds it before any folder page.
        AudioListFragment listFragment = (AudioListFragment) viewPager.getAdapter().getItem(0);
        listFragment.loadTracks();
    }

    public void playItem(MusicPlayListItem item) {
        // The card is updated as soon as a track is tapped, before any broadcast from the service.
        // playing is set to true, so the pause icon is shown.
        currentItem = item;
        playing = true;
        JSONObject data = (JSONObject) JSON.toJSON(item);
        controlHelper.setData(data);
        playButton.setImageResource(playing ? R.drawable.video_player_notify_pause : R.drawable.video_player_notify_play);
        controlCard.setVisibility(View.VISIBLE);
    }

    public void more(View button) {
        DialogUtils.Menu menu = DialogUtils.popupMenu(getActivity(), button);
        menu.add("Reload PlayList", () -> reload());
        menu.add("Sound Quality", () -> openSoundSettings());
        menu.add("Setting", () -> openSettings());

        menu.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        PriceItemView helper = new PriceItemView(inflater.getContext(), R.layout.main_audio);
        helper.setEventTarget(this);

        // This second helper is rooted at the control card, so setData binds only the card's
        // views.
        controlHelper = new PriceItemView(helper.findView(R.id.controlCard));
        playButton = helper.findView(R.id.play, ImageView.class);
        controlCard = helper.findView(R.id.controlCard, CardView.class);
        tabLayout = helper.findView(R.id.folderTab, TabLayout.class);
        viewPager = helper.findView(R.id.folderViewPager, JViewPager.class);

        helper.findView(R.id.previous).setOnClickListener((v) -> {
            previous(v);
        });
        helper.findView(R.id.play).setOnClickListener((v) -> {
            togglePlay(v);
        });
        helper.findView(R.id.next).setOnClickListener((v) -> {
            next(v);
        });

        // Every touch on the card is consumed. Only ACTION_UP opens the player, passing the last
        // known item, play state, duration and position.
        controlCard.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    MusicPlayerActivity.start(getActivity(), helper, currentItem, playing, duration, position);
                }
                return true;
            }
        });
        if (PlayerApplication.isTplayerPackage(getContext())) {
            helper.findView(androidx.media.R.id.title, TextView.class).setText("TPlayer Music");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("Music.Action");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "Close" hides the card and returns early. Every other type shows the card first,
                // then updates the state matching its type.
                String type = intent.getStringExtra("type");
                if ("Music.Type.Close".equals(type)) {
                    controlCard.setVisibility(View.GONE);
                    return;
                }
                controlCard.setVisibility(View.VISIBLE);
                if ("Music.Type.SongChange".equals(type)) {
                    currentItem = JSON.parseObject(intent.getStringExtra("data"), MusicPlayListItem.class);
                    JSONObject data = (JSONObject) JSON.toJSON(currentItem);
                    controlHelper.setData(data);
                } else if ("Music.Type.StatusChange".equals(type)) {
                    playing = intent.getBooleanExtra("isPlaying", false);
                    playButton.setImageResource(playing ? R.drawable.video_player_notify_pause : R.drawable.video_player_notify_play);
                } else if ("Music.Type.Progress".equals(type)) {
                    duration = intent.getIntExtra("duration", 0);
                    position = intent.getIntExtra("position", 0);
                }
            }
        };
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app. onDestroyView
        // unregisters it, which pairs with this registration.
        getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);

        // show the control card when the music service process is already running
        controlCard.setVisibility(View.GONE);
        // A process name containing ":music" counts as the service running. The fragment then
        // sends it "Info" and shows the card.
        ActivityManager manager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = manager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : list) {
            if (info.processName.contains(":music")) {
                MusicService.sendAction(getActivity(), "Info");
                controlCard.setVisibility(View.VISIBLE);
                break;
            }
        }

        // The first audio load runs 500 ms after the view is built, with refresh false.
        AsyncRunner.runDelayed(getActivity(), 500, () -> reloadPlaylist());
        return helper.getRootView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getContext().unregisterReceiver(receiver);
    }

    public void sort(View button) {
        DialogUtils.Menu menu = DialogUtils.popupMenu(getActivity(), button);
        menu.add("Name Asc", () -> sortByNameAsc());
        menu.add("Name Desc", () -> sortByNameDesc());
        menu.add("Date Asc", () -> sortByDateAsc());
        menu.add("Date Desc", () -> sortByDateDesc());

        menu.show();
    }

    public List<AudioDTO> getAudioByFolder(String folder) {
        // An unknown folder yields a new empty list that is not stored in the map.
        return audioByFolder.getOrDefault(folder, new LinkedList<>());
    }

    public static class AudioListFragment extends Fragment {
        /**
         * The static field is shared by all list fragments. Every newInstance overwrites it, so
         * each page uses the MusicFragment that most recently created a page.
         */
        private static volatile MusicFragment owner;
        private String folder;
        private boolean favoritesOnly;
        private JListView listView;

        static boolean isFavoritesOnly(AudioListFragment fragment) {
            return fragment.favoritesOnly;
        }

        static JListView getListView(AudioListFragment fragment) {
            return fragment.listView;
        }

        static MusicFragment getOwner() {
            return owner;
        }

        /**
         * Favorites are matched by the track's uri string.
         */
        private static boolean isFavoriteTrack(FavoriteList favorites, AudioDTO audio) {
            return favorites.contains(audio.uri);
        }

        public static AudioListFragment newInstance(MusicFragment owner, String folder, boolean favoritesOnly) {
            // folder and favoritesOnly are set only in onCreateView from these arguments, so
            // loadTracks relies on that method having already run.
            AudioListFragment.owner = owner;
            AudioListFragment fragment = new AudioListFragment();
            Bundle args = new Bundle();
            args.putString("folder", folder);
            args.putBoolean("isFavorite", favoritesOnly);
            fragment.setArguments(args);
            return fragment;
        }

        public void loadTracks() {
            List<AudioDTO> tracks;
            if (favoritesOnly) {
                // A new FavoriteList is built on every call, and the favorites page filters the
                // whole library rather than one folder.
                FavoriteList favoriteList = new FavoriteList(MediaType.Audio);
                tracks = owner.getAllAudio().stream()
                    .filter(it -> isFavoriteTrack(favoriteList, it))
                    .collect(Collectors.toList());
            } else {
                tracks = owner.getAudioByFolder(folder);
            }
            listView.getAdapter().clear(false);
            for (AudioDTO audio : tracks) {
                JSONObject data = JSON.parseObject(JSON.toJSONString(audio));
                // A track without an image gets the bundled music icon's resource id under
                // "image".
                if (StringUtils.isEmpty(audio.image)) {
                    data.put("image", R.drawable.icon_music);
                }
                // The AudioDTO itself travels with the row, and EditSongTask reads it back to
                // update the track after an edit.
                data.put("tag", audio);
                listView.addItem(data, R.layout.main_audio_list_item, false);
            }
            listView.getAdapter().notifyDataSetChanged();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            this.folder = getArguments().getString("folder");
            this.favoritesOnly = getArguments().getBoolean("isFavorite");
            PriceItemView helper = new PriceItemView(inflater.getContext(), R.layout.main_audio_list);
            listView = helper.findView(R.id.list, JListView.class);
            listView.setOnListClickListener(new TrackClickListener(this));
            loadTracks();
            return helper.getRootView();
        }
    }

}
