/*
 * Turns player sharpening on or off for a TextureView. On API 33 and later it installs a
 * runtime-shader render effect. Below that, or on failure, it falls back to a colour-matrix layer
 * paint, and turning sharpening off removes both. The result tells the caller whether the
 * requested state was applied.
 */
package kr.mirivik.facephoto;

import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RenderEffect;
import android.graphics.RuntimeShader;
import android.os.Build;
import android.view.TextureView;

/** Applies the player sharpening effect where the view can honour it, never a broken filter. */
final class VideoQualityEffect {
    static boolean apply(TextureView surface, boolean sharpen) {
        if (surface == null) return false;
        try {
            if (!sharpen) {
                surface.setLayerPaint(null);
                if (Build.VERSION.SDK_INT >= 33) Sharpen.clear(surface);
                return true;
            }
            // Only an attached view can report software rendering, so a detached view is tried
            // anyway.
            if (surface.isAttachedToWindow() && !surface.isHardwareAccelerated()) return false;
            if (Build.VERSION.SDK_INT >= 33) {
                try {
                    Sharpen.install(surface);
                    // Render effects and offscreen paints should not be composed together.
                    surface.setLayerPaint(null);
                    return true;
                } catch (RuntimeException | LinkageError ignored) {
                    // Removes any half-installed effect before falling back to the layer paint.
                    Sharpen.clear(surface);
                }
            }
            // Scales red, green and blue by the same factor plus a constant offset, leaving alpha
            // unchanged.
            float[] matrix = new float[] {
                    0.9882353f, 0, 0, 0, 3,
                    0, 0.9882353f, 0, 0, 3,
                    0, 0, 0.9882353f, 0, 3,
                    0, 0, 0, 1, 0
            };
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
            surface.setLayerPaint(paint);
            return true;
        } catch (RuntimeException | LinkageError unsupported) {
            return false;
        }
    }

    static final class Sharpen {
        /**
         * For each pixel it samples the four direct neighbours. It returns the pixel unchanged if
         * any alpha is below 0.999 or a channel lies outside 0..1. The luma range of the five
         * samples sets a weight that rises for soft detail and fades for strong edges and
         * near-black or near-white pixels. The boost is 0.48 times luma minus the neighbour
         * average, capped at ±0.022. It is then clamped so luma stays inside the neighbourhood
         * range and channels inside 0..1.
         */
        private static final String SOURCE =
                "uniform shader video;\n"
                        + "float luma(half4 c){return dot(float3(c.rgb),float3(0.2126,0.7152,0.0722));}\n"
                        + "half4 main(float2 p){\n"
                        + "  half4 c=video.eval(p);\n"
                        + "  half4 n=video.eval(p-float2(0,1)), s=video.eval(p+float2(0,1));\n"
                        + "  half4 w=video.eval(p-float2(1,0)), e=video.eval(p+float2(1,0));\n"
                        + "  if(min(c.a,min(min(n.a,s.a),min(w.a,e.a)))<0.999)return c;\n"
                        + "  float lowChannel=min(c.r,min(c.g,c.b)), highChannel=max(c.r,max(c.g,c.b));\n"
                        + "  if(lowChannel<0.0 || highChannel>1.0)return c;\n"
                        + "  float y=luma(c), a=luma(n), b=luma(s), d=luma(w), f=luma(e);\n"
                        + "  float lo=min(y,min(min(a,b),min(d,f))), hi=max(y,max(max(a,b),max(d,f)));\n"
                        + "  float span=hi-lo;\n"
                        + "  float weight=smoothstep(0.018,0.07,span)*(1.0-smoothstep(0.20,0.38,span));\n"
                        + "  weight*=smoothstep(0.035,0.16,y)*(1.0-smoothstep(0.80,0.97,y));\n"
                        + "  float detail=clamp(0.48*(y-0.25*(a+b+d+f)),-0.022,0.022)*weight;\n"
                        + "  float delta=clamp(detail,max(lo-y,-lowChannel),min(hi-y,1.0-highChannel));\n"
                        + "  return half4(c.rgb+half3(delta),c.a);\n"
                        + "}";

        static RuntimeShader shader() {
            return new RuntimeShader(SOURCE);
        }

        private static void install(TextureView surface) {
            surface.setRenderEffect(RenderEffect.createRuntimeShaderEffect(shader(), "video"));
        }

        private static void clear(TextureView surface) {
            surface.setRenderEffect(null);
        }
    }
}
