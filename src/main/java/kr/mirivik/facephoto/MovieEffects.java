/*
 * Renders one frame of a movie overlay effect described by a JSON definition onto a canvas,
 * working in a fixed 1280x720 design space. draw applies an optional tint gradient, then lets
 * fullscreen handle frame-wide kinds (vignette, light leaks, god rays, grain), and otherwise
 * places n particles whose positions come from a Random reseeded with the same seed on every call,
 * so time t alone moves them. Particles are drawn as glows, trails, lines, flares or glyph shapes.
 * One Paint, Path and Random are shared by all methods, so calls on an instance must not overlap,
 * and draw's finally block resets the paint state the helpers leave behind.
 */
package kr.mirivik.facephoto;

import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/** Draws particle and full-frame movie effects in a 1280x720 design space, scaled to the canvas. */
final class MovieEffects {

    /**
     * Shared across every draw call; each step sets the colour, alpha, shader and style it needs
     * before drawing, rather than relying on earlier state.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Random rng = new Random();
    /**
     * The whole design-space rectangle, used for frame-wide fills after the canvas has been
     * scaled.
     */
    private final RectF frame = new RectF(0, 0, 1280, 720);
    /**
     * Created lazily on first grain use and then refilled in place on each grain frame.
     */
    private Bitmap grain;
    private final Paint grainPaint = new Paint();
    private final int[] grainPixels = new int[64 * 64];

    void draw(Canvas c, JSONObject def, int seed, float t, int strength) {
        if (def == null || strength <= 0) return;
        int save = c.save();
        // Scale factors are independent, so a canvas that is not 16:9 stretches the effect rather
        // than cropping it.
        c.scale(c.getWidth() / 1280f, c.getHeight() / 720f); // design space → frame
        try {
            int tint = colour(def.optString("tint", ""), 0);
            if (tint != 0) {
                // Keeps the tint's RGB and replaces its alpha; with the default tintA 0.16 at
                // strength 100 the alpha is round(40.8) = 41, and it is capped at 255 for
                // strengths above 100.
                int a = tint & 0x00FFFFFF | Math.min(255, Math.round((float) def.optDouble("tintA", 0.16) * 255 * strength / 100f)) << 24;
                boolean topDown = "top".equals(def.optString("tintFrom"));
                paint.setColor(0xFFFFFFFF);
                paint.setBlendMode(BlendMode.PLUS);
                // Fades from alpha a at the chosen edge to fully transparent at the opposite edge;
                // without tintFrom "top" the colour is strongest at the bottom.
                paint.setShader(new LinearGradient(0, topDown ? 0 : 720, 0, topDown ? 720 : 0, a, a & 0x00FFFFFF, Shader.TileMode.CLAMP));
                c.drawRect(frame, paint);
                paint.setShader(null);
                paint.setBlendMode(null);
            }

            String kind = def.optString("kind");
            String shape = def.optString("shape");
            boolean plus = "lighter".equals(def.optString("blend"));
            paint.setBlendMode(plus ? BlendMode.PLUS : BlendMode.SRC_OVER);
            paint.setStrokeCap(Paint.Cap.ROUND);
            JSONArray colors = def.optJSONArray("colors");
            JSONArray sz = def.optJSONArray("size");
            // n is capped at 600, and a zero or negative n draws no particles; dur is kept at 0.3
            // or more because it divides the age in the phase sum.
            int n = Math.min(600, def.optInt("n", 70));
            float dur = (float) Math.max(0.3, def.optDouble("dur", 4));
            float s0 = sz == null ? 2 : (float) sz.optDouble(0, 2);
            float s1 = sz == null ? 7 : (float) sz.optDouble(1, 7);
            float glow = (float) def.optDouble("glow", 0);
            float trail = (float) def.optDouble("trail", 0);

            // Runs before reseeding: kinds that fill the frame return true and skip particles,
            // while godray returns false so its rays are followed by drifting particles.
            if (fullscreen(c, def, kind, colors, seed, t, strength)) return;
            // Reseeding with the same seed makes every call pick the same start values, so
            // particles move smoothly as t grows; the order of the rng calls below must stay
            // fixed, or every particle changes.
            rng.setSeed(seed);

            for (int i = 0; i < n; i++) {
                float px = rng.nextFloat(), py = rng.nextFloat();
                float ph0 = rng.nextFloat();
                float sp = 0.65f + rng.nextFloat() * 0.8f;
                float age = t * sp;
                float ph = ph0 + age / dur;
                // u is the fractional phase in [0,1); for ph0 0.3, t 2, sp 1 and dur 4, ph is 0.8,
                // u is 0.8 and tw = sin(0.8π) ≈ 0.59, which at strength 100 gives alpha round(0.59
                // * 255) = 150.
                float u = ph - (float) Math.floor(ph);
                float size = s0 + (s1 - s0) * rng.nextFloat();
                // A random colour index is drawn only when colors is non-empty, which shifts the
                // following random values; names that cannot be parsed fall back to white.
                int color = colors != null && colors.length() > 0
                        ? colour(colors.optString(rng.nextInt(colors.length())), 0xFFFFFFFF)
                        : 0xFFFFFFFF;
                float tw = (float) Math.sin(u * Math.PI);

                switch (kind) {
                    case "rise": case "ember": case "spark": case "bubble":
                        py = 1 - u; px = (float) (px + Math.sin(ph * 5 + i) * 0.03f); break;
                    case "fall": case "rain":
                        px = (float) (px + Math.sin(ph * 6 + i) * 0.018f); py = u; break;
                    case "drift": case "float": case "bokeh":
                        px = (px + 0.12f * ph) % 1; py = (float) (py + Math.sin(ph * 4 + i) * 0.04f); break;
                    case "wave":
                        py = (float) (py + Math.sin(u * 7 + i) * 0.1f); px = u; break;
                    case "meteor": case "streak":
                        px = 1 - u; py = (py + u * 0.65f) % 1; break;
                    case "burst": {
                        float mx = (px - 0.5f) * u * 2 + 0.5f, my = (py - 0.5f) * u * 2 + 0.5f;
                        px = mx; py = my; break;
                    }
                    case "swirl": {
                        float ang = ph * 2 + i, rr = px * 0.66f;
                        px = 0.5f + (float) Math.cos(ang) * rr; py = 0.5f + (float) Math.sin(ang) * rr; break;
                    }
                    case "godray":
                        px = (px + age * 0.015f) % 1; py = (py + age * 0.014f) % 1; break;
                    case "glass": {
                        // The particle holds still until u passes a per-particle delay of 0.15 +
                        // 1.2·ph0, then falls with the square of the elapsed time; tw fades in
                        // over the first ninth of the cycle and out near its end.
                        float ltr = Math.max(0, u - (0.15f + ph0 * 1.2f)) * dur / sp;
                        py += ltr * ltr * (0.22f + px * 0.53f) * 0.9f;
                        tw = Math.min(1, u * 9) * (1 - (float) Math.pow(u, 6)); break;
                    }
                    case "flare":
                        px = ((px + u * 1.5f) % 1.5f) - 0.25f; py += (u - 0.5f) * 0.06f; break;
                    case "mist":
                        // Mist raises size to at least 60 and keeps only 17% of the twinkle,
                        // giving large faint patches.
                        px = (px + ph * 0.08f) % 1; size = Math.max(size, 60); tw *= 0.17f; break;
                    case "matrix":
                        // Snaps x to 34 columns so the particles fall in aligned streams.
                        px = (float) Math.floor(px * 34) / 34; py = u; break;
                    default: break;
                }

                float X = px * 1280, Y = py * 720;
                paint.setColor(color);
                paint.setAlpha(Math.min(255, Math.round(tw * 255 * strength / 100f)));
                paint.setStyle(Paint.Style.FILL);
                int baseA = paint.getAlpha();

                if (shape.equals("anamorphic")) {
                    drawFlare(c, X, Y, size, glow, color, baseA);
                    continue;
                }
                if (glow > 0) {
                    // The glow radius is at least 1 and fades from the particle colour to
                    // transparent at 45% of the particle's alpha.
                    float g = Math.max(1f, size + glow * 0.55f);
                    paint.setShader(new RadialGradient(X, Y, g, color, color & 0x00FFFFFF, Shader.TileMode.CLAMP));
                    paint.setAlpha(Math.round(baseA * 0.45f));
                    c.drawCircle(X, Y, g, paint);
                    paint.setShader(null);
                }
                if (trail > 0) {
                    float dx = (kind.equals("meteor") || kind.equals("streak")) ? -5 : 1;
                    float dy = (kind.equals("fall") || kind.equals("rain")) ? 4 : -3;
                    for (int k = 4; k >= 1; k--) {
                        // Copies step back from the head; with trail 1 the farthest copy (k 4) has
                        // 10% of baseA and a radius of 0.52·size, and the nearest (k 1) has 40%
                        // and 0.88·size.
                        paint.setAlpha(Math.round(baseA * trail * (5 - k) / 10f));
                        c.drawCircle(X - dx * k, Y - dy * k, Math.max(1f, size * (1 - k * 0.12f)), paint);
                    }
                }
                paint.setAlpha(baseA);
                if (kind.equals("meteor") || kind.equals("streak") || kind.equals("rain") || shape.equals("line")) {
                    paint.setStrokeWidth(Math.max(1, size * 0.38f));
                    float len = size * (kind.equals("rain") ? 0.35f : 4);
                    c.drawLine(X, Y, X + len, Y - size * 2, paint);
                } else {
                    glyph(c, shape, X, Y, Math.max(0.7f, size));
                }
            }
        } finally {
            // Clears the shader and blend mode the branches leave set, including early returns
            // through fullscreen, so later uses of paint begin from plain fills.
            paint.setShader(null); paint.setBlendMode(null); paint.setStyle(Paint.Style.FILL);
            c.restoreToCount(save);
        }
    }

    private boolean fullscreen(Canvas c, JSONObject def, String kind, JSONArray colors, int seed, float t, int strength) {
        int col = colors == null ? 0xFFFFFFFF : colour(colors.optString(0), 0xFFFFFFFF);
        switch (kind) {
            case "vignette": {
                // Edge alpha grows with strength at 1.45 per point, so strength 100 gives 145,
                // capped at 230; the gradient stays transparent out to 22% of the 920 radius.
                int e = col & 0x00FFFFFF | (Math.min(230, Math.round(strength * 1.45f)) << 24);
                paint.setColor(0xFFFFFFFF);
                paint.setBlendMode(BlendMode.SRC_OVER);
                paint.setShader(new RadialGradient(640, 360, 920,
                        new int[]{e & 0x00FFFFFF, e & 0x00FFFFFF, e},
                        new float[]{0f, 0.22f, 1f}, Shader.TileMode.CLAMP));
                c.drawRect(frame, paint);
                return true;
            }
            case "leak":
                if (colors != null) for (int i = 0; i < colors.length(); i++) {
                    int lc = colour(colors.optString(i), 0xFFFFFFFF);
                    double ang = t * 0.35 + i * 2.1;
                    // Odd-indexed leaks sit just past the right edge and even ones just past the
                    // left, each swaying as t advances.
                    float lx = (float) (((i % 2 == 1 ? 1.05 : -0.05) + Math.sin(ang) * 0.12) * 1280);
                    float ly = (float) ((0.25 + (i * 0.37 % 1) * 0.5 + Math.cos(ang * 0.8) * 0.12) * 720);
                    float rad = (float) ((0.45 + Math.sin(ang * 0.6) * 0.15) * 1280);
                    paint.setColor(0xFFFFFFFF);
                    // White paint with this alpha scales the gradient's own colours; strength 100
                    // gives 87.
                    paint.setAlpha(Math.min(255, Math.round(strength * 0.87f)));
                    paint.setShader(new RadialGradient(lx, ly, rad,
                            lc, lc & 0x00FFFFFF, Shader.TileMode.CLAMP));
                    c.drawCircle(lx, ly, rad, paint);
                }
                return true;
            case "godray": {
                paint.setColor(0xFFFFFFFF);
                paint.setAlpha(Math.min(255, Math.round(strength * 0.66f)));
                // All five bands share one tilt of 0.42 radians; each gradient runs across the
                // band's width, transparent at both ends and solid col in the middle.
                float ca = (float) Math.cos(0.42), sa = (float) Math.sin(0.42);
                for (int i = 0; i < 5; i++) {
                    float w = (float) ((0.07 + (i * 0.37 % 1) * 0.06) * 1280);
                    float off = (float) (((i - 2.5) * 0.17 + Math.sin(t * 0.5 + i) * 0.012) * 1280);
                    // rays are laid out around a point above the top-right of the frame
                    float cx = 921.60004f + off * ca, cy = -108.00001f + off * sa;
                    float dx = w * ca, dy = w * sa;
                    paint.setShader(new LinearGradient(cx - dx, cy - dy, cx + dx, cy + dy,
                            new int[]{col & 0x00FFFFFF, col, col & 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
                    c.drawRect(frame, paint);
                }
                paint.setShader(null);
                return false;
            }
            case "grain":
                // Grain changes 24 times per second of t, because the frame number is floor(t *
                // 24).
                drawGrain(c, def.optString("id"), seed, (int) Math.floor(t * 24), strength);
                return true;
        }
        return false;
    }

    /** Tiling grayscale — block noise, not white snow. */
    private void drawGrain(Canvas c, String gid, int seed, int frame, int strength) {
        // Reseeding from the frame number and seed gives every grain frame its own fixed pattern,
        // so one frame redraws the same noise.
        if (grain == null) grain = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        rng.setSeed(frame * 0x9E3779B9L ^ ((long) seed << 32));
        boolean bands = "ci19".equals(gid), warm = "ci02".equals(gid);
        for (int p = 0; p < grainPixels.length; p++) {
            // Noise is kept to -23..23 around mid-grey 128; in band mode it is halved and even
            // rows add 10 while odd rows subtract 10, giving stripes.
            int v = rng.nextInt(47) - 23;
            if (bands) v = v / 2 + ((p / 64) % 2 == 0 ? 10 : -10);
            v += 128;
            // The warm variant adds 4 to red and subtracts 5 from blue; all values stay between
            // 100 and 156, within channel range.
            grainPixels[p] = Color.rgb(v + (warm ? 4 : 0), v, v - (warm ? 5 : 0));
        }
        grain.setPixels(grainPixels, 0, 64, 0, 0, 64, 64);
        grainPaint.setBlendMode(BlendMode.HARD_LIGHT);
        grainPaint.setFilterBitmap(false);
        grainPaint.setAlpha(Math.min(255, Math.round(strength * 2.55f)));
        // The 64x64 tile is stretched over the design frame (this.frame, since the frame parameter
        // is a number) with filtering off, so each noise cell is a hard-edged 20 x 11.25 block;
        // HARD_LIGHT with values near 128 leaves the picture mostly unchanged.
        c.drawBitmap(grain, null, this.frame, grainPaint);
    }

    private void drawFlare(Canvas c, float x, float y, float size, float glow, int color, int a) {
        // Thickness is clamped to 1.2..3 whatever the size; for size 40 half is 20 and thick is
        // 1.2.
        float half = Math.max(2, size * 0.5f), thick = Math.max(1.2f, Math.min(3f, size * 0.016f));
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(a);
        // A thin horizontal streak that is transparent at both tips, the particle colour near the
        // centre, and white at the exact middle.
        paint.setShader(new LinearGradient(x - half, y, x + half,
                y, new int[]{color & 0x00FFFFFF, color, 0xFFFFFFFF, color, color & 0x00FFFFFF},
                new float[]{0f, 0.45f, 0.5f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        c.drawOval(x - half, y - thick, x + half, y + thick, paint);
        // The radial core grows with the glow setting and fades from white to transparent.
        float core = Math.max(2, half * 0.12f + glow * 0.25f);
        paint.setShader(new RadialGradient(x, y, core, 0xFFFFFFFF, color & 0x00FFFFFF, Shader.TileMode.CLAMP));
        c.drawCircle(x, y, core, paint);
        paint.setShader(null);
    }

    private static int colour(String s, int fallback) {
        // Empty, null and unparseable strings all give the fallback; draw passes 0 for the tint,
        // which turns the tint off.
        if (s == null || s.isEmpty()) return fallback;
        try { return Color.parseColor(s); } catch (IllegalArgumentException e) { return fallback; }
    }

    private void glyph(Canvas c, String shape, float x, float y, float s) {
        switch (shape) {
            case "bubble":
            case "ring": paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1, s * 0.18f)); c.drawCircle(x, y, s, paint); break;
            case "star": case "sparkle": case "snow": case "cross": case "diamond": case "cross6": {
                // Stars have five points, snow and cross6 six, the rest four; the path alternates
                // outer radius s and an inner radius, starting straight up.
                int p = shape.equals("star") ? 5 : shape.equals("snow") || shape.equals("cross6") ? 6 : 4;
                path.reset();
                for (int k = 0; k < p * 2; k++) {
                    double ang = k * Math.PI / p - Math.PI / 2;
                    // The inner radius is 0.68·s for diamonds, giving a fat rhombus, and 0.28·s
                    // for the thin-armed shapes.
                    float rr = k % 2 == 0 ? s : s * (shape.equals("diamond") ? 0.68f : 0.28f);
                    float px = x + (float) Math.cos(ang) * rr, py = y + (float) Math.sin(ang) * rr;
                    if (k == 0) path.moveTo(px, py); else path.lineTo(px, py);
                }
                path.close(); c.drawPath(path, paint); break;
            }
            case "lips": case "heart": {
                // Two mirrored cubic curves run from the bottom point up to a notch at y - 0.4·s
                // and back, making the heart outline.
                path.reset(); path.moveTo(x, y + s);
                path.cubicTo(x - s * 2, y - s * 0.2f, x - s, y - s * 1.7f, x, y - s * 0.4f);
                path.cubicTo(x + s, y - s * 1.7f, x + s * 2, y - s * 0.2f, x, y + s);
                c.drawPath(path, paint); break;
            }
            // Shows 0 or 1 depending on whether the truncated x is even, with text size twice s.
            case "glyph": paint.setTextSize(s * 2f); c.drawText(((int) x & 1) == 0 ? "0" : "1", x - s, y + s, paint); break;
            case "leaf": case "petal": case "drop": case "ember": case "ribbon":
                c.drawOval(x - s * 0.52f, y - s, x + s * 0.52f, y + s, paint); break;
            case "square": c.drawRect(x - s, y - s, x + s, y + s, paint); break;
            // Every shape name not listed, including the empty string, draws a filled circle of
            // radius s.
            default: c.drawCircle(x, y, s, paint);
        }
    }
}
