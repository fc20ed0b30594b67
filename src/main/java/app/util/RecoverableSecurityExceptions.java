/*
 * Casts to RecoverableSecurityException: null stays null and any other type throws
 * ClassCastException, so callers test SecurityExceptions.isRecoverable first.
 */
package app.util;

import android.app.RecoverableSecurityException;

public final class RecoverableSecurityExceptions {

  private RecoverableSecurityExceptions() {}

  public static RecoverableSecurityException asRecoverable(Object securityException) {
    return (RecoverableSecurityException) securityException;
  }
}
