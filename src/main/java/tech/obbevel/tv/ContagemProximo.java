package tech.obbevel.tv;

/**
 * Contagem curta da fila para tocar sozinho.
 *
 * É apenas o contador.
 */
public final class ContagemProximo {

  private boolean ativa;
  private int restante;

  /** Inicia em 5. Não reinicia uma contagem já ativa. */
  public boolean iniciar() {
    // A second call while counting returns false and leaves the remaining count untouched.
    if (ativa) return false;
    restante = 5;
    ativa = true;
    return true;
  }

  /** Informa que passou um segundo. Retorna {@code true} quando zerou. */
  public boolean tick() {
    if (!ativa) return false;
    // Starting from 5, the fifth tick reaches zero and ends the count. Later ticks return false.
    restante--;
    if (restante == 0) {
      ativa = false;
      return true;
    }
    return false;
  }

  public int restante() {
    return restante;
  }

  public boolean ativa() {
    return ativa;
  }

  public void cancelar() {
    ativa = false;
    restante = 0;
  }

  public String texto() {
    return Integer.toString(restante);
  }
}
