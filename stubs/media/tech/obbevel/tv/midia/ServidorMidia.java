// Stand-in for the media servers that the site's links point at: plain HTTP on loopback, serving
// the small media kept in stubs/media. episodio.mov is a 36 s fragmented QuickTime file of raw
// PCM (Robolectric has no decoders), made once with Debian's ffmpeg:
//   ffmpeg -f lavfi -i sine=frequency=440:sample_rate=8000:duration=36 -ac 1 -c:a pcm_s16le \
//     -f mov -movflags frag_keyframe+empty_moov+default_base_moof -frag_duration 6000000 episodio.mov
// Its fragments are served as HLS segments:
//   /vod/alta.m3u8, /vod/baixa.m3u8   on demand, two qualities
//   /live/alta.m3u8, /live/baixa.m3u8 live, no end: the window moves on one segment each reload
//   /live/parada.m3u8                 live, stalled: one segment that never moves on
//   /hls/init.mp4, /hls/N.m4s         the segments
//   /arquivo.wav                      a progressive file (4 s of PCM, made the same way:
//     ffmpeg -f lavfi -i sine=frequency=660:sample_rate=8000:duration=4 -ac 1 -c:a pcm_s16le arquivo.wav)
package tech.obbevel.tv.midia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ServidorMidia implements AutoCloseable {

  private static final int JANELA_AO_VIVO = 3;
  /** Bytes per second of the PCM in episodio.mov (8 kHz, mono, 16 bits). */
  private static final double BYTES_POR_SEGUNDO = 8000 * 2;

  private final HttpServer http;
  private final byte[] init;
  private final List<byte[]> segmentos = new ArrayList<>();
  private final List<Double> duracoes = new ArrayList<>();
  private final Map<String, AtomicInteger> recargas = new ConcurrentHashMap<>();
  private final byte[] wav;
  /** Requests answered, by path. */
  public final Map<String, AtomicInteger> pedidos = new ConcurrentHashMap<>();

  public ServidorMidia(Path pasta) throws IOException {
    byte[] mov = Files.readAllBytes(pasta.resolve("episodio.mov"));
    wav = Files.readAllBytes(pasta.resolve("arquivo.wav"));
    // Top-level boxes: ftyp and moov make the init segment, each moof with its mdat a segment.
    int fimInit = -1, inicio = -1;
    for (int i = 0; i + 8 <= mov.length; ) {
      int tamanho = ByteBuffer.wrap(mov, i, 4).getInt();
      String tipo = new String(mov, i + 4, 4, StandardCharsets.US_ASCII);
      if (tipo.equals("moof")) {
        if (fimInit < 0) fimInit = i;
        inicio = i;
      } else if (tipo.equals("mdat") && inicio >= 0) {
        segmentos.add(Arrays.copyOfRange(mov, inicio, i + tamanho));
        duracoes.add((tamanho - 8) / BYTES_POR_SEGUNDO);
      }
      i += tamanho;
    }
    init = Arrays.copyOf(mov, fimInit);
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    http.createContext("/", this::responder);
    http.start();
  }

  /** The server's address, e.g. http://127.0.0.1:40123 */
  public String base() {
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  private void responder(HttpExchange troca) throws IOException {
    String caminho = troca.getRequestURI().getPath();
    pedidos.computeIfAbsent(caminho, c -> new AtomicInteger()).incrementAndGet();
    byte[] corpo = null;
    String tipo = "application/octet-stream";
    if (caminho.equals("/arquivo.wav")) {
      corpo = wav;
      tipo = "audio/wav";
    } else if (caminho.equals("/hls/init.mp4")) {
      corpo = init;
    } else if (caminho.matches("/hls/\\d+\\.m4s")) {
      int n = Integer.parseInt(caminho.substring(5, caminho.length() - 4));
      if (n < segmentos.size()) corpo = segmentos.get(n);
    } else if (caminho.matches("/(vod|live)/(alta|baixa)\\.m3u8|/live/parada\\.m3u8")) {
      corpo = (caminho.startsWith("/vod/") ? sobDemanda() : aoVivo(caminho))
          .getBytes(StandardCharsets.UTF_8);
      tipo = "application/vnd.apple.mpegurl";
    }
    if (corpo == null) {
      troca.sendResponseHeaders(404, -1);
      troca.close();
      return;
    }
    troca.getResponseHeaders().set("Content-Type", tipo);
    troca.sendResponseHeaders(200, corpo.length);
    try (OutputStream saida = troca.getResponseBody()) {
      saida.write(corpo);
    }
  }

  private String cabecalho() {
    return "#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:6\n#EXT-X-MAP:URI=\"/hls/init.mp4\"\n";
  }

  private String segmento(int n) {
    return String.format(Locale.ROOT, "#EXTINF:%.3f,\n/hls/%d.m4s\n", duracoes.get(n), n);
  }

  private String sobDemanda() {
    StringBuilder lista = new StringBuilder(cabecalho()).append("#EXT-X-PLAYLIST-TYPE:VOD\n");
    for (int n = 0; n < segmentos.size(); n++) lista.append(segmento(n));
    return lista.append("#EXT-X-ENDLIST\n").toString();
  }

  /** A sliding window over the segments, looping; timestamps restart at each loop. */
  private String aoVivo(String caminho) {
    int total = segmentos.size();
    boolean parada = caminho.endsWith("/parada.m3u8");
    int primeiro = parada ? 0 : recargas.computeIfAbsent(caminho, c -> new AtomicInteger()).getAndIncrement();
    StringBuilder lista = new StringBuilder(cabecalho())
        .append("#EXT-X-MEDIA-SEQUENCE:").append(primeiro).append('\n')
        .append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(primeiro / total).append('\n');
    for (int s = primeiro; s < primeiro + (parada ? 1 : JANELA_AO_VIVO); s++) {
      if (s > primeiro && s % total == 0) lista.append("#EXT-X-DISCONTINUITY\n");
      lista.append(segmento(s % total));
    }
    return lista.toString();
  }

  @Override
  public void close() {
    http.stop(0);
  }
}
