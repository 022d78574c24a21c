package ro.galsarex.platform.dev;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ride_competition_logo = 0x7f040013;
    private drawable() {}
  }
}
