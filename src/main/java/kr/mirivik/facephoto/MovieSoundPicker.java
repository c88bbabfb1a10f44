/*
 * Shows a dialog listing the tracks in names, previews the tapped track, and passes the chosen key
 * and volume to apply when the positive button is pressed. selected, volume and player are shared
 * between the list, the seek bar and the MediaPlayer callbacks. At most one player exists at a
 * time; stop releases it and resets the listen button and status text. show must run before
 * audition or failed touch listen and status, and close or any dismissal releases the player.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/** 자유 배경음악을 골라 듣고, 선택과 음량을 적용하는 카탈로그 대화상자. */
final class MovieSoundPicker {
    private final Activity host;
    private final Map<String, String> names;
    /**
     * Keys of names in iteration order. List row i stands for tracks.get(i), which holds only
     * while names yields its keySet and values in matching order.
     */
    private final List<String> tracks;
    private final BiConsumer<String, Integer> apply;
    private MediaPlayer player;
    /**
     * An empty string means no track. An initial key not present in names is replaced by it.
     */
    private String selected;
    /**
     * Percent from 0 to 100, shared by the seek bar, the preview gain and the value passed to
     * apply.
     */
    private int volume;
    private AlertDialog dialog;
    private Button listen;
    private TextView status;

    MovieSoundPicker(Activity host, Map<String, String> names, String selected,
                     int volume, BiConsumer<String, Integer> apply) {
        this.host = host; this.names = names; tracks = new ArrayList<>(names.keySet());
        this.selected = names.containsKey(selected) ? selected : "";
        this.volume = volume; this.apply = apply;
    }

    void show() {
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * host.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, 0, pad, 0);

        ListView list = new ListView(host);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(host,
                android.R.layout.simple_list_item_single_choice, new ArrayList<>(names.values())));
        layout.addView(list, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With nothing selected, checked is -1, no row is checked and the positive button starts
        // disabled.
        int checked = tracks.indexOf(selected);
        if (checked >= 0) list.setItemChecked(checked, true);

        status = new TextView(host);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        layout.addView(status);
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(row);
        listen = new Button(host);
        // The button toggles: it starts a preview when no player exists and otherwise releases the
        // current one.
        listen.setOnClickListener(view -> { if (player == null) audition(); else stop(); });
        row.addView(listen);
        TextView percent = new TextView(host);
        percent.setText(volume + "%");
        row.addView(percent);
        SeekBar bar = new SeekBar(host);
        bar.setContentDescription("\ubc30\uacbd\uc74c\uc545 \uc74c\ub7c9");
        bar.setMax(100); bar.setProgress(volume);
        row.addView(bar, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Gain is progress divided by 100, so 50 gives 0.5 on both channels, and a playing
                // preview changes at once.
                volume = progress; percent.setText(progress + "%");
                if (player != null) {
                    float gain = progress / 100f; player.setVolume(gain, gain);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        ScrollView scroll = new ScrollView(host);
        int resultingHeight = 0;
        // Measures every row with unspecified specs and counts at least 48 dp per row, then adds
        // the dividers between rows. The ListView thus gets a fixed height holding all rows, and
        // the outer ScrollView does the scrolling. For example, 3 rows of 48 px with 2 px dividers
        // give 3*48+2*2=148 px.
        for (int position = 0; position < list.getCount(); position++) {
            View item = list.getAdapter().getView(position, null, list);
            item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            resultingHeight += Math.max(
                    Math.round(48 * host.getResources().getDisplayMetrics().density),
                    Math.max(item.getLayoutParams() == null
                            ? 0 : item.getLayoutParams().height, item.getMeasuredHeight()));
        }
        // These layout params are non-null because the list was added to layout with explicit
        // params above.
        ViewGroup.LayoutParams listHeight = list.getLayoutParams();
        listHeight.height = resultingHeight + Math.max(0, list.getCount() - 1)
                * list.getDividerHeight();
        scroll.addView(layout);
        dialog = new AlertDialog.Builder(host).setTitle("\ubb34\ub8cc \ucd94\ucc9c \ubc30\uacbd\uc74c\uc545")
                .setView(scroll).setNegativeButton("\ucde8\uc18c", null)
                .setPositiveButton("\uc801\uc6a9", (d, which) -> apply.accept(selected, volume)).create();
        // Any dismissal, whether apply, cancel or close, releases the preview player.
        dialog.setOnDismissListener(d -> stop());
        dialog.show();
        // getButton returns the button only after show, hence this order.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(checked >= 0);
        // Tapping a row selects it, enables apply and starts its preview at once.
        list.setOnItemClickListener((parent, view, position, id) -> {
            selected = tracks.get(position);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
            audition();
        });
        // Sets the listen button's label, enabled state and initial status text for the first
        // time.
        stop();
    }

    /**
     * Every audition first releases any previous player. The callbacks below therefore compare the
     * player field with their argument and ignore events from a player that has since been
     * replaced.
     */
    private void audition() {
        stop();
        player = new MediaPlayer();
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            MovieAudio.source(host, player, selected);
            player.setOnPreparedListener(prepared -> {
                // A newer audition or stop may have replaced player during preparation; in that
                // case this callback does nothing.
                if (player != prepared) return;
                try {
                    float gain = volume / 100f;
                    prepared.setVolume(gain, gain); prepared.start();
                    status.setText((volume == 0 ? "\uc74c\uc18c\uac70 \u00b7 "
                            : "\ub4e3\ub294 \uc911 \u00b7 ")
                            + names.get(selected));
                } catch (IllegalStateException ended) { failed(); }
            });
            player.setOnCompletionListener(completed -> { if (player == completed) stop(); });
            player.setOnErrorListener((error, what, extra) -> {
                if (player == error) failed();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            });
            listen.setText("\ub4e3\uae30 \uc911\uc9c0"); status.setText(
                    "\ubd88\ub7ec\uc624\ub294 \uc911 \u00b7 " + names.get(selected));
            // Preparation is asynchronous, so playback starts in the prepared listener. Any
            // IOException or runtime error during setup goes to failed.
            player.prepareAsync();
        } catch (IOException | RuntimeException error) {
            failed();
        }
    }

    /**
     * Releases the player through stop, then replaces the status text that stop wrote with the
     * failure message.
     */
    private void failed() { stop(); status.setText("\ubbf8\ub9ac\ub4e3\uae30\ub97c \uc7ac\uc0dd\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4."); }

    void stop() {
        if (player != null) {
            player.release(); player = null;
        }
        // listen is null until show runs, so a stop before that only releases the player.
        if (listen == null) return;
        // Preview is enabled only when a track is selected.
        listen.setEnabled(!selected.isEmpty()); listen.setText("\ubbf8\ub9ac\ub4e3\uae30");
        status.setText(selected.isEmpty()
                ? "\uace1\uc744 \ub20c\ub7ec \ubbf8\ub9ac \ub4e4\uc5b4\ubcf4\uc138\uc694." : names.get(selected));
    }
    /**
     * Dismissing triggers the dismiss listener, which also calls stop. The extra call covers a
     * dialog that was never created.
     */
    void close() { if (dialog != null) dialog.dismiss(); stop(); }
}
