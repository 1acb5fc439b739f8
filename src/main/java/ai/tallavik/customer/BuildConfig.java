package ai.tallavik.customer;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ai.tallavik.customer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "16";
  public static final String PORTAL_ORIGIN = "https://portal.example";
}
