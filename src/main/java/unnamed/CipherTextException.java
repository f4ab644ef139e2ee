package unnamed;

public class CipherTextException extends Exception {
    public CipherTextException(String message) {
        super(message);
    }
}
