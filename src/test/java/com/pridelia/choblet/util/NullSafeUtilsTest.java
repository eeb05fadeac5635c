/*
 * Checks that NullSafeUtils.splitLast and splitFirst split at the last or first "::", drop both
 * delimiter characters, and keep an empty trailing part.
 */
package com.pridelia.choblet.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class NullSafeUtilsTest {

	@Test
	public void splitsDropTheWholeDelimiter() {
		assertArrayEquals(new String[] {"a::b", "c"}, NullSafeUtils.splitLast("a::b::c", "::"));
		assertArrayEquals(new String[] {"a", "b::c"}, NullSafeUtils.splitFirst("a::b::c", "::"));
		assertArrayEquals(new String[] {"a", ""}, NullSafeUtils.splitFirst("a::", "::"));
	}
}
