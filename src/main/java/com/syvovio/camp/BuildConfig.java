package com.syvovio.camp;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
