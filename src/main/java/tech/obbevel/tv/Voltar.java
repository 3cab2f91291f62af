package tech.obbevel.tv;

/** Consulta a navegação do WebView antes de encerrar a janela TV. */
final class Voltar {

  /** Pergunta a window.btvVoltar; sem a função ou com erro, responde 'sair'. */
  static final String SCRIPT =
      "(function(){try{return typeof window.btvVoltar==='function'?String(window.btvVoltar()):'sair';}catch(e){return 'sair';}})()";

  private Voltar() {}

  /** O JS retorna conteúdo JSON; somente "ok" mantém o app aberto. */
  static boolean deixarSair(String retorno) {
    // evaluateJavascript returns JSON, so ok arrives quoted. A null reply also exits.
    return !"\"ok\"".equals(retorno);
  }
}
