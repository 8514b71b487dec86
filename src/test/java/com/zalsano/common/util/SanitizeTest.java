/*
 * Checks that Sanitize.toFileName turns slash, space, é and * into underscores and keeps letters,
 * dot, dash and _:;#.
 */
package com.zalsano.common.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SanitizeTest {

	@Test
	public void toFileNameReplacesWhatAFileNameCannotHold() {
		assertEquals("a_b_c_d.e-f_:;#_", Sanitize.toFileName("a/b c\u00e9d.e-f_:;#*"));
	}
}
