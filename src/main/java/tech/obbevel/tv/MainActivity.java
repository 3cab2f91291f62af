package tech.obbevel.tv;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

/**
 * Casca nativa: hospeda o WebView e registra os plugins nativos.
 */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Os plugins precisam ser registrados antes de super.onCreate criar o bridge
    registerPlugin(BtPlayerPlugin.class);
    registerPlugin(BtUpdaterPlugin.class);
    registerPlugin(BtAppPlugin.class);
    super.onCreate(savedInstanceState);
    // Permite autoplay sem gesto do usuário
    getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);

    // Voltar consulta o WebView antes de deixar o Android fechar a tela.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        // Without a WebView there is nothing to ask, so back goes straight to the system.
        WebView web = getBridge() == null ? null : getBridge().getWebView();
        if (web == null) {
          fecharPeloSistema(this);
          return;
        }
        // The reply arrives asynchronously. Any reply other than "ok" closes the screen.
        web.evaluateJavascript(Voltar.SCRIPT,
            resposta -> { if (Voltar.deixarSair(resposta)) fecharPeloSistema(this); });
      }
    });
  }

  private void fecharPeloSistema(OnBackPressedCallback callback) {
    // Saída já aprovada no app: entrega ao Android sem repassar a decisão ao WebView.
    callback.setEnabled(false);
    getOnBackPressedDispatcher().onBackPressed();
    callback.setEnabled(true);
  }
}
