/*
 * Turns a catalog XML document into a Vector of SafeElement objects using a kXML pull parser.
 * parse encodes the string as UTF-8 and hands the bytes to parseStream. parseStream requires a
 * SafeCatalog root and reads its version. Only for version 2 does it read EncryptedSafeElement
 * children until the closing root tag. Any other version yields an empty Vector, as does a root
 * with no children.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SafeCatalogParser {
    public final Vector parse(String catalogString) throws XmlPullParserException, IOException {
        ByteArrayInputStream catalogStream;
        // The UTF-8 encoding here must match the encoding given to setInput below, or non-ASCII
        // text would be misread.
        catalogStream = new ByteArrayInputStream(catalogString.getBytes("UTF-8"));
        return parseStream(catalogStream);
    }

    public static Vector parseStream(InputStream catalogStream) throws XmlPullParserException, IOException {
        Vector catalog;
        KXmlParser xmlParser;
        catalog = new Vector();
        xmlParser = new KXmlParser();

        xmlParser.setInput(catalogStream, "UTF-8");
        // <?xml encoding="utf-8" ?>
        xmlParser.require(XmlPullParser.START_DOCUMENT, null, null);
        // <SafeCatalog version="2">
        xmlParser.nextTag();
        xmlParser.require(XmlPullParser.START_TAG, null, "SafeCatalog");
        int version;
        // A missing version attribute reaches Integer.parseInt as null and throws
        // NumberFormatException, which is not among the declared exceptions.
        version = Integer.parseInt(xmlParser.getAttributeValue(null, "version"));
        switch (version) {
        case 2:
        	// read elements until </SafeCatalog>
        	while (xmlParser.nextTag() != XmlPullParser.END_TAG) {
	            /* <EncryptedSafeElement> XML Element */
	            String[] names = new String[6];
	            String[] values = new String[6];

	            // Each element must hold exactly six child elements that contain text only. Their
	            // names are recorded in order and matched after the element closes, so the
	            // children may come in any order. A seventh child, or a tag nested inside a child,
	            // fails a require or nextText call with XmlPullParserException.
	            xmlParser.require(XmlPullParser.START_TAG, null, "EncryptedSafeElement");
	            xmlParser.nextTag();
	            names[0] = xmlParser.getName();
	            xmlParser.require(XmlPullParser.START_TAG, null, null);
	            values[0] = xmlParser.nextText();
	            xmlParser.require(XmlPullParser.END_TAG, null, null);
	            xmlParser.nextTag();
	            names[1] = xmlParser.getName();
	            xmlParser.require(XmlPullParser.START_TAG, null, null);
	            values[1] = xmlParser.nextText();
	            xmlParser.require(XmlPullParser.END_TAG, null, null);
	            xmlParser.nextTag();
	            names[2] = xmlParser.getName();
	            xmlParser.require(XmlPullParser.START_TAG, null, null);
	            values[2] = xmlParser.nextText();
	            xmlParser.require(XmlPullParser.END_TAG, null, null);
	            xmlParser.nextTag();
	            names[3] = xmlParser.getName();
	            xmlParser.require(XmlPullParser.START_TAG, null, null);
	            values[3] = xmlParser.nextText();
	            xmlParser.require(XmlPullParser.END_TAG, null, null);
	            xmlParser.nextTag();
	            names[4] = xmlParser.getName();
	            xmlParser.require(XmlPullParser.START_TAG, null, null);
	            values[4] = xmlParser.nextText();
	            xmlParser.require(XmlPullParser.END_TAG, null, null);
	            xmlParser.nextTag();
	            names[5] = xmlParser.getName();
	            xmlParser.require(XmlPullParser.START_TAG, null, null);
	            values[5] = xmlParser.nextText();
	            xmlParser.require(XmlPullParser.END_TAG, null, null);
	            xmlParser.nextTag();
	            xmlParser.require(XmlPullParser.END_TAG, null, "EncryptedSafeElement");

	            String title;
	            String content;
	            long created;
	            long lastModified;
	            long lastSynchronized;
	            boolean removed;

	            title = new String();
	            content = new String();
	            // Defaults for names that do not appear: empty title and content, and the parse
	            // time for all three timestamps.
	            long currentTime = System.currentTimeMillis();
	            created = currentTime;
	            lastModified = currentTime;
	            lastSynchronized = currentTime;
	            removed = false;

	            // A name that appears twice keeps its last value, and unknown names are ignored.
	            // E.g. children Title, Title, Content, Created, Foo, Removed give the second title
	            // and leave lastModified and lastSynchronized at the parse time. Removed is set
	            // only if its text is exactly "true".
	            for (int i=0; i<names.length; i++) {
	                if (names[i].equals("Title")) {
	                    title = values[i];
	                }
	                if (names[i].equals("Content")) {
	                    content = values[i];
	                }
	                if (names[i].equals("Created")) {
	                    // Non-numeric text throws NumberFormatException out of parseStream.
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

	            // The six-argument constructor gives the element recordId -1, so it is not tied to
	            // a local record.
	            catalog.addElement(new SafeElement(title, content, created, lastModified, lastSynchronized, removed));
	        }
        	break;
        }

    	return catalog;
    }
}
