/*
 * Starts PlayerActivity directly from an Intent, without the bridge, and checks that it inflates
 * its own top bar and shows the title extra.
 */
package tech.obbevel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

  @Test public void inflatesItsOwnControls() {
    // The Intent carries only url and title, so the screen has to start with every other extra
    // left at its default.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
        .putExtra("url", "http://127.0.0.1:9/video.mp4")
        .putExtra("title", "Filme");
    PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    assertNotNull(activity.findViewById(R.id.btv_top_bar));
    // The title view shows the title extra unchanged.
    assertEquals("Filme", ((TextView) activity.findViewById(R.id.btv_title)).getText().toString());
  }
}
