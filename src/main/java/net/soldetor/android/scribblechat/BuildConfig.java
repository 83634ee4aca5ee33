package net.soldetor.android.scribblechat;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
    public final static String APPLICATION_ID = "net.soldetor.android.scribblechat";
    public final static String BUILD_TYPE = "debug";
    public final static String VERSION_NAME = "new";
    public final static int VERSION_CODE = 2;
}
