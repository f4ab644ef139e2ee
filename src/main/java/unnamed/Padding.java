/*
 * Fills the tail of a block with bytes equal to the pad length. On removal, it reads the last byte
 * back as the pad length after checking that the pad bytes carry it.
 */
package unnamed;

import java.security.SecureRandom;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;

public final class Padding implements BlockCipherPadding {
    public final void init(SecureRandom random) {
    }

    public final String getPaddingName() {
        return "PKCS7";
    }

    public final int addPadding(byte[] in, int padOffset) {
        byte code;

        // E.g. a 16-byte block padded from offset 13 gets three bytes of 3, and the call returns
        // 3.
        code = (byte) (in.length - padOffset);
        while (padOffset < in.length) {
            in[padOffset] = code;
            padOffset++;
        }

        return code;
    }

    public final int padCount(byte[] in) throws InvalidCipherTextException {
        int mark;

    	// Reads the last byte unsigned; a length larger than the block is rejected before the loop
    	// can index outside it.
    	if (((in[in.length - 1]) & 0xff) > in.length) {
            throw new InvalidCipherTextException("pad block corrupted");
        }

        // every pad byte must hold the pad length
        for (mark=1; mark <= ((in[in.length - 1]) & 0xff); mark++) {
        	if (in[in.length - mark] != ((in[in.length - 1]) & 0xff)) {
        		throw new InvalidCipherTextException("pad block corrupted");
        	}
        }

        return in[in.length - 1]&0xff;
    }
}
