// Stand-in for the site, run from the command line (README): reads the page's actions from the
// file named by -Dacoes, one a line, and prints every reply, event, toast and screen change.
// $MEDIA in a line becomes the address of the stand-in media server (stubs/media).
package tech.obbevel.tv.site;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tech.obbevel.tv.midia.ServidorMidia;

@RunWith(RobolectricTestRunner.class)
public class Site {

  @Test
  public void executar() throws Exception {
    Path acoes = Path.of(System.getProperty("acoes", "stubs/site/example.txt"));
    try (ServidorMidia midia = new ServidorMidia(Path.of("stubs/media"))) {
      Pagina pagina = new Pagina(linha -> System.out.println("<< " + linha));
      for (String linha : Files.readAllLines(acoes, StandardCharsets.UTF_8)) {
        if (linha.isBlank() || linha.startsWith("#")) continue;
        System.out.println(">> " + linha);
        pagina.executar(linha.replace("$MEDIA", midia.base()));
      }
    }
  }
}
