/*
 * Builds a suggested scene order for a movie from a list of shots. analyze reads each shot's
 * bitmap once per uri and turns it into a Sample through measure and describe, which combine ML
 * Kit face detection with a 64-bit difference hash, a 9×8 color thumbnail and a Laplacian
 * sharpness value. The constructor then groups samples that pass every similarity check against a
 * group's first member and keeps the highest-scoring member as each group's representative. It
 * also reorders groups wide → medium → close by the representative's framing. sequence flattens
 * the groups into shot indices, following the choice and keepAll fields that a review dialog may
 * change afterwards.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.IntConsumer;

/**
 * 영상으로 보내기 전에 사진과 얼굴 요소를 분석해 장면 순서를 추천한다.
 */
final class MovieDraft {

    /** 사진 높이 대비 얼굴 높이 비율로 추정하는 촬영 구도이다. */
    enum Frame {
        WIDE("전신 추정"), MEDIUM("반신 추정"), CLOSE("클로즈업 추정"), OTHER("구도 미분류");

        final String label;

        Frame(String label) { this.label = label; }

        /**
         * Only WIDE, MEDIUM or CLOSE are returned here; OTHER is only the default when no single
         * face was framed. For example, a ratio of 0.1 gives WIDE, 0.2 gives MEDIUM and 0.5 gives
         * CLOSE.
         */
        static Frame of(float faceRatio) {
            return faceRatio < 0.17f ? WIDE : faceRatio < 0.34f ? MEDIUM : CLOSE;
        }
    }

    static final class Sample {

        /**
         * Bit y*8+x is set when that thumbnail pixel is brighter than its right neighbour; the
         * value is 0 for unreadable shots.
         */
        final long hash;

        /**
         * Holds the 72 ARGB pixels of the 9×8 thumbnail; null marks an unreadable shot, and
         * similar and description test for that first.
         */
        final int[] colors;

        final float aspect;

        final float detail;

        /**
         * Holds the lower of the two eye-open probabilities, or -1 when there is no single face or
         * either probability is missing.
         */
        final float eyes;

        /**
         * The face centre as a fraction of the image width (centerY uses the height); it stays 0
         * when no single face was used.
         */
        final float centerX;

        final float centerY;

        final Frame frame;

        /**
         * The detected face count, or -1 when detection did not run, failed or timed out.
         */
        final int faces;

        Sample(long hash, int[] colors, float aspect, float detail, float eyes,
               float centerX, float centerY, Frame frame, int faces) {
            this.hash = hash;
            this.colors = colors;
            this.aspect = aspect;
            this.detail = detail;
            this.eyes = eyes;
            this.centerX = centerX;
            this.centerY = centerY;
            this.frame = frame;
            this.faces = faces;
        }

        static Sample unreadable() {
            return new Sample(0, null, 0, 0, -1, 0, 0, Frame.OTHER, -1);
        }

        String description() {
            if (colors == null) return "원본을 읽을 수 없어 장면 유지";
            String subject = faces > 1 ? "단체사진" : frame.label;
            String eyeText = eyes < 0 ? "눈 상태 미확인" : "눈 뜸 추정 " + Math.round(eyes * 100) + "%";
            return subject + " · " + eyeText + " · 선명도 " + Math.round(detail * 100);
        }

        float score() {
            // Unknown eyes count as 0.5. With detail 0.6, eyes 0.9 gives 0.27 + 0.495 = 0.765,
            // while unknown eyes give 0.27 + 0.275 = 0.545.
            return detail * 0.45f + (eyes < 0 ? 0.5f : eyes) * 0.55f;
        }

        boolean similar(Sample other) {
            // Every gate must pass, so two shots match only when both are readable and have the
            // same framing and face count.
            if (colors == null || other.colors == null || frame != other.frame
                    || faces != other.faces) return false;
            // The tolerance is taken from this sample's aspect only, so the test is not exactly
            // symmetric; an aspect of 1.5 allows a difference of 0.09.
            if (Math.abs(aspect - other.aspect) > aspect * 0.06f) return false;
            if (Math.abs(centerX - other.centerX) > 0.09f
                    || Math.abs(centerY - other.centerY) > 0.09f) return false;
            // More than 8 differing bits out of 64 rejects the pair before the color comparison
            // runs.
            if (Long.bitCount(hash ^ other.hash) > 8) return false;

            // Sums the per-channel differences over all 72 thumbnail pixels. The limit is 72 × 39
            // = 2808, an average of 39 per pixel across the three channels.
            int total = 0;
            for (int i = 0; i < colors.length; i++) {
                int first = colors[i];
                int second = other.colors[i];
                total += Math.abs(Color.red(first) - Color.red(second))
                        + Math.abs(Color.green(first) - Color.green(second))
                        + Math.abs(Color.blue(first) - Color.blue(second));
            }
            return total <= colors.length * 39;
        }
    }

    /** 촬영 순서를 유지한 비슷한 샷의 묶음이다. */
    static final class Group {

        /**
         * Indices into samples, always appended in increasing order, so members keep shooting
         * order.
         */
        final List<Integer> members = new ArrayList<>();

        /**
         * The shot emitted for this group when keepAll is false; the review dialog may set it to
         * any member.
         */
        int choice;

        /**
         * The highest-scoring member; on ties the earlier shot wins because the comparison is
         * strict.
         */
        int best;

        boolean keepAll;

        Group(int index) {
            members.add(index);
            choice = index;
            best = index;
        }
    }

    final List<Sample> samples;

    final List<Group> ordered = new ArrayList<>();

    MovieDraft(List<Sample> measured) {
        samples = measured;
        for (int i = 0; i < measured.size(); i++) {
            Sample current = measured.get(i);
            Group match = null;
            for (Group candidate : ordered) {
                // Only the group's first member is compared, so similarity does not chain through
                // later members; the earliest-created matching group wins.
                if (current.similar(measured.get(candidate.members.get(0)))) {
                    match = candidate;
                    break;
                }
            }
            if (match == null) ordered.add(new Group(i));
            else {
                match.members.add(i);
                // Raising best also resets choice, so before any user edit the representative is
                // always the best shot.
                if (current.score() > measured.get(match.best).score()) {
                    match.best = i;
                    match.choice = i;
                }
            }
        }

        List<Group> examples = new ArrayList<>();
        for (Group group : ordered) {
            // Only groups whose representative has a known framing take part in the reordering.
            if (measured.get(group.best).frame != Frame.OTHER) examples.add(group);
        }

        // 구도가 판단된 묶음만 대표 장면의 구도 순으로 정렬하고, 구도를 판단할 수 없는 묶음의 자리는 그대로 둔다.
        examples.sort(Comparator.comparing(group -> measured.get(group.best).frame));
        // Fills the known-framing slots in order with the sorted groups and leaves OTHER slots
        // untouched. For example, [CLOSE, OTHER, WIDE] becomes [WIDE, OTHER, CLOSE]. List.sort is
        // stable and enums compare by declaration order, so equal framings keep shooting order.
        for (int i = 0, next = 0; i < ordered.size(); i++) {
            if (measured.get(ordered.get(i).best).frame != Frame.OTHER) {
                ordered.set(i, examples.get(next++));
            }
        }
    }

    /**
     * Returns indices into the shot list that analyze received; a keepAll group contributes all
     * its members in shooting order.
     */
    List<Integer> sequence() {
        List<Integer> result = new ArrayList<>();
        for (Group group : ordered) {
            if (group.keepAll) result.addAll(group.members);
            else result.add(group.choice);
        }
        return result;
    }

    /**
     * Blocks on face detection for each shot, so it must run off the main thread. progress
     * receives the count of shots handled so far, called on the calling thread after each shot.
     */
    static MovieDraft analyze(Context context, List<MoviePlan.Shot> shots, IntConsumer progress)
            throws InterruptedException {
        List<Sample> results = new ArrayList<>();
        // Keyed by uri, so a shot that appears twice is measured once and both entries share the
        // same Sample.
        Map<Object, Sample> cache = new HashMap<>();
        FaceDetector detector = null;
        try {
            try {
                detector = FaceDetection.getClient(new FaceDetectorOptions.Builder()
                        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
                        .setMinFaceSize(0.035f)
                        .build());
            } catch (RuntimeException ignored) {
                // 모델 초기화 실패 시에도 이미지 요소만으로 추천을 계속 만든다.
            }

            for (MoviePlan.Shot shot : shots) {
                // Checked between shots so cancellation stops work without waiting for the
                // remaining images; Thread.interrupted also clears the flag.
                if (Thread.interrupted()) throw new InterruptedException();
                Sample sample = cache.get(shot.uri);
                if (sample == null) {
                    try {
                        // A read or measurement failure turns the shot into an unreadable sample,
                        // which never groups with others and keeps its place.
                        sample = measure(BatchExport.read(context, shot.uri, 960), detector);
                    } catch (IOException | RuntimeException ignored) {
                        sample = Sample.unreadable();
                    }
                    cache.put(shot.uri, sample);
                }
                results.add(sample);
                progress.accept(results.size());
            }
            return new MovieDraft(results);
        } finally {
            // The detector is closed on every exit, including interruption.
            if (detector != null) detector.close();
        }
    }

    /**
     * Takes ownership of original and recycles it in all cases, right away or after a
     * still-running detection finishes.
     */
    private static Sample measure(Bitmap original, FaceDetector detector)
            throws InterruptedException {
        Task<List<Face>> pending = null;
        try {
            if (detector != null) {
                try { pending = detector.process(InputImage.fromBitmap(original, 0)); }
                catch (RuntimeException ignored) { pending = null; }
            }
            return describe(original, pending);
        } finally {
            // 타임아웃 뒤 여전히 분석 중인 비트맵을 백그라운드 작업이 쓰지 않도록 회수 시점을 늦춘다.
            if (pending != null && !pending.isComplete()) {
                // Runnable::run runs the listener on whichever thread completes the task, so
                // recycling waits until detection no longer reads the bitmap.
                pending.addOnCompleteListener(Runnable::run, task -> original.recycle());
            } else original.recycle();
        }
    }

    static Sample describe(Bitmap original, Task<List<Face>> pending) throws InterruptedException {
        int width = original.getWidth();
        int height = original.getHeight();
        Rect crop = new Rect(0, 0, width, height);
        Frame frame = Frame.OTHER;
        int faces = -1;
        float eyes = -1;
        float centerX = 0;
        float centerY = 0;
        if (pending != null) {
            try {
                // Waits at most 30 seconds; a timeout leaves faces at -1 and the frame at OTHER.
                List<Face> detected = Tasks.await(pending, 30, TimeUnit.SECONDS);
                faces = detected.size();
                // Only exactly one face yields framing, centre and eyes; zero or several faces
                // keep the whole image as the sharpness crop.
                if (faces == 1) {
                    Face face = detected.get(0);
                    Rect bounds = new Rect(face.getBoundingBox());
                    // intersect clips the box to the image; a box entirely outside it leaves every
                    // default in place.
                    if (bounds.intersect(crop)) {
                        crop = bounds;
                        // For example, a 300 px face in a 960 px tall image gives 0.3125, which
                        // maps to MEDIUM.
                        frame = Frame.of(bounds.height() / (float) height);
                        centerX = bounds.exactCenterX() / width;
                        centerY = bounds.exactCenterY() / height;
                        Float left = face.getLeftEyeOpenProbability();
                        Float right = face.getRightEyeOpenProbability();
                        // The minimum is used so that one closed eye is enough to lower the score.
                        if (left != null && right != null) eyes = Math.min(left, right);
                    }
                }
            } catch (ExecutionException | TimeoutException | RuntimeException ignored) {
                // 얼굴 분석 실패 장면도 순서 유지 후보로 남긴다.
            }
        }

        // 약간의 밝기/구도 변화는 묶고, 명확히 다른 장면은 분리하도록 difference hash로 비교한다.
        Bitmap hash = Bitmap.createScaledBitmap(original, 9, 8, true);
        int[] pixels;
        long value = 0;
        try {
            pixels = new int[72];
            // Nine columns per row give eight left-right comparisons, filling exactly 64 bits.
            hash.getPixels(pixels, 0, 9, 0, 0, 9, 8);
            for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) {
                int index = y * 9 + x;
                if (luma(pixels[index]) > luma(pixels[index + 1])) value |= 1L << (y * 8 + x);
            }
        } finally {
            // createScaledBitmap may return the source itself, and original must survive because
            // measure recycles it.
            if (hash != original) hash.recycle();
        }

        // Sharpness is measured on the clipped face box when one was found, otherwise on the whole
        // image.
        float detail = sharpness(original, crop);
        return new Sample(value, pixels, (float) width / height, detail, eyes,
                centerX, centerY, frame, faces);
    }

    private static int luma(int color) {
        // The weights sum to 256, so the shift keeps the result in 0–255.
        return (Color.red(color) * 77 + Color.green(color) * 150 + Color.blue(color) * 29) >> 8;
    }

    /** 주어진 영역을 축소한 뒤 라플라시안 에너지로 선명도를 0~1 사이 값으로 계산한다. */
    static float sharpness(Bitmap original, Rect source) {
        int width = source.width();
        int height = source.height();
        // The longer side is shrunk to at most 160 and never enlarged; for example, 960×720 scales
        // by 1/6 to 160×120.
        float scale = Math.min(1f, 160f / Math.max(width, height));
        int sampleWidth = Math.max(1, Math.round(width * scale));
        int sampleHeight = Math.max(1, Math.round(height * scale));

        Bitmap sample = Bitmap.createBitmap(sampleWidth, sampleHeight, Bitmap.Config.ARGB_8888);
        try {
            new Canvas(sample).drawBitmap(original, source,
                    new Rect(0, 0, sampleWidth, sampleHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
            int[] pixels = new int[sampleWidth * sampleHeight];
            sample.getPixels(pixels, 0, sampleWidth, 0, 0, sampleWidth, sampleHeight);
            for (int i = 0; i < pixels.length; i++) pixels[i] = luma(pixels[i]);

            double sum = 0;
            int count = 0;
            // Border pixels are skipped; a sample 2 pixels or fewer wide or tall has no interior,
            // so count stays 0 and the result is 0.
            for (int y = 1; y < sampleHeight - 1; y++) for (int x = 1; x < sampleWidth - 1; x++) {
                int i = y * sampleWidth + x;
                // A 4-neighbour Laplacian: flat areas give 0 and edges give large magnitudes.
                double edge = 4 * pixels[i] - pixels[i - 1] - pixels[i + 1]
                        - pixels[i - sampleWidth] - pixels[i + sampleWidth];
                sum += edge * edge;
                count++;
            }
            double contrast = Math.sqrt(sum / Math.max(1, count));
            // Maps the RMS response into [0, 1); an RMS of 20 gives 0.5 and 60 gives 0.75.
            return (float) (contrast / (contrast + 20.0));
        } finally {
            sample.recycle();
        }
    }
}
