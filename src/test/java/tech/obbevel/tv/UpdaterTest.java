/*
 * Robolectric tests of the BtUpdater plugin against a local HTTPS update server: app and device
 * info, install permission, opening outside links, and downloading, checking and installing an
 * APK. Before each test the device trusts the server's certificate and the installed app gets the
 * signer of target/update/app/obbevel.apk, so that file passes the signer check and
 * outra-chave.apk fails it. baixar asks for a download and polls until the page's reply line
 * arrives.
 */
package tech.obbevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInstaller;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import tech.obbevel.tv.aparelho.Aparelho;
import tech.obbevel.tv.aparelho.Instalador;
import tech.obbevel.tv.atualizacao.ServidorAtualizacao;
import tech.obbevel.tv.site.Pagina;
import tech.obbevel.tv.site.Site;

/** BtUpdater's jobs (16 to 21) against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

  /**
   * Allowed download prefix; every download URL below is built from it.
   */
  private static final String APP = "https://updates-one.example/app/";
  private ServidorAtualizacao servidor;
  private Pagina pagina;
  /**
   * Where a download lands; the tests check that it is removed after each rejected download.
   */
  private final File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "update.apk");

  @Before public void abrir() throws Exception {
    servidor = new ServidorAtualizacao(Path.of("target/update/app"));
    // The device must trust the server's certificate before any download, or the HTTPS connection
    // fails.
    Aparelho.confiar(servidor.certificado());
    Aparelho.instaladoComo(new File("target/update/app/obbevel.apk"));
    pagina = new Pagina(linha -> {});
  }

  @After public void fechar() { servidor.close(); }

  private void chamar(String metodo, String opcoes) throws Exception {
    pagina.chamar("BtUpdater", metodo, new JSONObject(opcoes));
  }

  /** Asks for the download and waits for its reply, which it returns. */
  private String baixar(String url, String sha256) throws Exception {
    // Old lines are cleared so the poll below cannot see an earlier call's reply.
    pagina.linhas.clear();
    chamar("baixarEInstalar", new JSONObject().put("url", url).put("sha256", sha256).toString());
    // Polls up to 50 × 0.2 s = 10 s for either reply.
    for (int i = 0; i < 50 && pagina.ultima("resolve BtUpdater.baixarEInstalar") == null
        && pagina.ultima("reject BtUpdater.baixarEInstalar") == null; i++) {
      pagina.esperar(0.2);
    }
    String resposta = pagina.ultima("resolve BtUpdater.baixarEInstalar");
    // Gives the reject line when there is no resolve, and null if neither came in time.
    return resposta != null ? resposta : pagina.ultima("reject BtUpdater.baixarEInstalar");
  }

  @Test public void infoGivesTheAppAndTheManifestVersion() throws Exception {
    chamar("info", "{}");
    // The reply carries the app name and the version from the manifest.
    assertEquals("resolve BtUpdater.info {\"app\":\"obbevel\",\"versionCode\":1,\"versionName\":\"1.0\"}",
        pagina.ultima("resolve"));
  }

  @Test public void aparelhoGivesTheAndroidId() throws Exception {
    chamar("aparelho", "{}");
    String id = Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID);
    // The identifier is the device's ANDROID_ID as stored in secure settings.
    assertEquals("resolve BtUpdater.aparelho {\"identifier\":\"" + id + "\"}", pagina.ultima("resolve"));
  }

  @Test public void podeInstalarFollowsTheDeviceAndAbrirPermissaoOpensItsSetting() throws Exception {
    chamar("podeInstalar", "{}");
    // Follows the package manager: false by default, true once installs can be requested.
    assertEquals("resolve BtUpdater.podeInstalar {\"ok\":false}", pagina.ultima("resolve"));
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    chamar("podeInstalar", "{}");
    assertEquals("resolve BtUpdater.podeInstalar {\"ok\":true}", pagina.ultima("resolve"));
    chamar("abrirPermissao", "{}");
    // abrirPermissao opens the unknown-sources setting for this package.
    assertEquals("sistema abre android.settings.MANAGE_UNKNOWN_APP_SOURCES package:tech.obbevel.tv",
        pagina.ultima("sistema"));
  }

  @Test public void abrirNoNavegadorOpensOnlyTheSiteAndWhatsApp() throws Exception {
    chamar("abrirNoNavegador", "{\"url\":\"https://updates-one.example/planos\"}");
    // The update host and wa.me links open in the system's viewer.
    assertEquals("sistema abre android.intent.action.VIEW https://updates-one.example/planos", pagina.ultima("sistema"));
    chamar("abrirNoNavegador", "{\"url\":\"https://wa.me/550000\"}");
    assertEquals("sistema abre android.intent.action.VIEW https://wa.me/550000", pagina.ultima("sistema"));
    chamar("abrirNoNavegador", "{\"url\":\"https://updates-one.example.outro/\"}");
    // A host that only begins with the update host's name is rejected.
    assertEquals("reject BtUpdater.abrirNoNavegador Endereço não permitido", pagina.ultima("reject"));
  }

  @Test public void baixarEInstalarChecksThenHandsTheFileToTheInstaller() throws Exception {
    assertEquals("resolve BtUpdater.baixarEInstalar {\"status\":\"confirmacao\"}",
        baixar(APP + "obbevel.apk", Site.sha256("obbevel.apk").toUpperCase()));
    assertEquals("evento BtUpdater.progresso {\"pct\":100}", pagina.ultima("evento BtUpdater.progresso"));
    assertEquals(Files.size(Path.of("target/update/app/obbevel.apk")), apk.length());
    assertEquals(1, RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getMySessions().size());
  }

  @Test public void baixarEInstalarRefusesABadFileOrASecondCall() throws Exception {
    // A hash mismatch and a file signed by another key are rejected, and the file is deleted after
    // each.
    assertEquals("reject BtUpdater.baixarEInstalar Download corrompido",
        baixar(APP + "obbevel.apk", Site.sha256("outra-chave.apk")));
    assertFalse(apk.exists());
    assertEquals("reject BtUpdater.baixarEInstalar Assinatura diferente",
        baixar(APP + "outra-chave.apk", Site.sha256("outra-chave.apk")));
    assertFalse(apk.exists());
    pagina.linhas.clear();
    JSONObject opcoes = new JSONObject().put("url", APP + "obbevel.apk").put("sha256", Site.sha256("obbevel.apk"));
    // Two calls made together: the second is rejected while the first is in progress.
    pagina.chamarJuntas("BtUpdater", "baixarEInstalar", opcoes, opcoes);
    assertEquals("reject BtUpdater.baixarEInstalar Já existe uma atualização em andamento", pagina.ultima("reject"));
  }

  @Test public void theInstallersResultReachesThePage() throws Exception {
    baixar(APP + "obbevel.apk", Site.sha256("obbevel.apk"));
    pagina.executar("instalador pendente");
    // A pending result opens the system's confirm-install screen and keeps the file.
    assertEquals("sistema abre android.content.pm.action.CONFIRM_INSTALL null", pagina.ultima("sistema"));
    assertTrue(apk.exists());
    pagina.executar("instalador cancelado");
    assertEquals("evento BtUpdater.instalacao {\"status\":\"cancelado\"}", pagina.ultima("evento BtUpdater.instalacao"));
    // A cancelled result is sent as an event and deletes the file.
    assertFalse(apk.exists());
    // A success from the installer reaches the page as an instalacao event once the main loop
    // runs.
    Instalador.responder(PackageInstaller.STATUS_SUCCESS);
    pagina.assentar();
    assertEquals("evento BtUpdater.instalacao {\"status\":\"sucesso\"}", pagina.ultima("evento BtUpdater.instalacao"));
  }

  @Test public void downloadsFollowAtMostThreeRedirectsInsideThePrefixAndRespectTheirLength() throws Exception {
    String sha = Site.sha256("obbevel.apk");
    // Three redirects within the prefix succeed; four, a redirect outside the prefix, or a body
    // longer or shorter than its length are reported as "Download corrompido", and no file is
    // left.
    assertEquals("resolve BtUpdater.baixarEInstalar {\"status\":\"confirmacao\"}", baixar(APP + "r/3/obbevel.apk", sha));
    assertEquals("reject BtUpdater.baixarEInstalar Download corrompido", baixar(APP + "r/4/obbevel.apk", sha));
    assertEquals("reject BtUpdater.baixarEInstalar Download corrompido", baixar(APP + "fora/obbevel.apk", sha));
    assertEquals("reject BtUpdater.baixarEInstalar Download corrompido", baixar(APP + "grande/obbevel.apk", sha));
    assertEquals("reject BtUpdater.baixarEInstalar Download corrompido", baixar(APP + "curto/obbevel.apk", sha));
    assertFalse(apk.exists());
  }

  @Test public void urlPermitidaTakesOnlyThePrefixWithoutTricks() {
    // Only URLs under the prefix pass; null, another host, a ".." step and a space are refused.
    assertTrue(BtUpdaterPlugin.urlPermitida(APP + "a.apk", APP));
    assertFalse(BtUpdaterPlugin.urlPermitida(null, APP));
    assertFalse(BtUpdaterPlugin.urlPermitida("https://updates-two.example/app/a.apk", APP));
    assertFalse(BtUpdaterPlugin.urlPermitida(APP + "../segredo.apk", APP));
    assertFalse(BtUpdaterPlugin.urlPermitida(APP + "a b", APP));
  }
}
