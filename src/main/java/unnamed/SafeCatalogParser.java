package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class SafeCatalogParser {
    public final Vector parse(String catalogString) throws CatalogException, IOException {
        ByteArrayInputStream catalogStream;
        catalogStream = new ByteArrayInputStream(catalogString.getBytes("UTF-8"));
        return this.parseStream(catalogStream);
    }

    public static Vector parseStream(InputStream catalogStream) throws CatalogException, IOException {
        Vector catalog;
        XmlParser xmlParser;
        catalog = new Vector();
        xmlParser = new XmlParser();

        xmlParser.setInput(catalogStream, "UTF-8");
        // <?xml encoding="utf-8" ?>
        xmlParser.require(0, null, null);
        // <SafeCatalog version="2">
        xmlParser.nextTag();
        xmlParser.require(2, null, "SafeCatalog");
        int version;
        version = Integer.parseInt(xmlParser.getAttributeValue(null, "version"));
        switch (version) {
        case 2:
        	// read elements until </SafeCatalog>
        	while (xmlParser.nextTag() != 3) {
	            /* <EncryptedSafeElement> XML Element */
	            String[] names = new String[6];
	            String[] values = new String[6];

	            xmlParser.require(2, null, "EncryptedSafeElement");
	            xmlParser.nextTag();
	            names[0] = xmlParser.text;
	            xmlParser.require(2, null, null);
	            values[0] = xmlParser.nextText();
	            xmlParser.require(3, null, null);
	            xmlParser.nextTag();
	            names[1] = xmlParser.text;
	            xmlParser.require(2, null, null);
	            values[1] = xmlParser.nextText();
	            xmlParser.require(3, null, null);
	            xmlParser.nextTag();
	            names[2] = xmlParser.text;
	            xmlParser.require(2, null, null);
	            values[2] = xmlParser.nextText();
	            xmlParser.require(3, null, null);
	            xmlParser.nextTag();
	            names[3] = xmlParser.text;
	            xmlParser.require(2, null, null);
	            values[3] = xmlParser.nextText();
	            xmlParser.require(3, null, null);
	            xmlParser.nextTag();
	            names[4] = xmlParser.text;
	            xmlParser.require(2, null, null);
	            values[4] = xmlParser.nextText();
	            xmlParser.require(3, null, null);
	            xmlParser.nextTag();
	            names[5] = xmlParser.text;
	            xmlParser.require(2, null, null);
	            values[5] = xmlParser.nextText();
	            xmlParser.require(3, null, null);
	            xmlParser.nextTag();
	            xmlParser.require(3, null, "EncryptedSafeElement");

	            String title;
	            String content;
	            long created;
	            long lastModified;
	            long lastSynchronized;
	            boolean removed;

	            title = new String();
	            content = new String();
	            long currentTime = System.currentTimeMillis();
	            created = currentTime;
	            lastModified = currentTime;
	            lastSynchronized = currentTime;
	            removed = false;

	            for (int i=0; i<names.length; i++) {
	                if (names[i].equals("Title")) {
	                    title = values[i];
	                }
	                if (names[i].equals("Content")) {
	                    content = values[i];
	                }
	                if (names[i].equals("Created")) {
	                    created = Long.parseLong(values[i]);
	                }
	                if (names[i].equals("LastModified")) {
	                    lastModified = Long.parseLong(values[i]);
	                }
	                if (names[i].equals("LastSynchronized")) {
	                    lastSynchronized = Long.parseLong(values[i]);
	                }
	                if (names[i].equals("Removed")) {
	                    removed = values[i].equals("true");
	                }
	            }

	            catalog.addElement(new SafeElement(title, content, created, lastModified, lastSynchronized, removed));
	        }
        	break;
        }

    	return catalog;
    }
}
