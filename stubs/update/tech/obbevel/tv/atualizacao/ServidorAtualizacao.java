// Stand-in for the update server: HTTPS on this machine's port 443, for the update host names in
// the code, which the run points at 127.0.0.1 (stubs/update/hosts, given to the JVM by pom.xml as
// jdk.net.hosts.file). Its certificate is made with the JDK's keytool when it starts; the device
// stand-in trusts it (Aparelho.confiar). It serves the files of target/update/app (apks.sh) under
// /app/, and on request:
//   /app/r/N/NAME      302 to /app/r/N-1/NAME, the last one to /app/NAME
//   /app/fora/NAME     302 to /NAME, outside the update prefix
//   /app/grande/NAME   declares a body over 300 MiB
//   /app/curto/NAME    declares NAME's length and sends half of it
package tech.obbevel.tv.atualizacao;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServidorAtualizacao implements AutoCloseable {

  private static final char[] SENHA = "senha-local".toCharArray();

  private final Path pasta;
  private final HttpsServer https;
  private final X509Certificate certificado;

  public ServidorAtualizacao(Path pasta) throws Exception {
    this.pasta = pasta;
    Path chaves = Files.createTempDirectory("servidor-atualizacao").resolve("servidor.p12");
    Process keytool = new ProcessBuilder(
        Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
        "-keystore", chaves.toString(), "-storetype", "PKCS12", "-storepass", new String(SENHA),
        "-alias", "servidor", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
        "-dname", "CN=updates-one.example",
        "-ext", "SAN=dns:updates-one.example,dns:updates-two.example")
        .redirectErrorStream(true).start();
    keytool.getInputStream().readAllBytes();
    if (keytool.waitFor() != 0) throw new IOException("keytool falhou");
    KeyStore loja = KeyStore.getInstance("PKCS12", "SUN");
    try (InputStream entrada = new FileInputStream(chaves.toFile())) {
      loja.load(entrada, SENHA);
    }
    certificado = (X509Certificate) loja.getCertificate("servidor");
    KeyManagerFactory gerente = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    gerente.init(loja, SENHA);
    SSLContext contexto = SSLContext.getInstance("TLS", "SunJSSE");
    contexto.init(gerente.getKeyManagers(), null, null);
    https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(contexto));
    https.createContext("/", this::responder);
    https.start();
  }

  public X509Certificate certificado() {
    return certificado;
  }

  private void responder(HttpExchange troca) throws IOException {
    String caminho = troca.getRequestURI().getPath();
    String[] partes = caminho.split("/");
    // partes: "", "app", then NAME or a request and NAME
    if (partes.length >= 3 && partes[1].equals("app")) {
      String nome = partes[partes.length - 1];
      if (partes.length == 5 && partes[2].equals("r")) {
        int n = Integer.parseInt(partes[3]);
        redirecionar(troca, n > 1 ? "/app/r/" + (n - 1) + "/" + nome : "/app/" + nome);
        return;
      }
      if (partes.length == 4 && partes[2].equals("fora")) {
        redirecionar(troca, "/" + nome);
        return;
      }
      Path arquivo = pasta.resolve(nome);
      if (Files.isRegularFile(arquivo)) {
        byte[] corpo = Files.readAllBytes(arquivo);
        if (partes.length == 4 && partes[2].equals("grande")) {
          troca.sendResponseHeaders(200, 300L * 1024 * 1024 + 1);
          troca.close();
          return;
        }
        int enviar = partes.length == 4 && partes[2].equals("curto") ? corpo.length / 2 : corpo.length;
        troca.sendResponseHeaders(200, corpo.length);
        // A short body fails the exchange: the server then drops the connection.
        try (OutputStream saida = troca.getResponseBody()) {
          saida.write(corpo, 0, enviar);
        }
        return;
      }
    }
    troca.sendResponseHeaders(404, -1);
    troca.close();
  }

  private static void redirecionar(HttpExchange troca, String destino) throws IOException {
    troca.getResponseHeaders().set("Location", destino);
    troca.sendResponseHeaders(302, -1);
    troca.close();
  }

  @Override
  public void close() {
    https.stop(0);
  }
}
