/*
 * Settings screen that copies stored preferences into its views on every resume and writes the two
 * subtitle sliders back on every pause. The sliders drive a live subtitle preview through their
 * listeners. The file-size filter, lyrics folder and background-play switch are saved as soon as
 * they change and are then re-read through refreshViews. The public methods that take a View
 * follow the signature Android uses for layout click handlers.
 */
package app.media;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.documentfile.provider.DocumentFile;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.jalriro.base.core.dto.UserInfo;
import com.jalriro.common.proxy.ProxyDelegate;
import com.jalriro.juicer.view.JShapeableImageView;
import com.jalriro.tplayer.PlayerApplication;
import com.jalriro.tplayer.R;
import com.jalriro.tplayer.main.MainActivity;

import app.core.BaseActivity;
import app.core.PremiumHelper;
import app.core.UserStore;
import app.ui2.AboutDialog;
import app.util.DialogUtils;
import app.util.FormatUtils;
import storage.AppPreferences;
import storage.LyricsLocation;
import storage.SessionHelper;

import java.util.Arrays;
import java.util.List;

public final class SettingsActivity extends BaseActivity {
    private TextView lyricsLocationText;
    private TextView fileSizeText;
    private SwitchCompat backgroundSwitch;
    private TextView nameText;
    private TextView accountText;
    private JShapeableImageView avatarView;
    private TextView subtitleText;
    private SeekBar fontSeekBar;
    private SeekBar transparencySeekBar;
    /**
     * Sixteen black ARGB colors whose alpha falls by 0x11 per step, opaque at index 0 and
     * transparent at 15. The transparency slider's progress indexes this list and the preference
     * stores the color string, so index 4 stores "#bb000000", the value AppPreferences returns by
     * default.
     */
    private List<String> colors = Arrays.asList("#ff000000", "#ee000000", "#dd000000", "#cc000000", "#bb000000", "#aa000000", "#99000000", "#88000000", "#77000000", "#66000000", "#55000000", "#44000000", "#33000000", "#22000000", "#11000000", "#00000000");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        getActivity().getWindow().setStatusBarColor(getActivity().getColor(R.color.main_sub_bg));
        // Only the tplayer package shows the account panel; otherwise the layout's own visibility
        // stays.
        if (PlayerApplication.isTplayerPackage(getContext())) {
            getView(R.id.accountPanel).setVisibility(View.VISIBLE);
        }

        lyricsLocationText = getView(R.id.lyricsLocation, TextView.class);
        fileSizeText = getView(R.id.filterFileSize, TextView.class);
        backgroundSwitch = getView(R.id.backgroundPlaying, SwitchCompat.class);
        nameText = getView(R.id.name, TextView.class);
        accountText = getView(R.id.account, TextView.class);
        avatarView = getView(R.id.head, JShapeableImageView.class);
        subtitleText = getView(R.id.subtitle, TextView.class);
        fontSeekBar = getView(R.id.fontSeekBar, SeekBar.class); // 字体大小
        fontSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is used directly as the text size. fromUser is ignored, so values set
                // in code by refreshViews or the reset buttons update the preview too.
                subtitleText.setTextSize(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        transparencySeekBar = getView(R.id.transparencySeekBar, SeekBar.class); // 背景透明度
        transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                subtitleText.setBackgroundColor(Color.parseColor(colors.get(progress)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Bound before onResume runs, so the setChecked in refreshViews reaches
        // onBackgroundPlayingChanged whenever it changes the switch state.
        backgroundSwitch.setOnCheckedChangeListener(this::onBackgroundPlayingChanged);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, whether or not the sliders moved.
        AppPreferences.setSubtitleFontSize(fontSeekBar.getProgress());
        AppPreferences.setSubtitleTransparency(colors.get(transparencySeekBar.getProgress()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshViews();
    }

    public void signin(View view) {
        SessionHelper.ensureLogin(getActivity());
    }

    public void about(View view) {
        AboutDialog.show(getContext());
    }

    public void filterFileSize(View view) {
        // The chosen index, not the label text, selects the byte value in applyFilterSize.
        DialogUtils.showOptions(getActivity(), null, new String[]{"10MB", "50MB", "100MB", "200MB", "None"}, this::applyFilterSize);
    }

    public void resetFontSize(View view) {
        // 20 is also the default that AppPreferences.getSubtitleFontSize returns.
        fontSeekBar.setProgress(20);
    }

    public void resetTransparency(View view) {
        transparencySeekBar.setProgress(4);
    }

    public void lyricTip(View view) {
        LyricHelpActivity.launch(getActivity());
    }

    public void lyricsLocation(View view) {
        LyricsLocation.pickDirectory(getActivity(), this::onLyricsPicked);
    }

    /**
     * Signed-out text and the default avatar are set first, so after a logout the old name does
     * not linger. Stored user info then overrides them, and a missing lyrics directory leaves its
     * label unchanged.
     */
    private void refreshViews() {
        UserInfo userInfo = UserStore.getUserInfo();
        nameText.setText("Sign in");
        accountText.setText("Purchasing Premium version you need login first");
        avatarView.setImageResource(R.drawable.base_user_default);

        if (userInfo != null) {
            nameText.setText(userInfo.name);
            accountText.setText(userInfo.account);
            Glide.with(getContext().getApplicationContext()).load(userInfo.photoUrl).transition(new DrawableTransitionOptions().crossFade(200)).into(avatarView);
        }

        DocumentFile directory = LyricsLocation.getLyricsDirectory(getActivity());

        if (directory != null) {
            lyricsLocationText.setText(LyricsLocation.getDirectoryName(directory));
        }

        long filterFileSize = AppPreferences.getFilterFileSize();
        // A stored 0 means no filter and shows "None".
        String fileSizeLabel = filterFileSize > 0 ? FormatUtils.formatFileSize(filterFileSize) : "None";
        fileSizeText.setText(fileSizeLabel);
        fontSeekBar.setProgress(AppPreferences.getSubtitleFontSize());
        // The stored color string is looked up in colors to recover the slider position.
        transparencySeekBar.setProgress(colors.indexOf(AppPreferences.getSubtitleTransparency()));
        backgroundSwitch.setChecked(AppPreferences.isBackgroundPlaying(getActivity()));
    }

    private void applyFilterSize(Integer index) {
        // Each value is the label's megabytes times 1048576, for example 10 × 1048576 = 10485760
        // for "10MB". "None" at index 4 stores 0, which VideoLoader turns into a size >= 0
        // condition.
        long[] sizes = new long[]{10485760, 52428800, 104857600, 209715200, 0};
        AppPreferences.setFilterFileSize(sizes[index]);
        refreshViews();
        // The preference is written before MainActivity.refreshVideo runs, so anything it triggers
        // reads the new minimum.
        MainActivity.refreshVideo();
    }

    private void onLyricsPicked(DocumentFile directory) {
        // The picked directory is ignored; refreshViews reads the location that LyricsLocation has
        // just stored.
        refreshViews();
    }

    private static void setBackgroundPlaying(boolean checked) {
        AppPreferences.setBackgroundPlaying(checked);
    }

    private void onBackgroundPlayingChanged(CompoundButton buttonView, boolean isChecked) {
        // Turning the option on in the tplayer package is saved only from the callback handed to
        // PremiumHelper.requirePremium. Turning it off, or any change in other packages, is saved
        // at once.
        if (PlayerApplication.isTplayerPackage(getActivity()) && isChecked) {
            PremiumHelper.requirePremium(getActivity(), () -> setBackgroundPlaying(isChecked));
        } else {
            AppPreferences.setBackgroundPlaying(isChecked);
        }
    }

    public static void start(Context context) {
        context.startActivity(ProxyDelegate.createIntent(context, SettingsActivity.class));
    }
}
