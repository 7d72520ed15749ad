/*
 * Platform stand-in for the JSON4J library: what JSON objects and arrays have in common.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.OutputStream;

public interface JSONArtifact
{
	/**
	 * Writes the JSON text in UTF-8 to a stream, which stays open.
	 */
	void serialize(OutputStream os) throws IOException;
}
