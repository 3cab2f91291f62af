/*
 * Robolectric tests of the player screen as BtPlayer.play opens it: titles, settings menu, live
 * handling, countdown to the next episode, picture-in-picture, controls and errors. tocar makes
 * the bridge call against a fresh ServidorMidia and returns the PlayerActivity it opened, or null.
 * The ExoPlayer inside is read by reflection from the activity's private field, and dialogs are
 * read and clicked through ShadowDialog. Time and main-loop work advance only through Pagina's
 * esperar and assentar, so each assert runs after the step it depends on.
 */
package tech.obbevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.file.Path;

import tech.obbevel.tv.midia.ServidorMidia;
import tech.obbevel.tv.site.Pagina;

/** The player screen's jobs (8 to 15), started as BtPlayer.play starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

  /**
   * Media server for the current test, closed in fechar after every test.
   */
  private ServidorMidia midia;
  private Pagina pagina;

  @Before public void abrir() throws Exception {
    midia = new ServidorMidia(Path.of("stubs/media"));
    pagina = new Pagina(linha -> {});
  }

  @After public void fechar() { midia.close(); }

  private PlayerActivity tocar(String opcoes) throws Exception {
    pagina.chamar("BtPlayer", "play", new JSONObject(opcoes.replace("$MEDIA", midia.base())));
    // Returns null when play opened no screen, such as after a rejected call.
    return pagina.player() == null ? null : pagina.player().get();
  }

  private static ExoPlayer exo(PlayerActivity activity) {
    // Reads PlayerActivity's private field named "player"; renaming that field breaks every test
    // that calls exo.
    return ReflectionHelpers.getField(activity, "player");
  }

  private static PlayerView tela(PlayerActivity activity) {
    // The PlayerView whose resize mode and controller visibility the tests check.
    return activity.findViewById(R.id.btv_player_view);
  }

  private JSONObject resultado() throws Exception {
    // The play call's result, present once the player screen has closed.
    return pagina.dados("resolve BtPlayer.play");
  }

  /** Picks an item of the dialog on top. */
  private void escolher(int item) {
    // Assumes the top dialog is an androidx AlertDialog with a list; any other dialog makes the
    // cast fail.
    ListView lista = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    // The item's view comes from the adapter and its position doubles as the id, as a real tap on
    // the list would send them.
    lista.performItemClick(lista.getAdapter().getView(item, null, lista), item, item);
    // Lets the main loop run what the click queued, so a following submenu, toast or player change
    // has happened before the next assert.
    pagina.assentar();
  }

  /**
   * Reads the labels of the top dialog's list, in order, from its adapter.
   */
  private String[] itens() {
    ListView lista = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    String[] nomes = new String[lista.getAdapter().getCount()];
    // Each label is the adapter item's toString, which is the text shown in the menu.
    for (int i = 0; i < nomes.length; i++) nomes[i] = lista.getAdapter().getItem(i).toString();
    return nomes;
  }

  @Test public void playsFromStartMsShowsTitlesAndBackReturnsThePosition() throws Exception {
    PlayerActivity activity = tocar(
        "{\"url\":\"$MEDIA/vod/alta.m3u8?token=1\",\"title\":\"Ep 1\",\"subtitle\":\" \",\"startMs\":3000}");
    assertEquals(MimeTypes.APPLICATION_M3U8, exo(activity).getCurrentMediaItem().localConfiguration.mimeType);
    assertEquals("Ep 1", ((TextView) activity.findViewById(R.id.btv_title)).getText().toString());
    assertEquals(View.GONE, activity.findViewById(R.id.btv_subtitle_line).getVisibility());
    // Starting at 3000 ms and playing 1.5 s, the position returned on back has to pass 3000.
    pagina.esperar(1.5);
    assertTrue(exo(activity).isPlaying());
    activity.findViewById(R.id.btv_back).performClick();
    pagina.assentar();
    assertTrue(resultado().getLong("posMs") > 3000);
  }

  @Test public void settingsSwitchQualityScreenAndSpeed() throws Exception {
    PlayerActivity activity = tocar("{\"url\":\"$MEDIA/vod/alta.m3u8\",\"rotulo\":\"720p\","
        + "\"alternativas\":[{\"url\":\"$MEDIA/vod/baixa.m3u8\",\"rotulo\":\"\"}]}");
    pagina.esperar(1);
    activity.findViewById(R.id.btv_settings).performClick();
    // Menu order used below: 0 Faixas, 1 Qualidade, 2 Tela, 3 Velocidade; the current quality
    // shows its rotulo.
    assertEquals("[Faixas, Qualidade: 720p, Tela: Ajustar à tela, Velocidade: normal]",
        java.util.Arrays.toString(itens()));
    escolher(1);
    // The alternative's blank rotulo is shown as "Qualidade 2", its 1-based place in the list
    // after the current 720p.
    assertEquals("[720p, Qualidade 2]", java.util.Arrays.toString(itens()));
    long antes = exo(activity).getCurrentPosition();
    // Item 1 is the alternative, so the source switches to baixa.m3u8 and a toast confirms it.
    escolher(1);
    assertEquals("toast Qualidade alterada", pagina.ultima("toast"));
    assertTrue(exo(activity).getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/vod/baixa.m3u8"));
    // On demand, the new quality goes on from where the old one was.
    assertTrue(antes > 0 && exo(activity).getCurrentPosition() >= antes);

    activity.findViewById(R.id.btv_settings).performClick();
    // The Tela item switches the view to zoom and reports it with a toast.
    escolher(2);
    assertEquals("toast Preencher a tela", pagina.ultima("toast"));
    assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, tela(activity).getResizeMode());

    activity.findViewById(R.id.btv_settings).performClick();
    // Velocidade opens a speed list, and its item 5 sets speed 2.0.
    escolher(3);
    escolher(5);
    assertEquals(2.0f, exo(activity).getPlaybackParameters().speed, 0);

    // Audio alone: Tracks opens the audio tracks without a chooser.
    activity.findViewById(R.id.btv_settings).performClick();
    escolher(0);
    // The dialog title is read through the androidx alertTitle id, which shows the audio dialog
    // opened straight away.
    TextView titulo = ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle);
    assertEquals("Áudio", titulo.getText().toString());
  }

  @Test public void liveHidesSeekingAndRecoversBehindTheLiveWindow() throws Exception {
    // No live option is given, so the live state comes from the stream itself.
    PlayerActivity activity = tocar("{\"url\":\"$MEDIA/live/alta.m3u8\"}");
    pagina.esperar(1);
    assertTrue(exo(activity).isCurrentMediaItemLive());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.btv_live_badge).getVisibility());
    for (int id : new int[] {androidx.media3.ui.R.id.exo_play_pause, androidx.media3.ui.R.id.exo_progress,
        androidx.media3.ui.R.id.exo_rew_with_amount, androidx.media3.ui.R.id.exo_ffwd_with_amount}) {
      // On live, play/pause, the progress bar and both seek buttons are hidden.
      assertEquals(View.GONE, activity.findViewById(id).getVisibility());
    }
    activity.findViewById(R.id.btv_settings).performClick();
    // The speed item is left out of the menu for live.
    assertFalse(java.util.Arrays.toString(itens()).contains("Velocidade"));
    // The menu is cancelled so the next dialog found is not this one.
    ShadowDialog.getLatestDialog().cancel();

    // Builds the inner PlayerActivity$Listener by reflection with the activity and its ExoPlayer,
    // so a change to that constructor breaks this test.
    Object ouvinte = ReflectionHelpers.callConstructor(
        Class.forName(PlayerActivity.class.getName() + "$Listener"),
        ClassParameter.from(PlayerActivity.class, activity), ClassParameter.from(ExoPlayer.class, exo(activity)));
    ((Player.Listener) ouvinte).onPlayerError(
        new PlaybackException("atrás", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW));
    pagina.esperar(1);
    assertFalse(activity.isFinishing());
    assertTrue(exo(activity).isPlaying());
  }

  @Test public void aStalledLiveStreamSwitchesToTheLightestAlternative() throws Exception {
    PlayerActivity activity = tocar("{\"url\":\"$MEDIA/live/parada.m3u8\",\"rotulo\":\"720p\","
        + "\"alternativas\":[{\"url\":\"$MEDIA/live/baixa.m3u8\",\"rotulo\":\"360p\"}]}");
    // Waits up to 30 × 0.5 s = 15 s for the first toast, which leaves room for the 8 s stall that
    // TrocaQualidade needs before switching.
    for (int i = 0; i < 30 && pagina.ultima("toast") == null; i++) pagina.esperar(0.5);
    assertEquals("toast Qualidade mais leve por causa da internet", pagina.ultima("toast"));
    assertTrue(exo(activity).getCurrentMediaItem().localConfiguration.uri.toString().endsWith("/live/baixa.m3u8"));
  }

  @Test public void nextButtonClosesWithNext() throws Exception {
    // Giving next makes the next button usable, and pressing it resolves play with next true.
    PlayerActivity activity = tocar("{\"url\":\"$MEDIA/arquivo.wav\",\"next\":{\"url\":\"$MEDIA/arquivo.wav\"}}");
    activity.findViewById(R.id.btv_next).performClick();
    pagina.assentar();
    assertTrue(resultado().getBoolean("next"));
  }

  @Test public void countdownAtTheEndSwallowsKeysAndOkGoesOn() throws Exception {
    PlayerActivity activity = tocar("{\"url\":\"$MEDIA/arquivo.wav\",\"next\":{\"url\":\"$MEDIA/arquivo.wav\"}}");
    // After 5 s the countdown card is visible with its "Próximo episódio em " text.
    pagina.esperar(5);
    TextView cartao = activity.findViewById(R.id.btv_next_card);
    assertEquals(View.VISIBLE, cartao.getVisibility());
    assertTrue(cartao.getText().toString().startsWith("Próximo episódio em "));
    View foco = activity.getCurrentFocus();
    // While the card counts, DPAD_UP is swallowed: focus stays put and the card stays up;
    // DPAD_CENTER then goes on to the next episode.
    pagina.tecla(KeyEvent.KEYCODE_DPAD_UP);
    assertEquals(foco, activity.getCurrentFocus());
    assertEquals(View.VISIBLE, cartao.getVisibility());
    pagina.tecla(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(resultado().getBoolean("next"));
  }

  @Test public void countdownGoesOnByItselfAtZero() throws Exception {
    tocar("{\"url\":\"$MEDIA/arquivo.wav\",\"next\":{\"url\":\"$MEDIA/arquivo.wav\"}}");
    // With no key pressed, 10 s is enough for the countdown to reach zero and resolve with next.
    pagina.esperar(10);
    assertTrue(resultado().getBoolean("next"));
  }

  @Test public void pictureInPictureOnlyOutsideTvs() throws Exception {
    // With the picture-in-picture feature and a non-TV mode, the button is shown and enters
    // picture-in-picture.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    PlayerActivity activity = tocar("{\"url\":\"$MEDIA/arquivo.wav\"}");
    View pip = activity.findViewById(R.id.btv_pip);
    assertEquals(View.VISIBLE, pip.getVisibility());
    pip.performClick();
    assertTrue(activity.isInPictureInPictureMode());

    // Back closes this screen before the second play, which runs in TV mode and hides the button.
    pagina.tecla(KeyEvent.KEYCODE_BACK);
    UiModeManager modo = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
    shadowOf(modo).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    activity = tocar("{\"url\":\"$MEDIA/arquivo.wav\"}");
    assertEquals(View.GONE, activity.findViewById(R.id.btv_pip).getVisibility());
  }

  @Test public void firstKeyOnlyShowsTheControlsWhichHideWhilePlaying() throws Exception {
    PlayerActivity activity = tocar("{\"url\":\"$MEDIA/vod/alta.m3u8\"}");
    pagina.esperar(1);
    // The controller starts hidden; the first center key only shows it, with playback going on and
    // focus on play/pause.
    assertFalse(tela(activity).isControllerFullyVisible());
    pagina.tecla(KeyEvent.KEYCODE_DPAD_CENTER);
    assertTrue(tela(activity).isControllerFullyVisible());
    assertTrue(exo(activity).isPlaying());
    assertTrue(activity.findViewById(androidx.media3.ui.R.id.exo_play_pause).isFocused());
    pagina.esperar(4.5);
    // While playing, the controller hides again within 4.5 s.
    assertFalse(tela(activity).isControllerFullyVisible());
  }

  @Test public void stopPausesAndStartResumesLiveOrShowsControls() throws Exception {
    PlayerActivity activity = tocar("{\"url\":\"$MEDIA/vod/alta.m3u8\"}");
    pagina.esperar(1);
    // pause().stop() drives the activity's lifecycle: on demand it stays paused after restart and
    // resume, with the controller shown.
    pagina.player().pause().stop();
    assertFalse(exo(activity).getPlayWhenReady());
    pagina.player().restart().resume();
    assertFalse(exo(activity).getPlayWhenReady());
    assertTrue(tela(activity).isControllerFullyVisible());
    // Back closes the on-demand screen before the live one opens.
    pagina.tecla(KeyEvent.KEYCODE_BACK);

    activity = tocar("{\"url\":\"$MEDIA/live/alta.m3u8\",\"live\":true}");
    pagina.esperar(1);
    pagina.player().pause().stop();
    pagina.player().restart().resume();
    // Live resumes playing by itself after the same stop and restart.
    assertTrue(exo(activity).getPlayWhenReady());
  }

  @Test public void playbackErrorShowsAToastAndClosesAsAuthErrorWithADeadline() throws Exception {
    // nada.m3u8 fails to play, so within 8 s the screen closes with a toast, and without expiresIn
    // the result has no authError.
    tocar("{\"url\":\"$MEDIA/nada.m3u8\"}");
    pagina.esperar(8);
    assertNull(pagina.player());
    assertEquals("toast Não foi possível tocar este canal", pagina.ultima("toast"));
    assertFalse(resultado().has("authError"));
    // The same failure with expiresIn 60 closes with authError true.
    tocar("{\"url\":\"$MEDIA/nada.m3u8\",\"expiresIn\":60}");
    pagina.esperar(8);
    assertTrue(resultado().getBoolean("authError"));
  }
}
