// Stand-in for the device's SigningInfo: an empty shadow, so the real class keeps the signers that
// the APK parser read (Robolectric's own shadow drops them).
package tech.obbevel.tv.aparelho;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class ShadowSigningInfoAparelho {}
