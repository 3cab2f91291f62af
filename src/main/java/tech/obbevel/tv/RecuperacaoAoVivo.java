package tech.obbevel.tv;

/** Retomada de transmissões ao vivo. */
final class RecuperacaoAoVivo {

  interface Acoes {
    /** Volta à posição padrão da mídia. */
    void buscarPosicaoPadrao();
    /** Prepara o player novamente. */
    void preparar();
  }

  /**
   * Recupera a reprodução ao vivo voltando à posição padrão.
   *
   * @param live true apenas para publicações ao vivo.
   * @param acoes operações do player.
   * @return true quando executou a recuperação.
   */
  static boolean recuperar(boolean live, Acoes acoes) {
    if (!live) return false;
    // Ao vivo volta à posição padrão em vez de um tempo salvo.
    acoes.buscarPosicaoPadrao();
    // The seek runs before prepare. When live is false, acoes is never touched.
    acoes.preparar();
    return true;
  }

  private RecuperacaoAoVivo() {}
}
