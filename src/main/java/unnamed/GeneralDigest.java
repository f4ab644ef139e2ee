/*
 * Buffers input bytes into 4-byte words and passes each full word to the subclass's processWord,
 * while counting every byte fed in. Callers feed data through either update. The subclass's
 * doFinal then calls finish, which appends a 0x80 byte, zero-pads to a word boundary, passes the
 * bit count to processLength and forces a last transformBlock.
 */
package unnamed;

public abstract class GeneralDigest {
    private byte[] buffer;
    private int bufferOffset;
    private long byteCount;

    public GeneralDigest() {
        this.buffer = new byte[4];
        this.bufferOffset = 0;
    }

    public final void update(byte in) {
        this.buffer[this.bufferOffset++] = in;
        if (this.bufferOffset == this.buffer.length) {
            processWord(this.buffer, 0);
            this.bufferOffset = 0;
        }
        this.byteCount++;
    }

    public final void update(byte[] in, int inOff, int len) {
        // Tops up a partly filled word byte by byte first, so the direct word path below always
        // starts on a word boundary.
        while (this.bufferOffset != 0 && len > 0) {
            update(in[inOff]);
            inOff++;
            len--;
        }

        // The test is > rather than >=, so a run of exactly four bytes goes through the byte path
        // below; the result is the same, since update flushes a full buffer.
        while (len > this.buffer.length) {
            processWord(in, inOff);
            inOff += this.buffer.length;
            len -= this.buffer.length;
            this.byteCount += this.buffer.length;
        }
      
        while (len > 0) {
            update(in[inOff]);
            inOff++;
            len--;
        }
    }
  
    public final void finish() {
        long bitLength;

        // Taken before padding, so padding bytes are not counted; e.g. 3 bytes of input give 24.
        bitLength = this.byteCount << 3;
        update((byte)128);
        while (this.bufferOffset != 0) {
            update((byte)0);
        }
        processLength(bitLength);
        transformBlock();
    }

    public void reset() {
        this.byteCount = 0;
        this.bufferOffset = 0;
        for (int i = 0; i < this.buffer.length; i++) {
            this.buffer[i] = 0;
        }
    }

    public abstract void processWord(byte[] in, int inOff);

    public abstract void processLength(long bitLength);

    public abstract void transformBlock();

    public abstract int getDigestLength();

    public abstract int doFinal(byte[] out, int outOff);
}
