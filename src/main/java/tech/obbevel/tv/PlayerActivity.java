/*
 * Full-screen video player driven by remote-control keys, built on a Media3 ExoPlayer. It reads
 * the stream URL, labels, alternative sources, start position, live flag and an optional access
 * deadline from the launching intent. It returns position, duration, a next-episode request and an
 * auth-error flag as the activity result. Main-looper handlers run the timed work: controller
 * hiding, progress ticks reported to the plugin instance, the access deadline, live-stall checks
 * that can switch source, and the next-episode countdown. The finishing and stopped flags gate
 * those timers. closeWithResult is the single exit that records progress, sets the result and
 * releases the player.
 */
package tech.obbevel.tv;

import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Rational;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.TrackSelectionDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

// Tela cheia do player (Media3) com controles proprios para controle remoto.
public class PlayerActivity extends AppCompatActivity {

    /**
     * Step in milliseconds (10 s) given to the player builder for both the rewind and fast-forward
     * buttons.
     */
    private static final long SEEK_MS = 10000;
    /**
     * Used twice: as the PlayerView controller timeout and as armHide's own delay.
     * restoreControllerTimeout puts it back after a dialog set the timeout to 0.
     */
    private static final int HIDE_MS = 4000;

    /**
     * Keys for intent extras read in onCreate. EXTRA_POS_MS, EXTRA_DUR_MS and EXTRA_NEXT are
     * written to the result intent in closeWithResult instead.
     */
    public static final String EXTRA_URL = "url";       // fonte principal
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SUBTITLE = "subtitle";
    public static final String EXTRA_ROTULO = "rotulo"; // rotulo da fonte principal
    public static final String EXTRA_POS_MS = "posMs";  // posicao final devolvida no resultado
    public static final String EXTRA_DUR_MS = "durMs";
    /**
     * Read as an ArrayList of strings. Labels from EXTRA_ALT_ROTULOS are matched by index, and a
     * missing or null label becomes an empty string.
     */
    public static final String EXTRA_ALT_URLS = "altUrls";     // outras qualidades
    public static final String EXTRA_ALT_ROTULOS = "altRotulos";
    public static final String EXTRA_NEXT = "next";           // pedido de ir ao proximo
    public static final String EXTRA_NEXT_URL = "nextUrl";    // proximo episodio
    public static final String EXTRA_NEXT_TITLE = "nextTitle";
    public static final String EXTRA_NEXT_START_MS = "nextStartMs";
    public static final String EXTRA_LIVE = "live";
    public static final String EXTRA_START_MS = "startMs";

    /**
     * Set in onCreate. closeWithResult and onDestroy clear it only while it still points to this
     * instance, so an older activity closing late does not clear a newer one.
     */
    static PlayerActivity active;
    // Reagenda o aviso de prazo vencido; prazo zerado encerra o acesso na hora.
    public void atualizarPrazo(double segundos) {
        // Removing the pending callback first keeps at most one expiry scheduled, so each call
        // replaces the previous deadline. For example, 90.5 seconds posts the check 90500 ms
        // ahead.
        accessHandler.removeCallbacks(accessExpired);
        if (segundos <= 0) { stopAccess(); return; }
        accessHandler.postDelayed(accessExpired, (long) (segundos * 1000));
    }
    /**
     * accessError is set before closing so the result carries authError true. failed=true makes
     * progress be recorded through observarErro.
     */
    public void stopAccess() { accessError = true; closeWithResult(true, false); }

    private final Handler accessHandler = new Handler(Looper.getMainLooper());
    /**
     * Does not close the player itself. It only tells the plugin the deadline passed, and it does
     * nothing if this activity is no longer the active one, is finishing, or there is no plugin
     * instance.
     */
    private final Runnable accessExpired = () -> {
        if (active != this || isFinishing() || BtPlayerPlugin.instance == null) return;
        BtPlayerPlugin.instance.prazoVencido();
    };
    private boolean accessError = false;


    private PlayerView playerView;
    private ExoPlayer player;
    private DefaultHttpDataSource.Factory http;
    private boolean fitMode = true;
    /**
     * Placeholder until onCreate replaces it with one built from the intent start position; it
     * holds the position and duration that are reported and returned.
     */
    private ProgressoPlayer progresso = new ProgressoPlayer(0);
    /**
     * elapsedRealtime of the previous progress tick. onStart resets it so the time spent stopped
     * is not counted as a gap between ticks.
     */
    private long ultimoTick;
    // "estava tocando": soma o tempo assistido entre duas batidas do relogio.
    private boolean estavaTocando;
    private final Handler progressoHandler = new Handler(Looper.getMainLooper());
    /**
     * Self-reposting one-second loop started by onStart. It stops on its own once finishing or
     * stopped is set, and onStop, closeWithResult and onDestroy also clear its queue.
     */
    private final Runnable progressoRun = new Runnable() {
        @Override public void run() {
            if (finishing || stopped) return;
            atualizarProgresso();
            progressoHandler.postDelayed(this, 1000);
        }
    };

    private final Handler hideHandler = new Handler(Looper.getMainLooper());

    private TextView liveBadge;     // selo AO VIVO
    private View playPause;         // o botao central de play/pause do Media3
    private boolean liveExtra;      // veio no intent: ao vivo

    private View botaoAjustes;       // pra onde o foco volta quando os controles aparecem
    private boolean dialogOpen = false; // dialogo aberto nao some sozinho
    private final Runnable hideRun = this::hideIfPlaying;

    /**
     * Controls stay up while paused, while a settings or track dialog is open, or while closing.
     */
    private void hideIfPlaying() {
        if (playerView != null && player != null && player.isPlaying() && !dialogOpen && !finishing) {
            playerView.hideController();
        }
    }

    /**
     * Removing first means each key press pushes the deadline back instead of stacking hides.
     * Presses at 0 s and 3 s hide the controls at 7 s.
     */
    private void armHide() {
        hideHandler.removeCallbacks(hideRun);
        hideHandler.postDelayed(hideRun, HIDE_MS);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = this;
        // Prazo de acesso em segundos; ausente = sem prazo.
        double devidoEm = getIntent().getDoubleExtra("expiresIn", -1);
        // The screen must stay on during playback even without touch or key input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Content draws behind the system bars; onWindowFocusChanged hides those bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        TextView titleView;
        ImageButton backButton;
        TextView subtitleLine;
        View settingsButton;
        View pipBtn;
        // Any failure while wiring the custom layout drops to the plain PlayerView below. A null
        // next card also throws, at setBackgroundResource.
        try {
            setContentView(R.layout.btv_player_activity);
            playerView = findViewById(R.id.btv_player_view);
            nextCard = findViewById(R.id.btv_next_card);
            nextCard.setBackgroundResource(R.drawable.btv_next_card);
            // These media3 control ids are looked up but not required; each later use checks them
            // for null.
            playPause = playerView.findViewById(androidx.media3.ui.R.id.exo_play_pause);
            timeBar = playerView.findViewById(androidx.media3.ui.R.id.exo_progress);
            timeText = playerView.findViewById(androidx.media3.ui.R.id.exo_time);
            rewButton = playerView.findViewById(androidx.media3.ui.R.id.exo_rew_with_amount);
            ffwdButton = playerView.findViewById(androidx.media3.ui.R.id.exo_ffwd_with_amount);
            liveBadge = playerView.findViewById(R.id.btv_live_badge);
            nextButton = playerView.findViewById(R.id.btv_next);
            backButton = playerView.findViewById(R.id.btv_back);
            titleView = playerView.findViewById(R.id.btv_title);
            settingsButton = playerView.findViewById(R.id.btv_settings);
            pipBtn = playerView.findViewById(R.id.btv_pip);
            subtitleLine = playerView.findViewById(R.id.btv_subtitle_line);
            durationView = playerView.findViewById(androidx.media3.ui.R.id.exo_duration);
            // Only these views are required, so one non-null backButton later implies that all of
            // them exist.
            if (backButton == null || titleView == null || settingsButton == null || pipBtn == null
                    || subtitleLine == null || nextButton == null) throw new IllegalStateException("controles btv ausentes");
        } catch (RuntimeException ex) {
            // Se o layout proprio falhar, o video segue com o controller padrao.
            Log.e("BtPlayer", "layout proprio falhou, usando o padrao", ex);
            // All custom references are nulled together. The backButton != null check below
            // therefore skips the custom wiring as a whole, and the other uses skip their own
            // view.
            setContentView(playerView = new PlayerView(this));
            titleView = null; backButton = null; subtitleLine = null; settingsButton = null; pipBtn = null;
            rewButton = null; ffwdButton = null; timeBar = null; timeText = null; durationView = null;
            liveBadge = null; nextButton = null; playPause = null; nextCard = null;
        }
        // Buffering spinner shown whether or not playWhenReady is set.
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        playerView.setControllerShowTimeoutMs(HIDE_MS);
        playerView.setControllerAnimationEnabled(false); // Stop/Pause sem fade (feedback instantaneo)
        playerView.setControllerHideOnTouch(true);       // tocar na tela some com os controles
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT); // video inteiro
        String titleValue = getIntent().getStringExtra(EXTRA_TITLE);
        long startMs = getIntent().getLongExtra(EXTRA_START_MS, 0);
        // The start position seeds the progress tracker, so a close before any playback still
        // returns it.
        progresso = new ProgressoPlayer(startMs);
        liveExtra = getIntent().getBooleanExtra(EXTRA_LIVE, false);
        // The second argument is false until the first real play; the listener's
        // onIsPlayingChanged switches it to true.
        playerView.setControllerAutoShow(ControlesPlayer.autoShow(liveExtra, false));

        // Proximo episodio so existe quando veio EXTRA_NEXT_URL.
        String proxUrl = getIntent().getStringExtra(EXTRA_NEXT_URL);
        // A blank or whitespace-only next URL counts as no next episode. That hides the next
        // button and blocks the automatic countdown.
        hasNext = proxUrl != null && !proxUrl.trim().isEmpty();

        if (backButton != null) {
            titleView.setText(titleValue == null ? "" : titleValue);
            String subtitleValue = getIntent().getStringExtra(EXTRA_SUBTITLE);
            boolean hasSubtitle = subtitleValue != null && !subtitleValue.trim().isEmpty();
            subtitleLine.setText(hasSubtitle ? subtitleValue.trim() : "");
            subtitleLine.setVisibility(hasSubtitle ? View.VISIBLE : View.GONE);
            // Leaving through the back button is neither a failure nor a next-episode request.
            backButton.setOnClickListener(v -> closeWithResult(false, false));
            settingsButton.setOnClickListener(v -> showSettings());
            botaoAjustes = settingsButton;
            // PiP so se o aparelho suporta.
            if (pipSupported()) {
                pipBtn.setVisibility(View.VISIBLE);
                pipBtn.setOnClickListener(v -> enterPip());
            }
            nextButton.setVisibility(hasNext ? View.VISIBLE : View.GONE);
            // The next button asks for the next episode directly, whether or not a countdown is
            // running.
            nextButton.setOnClickListener(v -> closeWithResult(false, true));
        }

        // Each time the controls become visible the hide timer is rearmed, so they never outlast
        // HIDE_MS while playing.
        playerView.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener)
            visibility -> {
                if (visibility == View.VISIBLE) armHide();
                // Foco inicial so se nada dentro do player ja tem foco.
                if (visibility == View.VISIBLE && focoInicial() != null) {
                    // Posted so focus is requested after layout. It re-checks that the controls
                    // are still fully visible, and leaves focus alone if the user already moved it
                    // inside the player.
                    playerView.post(() -> {
                        View alvo = focoInicial();
                        if (alvo == null || !playerView.isControllerFullyVisible()) return;
                        View atual = getCurrentFocus();
                        if (atual == null || !isInside(playerView, atual)) alvo.requestFocus();
                    });
                }
            });

        // Botao Voltar do controle = sair, nada mais.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() { closeWithResult(false, false); }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        // The player is still null here, so the result carries the position built from startMs.
        if (url == null || url.isEmpty()) { fail(); return; }

        // Must exist before novoPlayer, whose media source factory reads this field.
        // Cross-protocol redirects let an http URL redirect to https and the reverse.
        http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent("ObbeVelTV/1.0");
        // Index 0 is the main source. fontes and rotulos are always appended together, so one
        // index addresses both. A main URL plus two alternatives with one label gives rotulos of
        // main label, that label, and an empty string.
        fontes.add(url);
        String principalRotulo = getIntent().getStringExtra(EXTRA_ROTULO);
        rotulos.add(principalRotulo == null ? "" : principalRotulo);
        ArrayList<String> altUrls = getIntent().getStringArrayListExtra(EXTRA_ALT_URLS);
        ArrayList<String> altRotulos = getIntent().getStringArrayListExtra(EXTRA_ALT_ROTULOS);

        if (altUrls != null) {
            for (int i = 0; i < altUrls.size(); i++) {
                fontes.add(altUrls.get(i));
                rotulos.add(
                    altRotulos != null && i < altRotulos.size() && altRotulos.get(i) != null
                        ? altRotulos.get(i)
                        : ""
                );
            }
        }

        // Keeps the last frame on screen while a source switch stops and re-prepares the player.
        playerView.setKeepContentOnPlayerReset(true);
        player = novoPlayer(url);
        playerView.setPlayer(player);
        // Seeking before prepare makes loading start at the requested point; 0 means the default
        // start.
        if (startMs > 0) player.seekTo(startMs);

        // The listener remembers this exact player so events from a released one can be ignored.
        player.addListener(new Listener(player));
        // Before prepare only liveExtra can mark the stream live; the listener calls this again
        // once the timeline is known.
        applyLiveMode();
        player.prepare();
        player.setPlayWhenReady(true);
        if (!ControlesPlayer.mostrarNoInicio(liveExtra)) playerView.hideController();

        // -1 is the default for an absent deadline. Zero closes at once through atualizarPrazo
        // with an access error.
        if (devidoEm >= 0) atualizarPrazo(devidoEm);
    }

    // Pra onde o foco volta quando os controles aparecem: play/pause se
    // visivel, senao a engrenagem.
    private View focoInicial() {
        // In live mode play/pause is hidden, so focus lands on the settings button. In the
        // fallback layout both are null and nothing is focused.
        return (playPause != null && playPause.getVisibility() == View.VISIBLE)
            ? playPause : botaoAjustes;
    }

    /**
     * Walks up the parent chain and stops when a parent is not a View, as at the top of the
     * window.
     */
    private static boolean isInside(View pai, View atual) {
        View alvo = atual;
        while (alvo != null) {
            if (alvo == pai) return true;
            alvo = alvo.getParent() instanceof View ? (View) alvo.getParent() : null;
        }
        return false;
    }

    private boolean liveMode;
    private TextView nextCard;   // faixa "proximo episodio em X s"
    private View nextButton;     // botao de proximo episodio (independe da contagem)
    private boolean hasNext;     // veio o link do proximo no intent
    private boolean stopped;
    private boolean tocavaAntesDeParar; // se tocava quando o onStop pausou

    /**
     * Next-episode countdown state; proximoRun advances it and the key handler reads whether it is
     * active.
     */
    private final ContagemProximo contagemProximo = new ContagemProximo();
    private final Handler proximoHandler = new Handler(Looper.getMainLooper());
    /**
     * One tick per second. When the tick reports the end, it closes asking for the next episode;
     * otherwise it refreshes the card text and reposts.
     */
    private final Runnable proximoRun = new Runnable() {
        @Override public void run() {
            if (finishing || stopped || !contagemProximo.ativa()) return;
            if (contagemProximo.tick()) { closeWithResult(false, true); return; }
            atualizarCartaoProximo();
            proximoHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Nothing happens without a card or if the countdown refuses to start. The first tick comes
     * one second after the card appears.
     */
    private void iniciarProximo() {
        if (nextCard == null || !contagemProximo.iniciar()) return;
        atualizarCartaoProximo();
        nextCard.setVisibility(View.VISIBLE);
        proximoHandler.postDelayed(proximoRun, 1000);
    }
    /**
     * The first span starts at 20, the length of "Próximo episódio em ", so it colors exactly the
     * seconds. With "10" it covers 20 to 22. The other two spans cover the second line, starting
     * just after the newline.
     */
    private void atualizarCartaoProximo() {
        String segundos = contagemProximo.texto();
        String principal = "Próximo episódio em " + segundos + " s";
        SpannableString texto = new SpannableString(principal + "\nOK: assistir agora · Voltar: sair");
        texto.setSpan(new ForegroundColorSpan(0xFFFFD54F), 20, 20 + segundos.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        texto.setSpan(new ForegroundColorSpan(0xFFCCCCCC), principal.length() + 1, texto.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        texto.setSpan(new AbsoluteSizeSpan(18, true), principal.length() + 1, texto.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (nextCard != null) nextCard.setText(texto);
    }
    /**
     * Clears every pending runnable of proximoHandler, where only proximoRun is posted. It is
     * called from many paths, and a repeat call just repeats the removal.
     */
    private void cancelarProximo() {
        proximoHandler.removeCallbacksAndMessages(null);
        contagemProximo.cancelar();
        if (nextCard != null) nextCard.setVisibility(View.GONE);
    }
    /**
     * A stream may turn out to be live only after loading, so this also runs on state and timeline
     * changes. Live hides seeking, time and play/pause and shows the badge.
     */
    private void applyLiveMode() {
        boolean live = liveExtra || (player != null && player.isCurrentMediaItemLive());
        liveMode = live;
        int vod = live ? View.GONE : View.VISIBLE;
        playerView.setShowRewindButton(!live);
        playerView.setShowFastForwardButton(!live);
        if (rewButton != null) rewButton.setVisibility(vod);
        if (ffwdButton != null) ffwdButton.setVisibility(vod);
        if (timeBar != null) timeBar.setVisibility(vod);
        if (timeText != null) timeText.setVisibility(vod);
        if (durationView != null) durationView.setVisibility(vod);
        if (liveBadge != null) liveBadge.setVisibility(live ? View.VISIBLE : View.GONE);
        if (playPause != null) playPause.setVisibility(vod);
    }

    /**
     * FIT shows the whole frame inside the view; ZOOM fills the view and crops whatever overflows.
     */
    private void toggleAspect() {
        fitMode = !fitMode;
        playerView.setResizeMode(fitMode
            ? AspectRatioFrameLayout.RESIZE_MODE_FIT
            : AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        Toast.makeText(this, fitMode ? R.string.btv_fit : R.string.btv_fill, Toast.LENGTH_SHORT).show();
        playerView.showController();
    }

    // Controles do Media3 que somem no ao vivo.
    private View rewButton;
    private View ffwdButton;
    private View timeBar;
    private View timeText;
    private View durationView;

    // Fontes alternativas (qualidades) e seus rotulos.
    private final List<String> fontes = new ArrayList<>();
    private final List<String> rotulos = new ArrayList<>();
    /**
     * Index into fontes and rotulos of the source now playing.
     */
    private int fonte = 0;
    // Quando a fonte ja estabilizou uma vez. Antes disso, um buffering longo e
    // carregamento normal e nao deve disparar a troca para uma fonte mais leve.
    private boolean fontePronta = false;
    /**
     * Only travaRun is posted here, so clearing the whole queue only cancels stall checks.
     */
    private final Handler trocaHandler = new Handler(Looper.getMainLooper());
    private final TrocaQualidade trocaQualidade = new TrocaQualidade();
    private final Runnable travaRun = this::avaliarTravada;
    /**
     * Removing first keeps a single check pending, since the listener calls this on every state
     * and playWhenReady change. Auto-switching is allowed only for live streams that were ready
     * once. A result of 0 or more is the source index to switch to.
     */
    private void avaliarTravada() {
        trocaHandler.removeCallbacks(travaRun);
        if (finishing || stopped || player == null) return;
        boolean travado = player.getPlaybackState() == Player.STATE_BUFFERING;
        int alvo = trocaQualidade.observar(aoVivo() && fontePronta, travado, player.getPlayWhenReady(), SystemClock.elapsedRealtime(), fonte, rotulos);
        if (alvo >= 0) {
            trocarFonte(alvo, true); // auto por engasgo: toast diferente da troca manual
            return;
        }
        // Ao vivo travado com alternativas: volta a avaliar em breve.
        if (aoVivo() && fontePronta && travado && player.getPlayWhenReady() && fontes.size() > 1) {
            // No player event arrives while buffering drags on, so this 250 ms poll keeps feeding
            // the elapsed time to observar until it decides or the stall ends.
            trocaHandler.postDelayed(travaRun, 250);
        }
    }
    /**
     * Same, negative or out-of-range targets are ignored. With three sources, index 3 does
     * nothing.
     */
    private void trocarFonte(int alvo, boolean porEngasgo) {
        if (finishing || stopped || player == null) return;
        if (alvo == fonte || alvo < 0 || alvo >= fontes.size()) return;
        trocaHandler.removeCallbacks(travaRun);
        fontePronta = false; // recomeca a observar: e um stream novo
        // Stall history belongs to the old source and is dropped before switching.
        trocaQualidade.reiniciar();
        // Updated before the switch so applyLiveMode and the toast below read the new source.
        fonte = alvo;
        // TrocaQualidade.trocar gets the new URL and acts on the player only through these four
        // callbacks.
        TrocaQualidade.trocar(new TrocaQualidade.PlayerSequencial() {
            @Override public void parar() { player.stop(); }
            // Live goes back to the live edge; on demand carries on from the current position.
            @Override public void definirFonte(String url) { player.setMediaItem(itemDaFonte(url), aoVivo()); }
            @Override public void preparar() { player.prepare(); }
            @Override public void tocar() { player.setPlayWhenReady(true); }
        }, fontes.get(fonte));
        // The new source may differ in being live, so the controls are refreshed.
        applyLiveMode();
        // Toast com o rotulo da fonte (vazio -> texto generico).
        String rotulo = rotulos.get(fonte);
        Toast.makeText(this,
            porEngasgo
                ? "Qualidade mais leve por causa da internet"
                : (rotulo.isEmpty()
                    ? getString(R.string.btv_quality_changed_plain)
                    : getString(R.string.btv_quality_changed, rotulo)),
            Toast.LENGTH_SHORT).show();
    }

    /**
     * Sources without a label are listed by their 1-based position, so the third one uses the
     * option string with 3.
     */
    private void showQuality() {
        int n = fontes.size();
        String[] nomes = new String[n];
        for (int i = 0; i < n; i++) {
            String r = i < rotulos.size() ? rotulos.get(i) : "";
            nomes[i] = r.isEmpty()
                ? getString(R.string.btv_quality_option, i + 1)
                : r;
        }
        // Keeps hideIfPlaying from closing the controls while the choice is shown.
        dialogOpen = true;
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.btv_quality)
            .setSingleChoiceItems(nomes, fonte, (d, which) -> {
                d.dismiss();
                // Choosing the current source only closes the dialog.
                if (which != fonte) trocarFonte(which, false);
            })
            .create();
        dialog.setOnDismissListener(d -> restoreControllerTimeout());
        dialog.show();
    }

    /**
     * Index 2 is 1.0, the default that showSpeed preselects.
     */
    private final List<Float> velocidadeOpcoes = Arrays.asList(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f);
    private float speed = 1.0f;
    /**
     * Labels and actions are built as parallel lists, so the clicked index runs the action added
     * together with its label.
     */
    private void showSettings() {
        if (player == null || playerView == null) return;
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        Tracks tracks = player.getCurrentTracks();
        boolean audio = hasTracks(tracks, C.TRACK_TYPE_AUDIO);
        boolean subtitle = hasTracks(tracks, C.TRACK_TYPE_TEXT);
        if (audio || subtitle) {
            labels.add(getString(R.string.btv_tracks));
            actions.add(this::showTracks);
        }
        if (fontes.size() > 1) {
            String nome = fonte < rotulos.size() ? rotulos.get(fonte) : "";
            labels.add(getString(R.string.btv_quality) + ": " + (nome.isEmpty()
                ? getString(R.string.btv_quality_option, fonte + 1)
                : nome));
            actions.add(this::showQuality);
        }
        labels.add(getString(R.string.btv_screen) + ": " + getString(fitMode ? R.string.btv_fit : R.string.btv_fill));
        actions.add(() -> {
            toggleAspect();
            restoreControllerTimeout();
        });
        // Speed is not offered for live streams.
        if (!liveMode) {
            labels.add(getString(R.string.btv_speed) + ": " + velocidadeRotulo(speed));
            actions.add(this::showSpeed);
        }
        dialogOpen = true;
        // A timeout of 0 stops the PlayerView from hiding the controls by itself while the dialog
        // is open.
        playerView.setControllerShowTimeoutMs(0);
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.btv_settings)
            .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run())
            .create();
        // Only cancel restores here. Picking an item either opens another dialog whose dismiss
        // restores, or runs the screen action, which restores by itself.
        dialog.setOnCancelListener(d -> restoreControllerTimeout());
        dialog.show();
    }

    /**
     * 1.0 shows the normal-speed string, whole values drop the decimals (2.0 gives "2x"), and
     * others use a decimal comma (0.75 gives "0,75x").
     */
    private String velocidadeRotulo(float v) {
        if (v == 1.0f) return getString(R.string.btv_speed_normal);
        int i = (int) v;
        return (v == i ? String.valueOf(i) : String.valueOf(v).replace('.', ',')) + "x";
    }

    private void showSpeed() {
        if (player == null) { restoreControllerTimeout(); return; }
        String[] nomes = new String[velocidadeOpcoes.size()];
        // Falls back to 1.0's index if the current speed is not in the list.
        int indice = 2;
        for (int i = 0; i < nomes.length; i++) {
            float v = velocidadeOpcoes.get(i);
            nomes[i] = velocidadeRotulo(v);
            if (v == speed) indice = i;
        }
        dialogOpen = true;
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.btv_speed)
            .setSingleChoiceItems(nomes, indice, (d, which) -> {
                // The speed is kept in the field so novoPlayer can reapply it to a new player.
                speed = velocidadeOpcoes.get(which);
                if (player != null) player.setPlaybackSpeed(speed);
                d.dismiss();
            })
            .create();
        dialog.setOnDismissListener(d -> restoreControllerTimeout());
        dialog.show();
    }

    /**
     * Set from onPictureInPictureModeChanged; onStart and onStop read it to tell the small window
     * apart from leaving the app.
     */
    private boolean pipMode = false;

    // Picture-in-Picture so fora da TV e com suporte do aparelho.
    private boolean pipSupported() {
        // Picture-in-picture needs API 26 and the platform feature.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return false;
        UiModeManager uiMode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // A missing UiModeManager is treated as not a TV.
        return uiMode == null || uiMode.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION;
    }

    // A janelinha usa a proporcao do video quando ela cabe no que o Android
    // aceita (0.42 a 2.39); fora disso, fica em 16:9.
    private void enterPip() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || player == null || playerView == null) return;
        try {
            // For 1920x1080 the ratio is about 1.78, so the video's own ratio is used. For
            // 2560x1000 it is 2.56, so 16:9 stays.
            Rational ratio = new Rational(16, 9);
            VideoSize size = player.getVideoSize();
            if (size.width > 0 && size.height > 0) {
                double video = (double) size.width / size.height;
                if (video >= 0.42d && video <= 2.39d) ratio = new Rational(size.width, size.height);
            }
            // The controls are hidden first so they are not captured in the small window.
            playerView.hideController();
            enterPictureInPictureMode(new PictureInPictureParams.Builder()
                .setAspectRatio(ratio)
                .build());
        } catch (RuntimeException exception) {
            // Se a janelinha recusar, avisa e mantem o video de pe.
            Log.w("BtPlayer", "janelinha falhou", exception);
            // The toast reuses the PiP string resource as its message.
            Toast.makeText(this, R.string.btv_pip, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        pipMode = isInPictureInPictureMode;
        if (playerView == null) return;
        // Na janelinha: so o video, sem controles por cima.
        playerView.setUseController(!isInPictureInPictureMode);
        if (!isInPictureInPictureMode) {
            playerView.showController();
            armHide();
        }
    }

    /**
     * True when any group of that type holds at least one track.
     */
    private boolean hasTracks(Tracks tracks, int type) {
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == type && group.length > 0) return true;
        }
        return false;
    }

    /**
     * With a single track type the list step is skipped and its selection dialog opens directly.
     */
    private void showTracks() {
        if (player == null) return;
        Tracks tracks = player.getCurrentTracks();
        List<String> labels = new ArrayList<>();
        List<Integer> types = new ArrayList<>();
        if (hasTracks(tracks, C.TRACK_TYPE_AUDIO)) {
            labels.add(getString(R.string.btv_audio));
            types.add(C.TRACK_TYPE_AUDIO);
        }
        if (hasTracks(tracks, C.TRACK_TYPE_TEXT)) {
            labels.add(getString(R.string.btv_subtitle));
            types.add(C.TRACK_TYPE_TEXT);
        }
        if (labels.isEmpty()) {
            Toast.makeText(this, R.string.btv_no_tracks, Toast.LENGTH_SHORT).show();
            return;
        }
        dialogOpen = true;
        playerView.setControllerShowTimeoutMs(0);
        if (labels.size() == 1) {
            openTrackDialog(labels.get(0), types.get(0));
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.btv_tracks)
            .setItems(labels.toArray(new String[0]), (d, which) ->
                openTrackDialog(labels.get(which), types.get(which))
            )
            .create();
        dialog.setOnCancelListener(d -> restoreControllerTimeout());
        dialog.show();
    }

    private void openTrackDialog(String title, int trackType) {
        if (player == null) { restoreControllerTimeout(); return; }
        TrackSelectionDialogBuilder builder = new TrackSelectionDialogBuilder(
            this, title, player, trackType
        );
        // Only one track can be picked, with no adaptive multi-selection.
        builder.setAllowAdaptiveSelections(false);
        // Only subtitles get an option to turn them off; audio always keeps a track.
        builder.setShowDisableOption(trackType == C.TRACK_TYPE_TEXT);
        Dialog dialog = builder.build();
        dialog.setOnDismissListener(d -> restoreControllerTimeout());
        dialog.show();
    }

    /**
     * Shared end of every dialog path. It clears dialogOpen, restores the hide timeout, shows the
     * controls and rearms the hide timer.
     */
    private void restoreControllerTimeout() {
        dialogOpen = false;
        if (playerView == null) return;
        playerView.setControllerShowTimeoutMs(HIDE_MS);
        playerView.showController();
        armHide();
    }

    // Com a contagem do proximo ativa, Voltar sai, OK vai ao proximo e as setas
    // sao engolidas. Com os controles escondidos, a primeira tecla so mostra os
    // controles: setas e OK nao agem ainda.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The countdown branch runs first, so during a countdown no key reaches the controls.
        int keyCode = event.getKeyCode();
        if (contagemProximo.ativa()) {
            boolean voltar = keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE;
            boolean ok = keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
            boolean navegacao = ok || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
            if (voltar || navegacao) {
                // Only the first key-down acts. The key-up and repeats are still consumed, so
                // holding OK cannot fire twice.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if (voltar) closeWithResult(false, false);
                    else if (ok) closeWithResult(false, true);
                }
                return true;
            }
        }
        // Any key-down postpones hiding, including keys that are then consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) armHide();
        // Back and escape are left out so they still reach the back dispatcher and close the
        // player.
        if (playerView != null && player != null && !finishing
            && !playerView.isControllerFullyVisible()
            && keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE) {
            boolean primeiraSeta = keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                playerView.showController();
                View foco = focoInicial();
                if (foco != null) foco.requestFocus();
            }
            // Other keys, such as media keys, also show the controls but still go on to the
            // player.
            if (primeiraSeta) return true; // consumida: so mostrou os controles
        }
        return super.dispatchKeyEvent(event);
    }

    // Esconde as barras de sistema; elas voltam temporariamente com um gesto.
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs each time focus comes back, since dialogs and the system can bring the bars back.
        if (!hasFocus) return;
        WindowInsetsControllerCompat controle =
            WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        controle.setSystemBarsBehavior(
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        controle.hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * An .m3u8 URL, in any case, is marked as HLS. Other URLs are left for the media source
     * factory to detect.
     */
    private MediaItem itemDaFonte(String url) {
        MediaItem.Builder item = new MediaItem.Builder().setUri(url);
        if (url.toLowerCase(Locale.ROOT).contains(".m3u8")) {
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        return item.build();
    }

    /**
     * Relies on the http field already being set, since the media source factory uses it for every
     * request.
     */
    private ExoPlayer novoPlayer(String url) {
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this);
        if (liveExtra) {
            // Live only: minimum and maximum buffer are both 50 s, playback starts after 2.5 s
            // buffered, and resumes after 5 s buffered following a rebuffer.
            builder.setLoadControl(new DefaultLoadControl.Builder()
                .setBufferDurationsMs(50000, 50000, 2500, 5000)
                .build());
        }
        ExoPlayer novo = builder
            .setMediaSourceFactory(new DefaultMediaSourceFactory(http))
            .setSeekBackIncrementMs(SEEK_MS)
            .setSeekForwardIncrementMs(SEEK_MS)
            .build();
        // The true flag lets the player request and follow audio focus.
        novo.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build(), true);
        // Pauses when the audio output becomes noisy, as when headphones are unplugged.
        novo.setHandleAudioBecomingNoisy(true);
        novo.setMediaItem(itemDaFonte(url));
        if (speed != 1.0f) novo.setPlaybackSpeed(speed);
        return novo;
    }

    /**
     * The countdown may start only with a next episode, outside live mode, and while not closing
     * or stopped.
     */
    private boolean podeAvancarSozinho() { return hasNext && !liveExtra && !liveMode && !finishing && !stopped; }

    private void fail() {
        Toast.makeText(this, "Não foi possível tocar este canal", Toast.LENGTH_LONG).show();
        // Closing as failed records progress through observarErro when a player exists.
        closeWithResult(true, false);
    }

    private boolean finishing = false;
    private void closeWithResult(boolean failed, boolean next) {
        // Makes every exit run once, whichever path (back, next, error, access) arrives first.
        if (finishing) return;
        finishing = true;
        cancelarProximo();
        accessHandler.removeCallbacksAndMessages(null);
        progressoHandler.removeCallbacksAndMessages(null);
        // Progress is read before releasePlayer below sets the player to null.
        if (failed && player != null) {
            progresso.observarErro(player.getCurrentPosition(), player.getDuration());
        } else {
            observarProgresso();
        }
        long posicao = progresso.posicao();
        long duracao = progresso.duracao();
        // Cleared before finish so accessExpired and the plugin no longer see this instance.
        if (active == this) active = null;
        Intent result = new Intent();
        result.putExtra("authError", accessError);
        result.putExtra(EXTRA_POS_MS, posicao);
        result.putExtra(EXTRA_DUR_MS, duracao);
        if (next) result.putExtra(EXTRA_NEXT, true);
        // The result is always RESULT_OK; failures are told apart through authError and the
        // position extras.
        setResult(RESULT_OK, result);
        releasePlayer();
        finish();
    }

    /**
     * Stall checks are cancelled first, because they dereference the player.
     */
    private void releasePlayer() {
        trocaHandler.removeCallbacksAndMessages(null);
        trocaQualidade.reiniciar();
        if (player != null) {
            // The view is detached before the player is released.
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }

    /**
     * An existing player error routes the reading through observarErro instead of observar.
     */
    private void observarProgresso() {
        if (player == null) return;
        if (player.getPlayerError() != null) {
            progresso.observarErro(player.getCurrentPosition(), player.getDuration());
        } else {
            progresso.observar(player.getCurrentPosition(), player.getDuration());
        }
    }

    /**
     * Live streams are never reported as progress.
     */
    private void enviarProgresso() {
        if (aoVivo() || BtPlayerPlugin.instance == null) return;
        BtPlayerPlugin.instance.progresso(progresso.posicao(), progresso.duracao());
    }

    /**
     * liveMode is the value from the last applyLiveMode; the player check also covers an item that
     * became live since then.
     */
    private boolean aoVivo() { return liveExtra || liveMode || (player != null && player.isCurrentMediaItemLive()); }

    /**
     * Each tick passes the real time since the previous tick and whether playback was running over
     * that interval. A true result from tick triggers a report to the plugin.
     */
    private void atualizarProgresso() {
        if (finishing) return;
        long now = SystemClock.elapsedRealtime();
        observarProgresso();
        // Clamped at 0 so a stale ultimoTick cannot produce a negative gap.
        long deltaReal = Math.max(0, now - ultimoTick);
        if (progresso.tick(aoVivo(), estavaTocando, deltaReal)) enviarProgresso();
        ultimoTick = now;
        // "estava tocando" vale para a proxima batida.
        estavaTocando = player != null && player.isPlaying() && !stopped;
    }

    /**
     * Restarts the progress loop and decides whether to resume after onStop paused playback.
     */
    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
        // A player that is already ready counts as stable, so live auto-switching is not blocked
        // again.
        fontePronta = player != null && player.getPlaybackState() == Player.STATE_READY;
        ultimoTick = SystemClock.elapsedRealtime();
        estavaTocando = player != null && player.isPlaying();
        // Clearing first avoids two progress loops when onStart runs without a matching onStop
        // clear.
        progressoHandler.removeCallbacksAndMessages(null);
        progressoHandler.postDelayed(progressoRun, 1000);
        if (player != null && !finishing && !pipMode) {
            // When allowed, it jumps to the default position (the live edge for live streams) and
            // plays. Otherwise the controls are shown if it had been playing, since it stays
            // paused.
            if (ControlesPlayer.retomarAoVoltar(aoVivo(), tocavaAntesDeParar)) {
                player.seekToDefaultPosition();
                player.play();
            } else if (tocavaAntesDeParar) {
                playerView.showController();
            }
        }
        // Consumed once so a later onStart does not reuse an old value.
        tocavaAntesDeParar = false;
        // Playback that ended while stopped starts the countdown on return, because the countdown
        // was cancelled in onStop.
        if (player != null && player.getPlaybackState() == Player.STATE_ENDED
            && podeAvancarSozinho()) iniciarProximo();
    }

    /**
     * Order matters: the last interval is counted before stopped is set, and timers are cleared
     * before the player is paused.
     */
    @Override
    protected void onStop() {
        atualizarProgresso();
        // Whether to report on stop is left to ProgressoPlayer.salvarNoStop. A closing activity
        // skips it because closeWithResult already recorded progress.
        if (!finishing && ProgressoPlayer.salvarNoStop(aoVivo())) enviarProgresso();
        progressoHandler.removeCallbacksAndMessages(null);
        estavaTocando = false;
        // From here on the progress, stall and countdown runnables exit without acting.
        stopped = true;
        trocaHandler.removeCallbacksAndMessages(null);
        trocaQualidade.reiniciar();
        fontePronta = false;

        cancelarProximo();
        super.onStop();
        // Stopping while in picture-in-picture means the small window was closed, so the player is
        // closed instead of paused.
        if (pipMode && !finishing) {
            // Janelinha fechada: encerra o player.
            closeWithResult(false, false);
            return;
        }
        // Pausa e lembra se tocava, para o onStart decidir se retoma.
        if (player != null) {
            // playWhenReady is used rather than isPlaying, so a stream that was buffering counts
            // as playing.
            tocavaAntesDeParar = player.getPlayWhenReady();
            player.pause();
        }
    }

    /**
     * Repeats the onStop and closeWithResult clean-up so no handler outlives the activity,
     * whatever path led here.
     */
    @Override
    protected void onDestroy() {
        progressoHandler.removeCallbacksAndMessages(null);
        stopped = true;
        trocaHandler.removeCallbacksAndMessages(null);
        trocaQualidade.reiniciar();
        fontePronta = false;
        cancelarProximo();
        if (active == this) active = null;
        hideHandler.removeCallbacksAndMessages(null);
        accessHandler.removeCallbacksAndMessages(null);
        releasePlayer();
        super.onDestroy();
    }

    /**
     * Bound to one player instance. Each callback first compares it with the current player, which
     * becomes null after release.
     */
    private class Listener implements Player.Listener {
        private final ExoPlayer dono;
        private boolean jaComecouATocar = false;

        Listener(ExoPlayer dono) { this.dono = dono; }

        @Override public void onPlaybackStateChanged(int estado) {
            if (dono != player) return;
            applyLiveMode();
            // Any state other than ended, such as a seek back into the video, removes the
            // countdown.
            if (estado == Player.STATE_ENDED) {
                if (podeAvancarSozinho()) iniciarProximo();
            } else {
                cancelarProximo();
            }
            // Estabilizou pela primeira vez: libera a troca automatica para
            // uma fonte mais leve. Antes, o buffering de partida nao mexe em nada.
            if (estado == Player.STATE_READY) fontePronta = true;
            // Every state change is a chance to detect or clear a live stall.
            avaliarTravada();
        }

        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (dono != player) return;
            avaliarTravada();
        }

        /**
         * The timeline is when a stream can first show itself as live.
         */
        @Override public void onTimelineChanged(Timeline timeline, int reason) {
            if (dono != player) return;
            applyLiveMode();
        }

        /**
         * Progress is ticked on each play or pause edge, so the watched-time interval ends exactly
         * there.
         */
        @Override public void onIsPlayingChanged(boolean playing) {
            if (dono == player) atualizarProgresso();
            // No primeiro play real, passa ao auto-show normal.
            if (dono == player && playing) {
                if (!jaComecouATocar) {
                    jaComecouATocar = true;
                    playerView.setControllerAutoShow(
                        ControlesPlayer.autoShow(liveExtra, true));
                }
                cancelarProximo(); // voltou a tocar: some o cartao do proximo
                armHide();
            }
        }

        /**
         * Errors after closing has begun, or from a released player, are ignored.
         */
        @Override public void onPlayerError(PlaybackException error) {
            if (dono != player || finishing) return;
            // Whether the error was falling behind the live window is passed along with seek and
            // prepare callbacks. A true result means recovery was started and the player stays
            // open.
            if (RecuperacaoAoVivo.recuperar(error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW, new RecuperacaoAoVivo.Acoes() {
                @Override public void buscarPosicaoPadrao() { dono.seekToDefaultPosition(); }
                @Override public void preparar() { dono.prepare(); }
            })) return;
            // A pending stall check must not switch sources on a player that is about to close.
            trocaHandler.removeCallbacks(travaRun);
            trocaQualidade.reiniciar();
            // Com prazo de acesso, erro de reproducao conta como erro de acesso.
            if (getIntent().getDoubleExtra("expiresIn", -1) >= 0) accessError = true;
            // Shows the playback error toast and closes as failed.
            fail();
        }
    }
}
