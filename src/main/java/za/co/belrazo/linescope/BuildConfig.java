package za.co.belrazo.linescope;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "za.co.belrazo.linescope.beta";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 353;
  public static final String VERSION_NAME = "0.3.5-rc3-private";
  public static final String ENTITLEMENT_URL = "https://accounts.example";
  public static final String PROBE_URL = "https://probe.example";
  public static final String RELEASE_CHANNEL = "BETA";
}
