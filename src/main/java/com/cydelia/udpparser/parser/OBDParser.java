/*
 * Declares one conversion from a PID number and its raw bytes to text.
 */
package com.cydelia.udpparser.parser;

public interface OBDParser {
	String createEngineeringData(int pid, byte[] data);
}
