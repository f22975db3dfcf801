package com.cydelia.smartconnectsdk.datalogger.internal.service;

import android.os.AsyncTask;

import com.cydelia.smartconnectsdk.datalogger.DataLoggerInterface;
import com.cydelia.smartconnectsdk.datalogger.IDataLoggerCallback;
import com.cydelia.smartconnectsdk.datalogger.internal.processor.MessageProcessor;
import com.cydelia.smartconnectsdk.datalogger.internal.util.FileLog;
import com.cydelia.smartconnectsdk.datalogger.internal.util.MessageFormatter;
import com.cydelia.smartconnectsdk.datalogger.model.Message;
import com.google.common.primitives.Bytes;

import hugo.weaving.DebugLog;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

/**
 * Reassembles incoming byte chunks into Message objects; the partial-message state (channel,
 * message, leftover bytes) is static, so every instance shares it.
 */
public class ReadQueueService {

	public static final String TAG = ReadQueueService.class.getSimpleName();

	public final byte OPENING_BRACKET = 91; // [
	public final byte CLOSING_BRACKET = 93; // ]
	public final byte ASCII_VALUE_6 = 54;
	public final byte COMMA = 44;

	public static ReadQueueService mReadQueueService;

	/**
	 * -1 means no message is in progress and the next chunk must start with a channel header such
	 * as "[3,".
	 */
	public static int currentChannelID = MessageProcessor.UNKNOWN_CHANNEL_ID;
	public static Message incomingMessage;

	/**
	 * Bytes left after a completed message, or a header cut before its comma; they are prepended
	 * to the next chunk only when no message is in progress.
	 */
	public static byte[] remainingBytes = new byte[0];

	public static Queue<byte[]> queue;
	public boolean processing;

	public static MessageProcessor messageProcessor;

	public static ReadQueueService getInstance() {
		if (mReadQueueService != null) {
			return mReadQueueService;
		} else {
			createInstance();
			return mReadQueueService;
		}
	}

	public static void createInstance() {
		mReadQueueService = new ReadQueueService();
	}

	public ReadQueueService() {
		queue = new ArrayDeque<>();
		this.processing = false;
	}

	@DebugLog
	public void handleData(byte[] data) {
		FileLog.d(TAG, "NEW DATA READ:" + new String(data));
		MessageFormatter.getFormattedHexData(data);
		boolean isMessageComplete = false;
		if (DataLoggerInterface.rawDataLogEnabled) {
			DataLoggerInterface.iDataLoggerCallback.onDataTransfer(IDataLoggerCallback.DIRECTION_DATALOGGER_TO_MOBILE, data);
			FileLog.writeToFileDataTransfer(IDataLoggerCallback.DIRECTION_DATALOGGER_TO_MOBILE, data);
		}
		try {
			// One chunk can finish a message and begin the next, so the loop runs again while a
			// bracketed leftover already contains its closing bracket.
			do {
				if (currentChannelID == MessageProcessor.UNKNOWN_CHANNEL_ID) {

					// Leftover bytes go first so a split header is read in order.
					data = MessageFormatter.concatenateBytes(remainingBytes, data);

					// Without a leading bracket the channel stays -1 and the switch below throws,
					// dropping the chunk.
					if (OPENING_BRACKET == data[0]) {
						int commaIndexNumber = Bytes.indexOf(data, COMMA);
						// A header cut before its comma waits, as remainingBytes, for the rest.
						if (commaIndexNumber == -1) {
							remainingBytes = data;
							break;
						}
						int openBracketIndexNumber = 1;
						// The channel number is the text between '[' and the first comma, e.g.
						// "[3,..." gives 3.
						currentChannelID = MessageFormatter.parseIntFromMessageBytes(Arrays.copyOfRange(data, openBracketIndexNumber, commaIndexNumber));
					}

					remainingBytes = new byte[0];
				}

				// Channels 1 and 2 carry length-based raw messages, the others bracketed ASCII messages.
				switch (currentChannelID) {
				case MessageProcessor.FTP_CHANNEL_ID:
				case MessageProcessor.BASIC_CHANNEL_ID:
				case MessageProcessor.ADVANCED_CHANNEL_ID:
				case MessageProcessor.DATALOGGER_CHANNEL_ID:
				case MessageProcessor.CUSTOMIZATION_CHANNEL_ID:
				case MessageProcessor.AUTH_CHANNEL_ID:
					isMessageComplete = processAsciiMessages(data);
					break;
				case MessageProcessor.UDP_CHANNEL_ID:
				case MessageProcessor.TCP_CHANNEL_ID:
					isMessageComplete = processRawMessages(data);
					break;
				default:
					// The message is dropped and the next chunk must start a new one.
					int unknownChannelID = currentChannelID;
					currentChannelID = MessageProcessor.UNKNOWN_CHANNEL_ID;
					throw new Exception("Unknown Channel ID:" + unknownChannelID);
				}

				// An incomplete message keeps channel and incomingMessage so the next chunk
				// continues it.
				if (!isMessageComplete) {
					break;
				}
				messageProcessor.handleIncomingMessage(incomingMessage);

				currentChannelID = MessageProcessor.UNKNOWN_CHANNEL_ID;

				if (DataLoggerInterface.formattedDataLogEnabled) {
					DataLoggerInterface.iDataLoggerCallback.onDataTransfer(IDataLoggerCallback.DIRECTION_DATALOGGER_TO_MOBILE, incomingMessage);
				}
				incomingMessage = null;

				if (remainingBytes.length <= 0)
					break;
				else if (OPENING_BRACKET == remainingBytes[0]) {
					if (Bytes.indexOf(remainingBytes, CLOSING_BRACKET) >= 0) {
						data = remainingBytes;
						remainingBytes = new byte[0];
						isMessageComplete = false;
					} else {
						// A leftover that starts a message but has no ']' ends the loop and waits,
						// as remainingBytes, for more data.
						isMessageComplete = true;
					}
				} else {
					// Leftover bytes that do not start with '[' are discarded.
					remainingBytes = new byte[0];
					isMessageComplete = true;
				}


			} while (!isMessageComplete);
		} catch (Exception e) {
			FileLog.e(TAG, "FAILED TO HANDLE THE INCOMING MESSAGE", e);
		}
	}

	public void initializeTestHooks(MessageProcessor messageProcessor) {
		ReadQueueService.messageProcessor = messageProcessor;
	}

	/**
	 * Returns true only when a whole bracketed message has been collected into incomingMessage.
	 */
	private boolean processAsciiMessages(byte[] data) {
		boolean isMessageComplete = false;
		// [...] ascii messages
		int openBracketIndexNumber = OPENING_BRACKET == data[0] ? 1 : 0;
		int closeBracketIndexNumber = Bytes.indexOf(data, CLOSING_BRACKET);
		boolean hasOpeningBracket = openBracketIndexNumber != 0;
		boolean hasClosingBracket = closeBracketIndexNumber != -1;
		// [ and ] present means the complete message is present.
		if (hasOpeningBracket && hasClosingBracket) {
			incomingMessage = MessageFormatter.getMessageFromBytes(Arrays.copyOfRange(data, openBracketIndexNumber, closeBracketIndexNumber));
			isMessageComplete = true;
			if (closeBracketIndexNumber + 1 < data.length) {
				remainingBytes = Arrays.copyOfRange(data, closeBracketIndexNumber + 1, data.length); // appends the bytes not processed during this call to the next incoming data.
			}
		}
		// [ is present but not ]. Hence starting a new message.
		else if (hasOpeningBracket) {
			isMessageComplete = false;
			incomingMessage = MessageFormatter.getMessageFromBytes(Arrays.copyOfRange(data, openBracketIndexNumber, data.length));
		}
		// ] is present but not [. Hence appending the trailing portion to the current message.
		else if (hasClosingBracket) {
			incomingMessage.messageBytes = MessageFormatter.concatenateBytes(incomingMessage.messageBytes, Arrays.copyOfRange(data, 0, closeBracketIndexNumber));
			isMessageComplete = true;
			if (closeBracketIndexNumber + 1 < data.length) {
				remainingBytes = Arrays.copyOfRange(data, closeBracketIndexNumber + 1, data.length); // appends the bytes not processed during this call to the next incoming data.
			}
		}
		// Neither bracket is present. Hence appending all bytes to the current message.
		else {
			incomingMessage.messageBytes = MessageFormatter.concatenateBytes(incomingMessage.messageBytes, data);
			isMessageComplete = false;
		}
		// Channel 6 messages: completeness is decided by the length byte after the EPID, at index
		// 11, or 12 for a two-digit EPID
		if (data.length > 11 && data[0] == OPENING_BRACKET && data[1] == ASCII_VALUE_6 && data[2] == COMMA && data[5] == ASCII_VALUE_6) {
			int dataSizeStartIndex = data[10] == COMMA ? 11 : 12;
			int dataLen = data[dataSizeStartIndex] & 0xFF;
			// The closing bracket follows the length byte, its comma and dataLen bytes; a ']'
			// inside the binary data ends nothing.
			int dataEndIndex = dataSizeStartIndex + 2 + dataLen;
			isMessageComplete = (data.length > dataEndIndex);
			if (isMessageComplete) {
				incomingMessage = MessageFormatter.getMessageFromBytes(Arrays.copyOfRange(data, openBracketIndexNumber, dataEndIndex));
				remainingBytes = Arrays.copyOfRange(data, dataEndIndex + 1, data.length); // appends the bytes not processed during this call to the next incoming data.
			}
		}
		return isMessageComplete && incomingMessage != null;
	}

	/**
	 * For channels 1 and 2, numberOfFields is used as the expected payload length, so completion
	 * depends on byte count, not brackets.
	 */
	private boolean processRawMessages(byte[] data) {
		boolean isMessageComplete;
		if (incomingMessage == null) {
			// Skips the first byte and parses the rest as the start of the message.
			incomingMessage = MessageFormatter.getMessageFromBytes(Arrays.copyOfRange(data, 1, data.length));
			if (incomingMessage.messageBytes.length > incomingMessage.numberOfFields) {
				remainingBytes = Arrays.copyOfRange(incomingMessage.messageBytes, incomingMessage.numberOfFields + 1, incomingMessage.messageBytes.length); // appends the bytes not processed during this call to the next incoming data.
				incomingMessage.messageBytes = Arrays.copyOfRange(incomingMessage.messageBytes, 0, incomingMessage.numberOfFields);
				isMessageComplete = true;
			} else {
				isMessageComplete = false;
			}
		} else {
			if ((incomingMessage.messageBytes.length + data.length) > incomingMessage.numberOfFields) {
				// Takes only the bytes still missing, e.g. 10 expected with 7 held takes 3 from
				// the chunk.
				byte[] allDataBytes = Arrays.copyOf(data, incomingMessage.numberOfFields - incomingMessage.messageBytes.length);
				incomingMessage.messageBytes = MessageFormatter.concatenateBytes(incomingMessage.messageBytes, allDataBytes);

				// The byte right after the taken part is skipped, matching the +1 offset used
				// above.
				remainingBytes = Arrays.copyOfRange(data, allDataBytes.length + 1, data.length); // appends the bytes not processed during this call to the next incoming data.
				isMessageComplete = true;
			} else {
				incomingMessage.messageBytes = MessageFormatter.concatenateBytes(incomingMessage.messageBytes, data);
				isMessageComplete = false;
			}
		}

		return isMessageComplete && incomingMessage.messageBytes.length == incomingMessage.numberOfFields;
	}

	/**
	 * Queues the chunk and starts a background drain if none is running; chunks are handled in
	 * arrival order.
	 */
	public synchronized void processMessage(MessageProcessor messageProcessor, byte[] data) {
		ReadQueueService.messageProcessor = messageProcessor;
		queue.add(data);
		if (!this.processing) {
			this.processing = true;
			new HandleAsync().execute();
		}
	}

	/**
	 * Takes the next chunk. With none left, processing ends under the same lock as processMessage,
	 * so a chunk queued from another thread meanwhile starts a new task.
	 */
	private synchronized byte[] nextMessage() {
		processing = !queue.isEmpty();
		return queue.poll();
	}

	public class HandleAsync extends AsyncTask<Void, Void, Void> {
		private HandleAsync() {
		}

		@Override
		public Void doInBackground(Void... params) {
			byte[] data;
			while ((data = nextMessage()) != null) {
				handleData(data);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
		}
	}

}
