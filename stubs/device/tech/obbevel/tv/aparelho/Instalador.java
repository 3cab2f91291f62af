// Stand-in for the system package installer (a Robolectric shadow of PackageInstaller.Session):
// Robolectric's own shadow answers a commit at once with an empty result; here a committed session
// waits, as the system's does, until responder sends the result that the system would send to
// the session's status receiver once the user and the installer are done.
package tech.obbevel.tv.aparelho;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.util.Collections;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class Instalador extends ShadowPackageInstaller.ShadowSession {

  private IntentSender destino;

  @Implementation
  @Override
  protected void commit(IntentSender statusReceiver) {
    destino = statusReceiver;
  }

  /** Answers the last committed session with the status, e.g. PackageInstaller.STATUS_SUCCESS. */
  public static void responder(int status) throws IntentSender.SendIntentException {
    Application app = RuntimeEnvironment.getApplication();
    Map<Integer, PackageInstaller.Session> sessoes = ReflectionHelpers.getField(
        shadowOf(app.getPackageManager().getPackageInstaller()), "sessions");
    int id = Collections.max(sessoes.keySet());
    IntentSender destino = ((Instalador) Shadow.extract(sessoes.get(id))).destino;
    Intent resultado = new Intent()
        .putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
        .putExtra(PackageInstaller.EXTRA_STATUS, status);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      resultado.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
    }
    destino.sendIntent(app, 0, resultado, null, null);
  }
}
