// Stand-in for the site, run from the command line (README): reads the page's actions from the
// file named by -Dacoes, one a line, and prints every reply, event, toast and screen change.
// $MEDIA in a line becomes the address of the stand-in media server (stubs/media); the stand-in
// update server (stubs/update) answers for the code's update host names, and ${sha256:NAME} becomes
// the SHA-256 of its file NAME (the APKs are signed anew at each build).
package tech.obbevel.tv.site;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tech.obbevel.tv.aparelho.Aparelho;
import tech.obbevel.tv.atualizacao.ServidorAtualizacao;
import tech.obbevel.tv.midia.ServidorMidia;

@RunWith(RobolectricTestRunner.class)
public class Site {

  @Test
  public void executar() throws Exception {
    Path acoes = Path.of(System.getProperty("acoes", "stubs/site/example.txt"));
    try (ServidorMidia midia = new ServidorMidia(Path.of("stubs/media"));
        ServidorAtualizacao atualizacao = new ServidorAtualizacao(Path.of("target/update/app"))) {
      Aparelho.confiar(atualizacao.certificado());
      Aparelho.instaladoComo(new File("target/update/app/obbevel.apk"));
      Pagina pagina = new Pagina(linha -> System.out.println("<< " + linha));
      for (String linha : Files.readAllLines(acoes, StandardCharsets.UTF_8)) {
        if (linha.isBlank() || linha.startsWith("#")) continue;
        System.out.println(">> " + linha);
        Matcher sha = Pattern.compile("\\$\\{sha256:([^}]+)}").matcher(linha.replace("$MEDIA", midia.base()));
        StringBuilder pronta = new StringBuilder();
        while (sha.find()) sha.appendReplacement(pronta, sha256(sha.group(1)));
        pagina.executar(sha.appendTail(pronta).toString());
      }
    }
  }

  /** The SHA-256, in hex, of the update server's file NAME. */
  public static String sha256(String nome) throws Exception {
    byte[] resumo = MessageDigest.getInstance("SHA-256")
        .digest(Files.readAllBytes(Path.of("target/update/app", nome)));
    return String.format("%064x", new BigInteger(1, resumo));
  }
}
