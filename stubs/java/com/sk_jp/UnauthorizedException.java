/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.UnauthorizedException): written from
 * its callers in this project, only the members they call.
 */
package com.sk_jp;

/**
 * The credentials given were refused. Unchecked, like {@link NotFoundException}.
 */
public class UnauthorizedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnauthorizedException() {
		super();
	}

	public UnauthorizedException(String message) {
		super(message);
	}
}
