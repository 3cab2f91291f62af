// Stand-in (Robolectric shadow) for the device's ServiceWorkerController, which Robolectric lacks:
// getInstance hands out one controller that keeps the client Capacitor gives it.
package tech.obbevel.tv.aparelho;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  private static final Controlador CONTROLADOR = new Controlador();

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return CONTROLADOR;
  }

  static final class Controlador extends ServiceWorkerController {
    ServiceWorkerClient cliente;

    @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }

    @Override public void setServiceWorkerClient(ServiceWorkerClient client) { cliente = client; }
  }
}
