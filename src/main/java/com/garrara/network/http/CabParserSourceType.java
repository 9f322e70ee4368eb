/*
 * CabTaskModel hands the stream over only when INTPUT_STREAM and a parser are both set.
 */
package com.garrara.network.http;

/**
 * What a response parser gets: the body text (the default) or the response's input stream.
 */
public enum CabParserSourceType {
	TEXT, INTPUT_STREAM
}
