package com.quaritia.tools.apps2rom.filesystem;

/**
 * One line written by the root shell: type 0 for output, 1 for an error line.
 */
public class ShellLog {

	public static final int TYPE_INFO = 0;
	public static final int TYPE_ERROR = 1;

	private final int type;
	private final String message;

	public ShellLog(int type, String message) {
		this.type = type;
		this.message = message;
	}

	public boolean isInfo() {
		return type == TYPE_INFO;
	}

	public boolean isError() {
		return type == TYPE_ERROR;
	}

	public String getMessage() {
		return message;
	}
}
