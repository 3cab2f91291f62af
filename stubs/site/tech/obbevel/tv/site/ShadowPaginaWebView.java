// Stand-in for the site's page inside the WebView (a Robolectric shadow): it answers the app's
// question to window.btvVoltar as the page would, and hands every reply and event that the
// bridge sends the page (window.Capacitor.fromNative(...)) to the Pagina stand-in.
package tech.obbevel.tv.site;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.Consumer;

@Implements(WebView.class)
public class ShadowPaginaWebView extends ShadowWebView {

  private static final String DO_BRIDGE = "window.Capacitor.fromNative(";

  /** What the page's window.btvVoltar answers; null when the page has no such function. */
  static String respostaVoltar;
  static Consumer<JSONObject> receptor = m -> {};

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    if (script.contains("window.btvVoltar")) {
      String resposta = respostaVoltar == null ? "sair" : respostaVoltar;
      if (callback != null) callback.onReceiveValue(JSONObject.quote(resposta));
    } else if (script.startsWith(DO_BRIDGE)) {
      try {
        receptor.accept(new JSONObject(script.substring(DO_BRIDGE.length(), script.length() - 1)));
      } catch (Exception e) {
        throw new IllegalStateException("resposta ilegível do bridge: " + script, e);
      }
    }
  }
}
