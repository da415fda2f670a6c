// Stand-in for the device's APK signature check, which can't run on a desktop JVM: verifies the
// APK with apksig and returns its signer certificates, or an error when it doesn't verify.
package com.peltavio.b_access_app;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningDetails.SignatureSchemeVersion;
import android.content.pm.parsing.result.ParseInput;
import android.content.pm.parsing.result.ParseResult;
import android.util.apk.ApkSignatureVerifier;

import com.android.apksig.ApkVerifier;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ApkSignatureVerifier.class, isInAndroidSdk = false)
public class ShadowApkSignatureVerifier {

    // ✅ apksig로 APK 서명 확인
    @Implementation
    protected static ParseResult<SigningDetails> verify(ParseInput input, String apkPath, int minSignatureSchemeVersion) {
        // This stub ignores minSignatureSchemeVersion, unlike Android, which rejects an APK signed
        // below that scheme.
        try {
            ApkVerifier.Result result = new ApkVerifier.Builder(new File(apkPath)).build().verify();
            if (!result.isVerified()) {
                return input.error("APK signature doesn't verify: " + apkPath);
            }
            List<X509Certificate> certificates = result.getSignerCertificates();
            Signature[] signers = new Signature[certificates.size()];
            for (int i = 0; i < signers.length; i++) {
                signers[i] = new Signature(certificates.get(i).getEncoded());
            }
            int scheme = result.isVerifiedUsingV3Scheme() ? SignatureSchemeVersion.SIGNING_BLOCK_V3
                    : result.isVerifiedUsingV2Scheme() ? SignatureSchemeVersion.SIGNING_BLOCK_V2 : SignatureSchemeVersion.JAR;
            // No past signing certificates are kept, unlike Android, which adds the v3 rotation
            // lineage.
            return input.success(new SigningDetails(signers, scheme));
        } catch (Exception e) {
            return input.error(e.toString());
        }
    }
}
