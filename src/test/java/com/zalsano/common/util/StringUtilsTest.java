/*
 * Pins the behaviour of StringUtils' URL encoding and its splitting helpers with small literal
 * inputs.
 */
package com.zalsano.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class StringUtilsTest {

	@Test
	public void urlEncodeKeepsSafeCharactersAndEncodesTheRestAsUtf8() {
		// Space becomes +, and é, € and the surrogate pair encode as their 2, 3 and 4 UTF-8 bytes.
		assertEquals("Az09.-*_+%2F%26%3D%0A%C3%A9%E2%82%AC%F0%9F%9A%B4", StringUtils.URLEncode("Az09.-*_ /&=\né€\uD83D\uDEB4"));
		assertEquals("", StringUtils.URLEncode(null));
	}

	@Test
	public void splittingKeepsEmptyPartsButNoTrailingOne() {
		assertEquals(Arrays.asList("", "a", "", "b"), StringUtils.splitString(",a,,b,", ','));
		assertArrayEquals(new String[] { "x y" }, StringUtils.splitStringToArray("x y", ','));
		assertNull(StringUtils.splitStringToArray("", ','));
		// The non-numeric part " x" becomes 0 instead of failing the whole call.
		assertArrayEquals(new int[] { 1, 0, 3 }, StringUtils.getDelimitedInts("1, x,3", ','));
		// Lines are trimmed, and unlike splitString the trailing empty line after the last newline
		// is kept.
		assertEquals(Arrays.asList("", "a", "b", ""), StringUtils.stringToLinesVec("\n a \nb\n"));
		assertEquals("1", StringUtils.getRequestParameters("p?a=1&b").get("a"));
	}
}
