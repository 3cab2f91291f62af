// Stand-in for the parts of a TV device that Robolectric leaves out: an installed WebView package,
// an ANDROID_ID, the installed app's signer, and trust in the update server's certificate.
package tech.obbevel.tv.aparelho;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

public final class Aparelho {

  private Aparelho() {}

  /** Prepares the device before an activity starts: a WebView package that Capacitor accepts. */
  public static void preparar() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, "7f3a9c2e51b04d86");
  }

  /** The installed app is signed as this APK is, as on a device where it was installed. */
  public static void instaladoComo(File apk) {
    Application app = RuntimeEnvironment.getApplication();
    PackageInfo arquivo = app.getPackageManager()
        .getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
    shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
        .signingInfo = arquivo.signingInfo;
  }

  /** The device trusts this certificate for HTTPS, as one installed in its trust store. */
  public static void confiar(X509Certificate certificado) throws Exception {
    KeyStore confiaveis = KeyStore.getInstance("PKCS12", "SUN");
    confiaveis.load(null, null);
    confiaveis.setCertificateEntry("atualizacao", certificado);
    TrustManagerFactory gerente = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
    gerente.init(confiaveis);
    SSLContext contexto = SSLContext.getInstance("TLS", "SunJSSE");
    contexto.init(null, gerente.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(contexto.getSocketFactory());
  }
}
