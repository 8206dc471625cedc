/*
 * Computes SHA digests in native code. No handle appears in any native call, so the native state
 * must be tied to this Java object itself. The constructor creates that state with 256, the same
 * number as DigestType.SHA256, and finalize destroys it. calcFileDigest is the only public digest
 * call, and it passes the file's absolute path.
 */
package jp.co.gallarix.hybridapp;

import java.io.File;
import java.nio.ByteBuffer;

public class SHA {
    private native void nativeCreateInstance(int size);
    private native void nativeDestroyInstance();
    private native void nativeInitializeDigest();
    private native byte[] nativeFinalizeDigest();
    private native byte[] nativeCalcFileDigest(String file_name);
    private native byte[] nativeCalcFdDigest(int fd);
    private native byte[] nativeCalcByteBufferDigest(ByteBuffer byteBuffer);
    private native byte[] nativeCalcByteArrayDigest(byte[] byteArray);
    private native void nativeUpdateByteArrayDigest(byte[] byteArray, int length);
    private native int nativeGetDigestSize();
    private native int nativeGetBlockSize();

    public enum DigestType {
        SHA1 (1),
        SHA224 (224),
        SHA256(256),
        SHA384(384),
        SHA512(512);

        private DigestType(int bits) {
        }
    }

    public SHA() {
        this.nativeCreateInstance(256);
    }

    @Override
    public final void finalize() {
        this.nativeDestroyInstance();
    }

    public final byte[] calcFileDigest(File file) {
        return this.nativeCalcFileDigest(file.getAbsolutePath());
    }

}
