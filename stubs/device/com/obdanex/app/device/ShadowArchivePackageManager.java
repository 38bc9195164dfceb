/*
 * Stand-in for the platform's package-archive parser, which fails on any APK under Robolectric:
 * getPackageArchiveInfo reads the archive's manifest (package name, version code, minimum SDK) and
 * its verified signing certificates with the served apksig library, and answers null for an
 * archive that is unreadable or whose signature does not verify, as the platform does.
 */
package com.obdanex.app.device;

import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.util.DataSources;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        try {
            File archive = new File(archiveFilePath);
            ApkVerifier.Result verified = new ApkVerifier.Builder(archive).build().verify();
            if (!verified.isVerified()) {
                return null;
            }
            ByteBuffer manifest;
            try (RandomAccessFile file = new RandomAccessFile(archive, "r")) {
                manifest = ApkUtils.getAndroidManifest(DataSources.asDataSource(file));
            }
            PackageInfo info = new PackageInfo();
            info.packageName = ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest.duplicate());
            info.setLongVersionCode(ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest.duplicate()));
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = info.packageName;
            info.applicationInfo.minSdkVersion = ApkUtils.getMinSdkVersionFromBinaryAndroidManifest(manifest.duplicate());
            if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
                info.signingInfo = signingInfo(verified.getSignerCertificates());
            }
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Signing info naming these certificates as the package's signers. */
    static SigningInfo signingInfo(List<X509Certificate> certificates) throws CertificateEncodingException {
        Signature[] signers = new Signature[certificates.size()];
        for (int index = 0; index < signers.length; index++) {
            signers[index] = new Signature(certificates.get(index).getEncoded());
        }
        SigningInfo info = new SigningInfo();
        ShadowSigningInfo shadow = Shadow.extract(info);
        shadow.setSignatures(signers);
        return info;
    }
}
