package com.zalnelor.sdk;

public final class R {
  private R() {
  }

  public static final class xml {
    public static int pulu_network_security_config = 0x7f140005;

    private xml() {
    }

  }
}
