package com.talrilin.catzybubblegooglefree;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
