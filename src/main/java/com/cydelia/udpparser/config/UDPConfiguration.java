/*
 * Contract for UDP parser settings: an event-list path and an OBD PID path with the contents
 * loaded from each, a response type and a parsing flag.
 */
package com.cydelia.udpparser.config;

import java.util.Properties;

import org.w3c.dom.NodeList;

public interface UDPConfiguration {
	public String getUDPEventsPath();

	public Properties getUDPEventList();

	public String getResponseType();

	public boolean getIsParsingReq();
	
	public String getOBDPidPath();
	
	public NodeList getObdPidList();

	public void setUDPEventsPath(String path);

	public void setResponseType(String type);
	
	public void setIsParsingReq(boolean isParse);
	
	public void setOBDPidPath(String path);
	
	
}
