package unnamed;

/**
 * Block cipher with PKCS#7 padding: buffers the input block by block and
 * keeps the last block for doFinal, which pads (encryption) or unpads it.
 */
public final class PaddedCipher implements BufferedCipher {
    private ChainedBlockCipher cipher;
    private Padding padding;
    private byte[] buffer;
    private int bufferOffset;
    private boolean forEncryption;

    public PaddedCipher(ChainedBlockCipher cipher) {
        this.cipher = cipher;
        this.padding = new Padding();
        this.buffer = new byte[cipher.getBlockSize()];
    }

    public final void init(boolean forEncryption, CipherKey key) {
        this.forEncryption = forEncryption;
        this.bufferOffset = 0;
        this.cipher.init(forEncryption, key);
    }

    public final int getOutputSize(int length) {
        int total = length + this.bufferOffset;
        if (this.forEncryption) {
            return total - total % this.buffer.length + this.buffer.length;
        }
        return total;
    }

    public final int processBytes(byte[] in, int inOff, int length, byte[] out, int outOff) {
        int written = 0;
        while (length > 0) {
            if (this.bufferOffset == this.buffer.length) {
                written += this.cipher.processBlock(this.buffer, 0, out, outOff + written);
                this.bufferOffset = 0;
            }
            int count = Math.min(length, this.buffer.length - this.bufferOffset);
            System.arraycopy(in, inOff, this.buffer, this.bufferOffset, count);
            this.bufferOffset += count;
            inOff += count;
            length -= count;
        }
        return written;
    }

    public final int doFinal(byte[] out, int outOff) throws CipherTextException {
        int written = 0;
        try {
            if (this.forEncryption) {
                if (this.bufferOffset == this.buffer.length) {
                    written = this.cipher.processBlock(this.buffer, 0, out, outOff);
                    this.bufferOffset = 0;
                }
                this.padding.addPadding(this.buffer, this.bufferOffset);
                return written + this.cipher.processBlock(this.buffer, 0, out, outOff + written);
            }
            if (this.bufferOffset != this.buffer.length) {
                throw new CipherTextException("last block incomplete in decryption");
            }
            byte[] block = new byte[this.buffer.length];
            this.cipher.processBlock(this.buffer, 0, block, 0);
            written = block.length - this.padding.removePadding(block);
            System.arraycopy(block, 0, out, outOff, written);
            return written;
        } finally {
            this.bufferOffset = 0;
            this.cipher.reset();
        }
    }
}
