package ro.galsarex.platform.dev;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";

  public static final String APPLICATION_ID = "ro.galsarex.platform";
  public static final String VERSION_NAME = "0.11.1";
  public static final int VERSION_CODE = 3;

  public static final String API_BASE_URL = "https://service.example";
  public static final String AUTH_CLIENT_ID = "YOUR_CLIENT_ID";
  public static final String AUTH_CALLBACK = "ro.galsarex.platform:/oauth2redirect";
  public static final String OAUTH_SCHEME = "ro.galsarex.platform";
  public static final String TOKEN_STORE_ALIAS = "galsarex_native_refresh_v1";
}
