/*
 * Builds preview plans that apply one candidate style, effect or transition to a copy of a plan
 * and reports the time window to loop during playback. `preview` caches the last draft per
 * candidate, `apply` writes the candidate into the copied shots, and `position` maps playback
 * ticks into the window. `Style` holds the preset styles, applies them, and recognises a plan that
 * already matches one.
 */
package kr.mirivik.facephoto;

import java.util.LinkedHashMap;
import java.util.Random;

/**
 * 현재 설정으로 한 경계·꾸밈·스타일을 미리 본다.
 */
final class MovieAudition {
    /** 미리 볼 스타일 한 묶음. */
    enum Style {
        CALM("잔잔한 앨범", 3000, 800, "약하게", 1),
        BASIC("기본 · 랜덤 3가지", 2500, 600, "보통", 3),
        LIVELY("발랄하게 · 랜덤 5가지", 1800, 450, "세게", 5),
        SHORT("빠르게 · 숏폼", 1200, 300, "세게", 5),
        STILL("움직임 없이", 2500, 600, "끔", 1);

        /**
         * `hold` and `fade` are per-shot times; `variety` is how many different transitions the
         * style cycles through.
         */
        final String label; final int hold, fade, variety; final String zoom;
        Style(String l, int h, int f, String z, int v) {
            label = l; hold = h; fade = f; zoom = z; variety = v;
        }

        static LinkedHashMap<String, String> names() {
            LinkedHashMap<String, String> names = new LinkedHashMap<>();
            for (Style s : Style.values()) names.put(s.name(), s.label);
            return names;
        }

        void apply(MoviePlan p, long seed) {
            p.faceZoom = zoom;
            p.defaultHold = hold;
            p.defaultFade = fade;
            // Randomisation is seeded, so the same seed always gives the same transitions; hold,
            // fade and zoom are then overwritten on every shot.
            if (variety > 1) p.randomize(variety, new Random(seed));
            for (MoviePlan.Shot s : p.shots) {
                s.hold = hold; s.fade = fade; s.zoom = "자동";
                if (variety == 1) s.transition = "Dissolve";
            }
        }

        /**
         * Returns the name of the first preset whose settings the plan matches, or null. Shots at
         * positions that are multiples of `variety` must use Dissolve; the other shots must repeat
         * the transition of shot i % variety and must not be Dissolve. With variety 3, shots 0 and
         * 3 are Dissolve and shot 4 repeats shot 1. The last shot's transition is not compared.
         */
        static String matching(MoviePlan p) {
            for (Style s : values()) {
                if (!p.faceZoom.equals(s.zoom)) continue;
                boolean same = true;
                for (int i = 0; i < p.shots.size() && same; i++) {
                    MoviePlan.Shot x = p.shots.get(i);
                    same = x.hold == s.hold && x.fade == s.fade && x.zoom.equals("자동");
                    if (i + 1 < p.shots.size()) {
                        String t = i % s.variety == 0 ? "Dissolve" : p.shots.get(i % s.variety).transition;
                        same &= x.transition.equals(t);
                        if (i % s.variety != 0 && x.transition.equals("Dissolve")) same = false;
                    }
                }
                if (same) return s.name();
            }
            return null;
        }
    }

    final int index;
    final MovieEffectPicker.Kind kind;
    final long seed;
    private final MoviePlan source;
    private final MovieStyleLibrary styles;
    private MoviePlan draft;
    private String candidate;
    private int value, from, until;

    MovieAudition(MoviePlan plan, int index, MovieEffectPicker.Kind kind, long seed) {
        this(plan, index, kind, seed, null);
    }

    MovieAudition(MoviePlan plan, int index, MovieEffectPicker.Kind kind, long seed, MovieStyleLibrary styles) {
        this.source = plan;
        this.index = index;
        this.kind = kind;
        this.seed = seed;
        this.styles = styles;
        MoviePlan.Shot s = plan.shots.get(index);
        // The slider value is the shot's fade time for transitions and its strength otherwise.
        value = kind == MovieEffectPicker.Kind.TRANSITION ? s.fade : s.strength;
    }

    int value() { return value; }
    void setValue(int newValue) {
        // Transition fade is capped at 60 000 and strength at 200; a real change clears the cached
        // candidate so the next preview is rebuilt.
        int clamped = Math.max(0, Math.min(newValue,
                kind == MovieEffectPicker.Kind.TRANSITION ? 60_000 : 200));
        if (clamped == value) return;
        value = clamped; candidate = null;
    }

    MoviePlan preview(String candidate) {
        if (candidate.equals(this.candidate)) return draft;
        MoviePlan p = new MoviePlan();
        p.faceZoom = source.faceZoom;
        for (int i = 0; i < source.shots.size(); i++) {
            MoviePlan.Shot s = source.shots.get(i);
            // Styles change every shot, so every shot is copied; otherwise only the previewed shot
            // is copied and the rest are shared with the source plan, which `apply` leaves
            // untouched.
            p.shots.add(kind == MovieEffectPicker.Kind.STYLE || i == index
                    ? new MoviePlan.Shot(s) : s);
        }
        apply(p, candidate);
        p.preparePlayback();
        int st = p.start(index);
        MoviePlan.Shot s = p.shots.get(index);
        switch (kind) {
        case STYLE -> { from = st; until = p.start(Math.min(index + 3, p.shots.size())); }
        case TRANSITION -> {
            // The transition window starts up to 350 into the shot's end, and runs through the
            // fade and up to 450 of the next shot, which must therefore exist. With start 5000,
            // hold 2500, fade 600 and a next hold of 2500, the window is 7150 to 8550.
            from = st + s.hold - Math.min(350, s.hold);
            until = st + s.hold + s.fade + Math.min(450, p.shots.get(index + 1).hold);
        }
        default -> { from = st; until = st + Math.min(5000, s.hold); }
        }
        this.candidate = candidate; draft = p;
        return p;
    }

    /**
     * Ticks wrap inside the window, e.g. a window of 1400 and 1500 ticks gives from + 100; a
     * window of zero length is treated as length 1.
     */
    int position(int ticks) { return from + Math.max(0, ticks) % Math.max(1, until - from); }

    void apply(MoviePlan p, String candidate) {
        MoviePlan.Shot s = p.shots.get(index);
        switch (kind) {
        case STYLE -> {
            // Candidates prefixed "user:" are user-saved styles resolved by `styles`, which the
            // four-argument constructor leaves null.
            if (candidate.startsWith("user:"))
                styles.apply(p, candidate, seed);
            else
                Style.valueOf(candidate).apply(p, seed);
        }
        case EFFECT -> {
            s.effect = candidate;
            // An empty effect keeps the existing strength, so clearing an effect does not
            // overwrite it.
            if (!candidate.isEmpty()) s.strength = value;
        }
        case TRANSITION -> {
            s.transition = candidate;
            s.fade = value;
        }
        default -> {}
        }
    }
}
