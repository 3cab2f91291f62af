/*
 * Receives PackageInstaller session status broadcasts and reports each outcome through
 * BtUpdaterPlugin.notificarInstalacao, then deletes the downloaded APK from the cache directory. A
 * pending-user-action status instead opens the system confirmation screen and returns early,
 * leaving the APK in place for the install still in progress.
 */
package tech.obbevel.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import java.io.File;

/**
 * Acompanha o resultado da instalação do pacote de atualização.
 */
public class InstallStatusReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing status extra defaults to STATUS_FAILURE, which reaches the default branch as a
    // generic error.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);

    switch (status) {
      case PackageInstaller.STATUS_PENDING_USER_ACTION:
        // Abre o prompt nativo de instalação
        Intent i = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
            : intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // Without an embedded intent nothing is reported; the receiver just waits for a later
        // status.
        if (i != null) {
          // Starting an activity from a receiver context requires a new task.
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try {
            context.startActivity(i);
          } catch (Exception e) {
            BtUpdaterPlugin.notificarInstalacao(
                "erro", "Não foi possível abrir a tela de instalação");
          }
        }
        // Returning instead of breaking keeps the APK, since the session has not finished.
        return;
      case PackageInstaller.STATUS_SUCCESS:
        BtUpdaterPlugin.notificarInstalacao("sucesso", null);
        break;
      case PackageInstaller.STATUS_FAILURE_ABORTED:
        BtUpdaterPlugin.notificarInstalacao("cancelado", null);
        break;
      case PackageInstaller.STATUS_FAILURE_STORAGE:
        BtUpdaterPlugin.notificarInstalacao("erro", "Sem espaço no aparelho");
        break;
      case PackageInstaller.STATUS_FAILURE_CONFLICT:
      case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
        BtUpdaterPlugin.notificarInstalacao(
            "erro", "Assinatura diferente ou versão incompatível");
        break;
      default:
        BtUpdaterPlugin.notificarInstalacao("erro", "A instalação falhou");
    }

    // Remove o APK baixado quando a sessão termina
    new File(context.getCacheDir(), BtUpdaterPlugin.APK_NAME).delete();
  }
}
