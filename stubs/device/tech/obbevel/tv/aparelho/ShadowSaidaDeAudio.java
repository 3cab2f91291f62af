// Stand-in for the device's audio output (a Robolectric shadow of AudioTrack): Robolectric's own
// takes every byte at once and reports it played, so media would end as soon as it is loaded.
// Here the play head moves at the track's sample rate with the clock, only while playing.
package tech.obbevel.tv.aparelho;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowSaidaDeAudio extends ShadowAudioTrack {

  @RealObject private AudioTrack faixa;
  /** Frames played before the current run. */
  private long tocados;
  /** When the current run started, or -1 while not playing. */
  private long inicioMs = -1;

  @Implementation
  protected void native_start() {
    if (inicioMs < 0) inicioMs = SystemClock.uptimeMillis();
  }

  @Implementation
  protected void native_pause() {
    tocados = tocadosAgora();
    inicioMs = -1;
  }

  @Implementation
  protected void native_stop() {
    native_pause();
  }

  @Override
  @Implementation
  protected void flush() {
    super.flush();
    tocados = 0;
    if (inicioMs >= 0) inicioMs = SystemClock.uptimeMillis();
  }

  @Override
  @Implementation
  protected int getPlaybackHeadPosition() {
    return (int) Math.min(super.getPlaybackHeadPosition(), tocadosAgora());
  }

  private long tocadosAgora() {
    if (inicioMs < 0) return tocados;
    return tocados + (SystemClock.uptimeMillis() - inicioMs) * faixa.getSampleRate() / 1000;
  }
}
