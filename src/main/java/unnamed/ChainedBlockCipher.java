package unnamed;

import org.bouncycastle.crypto.modes.CBCBlockCipher;

public final class ChainedBlockCipher extends CBCBlockCipher {
    public ChainedBlockCipher(CipherEngine engine) {
        super(engine);
    }
}
