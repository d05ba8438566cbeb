package de.milaro.core.pojop.logging;

/**
 * terms for enabling/disabling several logging modes (logging, debugging, no
 * logging)
 * 
 * 
 */
public enum LoggingMode {
	/**
	 * no logging at all
	 */
	NONE,

	/**
	 * only log socket communication
	 */
	NORMAL,

	/**
	 * log all socket communication and unbuffered output stream
	 */
	DEBUG
}
