/*
 * Renders slideshow video frames through an EGL window surface with OpenGL ES 3. Each photo is
 * decoded at reduced size and cached, optionally given a face-centred zoom and an overlay effect,
 * then drawn onto one of two CPU bitmaps that are uploaded into two matching textures. A
 * per-transition fragment shader mixes texture unit 0 (current photo) and unit 1 (next photo) by a
 * progress value, and the frame is swapped to the encoder or output surface. All GL calls depend
 * on the context made current in the constructor, so render and close must run on that same
 * thread.
 */
package kr.mirivik.facephoto;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.view.Surface;

import com.google.mlkit.vision.face.FaceContour;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class MovieFrames implements AutoCloseable { // 필요한 사진을 디코딩·측정한 뒤 EGL 2개 텍스처를 섞어 출력
    // 전환 GLSL 본문 앞뒤에 붙이는 프래그먼트 셰이더 코드
    static final String HEAD = "#version 300 es\nprecision highp float;precision highp int;\n#define texture2D texture\n"
            + "in vec2 coords;out vec4 frameColor;uniform sampler2D imageA,imageB;uniform float progress;"
            + "const float ratio=16./9.;vec4 getFromColor(vec2 p){return texture(imageA,vec2(p.x,1.-p.y));}"
            + "vec4 getToColor(vec2 p){return texture(imageB,vec2(p.x,1.-p.y));}\n";
    /**
     * HEAD samples both textures with y flipped, so bitmap row 0 appears at the top. TAIL fixes
     * the ends: progress at or below 0 returns image A, at or above 1 returns image B, and only
     * values in between call the asset's transition().
     */
    static final String TAIL = "\nvoid main(){frameColor=progress<=0.?getFromColor(coords):"
            + "progress>=1.?getToColor(coords):transition(coords);}";
    /**
     * One triangle covers the screen with no vertex buffer: gl_VertexID 0, 1, 2 give p = (0,0),
     * (2,0), (0,2) and clip positions (-1,-1), (3,-1), (-1,3), so coords run 0..1 across the
     * visible area.
     */
    private static final String VERT = "#version 300 es\nout vec2 coords;void main(){vec2 p=vec2((gl_VertexID<<1)&2,"
            + "gl_VertexID&2);coords=p;gl_Position=vec4(p*2.-1.,0.,1.);}";
    private static EGLDisplay sharedDisplay = EGL14.EGL_NO_DISPLAY; // 여러 인스턴스가 한 디스플레이를 함께 쓴다
    /**
     * Reference count of open instances on sharedDisplay, changed only inside the synchronized
     * acquire/release pair.
     */
    private static int displayUsers;

    private static final class Photo { // 디코딩한 원본과 얼굴 중심 위치
        Bitmap bitmap;
        /**
         * Face centre as a fraction of the bitmap's width and height; 0.5, 0.5 is used when no
         * face was found.
         */
        float x = .5f, y = .5f;
        /**
         * Set after the first measurement attempt, even a failed one, so detection is never
         * retried for a cached photo.
         */
        boolean measured;
    }

    private final Context app;
    private final EGLDisplay display;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private final int width, height;
    /**
     * Index 0 holds the current photo and index 1 the incoming one; each texture is sized width x
     * height to match its plate.
     */
    private final int[] textures = new int[2];
    private final Bitmap[] plates = new Bitmap[2];
    /**
     * URI whose unanimated image is already in that unit's texture, or null when the texture must
     * be redrawn.
     */
    private final String[] unchanged = new String[2];
    private final HashMap<String, Integer> programs = new HashMap<>();
    /**
     * Access-ordered map: get() moves an entry to the end, so iteration starts at the least
     * recently used photo.
     */
    private final LinkedHashMap<String, Photo> photos = new LinkedHashMap<>(4, .75f, true); // 장면 교차 처리의 LRU 캐시
    private final HashMap<String, JSONObject> presets = new HashMap<>();
    private final MovieEffects effects = new MovieEffects();
    private final Paint filter = new Paint(Paint.FILTER_BITMAP_FLAG);
    private PortraitEngine detector;
    private boolean released;

    MovieFrames(Context context, Surface videoSurface, int width, int height, boolean recordable)
            throws Exception {
        this.app = context.getApplicationContext();
        this.width = width;
        this.height = height;
        display = acquireDisplay();
        try {
            int[] configCount = new int[1];
            // When recordable is false, EGL_NONE ends the list early and the trailing 1 is
            // ignored.
            int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT, recordable
                    ? EGLExt.EGL_RECORDABLE_ANDROID : EGL14.EGL_NONE, 1, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, configCount, 0)
                    || configCount[0] == 0) throw new IOException("영상용 OpenGL 구성을 열 수 없습니다.");
            this.context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
            surface = EGL14.eglCreateWindowSurface(display, configs[0], videoSurface,
                    new int[]{EGL14.EGL_NONE}, 0);
            if (!EGL14.eglMakeCurrent(display, surface, surface, this.context))
                throw new IOException("영상 출력면 연결 실패");
            JSONArray effectsCatalog = new JSONObject(MoviePlan.text(
                    app.getAssets().open("movie/fx-presets.json"))).getJSONArray("presets");
            for (int i = 0; i < effectsCatalog.length(); i++) { // 효과 정의를 id별로 모아 둔다
                JSONObject effect = effectsCatalog.getJSONObject(i);
                presets.put(effect.getString("id"), effect);
            }
            // Both textures are allocated once from the blank plates, so later texSubImage2D calls
            // only replace pixels of the same size.
            GLES30.glGenTextures(2, textures, 0); // 두 번만 만들고 매 프레임 이미지만 교체한다
            for (int i = 0; i < 2; i++) {
                plates[i] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[i]);
                GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
                GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
                GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
                GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
                GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, plates[i], 0);
            }
        } catch (Exception | OutOfMemoryError error) {
            // close() tolerates partly built state, because every handle starts as a NO_ value or
            // null.
            close();
            throw error;
        }
    }

    /**
     * The first caller initializes the default display and the last releaseDisplay terminates it;
     * a failed initialize leaves the count unchanged.
     */
    private static synchronized EGLDisplay acquireDisplay() throws IOException {
        if (displayUsers == 0) {
            EGLDisplay value = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (value == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(value, version, 0, version, 1))
                throw new IOException("EGL 초기화 실패");
            sharedDisplay = value;
        }
        displayUsers++;
        return sharedDisplay;
    }

    private static synchronized void releaseDisplay() {
        if (--displayUsers == 0) {
            EGL14.eglTerminate(sharedDisplay);
            sharedDisplay = EGL14.EGL_NO_DISPLAY;
        }
    }

    private int shader(int type, String source) throws IOException {
        int id = GLES30.glCreateShader(type);
        GLES30.glShaderSource(id, source);
        GLES30.glCompileShader(id);
        int[] result = new int[1];
        GLES30.glGetShaderiv(id, GLES30.GL_COMPILE_STATUS, result, 0);
        if (result[0] == 0) {
            String error = GLES30.glGetShaderInfoLog(id);
            GLES30.glDeleteShader(id);
            throw new IOException("영상 효과 오류 · " + error);
        }
        return id;
    }

    /**
     * Programs are cached by transition name, and each is compiled from
     * movie/transitions/<name>.glsl wrapped in HEAD and TAIL.
     */
    private int program(String name) throws Exception {
        Integer found = programs.get(name);
        if (found != null) return found; // 전환별 큰 셰이더 컴파일을 반복하지 않음
        // Only letters and digits are allowed, so the name cannot leave the transitions asset
        // folder.
        if (!name.matches("[A-Za-z0-9]+")) throw new IOException("알 수 없는 전환 " + name);
        String body = MoviePlan.text(app.getAssets().open("movie/transitions/" + name + ".glsl"));
        int vertex = shader(GLES30.GL_VERTEX_SHADER, VERT);
        int fragment = 0, program = 0;
        try {
            fragment = shader(GLES30.GL_FRAGMENT_SHADER, HEAD + body + TAIL);
            program = GLES30.glCreateProgram();
            GLES30.glAttachShader(program, vertex);
            GLES30.glAttachShader(program, fragment);
            GLES30.glLinkProgram(program);
            int[] result = new int[1];
            GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, result, 0);
            if (result[0] == 0) throw new IOException(GLES30.glGetProgramInfoLog(program));
            programs.put(name, program);
        } finally {
            // A linked program keeps its attached shaders, so they can be deleted here; a program
            // not stored in programs (link failure) is deleted too.
            GLES30.glDeleteShader(vertex);
            if (fragment != 0) GLES30.glDeleteShader(fragment);
            if (program != 0 && !programs.containsValue(program)) GLES30.glDeleteProgram(program);
        }
        return program;
    }

    private Photo image(MoviePlan.Shot shot, boolean measure) throws Exception {
        String key = shot.uri.toString();
        Photo cached = photos.get(key);
        if (cached == null) {
            // 렌더 크기의 1.3배 안으로 줄여 디코딩한다
            ImageDecoder.Source source = ImageDecoder.createSource(app.getContentResolver(), shot.uri);
            cached = new Photo();
            cached.bitmap = ImageDecoder.decodeBitmap(source, (decoder, information, ignored) -> {
                int originalWidth = information.getSize().getWidth(), originalHeight = information.getSize().getHeight();
                // The scale never exceeds 1, so images are only shrunk. Example for 1920x1080
                // output: a 4000x3000 photo gives min(0.624, 0.468) = 0.468, and it decodes at
                // 1872x1404.
                float scale = Math.min(1f, Math.min(width * 1.3f / originalWidth, height * 1.3f / originalHeight));
                decoder.setTargetSize(Math.max(1, Math.round(originalWidth * scale)),
                        Math.max(1, Math.round(originalHeight * scale)));
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE); // 소프트웨어 메모리 비트맵으로 디코딩
                decoder.setTargetColorSpace(ColorSpace.get(ColorSpace.Named.SRGB));
            });
            // With three photos cached, the least recently used one is recycled before the new one
            // is added. This is enough for the current and next shot of a transition.
            if (photos.size() >= 3) {
                Iterator<Photo> oldest = photos.values().iterator();
                oldest.next().bitmap.recycle();
                oldest.remove();
            }
            photos.put(key, cached);
        }
        if (measure && !cached.measured) {
            ScanCache saved = ScanCache.forSource(app, shot.uri);
            // A stored scan from ScanCache is used if present; otherwise the detector runs on a
            // copy read at 1600 and then recycled.
            PortraitEngine.Scan scan = saved == null ? null : saved.read();
            if (scan == null) { // 장면 교차가 연달아 와도 얼굴 찾기를 한 번만 수행
                if (detector == null) detector = new PortraitEngine();
                Bitmap input = BatchExport.read(app, shot.uri, 1600);
                try {
                    scan = detector.refine(detector.scan(input),
                            ImageDecoder.createSource(app.getContentResolver(), shot.uri));
                    scan.measureLight(input);
                } finally {
                    input.recycle();
                }
            }
            RectF crop = new RectF();
            if (scan.valid()) scan.path(FaceContour.FACE).computeBounds(crop, true);
            else if (scan.count == 1 && scan.detectedBox != null) crop.set(scan.detectedBox);
            if (!crop.isEmpty()) {
                // The crop centre is divided by the scan's own dimensions, so the fraction applies
                // to the smaller decoded bitmap as well.
                cached.x = crop.centerX() / scan.w;
                cached.y = crop.centerY() / scan.h;
            }
            cached.measured = true;
        }
        return cached;
    }

    private void plate(int unit, MoviePlan plan, int photoIndex, int framePosition)
            throws Exception {
        MoviePlan.Shot shot = plan.shots.get(photoIndex);
        // Zoom is on unless shot.zoom is "없음", or plan.faceZoom is "끔" while shot.zoom is "자동".
        boolean zoom = !"없음".equals(shot.zoom) && !("끔".equals(plan.faceZoom)
                && "자동".equals(shot.zoom));
        boolean effect = zoom || !shot.effect.isEmpty();
        String key = shot.uri.toString();
        // An unchanged static image can skip the canvas redraw and the upload; unit 1 keeps its
        // last image across frames for this reason.
        if (!effect && key.equals(unchanged[unit])) return; // 정지 구간은 들어온 텍스처를 그대로 쓴다
        Photo photo = image(shot, zoom);
        Bitmap source = photo.bitmap;
        Canvas canvas = new Canvas(plates[unit]);
        canvas.drawColor(0xff121210); // 배경색
        // The photo is fitted inside the frame. Example: 1872x1404 in 1920x1080 gives scale 0.769,
        // drawn 1440x1080 at left 240, top 0.
        float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
        float drawWidth = source.getWidth() * scale, drawHeight = source.getHeight() * scale;
        float left = (width - drawWidth) / 2f, top = (height - drawHeight) / 2f;
        canvas.save();
        if (zoom) {
            // Progress is the fraction of the shot's visible time elapsed, clamped to 0..1.
            float progress = Math.min(1f, Math.max(0f, (float) framePosition
                    / plan.visibleLength(photoIndex)));
            if ("줌아웃".equals(shot.zoom) || ("자동".equals(shot.zoom)
                    && photoIndex % 2 == 1)) progress = 1f - progress;
            float maximumZoom = "세게".equals(plan.faceZoom) ? .22f
                    : "약하게".equals(plan.faceZoom) ? .06f : .12f;
            // Example: the default 0.12 at half progress gives factor 1.06.
            float factor = 1f + maximumZoom * progress;
            // The pivot is the face point on the canvas, so the face stays in place while the rest
            // of the image grows around it.
            canvas.scale(factor, factor, left + photo.x * drawWidth, top + photo.y * drawHeight);
        }
        canvas.drawBitmap(source, null, new RectF(left, top, left + drawWidth, top + drawHeight), filter);
        canvas.restore();
        // The effect draws over the zoomed photo, with time in seconds from the shot's visible
        // start.
        effects.draw(canvas, presets.get(shot.effect), shot.seed, framePosition / 1000f, shot.strength);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + unit);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[unit]);
        GLUtils.texSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, plates[unit]);
        // Null forces a redraw next frame, because zoom and effects change with time.
        unchanged[unit] = effect ? null : key;
    }

    /**
     * encoderTimeNs below zero skips the presentation timestamp; otherwise it is set before the
     * swap that submits the frame.
     */
    void render(MoviePlan plan, int timeMs, long encoderTimeNs) throws Exception {
        int photoIndex = plan.index(timeMs);
        int local = timeMs - plan.start(photoIndex);
        MoviePlan.Shot shot = plan.shots.get(photoIndex);
        // 전환은 현재 사진의 hold 이후 fade 동안 진행한다.
        float progress = photoIndex + 1 < plan.shots.size() && local >= shot.hold && shot.fade > 0
                ? Math.min(1f, (local - shot.hold) / (float) shot.fade) : 0f;
        // Unit 1 is refreshed only during a transition; at progress 0 the shader never samples it.
        plate(0, plan, photoIndex, timeMs - plan.visibleStart(photoIndex));
        if (progress > 0f) plate(1, plan, photoIndex + 1, timeMs - plan.visibleStart(photoIndex + 1));
        // 전환 중이 아니면 Dissolve 프로그램으로 첫 장면만 그린다.
        int selectedProgram = program(progress > 0f ? shot.transition : "Dissolve");
        GLES30.glUseProgram(selectedProgram);
        GLES30.glViewport(0, 0, width, height);
        // Both units are rebound here because plate() leaves whichever unit it uploaded last as
        // the active one.
        for (int unit = 0; unit < 2; unit++) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + unit);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[unit]);
            GLES30.glUniform1i(GLES30.glGetUniformLocation(selectedProgram,
                    unit == 0 ? "imageA" : "imageB"), unit);
        }
        GLES30.glUniform1f(GLES30.glGetUniformLocation(selectedProgram, "progress"), progress);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3);
        if (encoderTimeNs >= 0 && !EGLExt.eglPresentationTimeANDROID(display, surface, encoderTimeNs))
            throw new IOException("영상 시간 기록 실패");
        if (!EGL14.eglSwapBuffers(display, surface)) throw new IOException("영상 프레임 제출 실패");
    }

    @Override
    public void close() {
        // The released flag makes repeated calls, such as the constructor's failure path followed
        // by try-with-resources, do nothing.
        if (released) return;
        released = true;
        if (detector != null) detector.close();
        for (Photo photo : photos.values()) photo.bitmap.recycle();
        photos.clear();
        for (Bitmap plate : plates) if (plate != null) plate.recycle();
        if (display != EGL14.EGL_NO_DISPLAY) {
            // GL objects are deleted only when this context is current on the calling thread,
            // since GL calls act on the current context.
            if (context != EGL14.EGL_NO_CONTEXT && EGL14.eglGetCurrentContext().equals(context)) {
                for (int id : programs.values()) GLES30.glDeleteProgram(id);
                GLES30.glDeleteTextures(2, textures, 0);
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            }
            if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface);
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
            // The display is terminated only when the last instance releases it; eglReleaseThread
            // then clears this thread's EGL state.
            releaseDisplay();
            EGL14.eglReleaseThread();
        }
    }
}
