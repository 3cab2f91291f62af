package tech.obbevel.tv;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Do lado nativo: fechar o app inteiro com segurança (finish na UI thread). */
@CapacitorPlugin(name = "BtApp")
public class BtAppPlugin extends Plugin {

    @PluginMethod
    public void sair(PluginCall call) {
        // Resolves before finishing so the reply reaches the WebView while the activity still
        // exists; finish() must run on the UI thread.
        call.resolve();
        getActivity().runOnUiThread(() -> getActivity().finish());
    }
}
