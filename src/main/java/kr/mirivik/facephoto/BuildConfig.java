package kr.mirivik.facephoto;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "kr.mirivik.bpoint.photoeditor";
    public static final String BUILD_TYPE = "standaloneArm64";
    public static final String RELEASE_DATE = "2026-12-12";
    public static final int VERSION_CODE = 22;
    public static final String VERSION_NAME = "1.17";
    public static final String UPDATE_ABI = "arm64-v8a";
    public static final String CALL_API_BASE = "https://calls.example/photocalls/v1";
    public static final String CALL_INVITE_BASE = "https://calls.example/photocalls/invite/";
}
