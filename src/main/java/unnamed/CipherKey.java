package unnamed;

import org.bouncycastle.crypto.params.KeyParameter;

public final class CipherKey extends KeyParameter {
    public CipherKey(byte[] key) {
        super(key);
    }
}
