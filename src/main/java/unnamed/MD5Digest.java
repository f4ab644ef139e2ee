/*
 * Computes a 128-bit digest on top of GeneralDigest. processWord decodes each 4-byte group
 * little-endian into wordBuffer, and every 16 words (a 64-byte block) transformBlock mixes them
 * into the four state words and clears the buffer. On doFinal, finish pads the input and
 * processLength stores the 64-bit bit count in words 14 and 15, first flushing a block that has no
 * room for it. The state is then written out little-endian, and reset restores the starting values
 * so the object can hash a new message.
 */
package unnamed;

public final class MD5Digest extends GeneralDigest {
    private int stateA;
    private int stateB;
    private int stateC;
    private int stateD;
    /**
     * Sixteen decoded words of the current block; wordOffset is the next free slot, from 0 to 15.
     */
    private int[] wordBuffer;
    private int wordOffset;

    public MD5Digest() {
        this.wordBuffer = new int[16];
        // Sets the starting state words; without this call all four would start at zero.
        reset();
    }

    public final int getDigestLength() {
        return 16;
    }

    public final void processWord(byte[] in, int inOff) {
        // The top byte needs no mask because the shift by 24 pushes its sign-extension bits out;
        // e.g. bytes 01 02 03 04 become 0x04030201.
        this.wordBuffer[this.wordOffset++] =
            (in[inOff] & 0xff) |
            (in[inOff + 1] & 0xff) << 8 |
            (in[inOff + 2] & 0xff) << 16 |
            (in[inOff + 3]) << 24;
        if (this.wordOffset == 16) transformBlock();
    }

    public final void processLength(long bitLength) {
        // Words 14 and 15 must be free for the length. If padding already filled word 14, that
        // block is compressed first and the length goes into a fresh, zeroed block. E.g. a 55-byte
        // message ends at wordOffset 14 and fits, while a 56-byte message ends at 15 and needs one
        // extra block.
        if (this.wordOffset > 14) transformBlock();
        // Low word of the bit count first, matching the little-endian word order.
        this.wordBuffer[14] = (int)(bitLength & 0xffffffffL);
        this.wordBuffer[15] = (int)(bitLength >>> 32);
    }

    private static void writeWordLE(int n, byte[] out, int outOff) {
        // Least significant byte first; e.g. 0x12345678 is written as 78 56 34 12.
        out[outOff] = (byte)n;
        out[outOff + 1] = (byte)(n >>> 8);
        out[outOff + 2] = (byte)(n >>> 16);
        out[outOff + 3] = (byte)(n >>> 24);
    }

    public final int doFinal(byte[] out, int outOff) {
        // finish runs the last transformBlock, so the state words are final only after this call.
        // The reset afterwards means a second doFinal with no new input hashes an empty message.
        finish();
        writeWordLE(this.stateA, out, outOff);
        writeWordLE(this.stateB, out, outOff + 4);
        writeWordLE(this.stateC, out, outOff + 8);
        writeWordLE(this.stateD, out, outOff + 12);
        reset();
        return 16;
    }

    public final void reset() {
        super.reset();
        this.stateA = 1732584193;
        this.stateB = 0xefcdab89;
        this.stateC = 0x98badcfe;
        this.stateD = 0x10325476;
        // Clearing wordBuffer matters because processLength writes only words 14 and 15 and relies
        // on the rest of the last block being zero.
        this.wordOffset = 0;
        for (int i = 0; i != this.wordBuffer.length; i++) {
            this.wordBuffer[i] = 0;
        }
    }

    private static int rotateLeft(int x, int n) {
        return x << n | x >>> (32 - n);
    }

    private static int funcF(int a, int b, int c) {
        // Bitwise choice: each bit comes from b where a has a 1 and from c where a has a 0.
        return (a & b) | (~a & c);
    }

    private static int funcG(int a, int b, int c) {
        // Choice keyed on c: takes a's bit where c is 1 and b's bit where c is 0.
        return (a & c) | (b & ~c);
    }

    private static int funcH(int a, int b, int c) {
        // Bitwise parity of the three words.
        return a ^ b ^ c;
    }

    private static int funcI(int a, int b, int c) {
        // Each bit is b's bit flipped wherever a is 1 or c is 0.
        return b ^ (a | ~c);
    }

    /**
     * Runs four rounds of sixteen steps over a copy of the state. Each step adds a round function
     * of the other three words, one message word and a constant, rotates left, and then adds the
     * neighbouring word. Round one reads words 0 to 15 in order, and the later rounds use the
     * permuted orders below. The working words are added back into the state at the end, and the
     * buffer is cleared so the next block starts from wordOffset 0.
     */
    public final void transformBlock() {
        int a = this.stateA;
        int b = this.stateB;
        int c = this.stateC;
        int d = this.stateD;
        a = rotateLeft(a + funcF(b, c, d) + this.wordBuffer[0] + 0xd76aa478, 7) + b;
        d = rotateLeft(d + funcF(a, b, c) + this.wordBuffer[1] + 0xe8c7b756, 12) + a;
        c = rotateLeft(c + funcF(d, a, b) + this.wordBuffer[2] + 0x242070db, 17) + d;
        b = rotateLeft(b + funcF(c, d, a) + this.wordBuffer[3] + 0xc1bdceee, 22) + c;
        a = rotateLeft(a + funcF(b, c, d) + this.wordBuffer[4] + 0xf57c0faf, 7) + b;
        d = rotateLeft(d + funcF(a, b, c) + this.wordBuffer[5] + 0x4787c62a, 12) + a;
        c = rotateLeft(c + funcF(d, a, b) + this.wordBuffer[6] + 0xa8304613, 17) + d;
        b = rotateLeft(b + funcF(c, d, a) + this.wordBuffer[7] + 0xfd469501, 22) + c;
        a = rotateLeft(a + funcF(b, c, d) + this.wordBuffer[8] + 0x698098d8, 7) + b;
        d = rotateLeft(d + funcF(a, b, c) + this.wordBuffer[9] + 0x8b44f7af, 12) + a;
        c = rotateLeft(c + funcF(d, a, b) + this.wordBuffer[10] + 0xffff5bb1, 17) + d;
        b = rotateLeft(b + funcF(c, d, a) + this.wordBuffer[11] + 0x895cd7be, 22) + c;
        a = rotateLeft(a + funcF(b, c, d) + this.wordBuffer[12] + 0x6b901122, 7) + b;
        d = rotateLeft(d + funcF(a, b, c) + this.wordBuffer[13] + 0xfd987193, 12) + a;
        c = rotateLeft(c + funcF(d, a, b) + this.wordBuffer[14] + 0xa679438e, 17) + d;
        b = rotateLeft(b + funcF(c, d, a) + this.wordBuffer[15] + 0x49b40821, 22) + c;
        // Second round: funcG, with the word index stepping by 5 modulo 16 from 1, and rotations
        // of 5, 9, 14 and 20.
        a = rotateLeft(a + funcG(b, c, d) + this.wordBuffer[1] + 0xf61e2562, 5) + b;
        d = rotateLeft(d + funcG(a, b, c) + this.wordBuffer[6] + 0xc040b340, 9) + a;
        c = rotateLeft(c + funcG(d, a, b) + this.wordBuffer[11] + 0x265e5a51, 14) + d;
        b = rotateLeft(b + funcG(c, d, a) + this.wordBuffer[0] + 0xe9b6c7aa, 20) + c;
        a = rotateLeft(a + funcG(b, c, d) + this.wordBuffer[5] + 0xd62f105d, 5) + b;
        d = rotateLeft(d + funcG(a, b, c) + this.wordBuffer[10] + 0x02441453, 9) + a;
        c = rotateLeft(c + funcG(d, a, b) + this.wordBuffer[15] + 0xd8a1e681, 14) + d;
        b = rotateLeft(b + funcG(c, d, a) + this.wordBuffer[4] + 0xe7d3fbc8, 20) + c;
        a = rotateLeft(a + funcG(b, c, d) + this.wordBuffer[9] + 0x21e1cde6, 5) + b;
        d = rotateLeft(d + funcG(a, b, c) + this.wordBuffer[14] + 0xc33707d6, 9) + a;
        c = rotateLeft(c + funcG(d, a, b) + this.wordBuffer[3] + 0xf4d50d87, 14) + d;
        b = rotateLeft(b + funcG(c, d, a) + this.wordBuffer[8] + 0x455a14ed, 20) + c;
        a = rotateLeft(a + funcG(b, c, d) + this.wordBuffer[13] + 0xa9e3e905, 5) + b;
        d = rotateLeft(d + funcG(a, b, c) + this.wordBuffer[2] + 0xfcefa3f8, 9) + a;
        c = rotateLeft(c + funcG(d, a, b) + this.wordBuffer[7] + 0x676f02d9, 14) + d;
        b = rotateLeft(b + funcG(c, d, a) + this.wordBuffer[12] + 0x8d2a4c8a, 20) + c;
        // Third round: funcH, with the index stepping by 3 modulo 16 from 5, and rotations of 4,
        // 11, 16 and 23.
        a = rotateLeft(a + funcH(b, c, d) + this.wordBuffer[5] + 0xfffa3942, 4) + b;
        d = rotateLeft(d + funcH(a, b, c) + this.wordBuffer[8] + 0x8771f681, 11) + a;
        c = rotateLeft(c + funcH(d, a, b) + this.wordBuffer[11] + 0x6d9d6122, 16) + d;
        b = rotateLeft(b + funcH(c, d, a) + this.wordBuffer[14] + 0xfde5380c, 23) + c;
        a = rotateLeft(a + funcH(b, c, d) + this.wordBuffer[1] + 0xa4beea44, 4) + b;
        d = rotateLeft(d + funcH(a, b, c) + this.wordBuffer[4] + 0x4bdecfa9, 11) + a;
        c = rotateLeft(c + funcH(d, a, b) + this.wordBuffer[7] + 0xf6bb4b60, 16) + d;
        b = rotateLeft(b + funcH(c, d, a) + this.wordBuffer[10] + 0xbebfbc70, 23) + c;
        a = rotateLeft(a + funcH(b, c, d) + this.wordBuffer[13] + 0x289b7ec6, 4) + b;
        d = rotateLeft(d + funcH(a, b, c) + this.wordBuffer[0] + 0xeaa127fa, 11) + a;
        c = rotateLeft(c + funcH(d, a, b) + this.wordBuffer[3] + 0xd4ef3085, 16) + d;
        b = rotateLeft(b + funcH(c, d, a) + this.wordBuffer[6] + 0x04881d05, 23) + c;
        a = rotateLeft(a + funcH(b, c, d) + this.wordBuffer[9] + 0xd9d4d039, 4) + b;
        d = rotateLeft(d + funcH(a, b, c) + this.wordBuffer[12] + 0xe6db99e5, 11) + a;
        c = rotateLeft(c + funcH(d, a, b) + this.wordBuffer[15] + 0x1fa27cf8, 16) + d;
        b = rotateLeft(b + funcH(c, d, a) + this.wordBuffer[2] + 0xc4ac5665, 23) + c;
        // Fourth round: funcI, with the index stepping by 7 modulo 16 from 0, and rotations of 6,
        // 10, 15 and 21.
        a = rotateLeft(a + funcI(b, c, d) + this.wordBuffer[0] + 0xf4292244, 6) + b;
        d = rotateLeft(d + funcI(a, b, c) + this.wordBuffer[7] + 0x432aff97, 10) + a;
        c = rotateLeft(c + funcI(d, a, b) + this.wordBuffer[14] + 0xab9423a7, 15) + d;
        b = rotateLeft(b + funcI(c, d, a) + this.wordBuffer[5] + 0xfc93a039, 21) + c;
        a = rotateLeft(a + funcI(b, c, d) + this.wordBuffer[12] + 0x655b59c3, 6) + b;
        d = rotateLeft(d + funcI(a, b, c) + this.wordBuffer[3] + 0x8f0ccc92, 10) + a;
        c = rotateLeft(c + funcI(d, a, b) + this.wordBuffer[10] + 0xffeff47d, 15) + d;
        b = rotateLeft(b + funcI(c, d, a) + this.wordBuffer[1] + 0x85845dd1, 21) + c;
        a = rotateLeft(a + funcI(b, c, d) + this.wordBuffer[8] + 0x6fa87e4f, 6) + b;
        d = rotateLeft(d + funcI(a, b, c) + this.wordBuffer[15] + 0xfe2ce6e0, 10) + a;
        c = rotateLeft(c + funcI(d, a, b) + this.wordBuffer[6] + 0xa3014314, 15) + d;
        b = rotateLeft(b + funcI(c, d, a) + this.wordBuffer[13] + 0x4e0811a1, 21) + c;
        a = rotateLeft(a + funcI(b, c, d) + this.wordBuffer[4] + 0xf7537e82, 6) + b;
        d = rotateLeft(d + funcI(a, b, c) + this.wordBuffer[11] + 0xbd3af235, 10) + a;
        c = rotateLeft(c + funcI(d, a, b) + this.wordBuffer[2] + 0x2ad7d2bb, 15) + d;
        b = rotateLeft(b + funcI(c, d, a) + this.wordBuffer[9] + 0xeb86d391, 21) + c;
        this.stateA += a;
        this.stateB += b;
        this.stateC += c;
        this.stateD += d;
        this.wordOffset = 0;
        for (int i = 0; i != this.wordBuffer.length; i++){
            this.wordBuffer[i] = 0;
        }
    }
}
