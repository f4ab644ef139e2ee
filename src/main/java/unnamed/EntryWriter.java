/*
 * Builds a catalog in memory. startDocument writes the XML declaration and the SafeCatalog root,
 * each addEntry appends one EncryptedSafeElement line, endDocument closes the root, and toString
 * returns the text so far. The calls must come in that order for the result to be a well-formed
 * document.
 */
package unnamed;

/**
 * Writes entries, as they are stored, in the catalog format that
 * SafeCatalogParser reads.
 */
public final class EntryWriter {
    private StringBuffer buffer = new StringBuffer();

    public final void startDocument() {
        this.buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SafeCatalog version=\"2\">\n");
    }

    public final void addEntry(SafeElement entry) {
        this.buffer.append("<EncryptedSafeElement>");
        addElement("Title", entry.title);
        addElement("Content", entry.content);
        // The numbers and the flag are written with String.valueOf, so Removed holds "true" or
        // "false" and the times are plain decimal longs.
        addElement("Created", String.valueOf(entry.created));
        addElement("LastModified", String.valueOf(entry.lastModified));
        addElement("LastSynchronized", String.valueOf(entry.lastSynchronized));
        addElement("Removed", String.valueOf(entry.removed));
        this.buffer.append("</EncryptedSafeElement>\n");
    }

    private void addElement(String name, String value) {
        this.buffer.append('<').append(name).append('>').append(value).append("</").append(name).append('>');
    }

    public final void endDocument() {
        this.buffer.append("</SafeCatalog>\n");
    }

    public final String toString() {
        return this.buffer.toString();
    }
}
