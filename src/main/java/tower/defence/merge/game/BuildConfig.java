package tower.defence.merge.game;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tower.defence.merge.game";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.3.0.0";
    public static final int VERSION_CODE = 599;
}
