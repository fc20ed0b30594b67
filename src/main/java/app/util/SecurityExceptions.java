/*
 * Accepts any object so callers can pass an exception or its cause, and null gives false.
 */
package app.util;

import android.app.RecoverableSecurityException;

/**
 * 判断异常是否为可恢复的安全异常
 */
public final class SecurityExceptions {
  private SecurityExceptions() {}

  public static boolean isRecoverable(Object securityException) {
    return securityException instanceof RecoverableSecurityException;
  }
}
