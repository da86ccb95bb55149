/*
 * Pairs an arbitrary key with the security context captured at construction, so equal keys made
 * under different contexts stay distinct in hash lookups. Without a security manager, or when it
 * yields null, one shared default context is used.
 */
package com.ibm.jsse2;

class ContextKey {

	private Object key;
	
	private Object context;

	private static Object DEFAULT_CONTEXT = new Object();
	
	static Object currentContext() {
		SecurityManager security = System.getSecurityManager();
		Object c = null;
		if (security != null) {
			c = security.getSecurityContext();
		}
		if (c == null) {
			c = DEFAULT_CONTEXT;
		}
		return c;
	}

	ContextKey(Object key) {
		this.key = key;
		this.context = currentContext();
	}
	
	Object getKey() {
		return key;
	}
	
	Object getContext() {
		return context;
	}
	
	public int hashCode() {
		return key.hashCode() ^ context.hashCode();
	}

	public boolean equals(Object obj) {
		return obj instanceof ContextKey && ((ContextKey) obj).key.equals(key) && ((ContextKey) obj).context.equals(context);
	}
	
}
