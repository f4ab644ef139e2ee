package unnamed;

public final class CatalogException extends Exception {
    public CatalogException(String message) {
        super(message);
    }
}
