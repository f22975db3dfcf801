/*
 * Implements UDPConfiguration with public fields and loads file contents whenever a path is set.
 * setUDPEventsPath reads the file as a Properties list, and setOBDPidPath parses it as XML and
 * keeps its PID elements. Load failures are swallowed, so the path field then holds the new path
 * while the list keeps its previous value, or null if none was loaded. Getters return the stored
 * fields as they are, with no copying.
 */
package com.cydelia.udpparser.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class UDPProperties implements UDPConfiguration, Cloneable, Serializable {

	public boolean IsParsingReq = false;
	public String udpEventsPath = "";
	public String responseType = "";
	public String obdPidPath = "";

	/**
	 * Both lists stay null until a matching path setter loads them successfully.
	 */
	public Properties eventList;
	public NodeList obdPidList;
	
	private void loadEventList(String eventPath) {
		// The properties are loaded into a fresh local object and assigned only after a full read.
		Properties eventList = new Properties();
		try {
			try (FileInputStream fis = new FileInputStream(eventPath)) {
				eventList.load(fis);
			}
			// Reached only when loading succeeded, so a missing or unreadable file leaves the
			// earlier list untouched.
			this.eventList = eventList;
		} catch (Exception e) {
		}
	}
	
	private void loadObdPidList(String pidPath) {
		
		try {
			 File fXmlFile = new File(pidPath);
				
			 	DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
				// Do not resolve external entities; unsupported features are ignored
				try {
					dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
				}
				dbFactory.setExpandEntityReferences(false);
				DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
				Document doc = dBuilder.parse(fXmlFile);
					
				// normalize merges adjacent text nodes, so each PID element's text reads as a
				// single node.
				doc.getDocumentElement().normalize();
					
				// Only PID elements are kept, in document order; if parsing throws earlier,
				// obdPidList stays as it was.
				NodeList nList = doc.getElementsByTagName("PID");
				this.obdPidList = nList;
		} catch (Exception e) {
		}
	}
	

	@Override
	public boolean getIsParsingReq() {
		return IsParsingReq;
	}

	@Override
	public String getOBDPidPath() {
		return obdPidPath;
	}
	
	@Override
	public NodeList getObdPidList() {
		return obdPidList;
	}
	
	@Override
	public String getResponseType() {
		return responseType;
	}

	@Override
	public Properties getUDPEventList() {
		return eventList;
	}

	@Override
	public String getUDPEventsPath() {
		return udpEventsPath;
	}

	@Override
	public void setIsParsingReq(boolean isParse) {
		IsParsingReq = isParse;
	}
	
	@Override
	public void setOBDPidPath(String pidsFilePath) {

		// The path is stored before loading, so it is updated even when the PID file cannot be
		// parsed.
		obdPidPath = pidsFilePath;
		loadObdPidList(pidsFilePath);
	}

	@Override
	public void setResponseType(String responseType) {
		this.responseType = responseType;
	}

	@Override
	public void setUDPEventsPath(String eventFilePath) {
		// Same order as the PID setter: the path is kept even when the properties file fails to
		// load.
		udpEventsPath = eventFilePath;
		loadEventList(eventFilePath);

	}

	

}
