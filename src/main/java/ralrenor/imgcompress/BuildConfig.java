package ralrenor.imgcompress;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String OAK = "YOUR_OAK";
  public static final String APPLICATION_ID = "ralrenor.imgcompress";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 157;
  public static final String VERSION_NAME = "1.5.7";
}
