/*
 * Handles media upload events for the chat control. On a successful upload it takes the media
 * value as a correlation id and passes it, with the media URL, to confirmConversationRead. If a
 * request was parked under that id in requestsById, it then sends that request with the URL
 * attached. On a failed upload it sets the message's status to 3, reports a reason to
 * ErrorReporter and logs the exception. Any other event type is ignored.
 */
package com.ralnerex.sdk.control;

import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ProtocolException2;
import com.ralnerex.sdk.events.Event;
import com.ralnerex.sdk.events.MediaEvent;
import com.ralnerex.util.EventParams;
import com.ralnerex.util.ErrorReporter;
import com.ralnerex.util.Log2;

import java.io.IOException;

final class MediaUploadListener2 implements MediaUploadListener {
   final ChatControl chatControl;

   MediaUploadListener2(ChatControl chatControl) {
      this.chatControl = chatControl;
   }

   @Override
   public final void onEvent(MediaEvent mediaEvent) {
      if (mediaEvent.getType().equals(MediaEvent.Type.UPLOAD_SUCCESSFUL)) {
         String mediaUrl = mediaEvent.getMediaUrl();
         String correlationId = mediaEvent.getMedia();
         Log2.debug("ChatControl", "UPLOAD SUCCESSFUL! <" + correlationId + ">: " + mediaUrl);
         Log2.debug("PICTURESENDING", "UPLOAD SUCCESSFUL! <" + correlationId + ">: " + mediaUrl);
         this.chatControl.confirmConversationRead(correlationId, mediaUrl);
         // remove() both fetches and unparks the request, so a repeated success event for the same
         // id finds nothing and sends nothing a second time.
         Action action = this.chatControl.requestsById.remove(correlationId);
         if (action != null) {
            // The request goes out only after the URL is in its parameters.
            action.setParameter("e_mediaurl", mediaUrl);
            this.chatControl.sendRequest(action);
         }

      } else if (mediaEvent.getType().equals(MediaEvent.Type.UPLOAD_FAILED)) {
         this.chatControl.updateMessageStatus(mediaEvent.getMedia(), 3);
         EventParams eventParams = new EventParams();
         String reason;
         // The reason names the kind of failure. For example, a ProtocolException2 with error id
         // 42 gives "Upload - ProtocolException 42", and an IOException adds its own message.
         // Anything else, including no exception at all, gives "Upload - Unknown".
         if (mediaEvent.getException() instanceof ProtocolException2) {
            ProtocolException2 pe = (ProtocolException2)mediaEvent.getException();
            reason = "Upload - ProtocolException " + pe.getErrorId();
         } else if (mediaEvent.getException() instanceof IOException) {
            reason = "Upload - IOException - " + mediaEvent.getException().getMessage();
         } else {
            reason = "Upload - Unknown";
         }

         eventParams.put("Reason", reason);
         ErrorReporter.report("media send error", eventParams);
         Log2.error("ChatControl", "UPLOAD FAILED!", mediaEvent.getException());
         Log2.error("PICTURESENDING", "UPLOAD FAILED!", mediaEvent.getException());
      }
   }
}
