package cn.fenretor.ifans;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
