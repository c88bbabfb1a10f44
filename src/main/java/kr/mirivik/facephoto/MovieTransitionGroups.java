/*
 * Assigns every known transition id to a display family, building one static map when the class is
 * first loaded. forKeys() then labels any collection of ids with its family, without depending on
 * translated transition names.
 */
package kr.mirivik.facephoto;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** Transition families keyed by transition id, independent of translated labels. */
final class MovieTransitionGroups {
  /**
   * Maps transition id to family name; it is filled only during class initialization and read
   * afterwards.
   */
  private static final Map<String, String> GROUPS = new HashMap<>();
  static {
    group("페이드·블러", "Dissolve", "CrossBlur", "FadeBlack", "FadeWhite", "ColorPhase",
        "ColorDist", "FadeColor", "FadeGray", "HsvFade", "LinearBlur", "MulBlend", "Defocus");
    group("밀기·와이프", "Push", "Shutter", "Blinds", "HBands", "DiagWipe", "Split", "Wind",
        "Bounce", "DirEase", "DirPush", "DirScaled", "DirWipe", "HClose", "HOpen", "LeftRight",
        "SlideBox", "TopBottom", "VClose", "VOpen", "WipeDown", "WipeLeft", "WipeRight",
        "WipeUp", "SlideX", "ZoomLWipe", "ZoomRWipe");
    group("줌·회전", "Zoom", "Exchange", "Spin", "CrossZoom", "DreamyZoom", "Rolls0",
        "RotVanish", "RotZoomFade", "ScaleIn", "SimpleZoomIn", "SimpleZoomOut2",
        "TangentBlur", "ZoomCircles", "ZoomInOut");
    group("입체·접기", "Cube", "Doorway", "Flip", "BookFlip", "GridFlip", "FoldSlide",
        "Stereo", "SwapCards");
    group("도형·패턴", "Heart", "Pinwheel", "PolkaDots", "Angular", "BowTieH", "BowTieV",
        "BoxIn", "Leaf", "Chess", "CircleBg", "CircleCrop", "CircleOpen", "Crosshatch",
        "Fragments", "HexTile", "PuzzlePush", "RadialSweep", "RandSquares", "RectBg",
        "RectCrop", "RotTile", "SquaresWire", "StarWipe");
    group("물결·왜곡", "WaterDrop", "Kaleido", "Ripple", "Swirl", "Dreamy", "Morph",
        "Parametric", "Crosswarp", "DirWarp", "FlyEye", "PowerKaleido", "SqueezeV",
        "Butterfly", "CoordWarp", "DispNoise", "TilesWave");
    group("빛·필름", "LightLeak", "FilmBurn", "BurnWarm", "NoiseBurn", "MeltBurn", "EdgeLine",
        "LumaWipe", "LumiMelt", "OverExpo", "BurnOutWave");
    group("픽셀·글리치", "Glitch", "Pixelate", "BlockDissolve", "DoomBars", "GlitchDisp",
        "GlitchMem", "MosaicJump", "MosaicZoom", "PerlinWipe", "NoiseBlink",
        "StaticFade", "StaticWipe", "AdvMosaic", "TvStatic");
  }

  /**
   * Throws if an id is listed in two families, which makes class initialization fail instead of
   * silently keeping the later family.
   */
  private static void group(String name, String... modes) {
    for (String mode : modes) {
      if (GROUPS.put(mode, name) != null) {
        throw new IllegalStateException("중복된 전환 효과 " + mode);
      }
    }
  }

  static Map<String, String> forKeys(Collection<String> keys) {
    Map<String, String> out = new LinkedHashMap<>();
    // Keeps the caller's order; ids missing from every family get "기타". Repeated keys keep their
    // first position.
    for (String key : keys) out.put(key, GROUPS.getOrDefault(key, "기타"));
    return out;
  }
}
