/*
 * Wraps a namespace-aware SAX reader and forwards document, element, text and prefix callbacks to
 * a single ElementHandler, normally the root of a handler tree. setElementHandler must be called
 * before parse, because every forwarded callback dereferences that handler. Ignorable whitespace,
 * processing instructions and declarations are dropped here.
 */
package com.zalsano.common.xml;

import android.util.Log;

import java.io.Reader;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML document parser.
 */
public class XmlParser extends DefaultHandler {
  /**
   * The parser is kept only to obtain its XMLReader; all parsing goes through xmlReader.
   */
  SAXParser saxParser = null;
  XMLReader xmlReader = null;
  ElementHandler mElementHandler = null;

  public XmlParser() throws ParserConfigurationException,
                            SAXException,
                            FactoryConfigurationError {
    // Namespace-aware, so startElement gets the local names the handlers match on.
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    saxParser = factory.newSAXParser();
    xmlReader = saxParser.getXMLReader();
    xmlReader.setContentHandler(this);
    // Don't resolve external entities
    try {
      xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
      xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (SAXException e) {
      // A reader that does not support these features keeps its defaults, and construction still
      // succeeds.
      Log.w("XmlParser", "external entities could not be disabled", e);
    }
  }

  /**
   * Runs synchronously on the calling thread, so every callback has been delivered by the time
   * this returns.
   */
  public void parse(Reader in) throws Exception {
    xmlReader.parse(new InputSource(in));
  }

  public void parse(InputSource in) throws Exception {
    xmlReader.parse(in);
  }

  /**
   * Replaces any earlier handler; it must be set before parse.
   */
  public void setElementHandler(ElementHandler handler) {
    mElementHandler = handler;
  }

  public void startDocument() throws SAXException {
    mElementHandler.startDocument();
  }

  public void endDocument() throws SAXException {
    mElementHandler.endDocument();
  }

  public void startElement(
    String namespaceURI, String localName,
    String qName, Attributes atts)
          throws SAXException {
    // The handler's boolean result is ignored here; only nested handlers use it to select a child.
    mElementHandler.startElement(namespaceURI, localName, qName, atts);
  }

  public void endElement(String namespaceURI, String localName, String qName)
          throws SAXException {
    mElementHandler.endElement(namespaceURI, localName, qName);
  }

  public void startPrefixMapping(String prefix, String uri)
          throws SAXException {
    mElementHandler.startPrefixMapping(prefix, uri);
  }

  public void endPrefixMapping(String prefix) throws SAXException {
    mElementHandler.endPrefixMapping(prefix);
  }

  public void characters(char[] ch, int start, int length)
          throws SAXException {
    mElementHandler.characters(ch, start, length);
  }

  public void unparsedEntityDecl(
    String name, String publicId, String systemId, String notationName)
          throws SAXException {
  }

  /**
   * Ignorable whitespace is dropped rather than added to character data.
   */
  public void ignorableWhitespace(char[] ch, int start, int length)
          throws SAXException {
  }

  /**
   * Logs only and does not throw, unlike fatalError.
   */
  public void warning(SAXParseException e) throws SAXException {
    Log.e("XmlParser", "warning", e);
  }

  public void error(SAXParseException e) throws SAXException {
    Log.e("XmlParser", "error", e);
  }

  public void fatalError(SAXParseException e) throws SAXException {
    // Logged first, as DefaultHandler rethrows the exception, which ends the parse.
    Log.e("XmlParser", "fatalError", e);
    // DefaultHandler rethrows the exception, so this is the only one of the three error callbacks
    // that ends a parse.
    super.fatalError(e);
  }

  public void notationDecl(String name, String publicId, String systemId)
          throws SAXException {
  }

  public void processingInstruction(String target, String data)
          throws SAXException {
  }

}
