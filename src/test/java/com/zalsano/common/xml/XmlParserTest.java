/*
 * Builds a tree of ElementHandlers, with the root holding rider and rider holding name. It feeds
 * XmlParser a small document and records what the handlers see, in document order.
 */
package com.zalsano.common.xml;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmlParserTest {

	@Test
	public void nestedHandlersCollectAttributesAndText() throws Exception {
		List<String> found = new ArrayList<>();
		ElementHandler rider = new ElementHandler("rider") {
			@Override
			public void handleStartElement() {
				found.add("rider " + getIntegerAttribute("number") + " " + getStringAttribute("team"));
				// The start attribute is read as an ISO time with an offset. 06:45+02:00 on 23
				// April 2016 is 04:45 UTC, which is 1461386700000 ms.
				if (getDateAttribute("start") != null) found.add("start " + getDateAttribute("start").getTime());
			}
		};
		ElementHandler name = new ElementHandler("name") {
			@Override
			public void handleCharacterData(String data) {
				// getCleanText turns the newlines and indentation around Ann and Lee into one
				// space and trims the ends, giving "Ann Lee".
				found.add("name " + getCleanText(data));
			}
		};
		rider.addSubElementHandler(name);
		RootElementHandler root = new RootElementHandler();
		root.addSubElementHandler(rider);
		XmlParser parser = new XmlParser();
		parser.setElementHandler(root);

		// note and age have no handler and are passed over. The second rider's number "x" gives a
		// null integer and its missing team a null string.
		parser.parse(new StringReader("<riders><note>skip</note>"
				+ "<rider number=\"12\" team=\"Blue\" start=\"2016-04-23T06:45:00+02:00\"><name>\n  Ann\n  Lee</name><age>30</age></rider>"
				+ "<rider number=\"x\"><name>Bo</name></rider></riders>"));

		assertEquals("[rider 12 Blue, start 1461386700000, name Ann Lee, rider null null, name Bo]", found.toString());
	}
}
