package tech.obbevel.tv;

import org.json.JSONObject;

/** Leitura defensiva de números enviados pelo WebView. */
final class LeituraJs {

  private LeituraJs() {}

  /** Valor inválido ou ausente vira zero; nunca lança exceção no bridge. */
  static long ms(JSONObject data, String key) {
    Object value = data == null ? null : data.opt(key);
    if (!(value instanceof Number)) return 0;
    double numeric = ((Number) value).doubleValue();
    // NaN and negatives become zero. Fractions truncate, so 1500.9 gives 1500.
    if (Double.isNaN(numeric) || numeric < 0) return 0;
    return ((Number) value).longValue();
  }
}
