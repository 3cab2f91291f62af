/*
 * Starts MainActivity on a prepared device and checks that the three plugins are registered on
 * Capacitor's bridge and that the WebView may autoplay media.
 */
package tech.obbevel.tv;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tech.obbevel.tv.aparelho.Aparelho;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Aparelho.preparar must run before the activity is built, because it installs the WebView
   * package that Capacitor checks at start.
   */
  @Before public void aparelho() { Aparelho.preparar(); }

  @Test public void startRegistersThePluginsAndLetsMediaAutoplay() {
    // setup() takes the activity through create, start and resume, so the bridge and its plugins
    // exist when the asserts run.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertNotNull(activity.getBridge().getPlugin("BtPlayer"));
    assertNotNull(activity.getBridge().getPlugin("BtUpdater"));
    assertNotNull(activity.getBridge().getPlugin("BtApp"));
    assertFalse(activity.getBridge().getWebView().getSettings().getMediaPlaybackRequiresUserGesture());
  }
}
