package unnamed;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.engines.RC6Engine;

/**
 * RC6: takes a key of any length, as the root password's hex makes. The key
 * schedule works on at least one key word, zero-filled; the empty key of an
 * empty root password is given to Bouncy Castle's engine as that word.
 */
public final class CipherEngine extends RC6Engine {
    public final void init(boolean forEncryption, CipherParameters params) {
        if (params instanceof CipherKey && ((CipherKey) params).getKeyLength() == 0) {
            params = new CipherKey(new byte[1]);
        }
        super.init(forEncryption, params);
    }
}
