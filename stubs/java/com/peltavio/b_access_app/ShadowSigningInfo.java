// Stand-in that leaves android.content.pm.SigningInfo to the framework's own code, in place of
// Robolectric's shadow, which answers null.
package com.peltavio.b_access_app;

import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implements;

@Implements(SigningInfo.class)
public class ShadowSigningInfo {
}
