/*
 * The error dialog AlbumVideoView shows after every engine has failed. It opens on the short
 * summary from PlaybackDiagnostics; "오류 상세" switches the message to the full report and back,
 * and "진단 이미지 공유" draws the report as a PNG into the cache's playback-reports/ folder and
 * offers it to other apps through the app's FileProvider (authority <package>.playbackreports,
 * paths in res/xml/playback_report_paths.xml). update swaps in newer texts, as after the AVI
 * probe, keeping whichever view is showing. The two buttons are rebound after show so that they
 * act without closing the dialog.
 */
package kr.mirivik.facephoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class PlaybackErrorDialog extends AlertDialog {
    private final Activity activity;
    private String summary, report;
    private boolean detailed;

    private PlaybackErrorDialog(Activity activity, String summary, String report) {
        super(activity);
        this.activity = activity;
        this.summary = summary;
        this.report = report;
        setTitle("동영상을 재생할 수 없습니다");
        setMessage(summary);
        // The listeners are replaced after show; these only name the buttons.
        setButton(BUTTON_POSITIVE, "진단 이미지 공유", (dialog, which) -> { });
        setButton(BUTTON_NEUTRAL, "오류 상세", (dialog, which) -> { });
        setButton(BUTTON_NEGATIVE, "닫기", (dialog, which) -> { });
    }

    static AlertDialog show(Activity activity, String summary, String report) {
        PlaybackErrorDialog dialog = new PlaybackErrorDialog(activity, summary, report);
        dialog.show();
        dialog.getButton(BUTTON_NEUTRAL).setOnClickListener(view -> {
            dialog.detailed = !dialog.detailed;
            dialog.refresh();
        });
        dialog.getButton(BUTTON_POSITIVE).setOnClickListener(view -> dialog.share());
        return dialog;
    }

    static void update(AlertDialog dialog, String summary, String report) {
        PlaybackErrorDialog errors = (PlaybackErrorDialog) dialog;
        errors.summary = summary;
        errors.report = report;
        errors.refresh();
    }

    private void refresh() {
        setMessage(detailed ? report : summary);
        getButton(BUTTON_NEUTRAL).setText(detailed ? "요약 보기" : "오류 상세");
    }

    private void share() {
        Uri image;
        try {
            image = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".playbackreports", drawReport());
        } catch (IOException | RuntimeException e) {
            Toast.makeText(activity, "진단 이미지를 만들 수 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, image)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(Intent.createChooser(send, "진단 이미지 공유"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "공유할 앱을 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dark text on white, 1080 px wide with 48 px margins; the height follows the report's lines.
     * Each share overwrites the previous image.
     */
    private File drawReport() throws IOException {
        TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF1B1D21);
        paint.setTextSize(30);
        StaticLayout text = StaticLayout.Builder.obtain(report, 0, report.length(), paint, 1080 - 96)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(0, 1.2f).build();
        Bitmap bitmap = Bitmap.createBitmap(1080, text.getHeight() + 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.translate(48, 48);
        text.draw(canvas);
        File folder = new File(activity.getCacheDir(), "playback-reports");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("No report folder");
        File file = new File(folder, "playback-report.png");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                throw new IOException("PNG not written");
        } finally {
            bitmap.recycle();
        }
        return file;
    }
}
