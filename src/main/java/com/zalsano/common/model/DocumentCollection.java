package com.zalsano.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A typed view over the DocumentObject children. The casts are unchecked, so a child of another
 * type added via addChild fails only where the caller uses it.
 */
public class DocumentCollection <T extends DocumentObject> extends DocumentObject {

	private static final long serialVersionUID = 1L;

	public DocumentCollection(String documentName) {
		super(documentName);
	}

	/**
	 * Adds a document to the collection
	 */
	public void addDocument( T doc ) {
		addChild( doc );
	}
	
	/**
	 * Get list of documents
	 */
	@SuppressWarnings("unchecked")
	public List<T> getList() {
		// Returns a new list, so adding or removing items here leaves the children unchanged.
		List<T> list = new ArrayList<T>();
		
		for ( DocumentObject doj : getChildren() ) {
			list.add( (T)doj );
		}
		
		return list;
	}
	
	/**
	 * Get document reference from collection given id
	 */
	@SuppressWarnings("unchecked")
	public T findDocument( long id ) {
		// Returns the first child with this id, or null if none matches.
		T ref = null;
		
		for ( DocumentObject doj : getChildren() ) {
			if ( doj.getId() == id ) {
				ref = (T)doj;
				break;
			}
		}
		
		return ref;
	}
}
