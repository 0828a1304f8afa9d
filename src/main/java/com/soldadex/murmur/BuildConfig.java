package com.soldadex.murmur;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
