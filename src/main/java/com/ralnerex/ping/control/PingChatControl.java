/*
 * Sends chat text and media messages for a client, adds each outgoing message to the chat model
 * before its send action exists, and tracks in-flight send actions to detect slow and lost sends.
 * Text goes through prepareSendMessageAction and then sendPreparedSendAction. Media first gets a
 * prepared action parked in mediaUploadMap under its message id while the upload runs, and
 * mediaStateChanged sends that action once the upload URL arrives. One Timer runs two periodic
 * tasks: one announces slowed sending, the other expires queued actions older than MSG_TIMEOUT.
 * cleanup cancels that timer.
 */
package com.ralnerex.ping.control;

import com.ralnerex.ping.PingActionFactory;
import com.ralnerex.ping.events.PingChatEventType;
import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ProtocolException;
import com.ralnerex.sdk.Result;
import com.ralnerex.sdk.control.ChatControl;
import com.ralnerex.sdk.events.ChatEvent;
import com.ralnerex.sdk.events.MediaEvent;
import com.ralnerex.sdk.io.MediaDataProvider;
import com.ralnerex.sdk.io.StreamDataDescriptor;
import com.ralnerex.sdk.model.ChatMessage;
import com.ralnerex.sdk.model.MediaChatMessage;
import com.ralnerex.sdk.model.persist.ChatMessageCursor;
import com.ralnerex.sdk.model.persist.PersistentChatModel;
import com.ralnerex.sdk.network.ConnectionStatus;
import com.ralnerex.util.EventLogger;
import com.ralnerex.util.Log;
import com.ralnerex.util.ProgressListener;
import com.ralnerex.util.Queue;
import com.ralnerex.util.Utilities;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class PingChatControl extends ChatControl {

	/**
	 * Sent as the e_ttl parameter of every typing action, as the string "30".
	 */
	public static final int TYPING_TTL = 30;

	private final static String TAG = "PingChatControl";

	/**
	 * Milliseconds, since Timer.schedule takes milliseconds; used as both the first delay and the
	 * period of the lost-message check.
	 */
	private static int CHECK_INTERVAL = 60 * 1000;

	/**
	 * A queued action with no result after more than 300000 ms is treated as lost.
	 */
	private static int MSG_TIMEOUT = 300 * 1000;

	private static int CHECK_SLOW_INTERVAL = 5 * 1000;

	/**
	 * Checked every CHECK_SLOW_INTERVAL, so the slowed event fires between 10 and 15 seconds after
	 * a send that gets no result.
	 */
	private static int MSG_SLOW_TIMEOUT = 10 * 1000;

	/**
	 * Time of the latest send, reset to 0 when any send result arrives; 0 means no send is
	 * pending. Only the most recent send is tracked here.
	 */
	private long lastMessageSentTime;

	/**
	 * Volatile because the timer thread reads and writes it alongside the threads that send and
	 * handle results.
	 */
	private volatile boolean sendingDelayed = false;

	/**
	 * Sent actions in send order, oldest at the head; this queue and sentMessageTimes are changed
	 * only while holding this queue's lock.
	 */
	private final Queue sentMessageQueue = new Queue();

	private final Hashtable sentMessageTimes = new Hashtable();

	/**
	 * Prepared media send actions waiting for their upload to finish, keyed by message id.
	 */
	private final Hashtable mediaUploadMap = new Hashtable();

	private final Timer timer = new Timer();

	/**
	 * Both tasks start here and keep running until cleanup cancels the timer.
	 */
	public PingChatControl() {
		addMsgTimeoutTask();
		addMsgTooLongToSendTask();
	}

	private void addMsgTooLongToSendTask() {
		final TimerTask checkMsgTimeoutTask = new TimerTask() {
			public void run() {
				if (lastMessageSentTime != 0) {
					long ct = System.currentTimeMillis();
					// Example: sent at t=1000 and checked at t=12000, 11000 > 10000, so the event
					// fires once; sendingDelayed blocks repeats until a result resets it.
					if ((ct - lastMessageSentTime > MSG_SLOW_TIMEOUT)
							&& !sendingDelayed) {
						notifyStateChanged(new ChatEvent(
								PingChatEventType.MESSAGE_SENDING_SLOWED));
						sendingDelayed = true;
					}
				}
			}
		};
		timer.schedule(checkMsgTimeoutTask, CHECK_SLOW_INTERVAL,
				CHECK_SLOW_INTERVAL);
	}

	private void addMsgTimeoutTask() {
		final TimerTask checkMsgTimeoutTask = new TimerTask() {
			public void run() {
				synchronized (sentMessageQueue) {
					final long ct = System.currentTimeMillis();
					// Since actions are appended in send order, the loop drops answered or expired
					// actions from the head and stops at the first live one younger than the
					// timeout, because every action behind it is newer.
					while (!sentMessageQueue.isEmpty()) {
						final Action action = (Action) sentMessageQueue
								.remove();
						final String msgID = action
								.getParameterValue("e_msgid");

						final Long storedTime = (Long) sentMessageTimes
								.get(msgID);
						// An action without a recorded time is treated as sent now, so it is never
						// expired on this pass.
						final Long sentTime = storedTime != null ? storedTime
								: new Long(ct);
						sentMessageTimes.remove(msgID);
						if (action.isResultReceived()) {
							// Just drop the action since we already handled the
							// result
						} else if (ct - sentTime.longValue() > MSG_TIMEOUT) {
							// This action is too old, so we interpret this as
							// "it's lost"
							getClient().removeAction(action.getCorrelationId());
							// Status 3 is the same value mediaStateChanged sets when an upload
							// fails.
							updateStatus(msgID, 3);

							final Hashtable descr = new Hashtable();
							// The reason reflects the connection status when the action expires,
							// not when it was sent.
							if (getClient().getConnectionStatus() == ConnectionStatus.CONNECTED) {
								descr.put("reason: ", "no response from server");
							} else {
								descr.put("reason: ", "connection lost");
							}
							EventLogger.onEvent("send message timeout", descr);
						} else {
							// Puts the live action back at the head with its time, keeping the
							// order. Example: sent at 0, checked at 300000: 300000 is not >
							// 300000, so it is kept; at the 360000 check it expires.
							sentMessageQueue.addAtHead(action);
							sentMessageTimes.put(msgID, sentTime);
							break;
						}
					}
				}
			}
		};
		timer.schedule(checkMsgTimeoutTask, CHECK_INTERVAL, CHECK_INTERVAL);
	}

	public boolean isSendingDelayed() {
		return sendingDelayed;
	}

	private void setSentMessageTime(long lastMessageSentTime) {
		// A zero time marks an arrived result; the resumed event fires only if the slowed event
		// was announced before.
		if (sendingDelayed && lastMessageSentTime == 0) {
			notifyStateChanged(new ChatEvent(
					PingChatEventType.MESSAGE_SENDING_RESUMED));
			sendingDelayed = false;
		}
		synchronized (this) {
			this.lastMessageSentTime = lastMessageSentTime;
		}
	}

	private void addToSentMessages(Action action) {
		synchronized (sentMessageQueue) {
			sentMessageQueue.add(action);
			// Keyed by the e_msgid parameter, so a second action with the same id overwrites the
			// earlier time.
			sentMessageTimes
					.put(action
							.getParameterValue("e_msgid"),
							new Long(System.currentTimeMillis()));
		}
	}

	public void cleanup() {
		super.cleanup();
		// A cancelled Timer accepts no new tasks, so this object stops all timeout checks for
		// good.
		timer.cancel();
	}

	public String generateMessageId() {
		return Utilities.generateRandomString(8);
	}

	/**
	 * The message is added to the chat model with a fresh id before the action is sent.
	 */
	public void sendMessage(String recipientId, String message) {
		Action sendMessage = prepareSendMessageAction(message, recipientId,
				generateMessageId());
		sendPreparedSendAction(sendMessage);
	}

	public void cancelSendingMessage(String messageID) {

		// Only actions still in the sent queue can be cancelled, that is, actions already sent and
		// not yet dropped or expired by the timeout task; media still uploading is not found here.
		// A null messageID throws NullPointerException at equals.
		synchronized (sentMessageQueue) {
			for (Enumeration enqueuedMessageActions = sentMessageQueue.elements(); enqueuedMessageActions
					.hasMoreElements();) {
				Action messageAction = (Action) enqueuedMessageActions
						.nextElement();
				String actionMsgID = messageAction
						.getParameterValue("e_msgid");
				if (messageID.equals(actionMsgID)) {
					getClient().removeAction(messageAction.getCorrelationId());
					// The loop breaks right after this removal, so the enumeration is never
					// advanced after the queue changes.
					sentMessageQueue.remove(messageAction);
					sentMessageTimes.remove(messageID);
					remove(messageID);
					break;
				}
			}
		}
	}

	/**
	 * All unsent rows are copied out and the cursor closed before the rows are deleted; each
	 * resend then writes a new entry into the model through the send path or the re-add branch of
	 * resendMessage.
	 */
	public synchronized void resendUnsentMessages(String contactId,
			long timeStampOffset,
			MediaDataProviderFactory mediaDataProviderFactory,
			ProgressListener progressListener) {
		final PersistentChatModel persistentChatModel = getChatModel();
		ChatMessageCursor cursor = persistentChatModel.getUnsentMessages(
				contactId, timeStampOffset);
		Vector messages = new Vector();

		// fill the vector with chatmessages
		while (cursor.moveToNext()) {
			ChatMessage msg = cursor.getChatMessage();
			messages.addElement(msg);
		}
		cursor.close();
		persistentChatModel.removeUnsentMessages(contactId, timeStampOffset);
		for (int i = 0; i < messages.size(); i++) {
			ChatMessage message = (ChatMessage) messages.elementAt(i);
			Log.d(TAG, " ====== RESENDING ===== " + message);
			resendMessage(message, mediaDataProviderFactory, progressListener);
		}
	}

	/**
	 * Text messages are sent again under a newly generated id. Media with a server URL is sent
	 * again under its old id. Media without one is uploaded again when the factory supplies a
	 * provider. Otherwise the message is put back in the model unchanged.
	 */
	public void resendMessage(ChatMessage message,
			MediaDataProviderFactory mediaDataProviderFactory,
			ProgressListener progressListener) {
		if (message instanceof MediaChatMessage) {
			MediaChatMessage mm = (MediaChatMessage) message;
			if (mm.getMediaURL() != null) {
				// Media was already uploaded and we have the server url.
				// Nothing special needs to be done.
				sendMedia(mm.getId(), mm.getTo(), mm.getMessage(),
						mm.getMediaURL(), mm.getContentType(),
						mm.getMediaType(), mm.getMediaFileSize());
			} else if (mediaDataProviderFactory != null) {

				final MediaDataProvider mediaDataProvider = mediaDataProviderFactory
						.getMediaDataProviderForMessage(message);
				if (mediaDataProvider != null) {
					// Media was not yet uploaded and we have a MediaDataProvider
					// for re-creating it.
					sendMedia(mm.getId(), mm.getTo(), mm.getMessage(),
							mediaDataProvider, progressListener);
				} else {
					Log.i(TAG, "Cannot resend " + message);
					// re-add the message
					addElement(message);
				}
			} else {
				Log.i(TAG, "Cannot resend " + message);
				// re-add the message
				addElement(message);
			}
		} else {
			// This is a normal message so we just create a new one
			sendMessage(message.getTo(), message.getMessage());
		}
	}

	/**
	 * When not connected the indicator is dropped without being queued; typing actions never enter
	 * the sent queue or change the slow-send state.
	 */
	public void sendTyping(String contactId, boolean turnOn) {
		if (getClient().getConnectionStatus() == ConnectionStatus.CONNECTED) {
			final Hashtable parameters = new Hashtable();
			parameters.put("e_user", contactId);
			parameters.put("e_ttl", String.valueOf(TYPING_TTL));
			parameters.put("e_mode", turnOn ? "on" : "off");
			final Action sendTyping = PingActionFactory.getActionFactory()
					.createAction(PingActionFactory.ActionType.TYPING,
							parameters);
			// Use a new anonymous inner class for the result handler. This
			// allows to log some specific message if the result is NOT a valid
			// result.
			sendTyping.setResultHandler(new Action.ResultHandler() {
				public void handleResult(Result result) {
					if (!result.isOk()) {
						Log.e(TAG,
								"Could not send typing indicator: " + result,
								null);
					}
				}
			});
			getClient().sendAction(sendTyping);
		}
	}

	public void sendMedia(final int mediaType, String recipientId, String message,
			final byte[] fileData, final String contentType) {
		sendMedia(mediaType, recipientId, message, fileData, contentType, null);
	}

	public void sendMedia(final int mediaType, String recipientId, String message,
			final byte[] fileData, final String contentType,
			ProgressListener progressListener) {
		// Wraps the byte array so it can go through the same upload path as any other provider;
		// the reported size is the array length.
		final MediaDataProvider dataProvider = new MediaDataProvider() {
			public int getMediaType() {
				return mediaType;
			}

			public String getContentType() {
				return contentType;
			}

			public StreamDataDescriptor createStreamDataDescriptor(
					String id) {
				return new StreamDataDescriptor(fileData);
			}

			public long getMediaFileSize() {
				return fileData.length;
			}
		};

		sendMedia(recipientId, message, dataProvider, progressListener);
	}

	public void sendMedia(String recipientId, String message,
			MediaDataProvider dataProvider, ProgressListener progressListener) {
		// Create message id here to use in first (preview) ChatMessage and in
		// media upload.
		sendMedia(generateMessageId(), recipientId, message, dataProvider,
				progressListener);
	}

	public void sendMedia(String msgId, String recipientId, String message,
			MediaDataProvider dataProvider, ProgressListener progressListener) {
		if (progressListener != null) {
			progressListener.onStarted(msgId);
		}

		// The preview message enters the model with a null media URL; the action is only parked
		// here, so slow and timeout tracking start after the upload succeeds.
		Action sendMediaAction = prepareSendMediaAction(message, recipientId, msgId,
				null, dataProvider.getContentType(),
				dataProvider.getMediaType(), dataProvider.getMediaFileSize());

		mediaUploadMap.put(msgId, sendMediaAction);
		getClient()
				.getMediaControl()
				.uploadMedia(msgId, dataProvider, getClient().getClientSession(), progressListener);
	}

	/**
	 * Sends a media message whose media has already been uploaded.
	 */
	public void sendMedia(String msgId, String recipientId, String message,
			String mediaUrl, String contentType, int mediaType, long fileSize) {
		// A null id gets a fresh one, so the preview message and the action always carry an id.
		if (msgId == null) {
			msgId = generateMessageId();
		}
		Action sma = prepareSendMediaAction(message, recipientId, msgId, mediaUrl,
				contentType, mediaType, fileSize);
		// prepareSendMediaAction stores the URL only in the model message, not in the action
		// parameters, so it is set here.
		sma.setParameter("e_mediaurl", mediaUrl);
		sendPreparedSendAction(sma);
	}

	private Action prepareSendMessageAction(String message,
			String recipientId, String messageId) {
		// The message enters the model with status 2 and a null sender before the action is built.
		ChatMessage cm = new ChatMessage(message, generateTimestamp(),
				messageId, null, recipientId, 2);
		addElement(cm);
		final Hashtable parameters = new Hashtable();
		parameters.put("e_message", message);
		parameters.put("e_user", recipientId);
		parameters.put("e_msgid", messageId);
		Action sendMessage = PingActionFactory.getActionFactory().createAction(
				PingActionFactory.ActionType.SEND_MESSAGE, parameters);
		return sendMessage;
	}

	private Action prepareSendMediaAction(String message, String recipientId,
			String messageId, String mediaUrl, String contentType,
			int mediaType, long fileSize) {
		MediaChatMessage mediaChatMessage = new MediaChatMessage(message,
				generateTimestamp(), messageId, null, recipientId, mediaType,
				mediaUrl, contentType, 2);
		addElement(mediaChatMessage);

		final Hashtable parameters = new Hashtable();

		parameters.put("e_message", message);
		parameters.put("e_user", recipientId);
		parameters.put("e_msgid", messageId);
		parameters.put("e_contenttype", contentType);
		// A size of 0 or less omits e_filesize entirely.
		if (fileSize > 0) {
			parameters.put("e_filesize",
					String.valueOf(fileSize));
		}
		return PingActionFactory.getActionFactory().createAction(
				PingActionFactory.ActionType.SEND_MEDIA, parameters);
	}

	private void sendPreparedSendAction(Action sendAction) {
		// The handler is set before the action is sent so a fast result is not missed; the send
		// time is also set first, and the action is queued for timeout checks right after sending.
		sendAction.setResultHandler(new Action.ResultHandler() {
			public void handleResult(Result result) {
				if (!result.isOk()) {

					Hashtable descr = new Hashtable();
					// Get error values like errorcode and errortype
					String name = "e_errorcode";
					descr.put(name, result.getParameterValue(name));
					name = "e_errortype";
					descr.put(name, result.getParameterValue(name));
					// Check if the server added a more detailed error
					// description
					name = "e_errormessage";
					String value = result.getParameterValue(name);
					if (value != null) {
						descr.put(name, value);
					}
					// Check if the server added the session error
					name = "e_session";
					value = result.getParameterValue(name);
					if (value != null) {
						descr.put(name, value);
					}

					EventLogger.onEvent("send message error", descr);

				}

				// Any result, OK or not, ends the slow-send state and may fire the resumed event.
				setSentMessageTime(0);
				notifyStateChanged(new ChatEvent(result.isOk() ? PingChatEventType.ACTION_SEND_MESSAGE_OK
						: PingChatEventType.ACTION_SEND_MESSAGE_FAIL));
			}
		});
		setSentMessageTime(System.currentTimeMillis());
		getClient().sendAction(sendAction);
		addToSentMessages(sendAction);
	}

	public void mediaStateChanged(MediaEvent event) {
		// On success the model gets the URL first, and then the parked action is sent; when no
		// action is parked under that id, only the model is updated.
		if (event.getType().equals(MediaEvent.Type.UPLOAD_SUCCESSFUL)) {
			String mediaUrl = event.getMediaUrl();
			String msgId = event.getMediaIdentifier();
			Log.d(TAG, "UPLOAD SUCCESSFUL! <" + msgId + ">: " + mediaUrl);
			Log.d("PICTURESENDING", "UPLOAD SUCCESSFUL! <" + msgId + ">: "
					+ mediaUrl);

			// update ping history
			updateMediaUrl(msgId, mediaUrl);

			// Get the ready to send action
			Action sendMediaAction = (Action) mediaUploadMap.remove(msgId);
			if (sendMediaAction != null) {
				// Add the download url to the paused action and send it
				// off to the chat server.
				sendMediaAction.setParameter("e_mediaurl", mediaUrl);
				sendPreparedSendAction(sendMediaAction);
			}
		} else if (event.getType().equals(MediaEvent.Type.UPLOAD_FAILED)) {
			updateStatus(event.getMediaIdentifier(), 3);

			Hashtable descr = new Hashtable();
			String error;
			// The logged reason depends on the exception type: the error id for ProtocolException,
			// the message for IOException, otherwise a fixed text.
			if (event.getException() instanceof ProtocolException) {
				error = "Upload - ProtocolException "
						+ ((ProtocolException) event.getException())
								.getErrorId();
			} else if (event.getException() instanceof IOException) {
				error = "Upload - IOException - "
						+ event.getException().getMessage();
			} else {
				error = "Upload - Unknown";
			}
			descr.put("Reason", error);
			EventLogger.onEvent("media send error", descr);

			Log.e(TAG, "UPLOAD FAILED!", event.getException());
			Log.e("PICTURESENDING", "UPLOAD FAILED!", event.getException());
		}
	}

	/**
	 * Example: now = 1000000 and offset = 2000 give the timestamp 998000.
	 */
	private long generateTimestamp() {
		// Correct the current time by the client's timestamp offset.
		return System.currentTimeMillis() - getClient().getTimestampOffset();
	}

} // class PingChatControl
