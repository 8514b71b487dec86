package com.zalsano.common.xml;

/**
 * XML document's root element.
 *
 */
public class RootElementHandler extends ElementHandler {
  public RootElementHandler() {
    super("");
    // Active from creation, so top-level elements go straight to the sub-handlers.
    mActive = true;
  }
}
