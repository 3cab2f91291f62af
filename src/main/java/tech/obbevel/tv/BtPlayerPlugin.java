package tech.obbevel.tv;

import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;

import org.json.JSONObject;

/** Ponte do WebView para a PlayerActivity nativa. */
@CapacitorPlugin(name = "BtPlayer")
public class BtPlayerPlugin extends Plugin {

    /** Ponte para o WebView ouvir o progresso e o vencimento do prazo do link. */
    static BtPlayerPlugin instance;

    /**
     * Keeps the most recently loaded plugin in the static field, so native code outside the plugin
     * can emit "progresso" and "prazoVencido".
     */
    @Override
    public void load() { instance = this; }

    void progresso(long posMs, long durMs) {
        JSObject o = new JSObject();
        o.put("posMs", posMs);
        o.put("durMs", durMs);
        notifyListeners("progresso", o);
    }

    void prazoVencido() { notifyListeners("prazoVencido", new JSObject()); }

    /** Atualiza o prazo de expiração do link no player aberto. */
    @PluginMethod
    public void atualizarPrazo(PluginCall call) {
        // A missing value becomes 0.0 here, unlike play, where a missing expiresIn is sent as -1.
        double expiresIn = call.getDouble("expiresIn", 0.0);
        PlayerActivity p = PlayerActivity.active;
        // With no player open, nothing happens, but the call still resolves so JS never waits. The
        // update runs on the player's UI thread.
        if (p != null) p.runOnUiThread(() -> p.atualizarPrazo(expiresIn));
        call.resolve();
    }

    /** Interrompe o acesso no player aberto. */
    @PluginMethod
    public void stop(PluginCall call) {
        PlayerActivity p = PlayerActivity.active;
        if (p != null) p.runOnUiThread(() -> p.stopAccess());
        call.resolve();
    }

    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.trim().isEmpty()) { call.reject("url obrigatória"); return; }

        String title = call.getString("title", "");
        // posição inicial informada pelo site
        long startMs = LeituraJs.ms(call.getData(), "startMs");

        Intent i = new Intent(getContext(), PlayerActivity.class);
        i.putExtra("url", url.trim());
        i.putExtra("title", title == null ? "" : title);
        String subtitle = call.getString("subtitle", "");
        i.putExtra("subtitle", subtitle == null ? "" : subtitle);
        i.putExtra("startMs", startMs);
        // Boolean.TRUE.equals turns a null from getBoolean into false.
        i.putExtra("live", Boolean.TRUE.equals(call.getBoolean("live", false)));

        // "up next": o vídeo seguinte
        JSObject next = call.getObject("next");
        if (next != null) {
            String nextUrl = next.getString("url");
            if (nextUrl != null && !nextUrl.trim().isEmpty()) {
                i.putExtra("nextUrl", nextUrl.trim());
                String nextTitle = next.getString("title");
                i.putExtra("nextTitle", nextTitle == null ? "" : nextTitle);
                i.putExtra("nextStartMs", LeituraJs.ms(next, "startMs"));
            }
        }

        // Rótulo atual e alternativas (url + rótulo); alternativas sem url são ignoradas.
        i.putExtra("rotulo", call.getString("rotulo", ""));
        JSArray alternativas = call.getArray("alternativas");
        if (alternativas != null && alternativas.length() > 0) {
            ArrayList<String> urls = new ArrayList<>();
            ArrayList<String> rotulos = new ArrayList<>();
            for (int a = 0; a < alternativas.length(); a++) {
                JSONObject alt = alternativas.optJSONObject(a);
                // Entries that are not objects, or that have a blank url, are skipped. urls and
                // rotulos are appended together, so the same index pairs a url with its label.
                String altUrl = alt == null ? "" : alt.optString("url", "").trim();
                if (altUrl.isEmpty()) continue;
                urls.add(altUrl);
                rotulos.add(alt.optString("rotulo", ""));
            }
            // The extras are set only when at least one alternative survives the filter.
            if (!urls.isEmpty()) {
                i.putStringArrayListExtra("altUrls", urls);
                i.putStringArrayListExtra("altRotulos", rotulos);
            }
        }

        // segundos até o link expirar; -1 quando não informado
        i.putExtra("expiresIn", call.getDouble("expiresIn", -1.0).doubleValue());

        // The call stays pending until the player closes, and the result is routed by name to
        // playerResult.
        startActivityForResult(call, i, "playerResult");
    }

    @ActivityCallback
    private void playerResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // o Intent de retorno do player traz onde o usuário parou
        Intent data = result.getData();
        long posMs = 0, durMs = 0;
        boolean next = false;
        // Without a result Intent, position and duration are reported as 0 and "next" is left out.
        if (data != null) {
            posMs = data.getLongExtra("posMs", 0);
            durMs = data.getLongExtra("durMs", 0);
            // o usuário pediu para assistir o próximo
            next = data.getBooleanExtra("next", false);
        }
        JSObject ret = new JSObject();
        // "authError" = o link foi recusado pelo servidor
        if (data != null && data.getBooleanExtra("authError", false)) ret.put("authError", true);
        ret.put("posMs", posMs);
        ret.put("durMs", durMs);
        if (next) ret.put("next", true);
        call.resolve(ret);
    }
}
