package com.zalsano.common.util;

public class Sanitize {

	/**
	 * Replaces characters not allowed in a file name with underscores
	 */
    public static String toFileName( String input ) {

    	// Keeps ASCII letters, digits and _ . - : ; #. Everything else becomes "_", so "a/b c"
    	// becomes "a_b_c".
    	return input.replaceAll("[^\\w\\.\\-\\:\\;\\#\\_]", "_");
    }
}
