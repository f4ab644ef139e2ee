package unnamed;

public final class PaddingException extends CipherTextException {
    public PaddingException(String message) {
        super(message);
    }
}
