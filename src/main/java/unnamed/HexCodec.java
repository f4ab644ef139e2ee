package unnamed;

import org.bouncycastle.util.encoders.Hex;

public final class HexCodec {
    public static byte[] encode(byte[] data) {
        return Hex.encode(data);
    }

    public static byte[] decode(String hex) {
        return Hex.decode(hex);
    }
}
