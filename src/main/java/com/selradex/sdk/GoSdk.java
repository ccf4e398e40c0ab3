package com.selradex.sdk;

import org.jetbrains.annotations.NotNull;

/** A Go SDK, by the URL of its home directory (the GOROOT). */
public class GoSdk {
  public static final GoSdk NULL = new GoSdk("");

  private final String myHomeUrl;

  public GoSdk(@NotNull String homeUrl) {
    myHomeUrl = homeUrl;
  }

  /** A {@code file://} URL, empty for {@link #NULL}. */
  public @NotNull String getHomeUrl() {
    return myHomeUrl;
  }
}
