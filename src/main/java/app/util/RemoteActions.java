/*
 * Returns the RemoteAction a RecoverableSecurityException carries; DocumentUtils launches its
 * action intent to ask the user for access.
 */
package app.util;

import android.app.RecoverableSecurityException;
import android.app.RemoteAction;

public final class RemoteActions {
  private RemoteActions() {}

  public static RemoteAction getRemoteAction(RecoverableSecurityException securityException) {
    return securityException.getUserAction();
  }
}
