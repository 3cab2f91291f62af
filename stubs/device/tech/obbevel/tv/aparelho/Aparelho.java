// Stand-in for the parts of a TV device that Robolectric leaves out: an installed WebView package.
package tech.obbevel.tv.aparelho;

import android.content.pm.PackageInfo;

import org.robolectric.shadows.ShadowWebView;

public final class Aparelho {

  private Aparelho() {}

  /** Prepares the device before an activity starts: a WebView package that Capacitor accepts. */
  public static void preparar() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "120.0.6099.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
  }
}
