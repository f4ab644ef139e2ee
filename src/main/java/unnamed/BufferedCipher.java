package unnamed;

public interface BufferedCipher {
    void init(boolean forEncryption, CipherKey key);

    int getOutputSize(int length);

    int processBytes(byte[] in, int inOff, int length, byte[] out, int outOff);

    int doFinal(byte[] out, int outOff) throws CipherTextException;
}
