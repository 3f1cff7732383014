package info.syvolix;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The stand-in box's package manager answers hasSigningCertificate, which Robolectric leaves out,
 * from the signers of the packages a test installed (none means not signed by that certificate).
 * Use with {@code @Config(shadows = SigningCertificates.class)}.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class SigningCertificates extends ShadowApplicationPackageManager {
    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) {
        try {
            // An unknown package throws here and ends up as false below.
            PackageInfo info = getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            if (info.signingInfo == null) return false;
            for (Signature signer : info.signingInfo.getApkContentsSigners()) {
                // With CERT_INPUT_SHA256, the certificate is compared with the SHA-256 digest of
                // each signer's encoded certificate. Otherwise it is compared with the encoded
                // bytes themselves.
                byte[] value = type == PackageManager.CERT_INPUT_SHA256
                        ? MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()) : signer.toByteArray();
                // Any one matching signer is enough.
                if (Arrays.equals(value, certificate)) return true;
            }
            return false;
        } catch (Exception missing) {
            return false;
        }
    }
}
