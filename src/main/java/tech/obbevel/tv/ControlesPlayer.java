package tech.obbevel.tv;

/**
 * Regras puras da fumaça dos controles do player.
 */
final class ControlesPlayer {

  private ControlesPlayer() {}

  /**
   * A fumaça abre sozinha apenas fora do ao vivo e depois que a
   * reprodução começou.
   */
  static boolean autoShow(boolean aoVivo, boolean jaTocou) {
    return !aoVivo && jaTocou;
  }

  /** Fumaça começa sempre escondida. */
  static boolean mostrarNoInicio(boolean ativo) {
    return false;
  }

  /** Retoma ao voltar só se reproduzia antes e a retomada é permitida (ao vivo). */
  static boolean retomarAoVoltar(boolean podeRetomar, boolean reproduzindoAntes) {
    return reproduzindoAntes && podeRetomar;
  }
}
