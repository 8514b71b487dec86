/*
 * Routes SAX callbacks through a tree of handlers, each bound to one element local name, and
 * offers typed helpers for reading that element's attributes and text. A handler becomes active
 * when its element starts. While active it counts nested start and end tags, passes a nested
 * element to the first child handler that claims it, and then forwards every event to that child
 * until the child reports its own element closed. Text that arrives while no child is selected
 * builds up in a buffer and is delivered through handleCharacterData just before handleEndElement.
 */
package com.zalsano.common.xml;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base class for XML-element-specific SAX callback classes.
 *
 */
public class ElementHandler {
  /**
   * Pattern for a date and time with no offset; parseDateString tries it first for any string that
   * is not 25 characters long.
   */
  private static SimpleDateFormat mFullDateFormatter
          = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  /**
   * Pattern for a date, a time and an offset written as sign, hours, colon and minutes; it only
   * sees 25-character input.
   */
  private static SimpleDateFormat mIsoDateFormatter
          = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssXXX");
  private static SimpleDateFormat mBasicDateFormatter
          = new SimpleDateFormat("yyyy-MM-dd");
  /**
   * Used by getTimeAttribute for hour-and-minute values before it falls back to the date patterns.
   */
  private static SimpleDateFormat mTimeFormatter
          = new SimpleDateFormat("HH:mm");

  private String mElementName;
  private List<ElementHandler> mElementHandlerList = null;
  /**
   * Set while this handler's element is open; it gates every callback, so an inactive handler only
   * watches for its own start tag.
   */
  protected boolean mActive = false;
  /**
   * Number of element levels open below this handler's own element; zero means the next end tag
   * closes its own element.
   */
  private int mDepth = 0;
  /**
   * Index into mElementHandlerList of the child that claimed the current nested element, or -1
   * when none has.
   */
  private int mSelectedHandler = -1;
  private StringBuffer mStringBuffer = new StringBuffer();
  /**
   * Attributes from the latest start of this handler's element; null until the first one, so the
   * attribute getters work only after the element has begun.
   */
  private Attributes mAttributes;

  public ElementHandler(String elementName) {
    mElementName = elementName;
    mElementHandlerList = new ArrayList<ElementHandler>();
  }

  public final String getElementName() {
    return mElementName;
  }

  public final boolean getActive() {
    return mActive;
  }

  public final Attributes getAttributes() {
    return mAttributes;
  }

  public final String getCharacterData() {
    return mStringBuffer.toString();
  }

  /**
   * Children are tried in the order added, and the first one that accepts a start tag is selected.
   */
  public void addSubElementHandler(ElementHandler handler) {
    mElementHandlerList.add(handler);
  }

  /**
   * The hooks below do nothing here; subclasses override the ones they need.
   */
  public void handleStartDocument() throws SAXException {
  }

  public void handleEndDocument() throws SAXException {
  }

  public void handleStartElement() throws SAXException {
  }

  public void handleEndElement() throws SAXException {
  }

  public void handleCharacterData(String data) throws SAXException {
  }

  /**
   * Only this handler's hook runs; document events are not passed on to children.
   */
  protected final void startDocument() throws SAXException {
    Log.d("ElementHandler", "startDocument() " + mElementName);
    handleStartDocument();
  }

  protected final void endDocument() throws SAXException {
    Log.d("ElementHandler", "endDocument() " + mElementName);
    handleEndDocument();
  }

  /**
   * Returns true when this handler opens its own element or a child newly claims the tag; when a
   * child is already selected, the child's result is passed back unchanged.
   */
  protected final boolean startElement(
  String uri, String localName, String qName, Attributes attributes)
  throws SAXException {
    if (mActive) {
      // Counted before delegating, so the depth tracks every nested tag whether or not a child
      // handles it.
      mDepth++;
      if (mSelectedHandler >= 0) {
          return mElementHandlerList.get(mSelectedHandler).startElement(
                  uri, localName, qName, attributes);
      } else {
        // A child whose name does not match returns false and stays inactive, so the loop stops at
        // the first child named like the tag.
        for (int i = 0; i < mElementHandlerList.size(); i++) {
          if (mElementHandlerList.get(i).startElement(
                  uri, localName, qName, attributes)) {
            mSelectedHandler = i;
            return true;
          }
        }
      }
    } else if (mElementName.equals(localName)) {
      mActive = true;
      mDepth = 0;
      mAttributes = attributes;
      // Clears text left from an earlier occurrence of the same element so it does not carry into
      // this one.
      mStringBuffer.setLength(0);
      handleStartElement();
      return true;
    }
    return false;
  }

  /**
   * Returns true only when this handler's own element closes, which lets the parent clear its
   * selection so a later sibling element can be matched anew.
   */
  protected final boolean endElement(String uri, String localName, String qName)
          throws SAXException {
    if (mActive) {
      // At depth 0 the element that ends is this handler's own; deeper, a nested one of any name.
      boolean ownElement = mDepth == 0;
      if (mDepth > 0) {
        mDepth--;
      }

      if (mSelectedHandler >= 0) {
        if (mElementHandlerList.get(mSelectedHandler).endElement(
                uri, localName, qName)) {
          // The child's element is done, so the next nested start tag searches the children again.
          mSelectedHandler = -1;
        }
      } else if (ownElement && mElementName.equals(localName)) {
        // Text is delivered only if some arrived, and always before handleEndElement, so a
        // subclass can store it before finishing the element.
        if(getCharacterData().length() > 0) {
          handleCharacterData(getCharacterData());
        }

        handleEndElement();
        mActive = false;
        return true;
      }
    }
    return false;
  }

  protected final void startPrefixMapping(String prefix, String uri)
          throws SAXException {
  }

  protected final void endPrefixMapping(String prefix) throws SAXException {
  }

  /**
   * Text goes to the selected child if there is one. Otherwise it is appended here, including text
   * inside nested elements no child claimed: for <a>x<b>y</b></a> with no child for b, handler a
   * gets xy.
   */
  protected final void characters(char[] ch, int start, int length)
          throws SAXException {
    if (mActive) {
      if (mSelectedHandler >= 0) {
        mElementHandlerList.get(mSelectedHandler).characters(ch, start, length);
      } else {
        mStringBuffer.append(ch, start, length);
      }
    }
  }

  protected final String getStringAttribute(String key) {
    String returnValue = null;
    // The empty namespace URI matches unprefixed attributes, which a namespace-aware parser
    // reports with no namespace.
    int index = getAttributes().getIndex("", key);
    if (index >= 0) {
      returnValue = getAttributes().getValue(index);
    }
    return returnValue;
  }

  /**
   * Returns null when the attribute is absent or not a valid integer, so callers can tell a
   * missing value from zero.
   */
  protected final Integer getIntegerAttribute(String key) {
    Integer returnValue = null;
    int index = getAttributes().getIndex("", key);
    if (index >= 0) {
      try {
        returnValue = Integer.parseInt(getAttributes().getValue(index));
      } catch (NumberFormatException ex) {
      }
    }
    return returnValue;
  }

  protected final Long getLongAttribute(String key) {
    Long returnValue = null;
    int index = getAttributes().getIndex("", key);
    if (index >= 0) {
      try {
        returnValue = Long.parseLong(getAttributes().getValue(index));
      } catch (NumberFormatException ex) {
      }
    }
    return returnValue;
  }

  /**
   * Same null rule as the integer getter; Double.parseDouble also trims surrounding spaces and
   * accepts forms such as NaN.
   */
  protected final Double getDoubleAttribute(String key) {
    Double returnValue = null;
    int index = getAttributes().getIndex("", key);
    if (index >= 0) {
      try {
        returnValue = Double.parseDouble(getAttributes().getValue(index));
      } catch (NumberFormatException ex) {
      }
    }
    return returnValue;
  }

  /**
   * Null only when the attribute is absent; any present value other than true, in any letter case,
   * yields false.
   */
  protected final Boolean getBooleanAttribute(String key) {
    Boolean returnValue = null;
    int index = getAttributes().getIndex("", key);
    if (index >= 0) {
      returnValue = Boolean.parseBoolean(getAttributes().getValue(index));
    }
    return returnValue;
  }

  /**
   * Tries hour and minute first; on failure the same attribute is parsed as a full date through
   * getDateAttribute.
   */
  protected final Date getTimeAttribute(String key) {
    Date returnValue = null;
    int index = getAttributes().getIndex("", key);
    if (index >= 0) {
      String dateString = getAttributes().getValue(index);
      try {
        returnValue = mTimeFormatter.parse(dateString);
      } catch (ParseException g) {
        returnValue = getDateAttribute(key);
      }
    }
    return returnValue;
  }

  protected final Date getDateAttribute(String key) {
    Date returnValue = null;
    int index = getAttributes().getIndex("", key);
    if (index >= 0) {
      String dateString = getAttributes().getValue(index);
      returnValue = parseDateString(dateString);
    }
    return returnValue;
  }

  /**
   * Parse the date from the input string
   * Start with the most complex parsing and
   * go to the simplest parsing
   *
   * @param dateString input string,
   * @return date, null for error.
   */
  protected final Date parseDateString(String dateString) {
    Date newDate = null;

    // A length of 25 fits a date, a one-character separator, a time and an offset with a colon: 10
    // + 1 + 8 + 6. dateString must not be null, because its length is read first.
    if (dateString.length() != 25) {
      // try to parse the Full Date, then the Basic Date, then
      // a numeric value
      try {
        // SimpleDateFormat.parse reads from the start of the text and may ignore trailing
        // characters, so the full pattern goes first; the date-only pattern would otherwise accept
        // the date part and drop the time.
        newDate = mFullDateFormatter.parse(dateString);
      } catch (ParseException g) {
        try {
          newDate = mBasicDateFormatter.parse(dateString);
          Log.d("ElementHandler", "parseDateString() parsed basic date");
        } catch (ParseException f) {
          // Try to parse a numeric time. Assume value is in seconds since the
          // epoch.
          try {
            Long numDate = Long.parseLong(dateString);
            newDate = new Date();
            // Converts seconds to milliseconds, for example 90 becomes 90000 ms after the epoch;
            // the long multiplication wraps for values beyond about 9.2e15 seconds.
            newDate.setTime(numDate * 1000);
            Log.d("ElementHandler", "parseDateString() parsed numerical date");
          } catch (NumberFormatException ex) {
            Log.e("ElementHandler", "parseDateString() unable to parse date [" + dateString + "]");
            // ignore failure
          }
        }
      }
    } else {
      // ISO date: drop the separator between date and time
      mStringBuffer.setLength(0);
      // Characters 0 to 9 hold the date and 11 to 24 the time and offset; the character at index
      // 10 is replaced with a space to fit the pattern.
      mStringBuffer.append(dateString.substring(0, 10)).append(" ").append(dateString.substring(11, 25));

      try {
        newDate = mIsoDateFormatter.parse(mStringBuffer.toString());
      } catch (ParseException g) {
        Log.e("ElementHandler", "getDateAttribute: " + dateString, g);
      }
    }

    // After reach the end, clear the buffer
    mStringBuffer.setLength(0);

    // Null when every attempted pattern failed; failures are logged, not thrown.
    return newDate;
  }

  /**
   * Clean text by removing newlines and other
   * excess white space.
   * @param str The string to clean.
   * @return The cleaned string.
   */
  protected static final String getCleanText(String str) {
    // Newlines become spaces, leading whitespace is dropped, runs of two or more whitespace
    // characters between word characters shrink to one space, and carriage returns are removed.
    // For example, a, newline, newline, b becomes a b. Runs next to punctuation or at the end of
    // the string are kept.
    return str.replaceAll("\n", " ").replaceAll("^\\s+", "")
           .replaceAll("\\b\\s{2,}\\b", " ").replaceAll("\r", "");
  }
}
