/*
 * Checks that Signatures turns JNI descriptors into Java-style text and refuses an unknown
 * descriptor character with a message giving its index and character.
 */
package com.zalnoren.profiler.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class SignaturesTest {

	@Test
	public void formatsAMethodSignatureAsTheViewsShowIt() {
		assertEquals("main(java.lang.String[]) : void", Signatures.formatSignature("main([Ljava/lang/String;)V"));
		assertEquals("int, long[][]", Signatures.getParameterTypes("m(I[[J)Z"));
	}

	@Test
	public void refusesAnUnknownDescriptorCharacter() {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
				() -> Signatures.parseFirstType("X"));
		assertEquals("Invalid JNI signature character at index: 0 'X'", e.getMessage());
	}
}
