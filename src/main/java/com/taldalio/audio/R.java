package com.taldalio.audio;

public final class R {
  private R() {}
}
