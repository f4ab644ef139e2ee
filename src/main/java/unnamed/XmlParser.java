package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser for catalogs and service answers, handed on to kXML2. After
 * nextTag() the field text holds the name of the element reached.
 */
public final class XmlParser {
    public String text;
    private KXmlParser parser = new KXmlParser();

    public final void setInput(InputStream in, String encoding) throws CatalogException {
        try {
            this.parser.setInput(in, encoding);
        } catch (XmlPullParserException e) {
            throw new CatalogException(e.getMessage());
        }
    }

    public final void require(int type, String namespace, String name) throws CatalogException, IOException {
        try {
            this.parser.require(type, namespace, name);
        } catch (XmlPullParserException e) {
            throw new CatalogException(e.getMessage());
        }
    }

    public final int nextTag() throws CatalogException, IOException {
        try {
            int type = this.parser.nextTag();
            this.text = this.parser.getName();
            return type;
        } catch (XmlPullParserException e) {
            throw new CatalogException(e.getMessage());
        }
    }

    public final String getAttributeValue(String namespace, String name) {
        return this.parser.getAttributeValue(namespace, name);
    }

    public final String nextText() throws CatalogException, IOException {
        try {
            return this.parser.nextText();
        } catch (XmlPullParserException e) {
            throw new CatalogException(e.getMessage());
        }
    }
}
