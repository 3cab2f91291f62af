/*
 * Robolectric tests that drive the BtPlayer and BtApp plugins through a Pagina, which makes bridge
 * calls and records each reply as a text line ("resolve ...", "reject ...", "evento ...", "toast
 * ...") that the tests look up with ultima or parse with dados. Each test gets a fresh
 * ServidorMidia serving stubs/media, which fechar closes afterwards. Time passes through esperar
 * and keys arrive through tecla, so the play result is read after a key or call closes the player
 * screen.
 */
package tech.obbevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Path;
import java.util.Arrays;

import tech.obbevel.tv.midia.ServidorMidia;
import tech.obbevel.tv.site.Pagina;

/** The page's calls through Capacitor's bridge (jobs 2 to 7). */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

  /**
   * Media server for the current test, opened in abrir and closed in fechar after every test.
   */
  private ServidorMidia midia;
  private Pagina pagina;

  @Before public void abrir() throws Exception {
    midia = new ServidorMidia(Path.of("stubs/media"));
    // The line consumer drops each line; the tests read what Pagina records through ultima, dados
    // and linhas instead.
    pagina = new Pagina(linha -> {});
  }

  @After public void fechar() { midia.close(); }

  private void tocar(String opcoes) throws Exception {
    // $MEDIA is swapped for the server's base before parsing, so "$MEDIA/vod/alta.m3u8" becomes
    // base + "/vod/alta.m3u8" and points at the running stub server.
    pagina.chamar("BtPlayer", "play", new JSONObject(opcoes.replace("$MEDIA", midia.base())));
  }

  @Test public void backOnTheMainScreenAsksThePage() throws Exception {
    // The page's answer to back decides: "voltar ok" keeps the main screen, and any other answer
    // lets it finish, matching Voltar.deixarSair in RegrasTest.
    pagina.executar("voltar ok");
    pagina.executar("back");
    assertFalse(pagina.principal.get().isFinishing());
    pagina.executar("voltar talvez");
    pagina.executar("back");
    assertTrue(pagina.principal.get().isFinishing());
  }

  @Test public void sairResolvesThenClosesTheApp() {
    // With null options, the call is still resolved before the main activity starts finishing.
    pagina.chamar("BtApp", "sair", null);
    assertTrue(pagina.ultima("resolve BtApp.sair") != null);
    assertTrue(pagina.principal.get().isFinishing());
  }

  @Test public void playRejectsABlankUrl() throws Exception {
    tocar("{\"url\":\"  \"}");
    // A URL of spaces counts as blank, so the call is rejected and no player screen opens.
    assertEquals("reject BtPlayer.play url obrigatória", pagina.ultima("reject"));
    assertNull(pagina.player());
  }

  @Test public void playOpensThePlayerWithItsOptionsAndResolvesWhenItCloses() throws Exception {
    tocar("{\"url\":\" $MEDIA/vod/alta.m3u8 \",\"title\":\"Ep 1\",\"subtitle\":\"T1\",\"startMs\":1000,"
        + "\"live\":false,\"rotulo\":\"720p\",\"expiresIn\":90,"
        + "\"next\":{\"url\":\"$MEDIA/vod/baixa.m3u8\",\"title\":\"Ep 2\",\"startMs\":500},"
        + "\"alternativas\":[{\"url\":\"\",\"rotulo\":\"vazia\"},{\"url\":\"$MEDIA/vod/baixa.m3u8\",\"rotulo\":\"360p\"}]}");
    Intent aberto = pagina.player().get().getIntent();
    assertEquals(midia.base() + "/vod/alta.m3u8", aberto.getStringExtra("url"));
    assertEquals("Ep 1", aberto.getStringExtra("title"));
    assertEquals("T1", aberto.getStringExtra("subtitle"));
    assertEquals(1000, aberto.getLongExtra("startMs", 0));
    assertEquals("720p", aberto.getStringExtra("rotulo"));
    assertEquals(90.0, aberto.getDoubleExtra("expiresIn", 0), 0);
    assertEquals("Ep 2", aberto.getStringExtra("nextTitle"));
    assertEquals(500, aberto.getLongExtra("nextStartMs", 0));
    assertEquals(Arrays.asList(midia.base() + "/vod/baixa.m3u8"), aberto.getStringArrayListExtra("altUrls"));
    assertEquals(Arrays.asList("360p"), aberto.getStringArrayListExtra("altRotulos"));

    // Two seconds of playback and then back: posMs must pass 2000, and durMs 36000 is the length
    // of the stub stream.
    pagina.esperar(2);
    pagina.tecla(KeyEvent.KEYCODE_BACK);
    JSONObject resultado = pagina.dados("resolve BtPlayer.play");
    assertTrue(resultado.getLong("posMs") > 2000);
    assertEquals(36000, resultado.getLong("durMs"));
    assertFalse(resultado.has("next") || resultado.has("authError"));
  }

  @Test public void atualizarPrazoWarnsThePageThenZeroStopsAccess() throws Exception {
    tocar("{\"url\":\"$MEDIA/vod/alta.m3u8\"}");
    // expiresIn 1 raises prazoVencido after about one second: not at 0.5 s, but by 1.5 s;
    // expiresIn 0 then closes the player with authError.
    pagina.chamar("BtPlayer", "atualizarPrazo", new JSONObject("{\"expiresIn\":1}"));
    pagina.esperar(0.5);
    assertNull(pagina.ultima("evento BtPlayer.prazoVencido"));
    pagina.esperar(1);
    assertEquals("evento BtPlayer.prazoVencido {}", pagina.ultima("evento BtPlayer.prazoVencido"));
    pagina.chamar("BtPlayer", "atualizarPrazo", new JSONObject("{\"expiresIn\":0}"));
    assertTrue(pagina.dados("resolve BtPlayer.play").getBoolean("authError"));
  }

  @Test public void stopClosesThePlayerWithAuthError() throws Exception {
    tocar("{\"url\":\"$MEDIA/arquivo.wav\"}");
    // stop closes the open player screen and resolves play with authError set.
    pagina.chamar("BtPlayer", "stop", null);
    assertNull(pagina.player());
    assertTrue(pagina.dados("resolve BtPlayer.play").getBoolean("authError"));
  }

  @Test public void progressoEvery30SecondsOfOnDemandAndWhenStopped() throws Exception {
    tocar("{\"url\":\"$MEDIA/vod/alta.m3u8\"}");
    // No progresso before 30 s of on-demand playback; by 31.5 s one has arrived with a position
    // past 28 s.
    pagina.esperar(29);
    assertNull(pagina.ultima("evento BtPlayer.progresso"));
    pagina.esperar(2.5);
    long aos30 = pagina.dados("evento BtPlayer.progresso").getLong("posMs");
    assertTrue("posição " + aos30, aos30 > 28000);
    // Lines are cleared so the next progresso read can only be the one sent when the screen stops.
    pagina.linhas.clear();
    pagina.player().pause().stop();
    pagina.assentar();
    assertTrue(pagina.dados("evento BtPlayer.progresso").getLong("posMs") >= aos30);
  }

  @Test public void noProgressoForLive() throws Exception {
    // With live true, neither the 30 s timer nor stopping the screen sends progresso.
    tocar("{\"url\":\"$MEDIA/live/alta.m3u8\",\"live\":true}");
    pagina.esperar(2);
    pagina.player().pause().stop();
    pagina.assentar();
    assertNull(pagina.ultima("evento BtPlayer.progresso"));
  }
}
