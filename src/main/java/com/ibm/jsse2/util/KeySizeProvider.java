/*
 * Lets a key report its own size, which KeyUtil.keySize asks first.
 */
package com.ibm.jsse2.util;

public interface KeySizeProvider {
	/**
	 * KeyUtil.keySize falls back to its own checks if this is negative or throws
	 * UnsupportedOperationException.
	 */
	public int getKeySize();
}
