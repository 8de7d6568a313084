package studio.valroto.senses;

public final class BuildConfig {
    public static final String APPLICATION_ID = "studio.valroto.senses";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 286;
    public static final String VERSION_NAME = "0.286";
    public static final String SPEECH_ORIGIN = "https://speech.example";
}
