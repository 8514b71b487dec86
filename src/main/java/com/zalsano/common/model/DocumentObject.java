/*
 * Builds a tree of named, numbered nodes, each holding an ordered list of child nodes. Children
 * are looked up, replaced or removed by name, id or both, always among direct children only. write
 * and read save and restore a whole tree through Java object serialization. clone copies a node
 * with a list of its own that still holds the same child objects.
 */
package com.zalsano.common.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DocumentObject implements Serializable, Cloneable {

	private static final long serialVersionUID = -128339944537519458L;
	private String mName = "";
	/**
	 * Defaults to 0. findDocumentObject treats a search id of -1 as matching any id.
	 */
	private long mId = 0;
	/**
	 * getChildren returns this live list, so changes made through it change this node.
	 */
	private List<DocumentObject> mChildren= null;
	
	public DocumentObject( String name ){
		mName = name;
		mChildren = new ArrayList<DocumentObject>();
	}
	
	public void setId( long id ) {
		mId = id;
	}
	
	public long getId() {
		return mId;
	}
	
	public String getName() {
		return mName;
	} 
	
	public void addChild( DocumentObject obj ) {
		mChildren.add( obj );
	} 
	
	public List<DocumentObject> getChildren(){
		return mChildren;
	}
	
	/**
	 * Matches by name only, ignoring ids, and replaces only the first child with that name. If no
	 * name matches, it returns false and does not add obj.
	 */
	public boolean updateChild( DocumentObject obj ) {
		boolean result = false;
		
		for( int i = 0; i < mChildren.size(); i++ ) {
			DocumentObject temp = mChildren.get( i );
			if ( temp.getName().equals( obj.getName() ) ) {
				mChildren.set( i, obj );
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/*
	 * Can be overridden to provide faster search algorithms
	 */
	public DocumentObject findDocumentObject( String name, long id ) {
		DocumentObject element = null;
		Iterator<DocumentObject> iter = mChildren.iterator();
		
		while ( iter.hasNext() ) {
			DocumentObject data = iter.next();
			// For example, findDocumentObject("a", -1) returns the first child named "a", whatever
			// its id.
			if ( data.getName().equals(name) && ( id == -1 || data.getId() == id ) ) {
				element = data;
				break;
			}
		}
		
		return element;
	}
	
	public void deleteDocumentObject( String name, long id ) {
		// The index advances only when nothing was removed, because remove shifts later children
		// down; every match is removed, duplicates included.
		for ( int i = 0; i < mChildren.size(); ) {
			DocumentObject docObject = mChildren.get( i );
			if ( docObject.getId() == id && docObject.getName().equals( name ) ) {
				mChildren.remove( i );
			} else {
				i++;
			}
		}
	}
	
	public void deleteDocumentObject( long id ) {
		int i = 0;
		
		while ( i < mChildren.size() ) {
			DocumentObject docObject = mChildren.get( i );
			if ( docObject.getId() == id ) {
				mChildren.remove( i );
			} else {
				i++;
			}
		}
	}
	
	public DocumentObject findDocumentObject( String name ) {
		return findDocumentObject( name, -1 );
	}
	
	public void reset() {
		mChildren.clear();
	}
	
	public void write( OutputStream outputStream ) throws IOException {
		 // serialize model
        ObjectOutputStream oos = new ObjectOutputStream( outputStream );
        
        // Serializes this node together with its whole subtree; closing the ObjectOutputStream
        // also closes outputStream.
        oos.writeObject( this );
        oos.flush();
        oos.close();
	}
	
	public static DocumentObject read( InputStream inputStream  ) throws StreamCorruptedException, IOException, ClassNotFoundException {
		// deserialize model
        ObjectInputStream ois = new ObjectInputStream( inputStream );
        // Throws ClassCastException if the stream holds an object of another type. Both streams
        // are closed afterwards, including the caller's.
        DocumentObject doj = (DocumentObject)ois.readObject();
        ois.close();
        inputStream.close();
        
        return doj;
	}
	
	@Override
	public Object clone() {
		Object obj = null;
		try {
			obj = super.clone();
			// The clone gets a list of its own, so adding or removing its children leaves this node's.
			((DocumentObject) obj).mChildren = new ArrayList<DocumentObject>( mChildren );
		} catch ( CloneNotSupportedException e ) {}
		
		return obj;
	}


}
