/*
 * Looks up PID layout entries in a DOM node list. getQualifiedPidIndex finds the entry whose ID
 * text matches a PID, getQualifiedElements returns that entry's parameter elements, and the
 * getters read the text of the first descendant element with a given tag.
 */
package com.cydelia.udpparser.parser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OBDNodes {
	public NodeList obdPidList;

	public OBDNodes(NodeList obdPidList) 
	{
		this.obdPidList = obdPidList;	
	}

	public String getOffset(Element dp) 
	{
		// Tag names must match exactly, including the capitalised Bits and ID; a missing tag makes
		// item(0) return null and the call throw NullPointerException.
		Node node = dp.getElementsByTagName("offset").item(0);
		return node.getTextContent();
	}

	public String getBytes(Element dp) {
		Node node = dp.getElementsByTagName("bytes").item(0);
		return node.getTextContent();
	}
	public String getNumber(Element dp) {
		Node node = dp.getElementsByTagName("number").item(0);
		return node.getTextContent();
	}

	public String getResolution(Element dp) {
		Node node = dp.getElementsByTagName("resolution").item(0);
		return node.getTextContent();
	}

	public String getBits(Element dp) {
		Node node = dp.getElementsByTagName("Bits").item(0);
		return node.getTextContent();
	}

	public String getOutputType(Element dp) {
		Node node = dp.getElementsByTagName("outputtype").item(0);
		return node.getTextContent();
	}

	public String getID(Element dp) {
		Node node = dp.getElementsByTagName("ID").item(0);
		return node.getTextContent();
	}
	/**
	 * Returns -1 when no ID matches, so no entry's layout is used for it.
	 * IDs that are not numeric throw NumberFormatException.
	 */
	public int getQualifiedPidIndex(int dpID)
	{
		int dpIndex=-1;
		
		for(int i=0;i<this.obdPidList.getLength();i++)
		{
			Element dp = (Element) this.obdPidList.item(i);		
			if(Integer.parseInt(dp.getElementsByTagName("ID").item(0).getTextContent()) == dpID)
			{
				dpIndex=i;
				break;
			}
		}
		return dpIndex;
	}

	public NodeList getQualifiedElements(int dpIndex) 
	{
		// Expects an index from getQualifiedPidIndex; -1 or any out-of-range index gives a null
		// element and a NullPointerException. Parameter elements nested at any depth are returned.
		Element dp = (Element) this.obdPidList.item(dpIndex);
		return dp.getElementsByTagName("parameter");
	}
}
