package co.ralvovan.topstatus;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
