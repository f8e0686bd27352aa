package kr.co.sysavan.ssweblog;

public final class R {
  private R() {
  }
}
