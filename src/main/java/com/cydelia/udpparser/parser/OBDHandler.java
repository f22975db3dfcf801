/*
 * Decodes OBD payloads. handleOBD picks up an optional external parser from the utilities object
 * and dispatches by type to a PID message parser or an event parser. The message parser reads a
 * PID ID, a flag byte and a length-prefixed data block, reverses the block and turns it into text,
 * through the external parser when one is set and otherwise through pidDataConversion by the
 * flag's data type. The event parser reads fixed header fields and, for event source 11, a list of
 * 16-bit trouble codes that DTCCode renders as a letter and four hex digits.
 */
package com.cydelia.udpparser.parser;

import app.logging.LogHelper;

import com.cydelia.udpparser.utils.UDPComUtils;
import com.cydelia.udpparser.utils.UDPConstants;

import java.text.DecimalFormat;
import java.util.Objects;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OBDHandler 
{
	public static final Logger LOGGER = LoggerFactory
			.getLogger(OBDHandler.class);

	/**
	 * Set by handleOBD and never cleared there, so once a parser has been supplied it stays in use
	 * for later calls even when the utilities object returns null.
	 */
	public OBDParserImp obdParser;
	
	private String DTCCode(int u16DTCCode)
	{
		int rightShift = 6;
		String code = "";		
		
		// Bits 14-15 pick the letter and the low 14 bits become four hex digits: 0x4123 has high
		// byte 0x41, 0x41 >> 6 is 1, giving "C" and digits 0123, so "C0123". The two-bit mask
		// means every input gets one of the four letters.
		int highByte = u16DTCCode>>8;
		String codeDigits = String.format("%04x", u16DTCCode & 0x3FFF);
				int letterIndex = highByte >> rightShift;
				letterIndex = letterIndex & 0x3;

				if(letterIndex==0)
				{
					code = "P";
				}
				else if(letterIndex == 1)
				{
					code = "C";
				}
				else if(letterIndex == 2)
				{
					code = "B";
				}
				else if(letterIndex == 3)
				{
					code = "U";
				}
				code = code + codeDigits;
		return code;
	}
	
	private void parseOBDEvents(byte[] udpPayload,
			UDPParserUtilities UDPAPIUtils) {
		try {
			int index = 0;
			int eventCode = UDPComUtils.toUInt16(udpPayload, index);
			index += Short.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(eventCode+"");
			
			int eventSource = ((int) udpPayload[index] & 0xFF);
			++index;
			UDPAPIUtils.setUDPAsciiReport(eventSource+"");
						
			int flags = ((int) udpPayload[index] & 0xFF);
			++index;
			
			flags = ((int) udpPayload[index] & 0xFF);
			++index;

			int eventID = ((int) udpPayload[index] & 0xFF);
			++index;
			UDPAPIUtils.setUDPAsciiReport(eventID + "");

			// Stored DTC list
			if (eventSource == 11) {
				// A count byte followed by that many 16-bit codes; the report is the count then
				// the codes, comma-separated, e.g. "2,P0100,C0123". A count of zero reports "0,"
				// because the empty list is left as is.
				int dtcCount = ((int) udpPayload[index] & 0xFF);
				++index;

				String DTC = "";
				int DTCcode=0;
				for (int iDTC = 0; iDTC < dtcCount; iDTC++) {
					DTCcode = UDPComUtils.toUInt16(udpPayload, index);
					index += Short.SIZE / 8;
					DTC = DTC + DTCCode(DTCcode) + ",";
				}
				DTC = (!Objects.equals(DTC, ""))?StringUtils.removeEnd(DTC, ","):DTC;
				UDPAPIUtils.setUDPAsciiReport(dtcCount+","+DTC+ "");
			}

			// These fields follow the DTC list when it is present, so the list length shifts where
			// they are read.
			int pidLength = ((int) udpPayload[index] & 0xFF);
			++index;
			UDPAPIUtils.setUDPAsciiReport(pidLength+"");	
			
			int pidID = UDPComUtils.toUInt16(udpPayload, index);
			index += Short.SIZE / 8;
			UDPAPIUtils.setUDPAsciiReport(pidID+"");
			
			long TS = UDPComUtils.toUInt32(udpPayload, index);			
			index += Integer.SIZE / 8;
			DecimalFormat decimalFormat = new DecimalFormat("#.##");
			// The pattern prints the whole seconds as plain digits, for example 1600000000.
			String formattedTS = decimalFormat.format(TS);
			UDPAPIUtils.setUDPAsciiReport(formattedTS+"");
		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("OBD Events Parsing Error: "), LOGGER);

		}
	}

	/**
	 *
	 * This fun handle OBD Message
	 * 
	 */
	private void parseOBDMessage(byte[] udpPayload,
			UDPParserUtilities UDPAPIUtils) {
		try {
			int index = 0;

			int usPidID = UDPComUtils.toUInt16(udpPayload, index);
			index += Short.SIZE / 8;
			
			int flags = ((int) udpPayload[index] & 0xFF);
			// The top two bits give dataConversion and the low four bits the data type; 0x83 gives
			// conversion 2 and type 3, and bits 4 and 5 are not read. dataConversion is reported
			// before the PID ID.
			int dataConversion = (flags & 0xC0) >> 4 >> 2;
			int dataType = (flags & 0x0F);
			++index;
			
			UDPAPIUtils.setUDPAsciiReport(dataConversion+"");
			UDPAPIUtils.setUDPAsciiReport(usPidID+"");
			int pidSize = (int) udpPayload[index] & 0xFF;
			++index;
			
			// pidSize is 0 to 255; the copy throws when the payload is shorter than that.
			// Reversing flips the byte order, so 01 02 becomes 02 01 before conversion.
			byte[] TempBytes = new byte[pidSize];
			System.arraycopy(udpPayload, index, TempBytes, 0, pidSize);
			if(TempBytes.length > 1)
			{
				ArrayUtils.reverse(TempBytes);
			}
			// When an external parser is set, it replaces the type-based conversion. The leading
			// comma of its output, if any, is dropped, and its commas become semicolons.
			if(this.obdParser != null)
			{
				String dataPoints = this.obdParser.createEngineeringData(usPidID,TempBytes);
				dataPoints = StringUtils.removeStart(dataPoints, ",");
				dataPoints = dataPoints.replaceAll(",", ";");
				UDPAPIUtils.setUDPAsciiReport(dataPoints);
			}
			else
			{
				String pidValue = pidDataConversion(dataType, TempBytes);
				UDPAPIUtils.setUDPAsciiReport(pidValue);
			}
		} catch (Exception e) {
			LogHelper.logError(e, LogHelper.newLogBuilder("OBD Message Parsing Error: "), LOGGER);
		}
	}

	/**
	 * Converts PID data bytes to text according to the data type
	 */
	private String pidDataConversion(int datatype, byte[] data)
	{
		// Returns the empty string for an unknown data type, and also when reading fails, as for
		// an empty or too short array, because the exception is logged while pidData is still
		// empty.
		String pidData = "";
		
		try
		{
			int index = 0;
			if (datatype == UDPConstants.TYPE_Byte) {
				pidData = (String.valueOf((data[index] & 0xFF)));
				index += Byte.SIZE / 8;
			} else if (datatype == UDPConstants.TYPE_sByte) {
				pidData = String.valueOf(data[index]);
				index += Byte.SIZE / 8;
			} else if (datatype == UDPConstants.TYPE_uInt16) {
				pidData = (String.valueOf((UDPComUtils.toUInt16(data,index))));
				index += Short.SIZE / 8;
			} else if (datatype == UDPConstants.TYPE_short) {
				pidData = (String.valueOf(UDPComUtils.toInt16(data, index)));
				index += Short.SIZE / 8;
			} else if (datatype == UDPConstants.TYPE_uInt32) {
				pidData = (String.valueOf(UDPComUtils.toUInt32(data, index)));
				index += Integer.SIZE / 8;
			} else if (datatype == UDPConstants.TYPE_int32) {
				pidData = (String.valueOf(UDPComUtils.toInt32(data, index)));
				index += Integer.SIZE / 8;
			} else if (datatype == UDPConstants.TYPE_float32) {
				float floatval = UDPComUtils.toFloat(data, index);
				pidData = String.valueOf(floatval);
			} else if (datatype == UDPConstants.TYPE_ascii) {
				pidData = UDPComUtils.buffertoString(data);
				pidData = StringUtils.removeEnd(pidData, "\0");
				pidData = pidData.trim();
			} else if (datatype == UDPConstants.TYPE_byteArray) {
				// Each byte is printed unsigned in decimal, so {0x01, 0xFF} gives "1;255".
				for (int ch : data) {
					pidData += String.valueOf((ch & 0xFF)) + ";";
				}
				pidData = (!Objects.equals(pidData, ""))?StringUtils.removeEnd(pidData, ";"):pidData;
			}
		}
		catch(Exception e)
		{
					LogHelper.logError(e, LogHelper.newLogBuilder("pidData Message Parsing Error: "), LOGGER);
			
		}
		return pidData;
	}
	
	public void handleOBD(byte msg_payload[], int type,
			UDPParserUtilities UDPAPIUtils) {
		if (UDPAPIUtils.getObdParserImp() != null)
			this.obdParser = UDPAPIUtils.getObdParserImp();
		// Type codes other than these two leave the payload unparsed.
		if (type == UDPConstants.UDP_OBD_MESSSAGE) 
		{
			parseOBDMessage(msg_payload, UDPAPIUtils);
		}
		if (type == UDPConstants.UDP_OBD_EVENTS) 
		{
			parseOBDEvents(msg_payload, UDPAPIUtils);
		} 
		
	}	
}
