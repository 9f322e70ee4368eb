/*
 * Converts raw input to a value; implementations cast the input to the type they expect.
 */
package com.garrara.parser;

public interface ICabParser {
	Object excute(Object rawData);
}
