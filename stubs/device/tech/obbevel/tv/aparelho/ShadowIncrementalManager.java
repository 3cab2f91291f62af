// Stand-in for the device's IncrementalManager: under Robolectric the APK parser reaches it while
// verifying an archive's signatures and cannot answer; here every file counts as incremental, so
// the parser reads the whole signed file, as it does on a device.
package tech.obbevel.tv.aparelho;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
public class ShadowIncrementalManager {

  @Implementation
  protected static boolean isIncrementalFileFd(FileDescriptor fd) {
    return true;
  }
}
