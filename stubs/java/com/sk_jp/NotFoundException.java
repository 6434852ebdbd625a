/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.NotFoundException): written from its
 * callers in this project, only the members they call.
 */
package com.sk_jp;

/**
 * Something asked for (a resource, an account, ...) does not exist. Unchecked: the callers catch it
 * from methods that declare no such exception.
 */
public class NotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotFoundException() {
		super();
	}

	public NotFoundException(String message) {
		super(message);
	}
}
