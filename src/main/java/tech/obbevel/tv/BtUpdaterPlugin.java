/*
 * Exposes update and device helpers to the web layer: it reports the installed version, checks and
 * opens the unknown-sources permission, opens approved addresses in a browser, and downloads,
 * verifies and installs an update. The update path runs in order on one background thread: baixar
 * fetches into a cache file following only approved redirects, verificarSha compares the file's
 * SHA-256 with the caller's value, verificarPacoteEAssinatura requires the same package name and
 * signer set as the installed app, and instalar commits it through a PackageInstaller session. The
 * busy flag lets only one update run at a time, and failures surface as UpdateException messages
 * passed to reject.
 */
package tech.obbevel.tv;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

@CapacitorPlugin(name = "BtUpdater")
public class BtUpdaterPlugin extends Plugin {

    /**
     * Cap of 300 MiB (314,572,800 bytes), checked against both the declared Content-Length and the
     * bytes actually read.
     */
    private static final long MAX_BYTES = 300L * 1024 * 1024;

    // Prefixo aceito por aplicativo. Cada cópia só aceita o seu próprio endereço.
    static final String ALLOWED_PREFIX = "https://updates-one.example/app/";
    static final String BFLIX_ALLOWED_PREFIX = "https://updates-two.example/app/";

    // Site aceito para abrir no navegador. Cada cópia confia somente no seu próprio domínio.
    static final String SITE_PREFIX = "https://updates-one.example/";
    static final String BFLIX_SITE_PREFIX = "https://updates-two.example/";

    /**
     * The package name decides which pair of prefixes applies: a name ending in .bflix uses the
     * BFLIX_ constants for both update downloads and browser links, and any other name uses the
     * default pair.
     */
    private boolean isBflix() {
        return getContext().getPackageName().endsWith(".bflix");
    }

    private String appPrefix() {
        return isBflix() ? BFLIX_ALLOWED_PREFIX : ALLOWED_PREFIX;
    }

    private String sitePrefix() {
        return isBflix() ? BFLIX_SITE_PREFIX : SITE_PREFIX;
    }
    /**
     * Fixed file name in the cache directory, so each download overwrites the previous one; baixar
     * deletes it before writing.
     */
    static final String APK_NAME = "update.apk";

    /**
     * Weak so the static bridge does not keep a discarded plugin alive; it is set in load and read
     * by notificarInstalacao.
     */
    private static WeakReference<BtUpdaterPlugin> instance = new WeakReference<>(null);
    /**
     * Taken by compareAndSet in baixarEInstalar and cleared in the worker's finally block, so a
     * second call during a running update is rejected instead of writing the same cache file.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    // ponte para a UI receber o andamento da instalação
    static void notificarInstalacao(String status, String msg) {
        // Static so code without a plugin reference can emit 'instalacao' events; msg is added
        // only when non-null.
        BtUpdaterPlugin p = instance.get();
        // Events sent before load, or after the plugin has been collected, are dropped silently.
        if (p == null) return;
        JSObject o = new JSObject();
        o.put("status", status);
        if (msg != null) o.put("msg", msg);
        p.notifyListeners("instalacao", o);
    }
    @Override public void load() { instance = new WeakReference<>(this); }

    @PluginMethod
    public void info(PluginCall call) {
        try {
            Context ctx = getContext();
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Android P added the long version code; older releases only have the int field, which
            // is widened to long.
            long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? pi.getLongVersionCode() : pi.versionCode;
            JSObject ret = new JSObject();
            ret.put("app", isBflix() ? "bflix" : "obbevel");
            ret.put("versionCode", code);
            ret.put("versionName", pi.versionName == null ? "" : pi.versionName);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Não foi possível ler a versão instalada");
        }
    }

    // Devolve o ANDROID_ID do aparelho.
    @PluginMethod
    public void aparelho(PluginCall call) {
        String id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        JSObject ret = new JSObject();
        ret.put("identifier", id);
        call.resolve(ret);
    }

    @PluginMethod
    public void podeInstalar(PluginCall call) {
        // Before Android O there is no per-app permission to install unknown apps, so ok is true;
        // from O on it reflects canRequestPackageInstalls.
        boolean ok = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getContext().getPackageManager().canRequestPackageInstalls();
        JSObject ret = new JSObject();
        ret.put("ok", ok);
        call.resolve(ret);
    }

    @PluginMethod
    public void abrirPermissao(PluginCall call) {
        try {
            // On releases before O the call resolves without opening anything.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(i);
            }
            call.resolve();
        } catch (Exception e) {
            call.reject("Não foi possível abrir as configurações");
        }
    }

    @PluginMethod
    public void abrirNoNavegador(PluginCall call) {
        String url = call.getString("url");
        // Aceita apenas o site do próprio app ou links do WhatsApp.
        if (!urlPermitida(url, sitePrefix()) &&
            (url == null || !url.startsWith("https://wa.me/"))) {
            call.reject("Endereço não permitido");
            return;
        }
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
            call.resolve();
        } catch (Exception e) {
            // Reached when startActivity throws because no app can handle the view intent.
            call.reject("Nenhum navegador encontrado neste aparelho");
        }
    }

    @PluginMethod
    public void baixarEInstalar(PluginCall call) {
        String url = call.getString("url");
        String sha256 = call.getString("sha256");
        if (!urlPermitida(url, appPrefix())) { call.reject("Endereço de atualização não permitido"); return; }
        // The hash must be exactly 64 hex digits in either case, the length hex produces for a
        // 32-byte SHA-256 digest; anything else is rejected before any download.
        if (sha256 == null || !sha256.matches("(?i)^[0-9a-f]{64}$")) { call.reject("Download corrompido"); return; }
        // The cheap checks run before the flag is taken, so their early returns never leave busy
        // stuck at true.
        if (!busy.compareAndSet(false, true)) { call.reject("Já existe uma atualização em andamento"); return; }

        // Network and file work runs off the plugin call thread; the call is resolved or rejected
        // from this worker.
        new Thread(() -> {
            File apk = new File(getContext().getCacheDir(), APK_NAME);
            try {
                baixar(url, apk);
                verificarSha(apk, sha256);
                verificarPacoteEAssinatura(apk);
                instalar(apk);
                // download e validação concluídos; o sistema pede a confirmação e o
                // resultado final chega depois via InstallStatusReceiver.
                JSObject ok = new JSObject();
                ok.put("status", "confirmacao");
                call.resolve(ok);
            } catch (UpdateException e) {
                // A failed step leaves a partial or unverified file, so it is deleted before
                // rejecting; on success the file stays in place.
                apk.delete();
                // UpdateException messages are the user-facing texts; any other exception maps to
                // a generic failure.
                call.reject(e.getMessage());
            } catch (Exception e) {
                apk.delete();
                call.reject("A instalação falhou");
            } finally {
                busy.set(false);
            }
        }, "bt-updater").start();
    }

    /**
     * Two checks: the raw string must start with the prefix, and so must its normalized form,
     * which must also carry no user-info part. For example, the prefix followed by ../other
     * normalizes to a path above the prefix's last segment and fails; a string that is not a valid
     * URI is refused by the catch.
     */
    static boolean urlPermitida(String url, String prefixo) {
        if (url == null || !url.startsWith(prefixo)) return false;
        try {
            URI u = new URI(url);
            return u.normalize().toString().startsWith(prefixo) && u.getUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Follows redirects by hand so each Location is checked against the update prefix. The counter
     * runs from 0 to 3, so at most four requests are made: up to three redirects are followed, and
     * a fourth redirect response ends the loop and reaches the final throw.
     */
    private void baixar(String inicial, File destino) throws UpdateException {
        destino.delete();
        String atual = inicial;
        for (int redirecionamentos = 0; redirecionamentos <= 3; redirecionamentos++) {
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(atual).openConnection();
                con.setConnectTimeout(15000);
                con.setReadTimeout(60000);
                con.setInstanceFollowRedirects(false);
                con.setRequestProperty("User-Agent", "ObbeVelTV-Updater");
                int status = con.getResponseCode();
                if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                    String localizacao = con.getHeaderField("Location");
                    con.disconnect();
                    // A relative Location is resolved against the current URL; a missing header
                    // yields null, which urlPermitida rejects.
                    atual = localizacao == null ? null : new URL(new URL(atual), localizacao).toString();
                    if (!urlPermitida(atual, appPrefix())) throw new UpdateException("Download corrompido");
                    continue;
                }
                if (status != HttpURLConnection.HTTP_OK) throw new UpdateException("Servidor respondeu " + status);

                long total = con.getContentLengthLong();
                // A missing length is -1 and passes here; in that case the running byte count
                // enforces the cap during the read.
                if (total > MAX_BYTES) throw new UpdateException("Download corrompido");
                long baixado = 0;
                int ultimo = -1;
                try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(destino)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        baixado += n;
                        if (baixado > MAX_BYTES) throw new UpdateException("Download corrompido");
                        if (total > 0) {
                            // The percentage is computed in long, capped at 100, and sent only
                            // when it changes: 32,768 of 65,536 bytes gives 50, and later chunks
                            // that still give 50 send nothing new.
                            int pct = (int) Math.min(100, baixado * 100 / total);
                            if (pct != ultimo) {
                                ultimo = pct;
                                JSObject ev = new JSObject();
                                ev.put("pct", pct);
                                notifyListeners("progresso", ev);
                            }
                        }
                    }
                }
                // An empty body is refused, and when a length was declared the byte count must
                // match it exactly, catching a truncated stream.
                if (baixado == 0 || (total > 0 && baixado != total)) throw new UpdateException("Download corrompido");
                return;
            } catch (UpdateException e) {
                throw e;
            } catch (IOException e) {
                // Any I/O failure, timeouts included, is reported as no connection.
                throw new UpdateException("Sem internet");
            } finally {
                if (con != null) con.disconnect();
            }
        }
        throw new UpdateException("Download corrompido");
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Locale.ROOT keeps the digits ASCII; %02x prints a negative byte as its unsigned value,
        // so -1 becomes ff and each byte yields exactly two characters.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    private void verificarSha(File apk, String esperado) throws UpdateException {
        try (InputStream in = new FileInputStream(apk)) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536]; int n;
            while ((n = in.read(buf)) > 0) sha.update(buf, 0, n);
            String calculado = hex(sha.digest());
            // Case-insensitive because baixarEInstalar accepts upper- or lowercase hex while hex
            // emits lowercase.
            if (!calculado.equalsIgnoreCase(esperado)) throw new UpdateException("Download corrompido");
        } catch (UpdateException e) {
            throw e;
        } catch (Exception e) {
            throw new UpdateException("Download corrompido");
        }
    }

    /**
     * Reads signer certificates from whichever field the request flag filled, signingInfo on P and
     * later and signatures before; any missing piece yields an empty array instead of null.
     */
    private static Signature[] assinaturas(PackageInfo pi) {
        if (pi == null) return new Signature[0];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (pi.signingInfo == null) return new Signature[0];
            Signature[] ass = pi.signingInfo.getApkContentsSigners();
            return ass == null ? new Signature[0] : ass;
        }
        return pi.signatures == null ? new Signature[0] : pi.signatures;
    }

    /**
     * A fresh digest per certificate; collecting them into a set makes the comparison ignore order
     * and duplicates.
     */
    private static Set<String> hashes(Signature[] ass) throws Exception {
        Set<String> hashes = new HashSet<>();
        for (Signature sig : ass)
            hashes.add(hex(MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())));
        return hashes;
    }

    /**
     * The archive must declare this app's own package name, and its signer hashes must equal the
     * installed app's exactly. An empty installed set is refused, so two empty sets never count as
     * a match; a parse failure or any other error is also reported as a signature mismatch.
     */
    private void verificarPacoteEAssinatura(File apk) throws UpdateException {
        try {
            PackageManager pm = getContext().getPackageManager();
            String pkg = getContext().getPackageName();
            int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo novo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flag);
            if (novo == null || !pkg.equals(novo.packageName)) throw new UpdateException("Arquivo de atualização inválido");
            PackageInfo atual = pm.getPackageInfo(pkg, flag);
            Set<String> atualHashes = hashes(assinaturas(atual));
            Set<String> novoHashes = hashes(assinaturas(novo));
            if (atualHashes.isEmpty() || !atualHashes.equals(novoHashes)) throw new UpdateException("Assinatura diferente");
        } catch (UpdateException e) {
            throw e;
        } catch (Exception e) {
            throw new UpdateException("Assinatura diferente");
        }
    }

    private void instalar(File apk) throws UpdateException {
        Context ctx = getContext();
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        // Full install of this same package, with the expected size set in advance from the file
        // length.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(ctx.getPackageName());
        params.setSize(apk.length());
        int sessionId = -1;
        PackageInstaller.Session session = null;
        try {
            sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("obbevel-tv.apk", 0, apk.length())) {
                byte[] buf = new byte[65536]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // fsync runs before the stream closes so the written bytes are persisted before
                // commit.
                session.fsync(out);
            }
            Intent receiver = new Intent(ctx, InstallStatusReceiver.class);
            receiver.setPackage(ctx.getPackageName());
            // PendingIntent mutável a partir do Android 12
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
            // Using sessionId as the request code gives each session its own PendingIntent;
            // FLAG_MUTABLE lets the installer add its status extras to the broadcast delivered to
            // InstallStatusReceiver.
            PendingIntent pending = PendingIntent.getBroadcast(ctx, sessionId, receiver, flags);
            // commit returns before the user confirms; the outcome arrives later through that
            // broadcast.
            session.commit(pending.getIntentSender());
        } catch (Exception e) {
            if (session != null) {
                // Abandoning discards the partly written session; its own failure is ignored so
                // the original error is what gets reported.
                try { session.abandon(); } catch (Exception ignored) {}
            }
            throw new UpdateException("A instalação falhou");
        } finally {
            // Closing runs on success and failure alike; after commit it releases this handle
            // without cancelling the pending install.
            if (session != null) session.close();
        }
    }

    /**
     * Checked exception whose message is passed directly to reject as the text the web layer
     * shows.
     */
    private static class UpdateException extends Exception {
        UpdateException(String message) { super(message); }
    }
}
