package tech.obbevel.tv;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Proteção nativa contra oscilação entre qualidades.
 *
 * <p>A troca continua automática, nunca exige escolha manual; quando necessário,
 * escolhe aqui a qualidade disponível mais leve.
 */
public final class TrocaQualidade {
  /** Um novo episódio dentro desta janela após o anterior troca de imediato. */
  private static final long JANELA_MS = 60_000;
  /** Duração contínua de um episódio que justifica a troca. */
  public static final long TRAVA_MS = 8_000;

  /**
   * Matches dimensions like "1280x720" or "1280 × 720". The smaller side becomes the weight.
   */
  private static final Pattern DIMENSAO =
      Pattern.compile("(\\d{3,4})\\s*[x×]\\s*(\\d{3,4})");
  /**
   * Matches bare heights like "720p". The lookbehind keeps it from matching the tail of a longer
   * number.
   */
  private static final Pattern ALTURA =
      Pattern.compile("(?<!\\d)(2160|1080|720|576|480|360|240)\\s*p?\\b");

  private long inicio = -1;
  private long anterior = -1;

  /** Descarta o episódio atual e o anterior. */
  public void reiniciar() {
    inicio = -1;
    anterior = -1;
  }

  /**
   * Decide se o player nativo deve trocar para a qualidade disponível mais leve.
   *
   * @param live somente publicações ao vivo são controladas.
   * @param travado false descarta o episódio de travamento em curso.
   * @param permitido true quando a troca automática é permitida.
   * @param agora instante atual em ms.
   * @param atual índice da qualidade atual.
   * @param rotulos descrição exibida para cada qualidade.
   * @return índice da qualidade mais leve a usar, ou -1 para manter a atual.
   */
  public int observar(
      boolean live, boolean travado, boolean permitido, long agora, int atual,
      List<String> rotulos) {
    // With fewer than two labels there is nothing to switch to.
    if (!live || !permitido || rotulos.size() < 2) {
      // Fora das condições, recomeça do zero sem aproveitar eventos antigos.
      reiniciar();
      return -1;
    }
    if (!travado) {
      // Descarta o episódio em curso, mantendo o registro do anterior.
      inicio = -1;
      return -1;
    }
    if (inicio < 0) {
      inicio = agora;
      // Novo episódio dentro da janela do anterior troca de imediato.
      boolean echo = anterior >= 0 && agora - anterior <= JANELA_MS;
      anterior = agora;
      return echo ? maisLeve(rotulos, atual) : -1;
    }
    // Once an episode reaches 8000 ms, every call returns the lighter index until the episode is
    // discarded.
    return agora - inicio >= TRAVA_MS ? maisLeve(rotulos, atual) : -1;
  }

  /** Seleciona a resolução menor sem depender da ordem recebida do player. */
  public static int maisLeve(List<String> rotulos, int atual) {
    // An out-of-range current index returns -1. Labels that weigh the same as the current one
    // never win.
    if (atual < 0 || atual >= rotulos.size()) return -1;
    int menor = peso(rotulos.get(atual));
    int indice = -1;
    for (int i = 0; i < rotulos.size(); i++) {
      int resolucao = peso(rotulos.get(i));
      if (resolucao < menor) {
        menor = resolucao;
        indice = i;
      }
    }
    return indice;
  }

  private static int peso(String rotulo) {
    String texto = rotulo == null ? "" : rotulo.toLowerCase(Locale.ROOT);
    // A "leve" label weighs 1, lighter than any resolution.
    if (texto.matches(".*\\bleve\\b.*")) return 1;
    Matcher dimensao = DIMENSAO.matcher(texto);
    if (dimensao.find()) {
      return Math.min(Integer.parseInt(dimensao.group(1)),
          Integer.parseInt(dimensao.group(2)));
    }
    Matcher altura = ALTURA.matcher(texto);
    if (altura.find()) return Integer.parseInt(altura.group(1));
    if (texto.matches(".*\\b(sd)\\b.*")) return 480;
    if (texto.matches(".*\\b(4k|uhd)\\b.*")) return 2160;
    if (texto.matches(".*\\b(fhd|full\\s*hd)\\b.*")) return 1080;
    if (texto.matches(".*\\bhd\\b.*")) return 720;
    // Unrecognized labels weigh MAX_VALUE, so they are never picked as lighter.
    return Integer.MAX_VALUE;
  }

  /** Operações do player usadas por {@link #trocar}. */
  public interface PlayerSequencial {
    void parar();
    void definirFonte(String url);
    void preparar();
    void tocar();
  }

  /** Troca a fonte: para, define a nova fonte, prepara e toca. */
  public static void trocar(PlayerSequencial player, String url) {
    player.parar();
    player.definirFonte(url);
    player.preparar();
    player.tocar();
  }
}
