package tech.obbevel.tv;

/** Relógio da reprodução local. */
final class ProgressoPlayer {
  private long durMs;
  private long tocandoMs;
  private long posMs;

  /** Posição inicial; valores negativos viram zero. */
  ProgressoPlayer(long inicioMs) {
    posMs = Math.max(0, inicioMs);
  }

  /**
   * Acumula o tempo tocando e mantém só o resto ao completar 30s.
   *
   * @param aoVivo transmissão ao vivo não acumula.
   * @param tocando true quando o player está tocando.
   * @param deltaMs tempo real até a emissão atual.
   * @return true quando uma nova escrita de 30s foi acumulada.
   */
  boolean tick(boolean aoVivo, boolean tocando, long deltaMs) {
    if (aoVivo || !tocando) return false;
    // Negative deltas count as zero, so the accumulated time never goes back.
    long corrente = tocandoMs + Math.max(0, deltaMs);
    if (corrente < 30_000L) {
      tocandoMs = corrente;
      return false;
    }
    // Keeps only the remainder. 25s plus a 70s delta is 95s, which returns true once and keeps 5s.
    tocandoMs = corrente % 30_000L;
    return true;
  }

  /**
   * Registra posição e duração informadas pelo player.
   *
   * @param posicao posição informada pelo player; valores negativos são ignorados.
   * @param duracao apenas valores positivos substituem a última conhecida.
   */
  void observar(long posicao, long duracao) {
    if (posicao >= 0) posMs = posicao;
    if (duracao > 0) durMs = duracao;
  }

  /** Posição zero ou negativa é ignorada; a duração segue a regra normal. */
  void observarErro(long posicao, long duracao) {
    // Position 0 from an error is treated as unknown, so the last known position stays.
    observar(posicao <= 0 ? -1 : posicao, duracao);
  }

  long posicao() { return posMs; }
  long duracao() { return durMs; }

  /** Só salva no stop quando não é ao vivo. */
  static boolean salvarNoStop(boolean aoVivo) { return !aoVivo; }
}
