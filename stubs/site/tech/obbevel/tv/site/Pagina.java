// Stand-in for the site: the page's JavaScript side of Capacitor's bridge. It starts MainActivity
// on the stand-in device, sends the page's calls through the bridge ("androidBridge"), and records
// every reply and event the page receives, each toast shown, and which screen is on top. Where the
// system's part is missing under Robolectric (starting PlayerActivity for its result, handing the
// result back to MainActivity, stopping the screen beneath), it does it as Android does.
package tech.obbevel.tv.site;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.Toast;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import tech.obbevel.tv.MainActivity;
import tech.obbevel.tv.PlayerActivity;
import tech.obbevel.tv.aparelho.Aparelho;
import tech.obbevel.tv.aparelho.Instalador;

public final class Pagina {

  /** The events the page listens to, as plugin and event name. */
  private static final String[][] EVENTOS = {
      {"BtPlayer", "progresso"}, {"BtPlayer", "prazoVencido"},
      {"BtUpdater", "progresso"}, {"BtUpdater", "instalacao"}};
  private static final long PASSO_MS = 50;

  public final List<String> linhas = new ArrayList<>();
  public final ActivityController<MainActivity> principal;
  private final Consumer<String> eco;
  private final Map<String, String> chamadas = new HashMap<>();
  private final Map<String, String> ouvintes = new HashMap<>();
  private ActivityController<PlayerActivity> player;
  private Intent pedidoPlayer;
  private String tela = "";
  private int proximoId;
  private int toasts;

  public Pagina(Consumer<String> eco) {
    this.eco = eco;
    Aparelho.preparar();
    ShadowPaginaWebView.respostaVoltar = null;
    ShadowPaginaWebView.receptor = this::doBridge;
    principal = Robolectric.buildActivity(MainActivity.class).setup();
    for (String[] evento : EVENTOS) {
      ouvintes.put(enviar(evento[0], "addListener", "{\"eventName\":\"" + evento[1] + "\"}"),
          evento[0] + "." + evento[1]);
    }
    assentar();
  }

  /**
   * One line of a calls file: a call, voltar TEXT, back, key NAME, wait N, or instalador STATUS
   * (what the system installer answers for the last session: sucesso, cancelado or pendente).
   */
  public void executar(String linha) throws Exception {
    String[] partes = linha.trim().split("\\s+", 2);
    String resto = partes.length > 1 ? partes[1] : "";
    switch (partes[0]) {
      case "voltar": ShadowPaginaWebView.respostaVoltar = resto.isEmpty() ? null : resto; break;
      case "back": tecla(KeyEvent.KEYCODE_BACK); break;
      case "key": tecla(KeyEvent.keyCodeFromString("KEYCODE_" + resto)); break;
      case "wait": esperar(Double.parseDouble(resto)); break;
      case "instalador":
        Instalador.responder(resto.equals("sucesso") ? PackageInstaller.STATUS_SUCCESS
            : resto.equals("cancelado") ? PackageInstaller.STATUS_FAILURE_ABORTED
            : PackageInstaller.STATUS_PENDING_USER_ACTION);
        assentar();
        break;
      default:
        JSONObject chamada = new JSONObject(linha);
        chamar(chamada.getString("pluginId"), chamada.getString("methodName"),
            chamada.optJSONObject("options"));
    }
  }

  /** The page calls a plugin method; its reply is recorded when it arrives. */
  public void chamar(String plugin, String metodo, JSONObject opcoes) {
    chamarJuntas(plugin, metodo, opcoes);
  }

  /** The page calls a plugin method once for each options, all in one go, as one script would. */
  public void chamarJuntas(String plugin, String metodo, JSONObject... opcoes) {
    for (JSONObject uma : opcoes) {
      chamadas.put(enviar(plugin, metodo, uma == null ? "{}" : uma.toString()), plugin + "." + metodo);
    }
    assentar();
  }

  /** A key pressed on the remote, down then up, on the screen on top. */
  public void tecla(int codigo) {
    Activity topo = topo();
    if (topo == null) return;
    long agora = SystemClock.uptimeMillis();
    topo.dispatchKeyEvent(new KeyEvent(agora, agora, KeyEvent.ACTION_DOWN, codigo, 0));
    topo.dispatchKeyEvent(new KeyEvent(agora, agora, KeyEvent.ACTION_UP, codigo, 0));
    assentar();
  }

  /**
   * Time passes for the app and the player alike, in small steps: the player's threads run on
   * real time, the app's main looper on Robolectric's clock, so each step lets both move on.
   */
  public void esperar(double segundos) {
    for (long ms = 0; ms < segundos * 1000; ms += PASSO_MS) {
      pausa(PASSO_MS);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PASSO_MS));
      telas();
    }
    assentar();
  }

  /** The screen on top, or null once the app has closed. */
  public Activity topo() {
    if (player != null) return player.get();
    return principal.get().isFinishing() ? null : principal.get();
  }

  /** The open player, or null. */
  public ActivityController<PlayerActivity> player() {
    return player;
  }

  /** The last recorded line that starts with the prefix, or null. */
  public String ultima(String prefixo) {
    for (int i = linhas.size() - 1; i >= 0; i--) {
      if (linhas.get(i).startsWith(prefixo)) return linhas.get(i);
    }
    return null;
  }

  /** The JSON after the prefix in the last recorded line that starts with it. */
  public JSONObject dados(String prefixo) throws JSONException {
    return new JSONObject(ultima(prefixo).substring(prefixo.length()).trim());
  }

  private String enviar(String plugin, String metodo, String opcoes) {
    String id = Integer.toString(++proximoId);
    MessageHandler ponte = (MessageHandler) shadowOf(principal.get().getBridge().getWebView())
        .getJavascriptInterface("androidBridge");
    ponte.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\""
        + plugin + "\",\"methodName\":\"" + metodo + "\",\"options\":" + opcoes + "}");
    return id;
  }

  /**
   * Lets the app settle: the calls already on the bridge's plugin thread finish, the player's
   * threads run, then the main looper.
   */
  public void assentar() {
    CountDownLatch plugins = new CountDownLatch(1);
    principal.get().getBridge().execute(plugins::countDown);
    try {
      plugins.await(10, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    for (int i = 0; i < 10; i++) {
      pausa(5);
      shadowOf(Looper.getMainLooper()).idle();
      telas();
    }
  }

  private void doBridge(JSONObject mensagem) {
    String id = mensagem.optString("callbackId");
    boolean ok = mensagem.optBoolean("success", true);
    if (ouvintes.containsKey(id)) {
      JSONObject dados = mensagem.optJSONObject("data");
      if (dados != null) escrever("evento " + ouvintes.get(id) + " " + dados);
    } else if (chamadas.containsKey(id)) {
      JSONObject erro = mensagem.optJSONObject("error");
      escrever(ok ? "resolve " + chamadas.remove(id) + " " + mensagem.optJSONObject("data")
          : "reject " + chamadas.remove(id) + " " + (erro == null ? "" : erro.optString("message")));
    }
  }

  /** Starts what the app asked the system for, hands back the player's result, notes toasts. */
  private void telas() {
    ShadowActivity sombra = shadowOf(principal.get());
    Intent aberto;
    while ((aberto = sombra.getNextStartedActivity()) != null) {
      if (aberto.getComponent() != null
          && aberto.getComponent().getClassName().equals(PlayerActivity.class.getName())) {
        pedidoPlayer = aberto;
        principal.pause();
        player = Robolectric.buildActivity(PlayerActivity.class, aberto).setup();
        principal.stop();
      } else {
        escrever("sistema abre " + aberto.getAction() + " " + aberto.getDataString());
      }
    }
    if (player != null && player.get().isFinishing()) {
      ShadowActivity fim = shadowOf(player.get());
      player.pause();
      principal.restart();
      sombra.receiveResult(pedidoPlayer, fim.getResultCode(), fim.getResultIntent());
      principal.resume();
      player.stop().destroy();
      player = null;
    }
    List<Toast> mostrados = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
    for (; toasts < mostrados.size(); toasts++) {
      escrever("toast " + ReflectionHelpers.getField(Shadow.extract(mostrados.get(toasts)), "text"));
    }
    Activity topo = topo();
    String agora = topo == null ? "nenhuma (app fechado)" : topo.getClass().getSimpleName();
    if (!agora.equals(tela)) {
      tela = agora;
      escrever("tela " + agora);
    }
  }

  private void escrever(String linha) {
    linhas.add(linha);
    eco.accept(linha);
  }

  private static void pausa(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
