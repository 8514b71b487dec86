/*
 * Tests the DocumentObject tree: a DocumentCollection written out and read back with
 * DocumentObject.read, lookups by name and id, deletion, and a clone that keeps its own list of
 * children.
 */
package com.zalsano.common.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class DocumentObjectTest {

	private static DocumentObject doc(String name, long id) {
		DocumentObject doc = new DocumentObject(name);
		doc.setId(id);
		return doc;
	}

	@Test
	public void treeIsWrittenReadFoundAndDeleted() throws Exception {
		DocumentCollection<DocumentObject> riders = new DocumentCollection<>("riders");
		riders.addDocument(doc("rider", 1));
		riders.addDocument(doc("rider", 2));
		// Two children share id 2 under different names, so the lookups below must tell rider 2
		// apart from team 2.
		riders.addDocument(doc("team", 2));
		riders.findDocument(2).addChild(doc("bike", 7));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		riders.write(out);

		DocumentObject read = DocumentObject.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals("riders", read.getName());
		assertEquals(7, read.findDocumentObject("rider", 2).findDocumentObject("bike").getId());
		assertNull(read.findDocumentObject("team", 1));
		read.deleteDocumentObject("rider", 2);
		// The cast expects read to rebuild the collection type that was written, not a plain
		// DocumentObject.
		assertEquals("team", ((DocumentCollection<?>) read).findDocument(2).getName());
		// Deleting by name and id removed rider 2, and deleting by id alone then removes team 2,
		// leaving only rider 1 of the three.
		read.deleteDocumentObject(2);
		assertEquals(1, read.getChildren().size());
	}

	@Test
	public void cloneHasChildrenOfItsOwn() {
		DocumentObject rider = doc("rider", 1);
		rider.addChild(doc("bike", 7));
		DocumentObject copy = (DocumentObject) rider.clone();
		// Adding to the copy must leave the original with its one child, so the clone cannot share
		// the original's list.
		copy.addChild(doc("helmet", 8));
		assertEquals(1, rider.getChildren().size());
		assertEquals(2, copy.getChildren().size());
	}
}
