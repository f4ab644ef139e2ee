package unnamed;

public final class Padding {
    public final int addPadding(byte[] in, int padOffset) {
        byte code;

        code = (byte) (in.length - padOffset);
        while (padOffset < in.length) {
            in[padOffset] = code;
            padOffset++;
        }

        return code;
    }

    public final int removePadding(byte[] in) throws PaddingException {
        int mark;

    	if (((in[in.length - 1]) & 0xff) > in.length) {
            throw new PaddingException("pad block corrupted");
        }

        // every pad byte must hold the pad length
        for (mark=1; mark <= ((in[in.length - 1]) & 0xff); mark++) {
        	if (in[in.length - mark] != ((in[in.length - 1]) & 0xff)) {
        		throw new PaddingException("pad block corrupted");
        	}
        }

        return in[in.length - 1]&0xff;
    }
}
