package tech.obbevel.tv;

/**
 * Regras puras da fumaça dos controles do player.
 */
final class ControlesPlayer {

  private ControlesPlayer() {}

  /**
   * A fumaça abre sozinha apenas quando não foi mostrada no início e a
   * reprodução permite.
   */
  static boolean autoShow(boolean mostrarNoInicio, boolean podeMostrar) {
    // Opens by itself only when hidden at start. Since mostrarNoInicio always returns false, this
    // follows podeMostrar.
    return !mostrarNoInicio && podeMostrar;
  }

  /** Fumaça começa sempre escondida. */
  static boolean mostrarNoInicio(boolean ativo) {
    return false;
  }

  /** Retoma ao voltar só se reproduzia antes e a retomada é permitida. */
  static boolean retomarAoVoltar(boolean reproduzindoAntes, boolean podeRetomar) {
    return reproduzindoAntes && podeRetomar;
  }
}
