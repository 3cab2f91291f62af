/*
 * Plain JUnit tests, with no Android runtime, of the small rule classes the player and shell use:
 * quality switching on live stalls, the next-episode countdown, progress timing, number reading
 * from JavaScript, the back answer, live recovery and when controls show.
 */
package tech.obbevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The rules the player and the shell rest on. */
public class RegrasTest {

  /**
   * Labels in mixed forms; with the current one at index 0, maisLeve picks index 3.
   */
  private static final List<String> ROTULOS = Arrays.asList("1920x1080", "720p", "SD", "leve", "?");

  @Test public void trocaQualidadeSwitchesOnlyAfterALongOrRepeatedLiveStall() {
    TrocaQualidade troca = new TrocaQualidade();
    // The first flag false gives no switch; all three true at 0 ms starts the stall clock.
    assertEquals(-1, troca.observar(false, true, true, 0, 0, ROTULOS));
    assertEquals(-1, troca.observar(true, true, true, 0, 0, ROTULOS));
    assertEquals(-1, troca.observar(true, true, true, 7_999, 0, ROTULOS));
    // 7999 ms into the stall is still too soon; at 8000 ms it switches to index 3.
    assertEquals(3, troca.observar(true, true, true, 8_000, 0, ROTULOS));
    // The stall ends; a new one within 60 s of the last switches at once.
    assertEquals(-1, troca.observar(true, false, true, 9_000, 0, ROTULOS));
    assertEquals(3, troca.observar(true, true, true, 30_000, 0, ROTULOS));
    troca.observar(true, false, true, 31_000, 0, ROTULOS);
    // At 100 000 the last switch, at 30 000, is 70 s back, so the new stall waits again instead of
    // switching at once.
    assertEquals(-1, troca.observar(true, true, true, 100_000, 0, ROTULOS));
    // Not allowed (paused) forgets everything.
    assertEquals(-1, troca.observar(true, true, false, 100_001, 0, ROTULOS));
    // At 100 002 the clock restarts after the reset, so there is again no switch.
    assertEquals(-1, troca.observar(true, true, true, 100_002, 0, ROTULOS));
  }

  @Test public void maisLeveReadsEveryLabelForm() {
    assertEquals(3, TrocaQualidade.maisLeve(ROTULOS, 0));
    // The current index is never returned: with 3 current, "sd" at 2 is picked.
    assertEquals(2, TrocaQualidade.maisLeve(Arrays.asList("FHD", "HD", "sd", "4K"), 3));
    assertEquals(1, TrocaQualidade.maisLeve(Arrays.asList("1280 × 720", "640x360", "1080"), 0));
    // -1 when no other label is found lighter than the current one.
    assertEquals(-1, TrocaQualidade.maisLeve(Arrays.asList("720p", "hd", "?"), 0));
    // A current index past the end of the list gives -1.
    assertEquals(-1, TrocaQualidade.maisLeve(ROTULOS, 5));
  }

  @Test public void trocarStopsSetsPreparesThenPlays() {
    List<String> passos = new ArrayList<>();
    TrocaQualidade.trocar(new TrocaQualidade.PlayerSequencial() {
      @Override public void parar() { passos.add("parar"); }
      @Override public void definirFonte(String url) { passos.add(url); }
      @Override public void preparar() { passos.add("preparar"); }
      @Override public void tocar() { passos.add("tocar"); }
    }, "u");
    // The steps must run in this order: stop, set the source, prepare, play.
    assertEquals(Arrays.asList("parar", "u", "preparar", "tocar"), passos);
  }

  /**
   * A tick before iniciar does nothing; iniciar starts once, four ticks count down to "1", a
   * second iniciar is refused while counting, the fifth tick fires and ends, and cancelar stops a
   * running count.
   */
  @Test public void contagemProximoCountsFiveOnceAndCancels() {
    ContagemProximo contagem = new ContagemProximo();
    assertFalse(contagem.tick());
    assertTrue(contagem.iniciar());
    for (int i = 0; i < 4; i++) assertFalse(contagem.tick());
    assertFalse(contagem.iniciar());
    assertEquals("1", contagem.texto());
    assertTrue(contagem.tick());
    assertFalse(contagem.ativa());
    contagem.iniciar();
    contagem.cancelar();
    assertFalse(contagem.tick());
  }

  @Test public void progressoCountsPlayingTimeAndKeepsTheRemainder() {
    // A negative start position reads as 0.
    ProgressoPlayer progresso = new ProgressoPlayer(-5);
    assertEquals(0, progresso.posicao());
    assertFalse(progresso.tick(false, true, 25_000));
    // Ticks with the first flag true or the second false add nothing.
    assertFalse(progresso.tick(true, true, 70_000));
    assertFalse(progresso.tick(false, false, 70_000));
    // 25 000 + 70 000 = 95 000 ms fires; the asserts fit a 5 000 remainder kept, since 24 999 more
    // gives 29 999 without firing and 1 more reaches 30 000 and fires.
    assertTrue(progresso.tick(false, true, 70_000));
    assertFalse(progresso.tick(false, true, 24_999));
    assertTrue(progresso.tick(false, true, 1));
    progresso.observar(5_000, 60_000);
    progresso.observar(-1, 0);
    progresso.observarErro(0, -1);
    // Negative values passed to observar or observarErro leave the last good position and duration
    // in place.
    assertEquals(5_000, progresso.posicao());
    assertEquals(60_000, progresso.duracao());
    assertFalse(ProgressoPlayer.salvarNoStop(true));
  }

  @Test public void leituraJsTurnsBadNumbersIntoZero() throws Exception {
    JSONObject dados = new JSONObject("{\"a\":1500.9,\"b\":-3,\"c\":\"7\"}");
    // Fractions are cut down, negatives and strings become 0, and a null object gives 0.
    assertEquals(1500, LeituraJs.ms(dados, "a"));
    assertEquals(0, LeituraJs.ms(dados, "b"));
    assertEquals(0, LeituraJs.ms(dados, "c"));
    assertEquals(0, LeituraJs.ms(null, "a"));
  }

  @Test public void voltarKeepsTheAppOnlyOnOk() {
    // Only the bare text ok keeps the app; the quoted form and null let it leave.
    assertFalse(Voltar.deixarSair("\"ok\""));
    assertTrue(Voltar.deixarSair("ok"));
    assertTrue(Voltar.deixarSair(null));
  }

  @Test public void recuperacaoAoVivoSeeksThenPreparesOnlyWhenLive() {
    List<String> passos = new ArrayList<>();
    RecuperacaoAoVivo.Acoes acoes = new RecuperacaoAoVivo.Acoes() {
      @Override public void buscarPosicaoPadrao() { passos.add("buscar"); }
      @Override public void preparar() { passos.add("preparar"); }
    };
    // Not live: no steps run and it returns false; live: seek to the default position, then
    // prepare.
    assertFalse(RecuperacaoAoVivo.recuperar(false, acoes));
    assertTrue(passos.isEmpty());
    assertTrue(RecuperacaoAoVivo.recuperar(true, acoes));
    assertEquals(Arrays.asList("buscar", "preparar"), passos);
  }

  @Test public void controlesStartHiddenAndResumeOnlyWhenBothAllow() {
    // Controls start hidden, show on their own only in the (false, true) case, and resume on
    // return only when both flags are true.
    assertFalse(ControlesPlayer.mostrarNoInicio(true));
    assertTrue(ControlesPlayer.autoShow(false, true));
    assertFalse(ControlesPlayer.autoShow(true, true));
    assertTrue(ControlesPlayer.retomarAoVoltar(true, true));
    assertFalse(ControlesPlayer.retomarAoVoltar(true, false));
  }
}
