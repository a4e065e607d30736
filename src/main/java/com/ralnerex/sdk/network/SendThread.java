package com.ralnerex.sdk.network;

import com.ralnerex.sdk.Action;
import com.ralnerex.util.Log2;

import java.io.OutputStream;

/**
 * Takes queued actions and writes them to the backend.
 */
final class SendThread extends Thread {
    
    final BaseCommunicator communicator;

    private volatile boolean finished = false;
    private volatile boolean running = true;

    SendThread( BaseCommunicator communicator ){
        this.communicator = communicator;
    }
    
    @Override
    public final void run() {        
        Action action;
        while( isRunning() ){
            synchronized (communicator.queueLock) {
                // Sleeps until something is queued, or until shutdown notifies queueLock.
                while( communicator.outgoing.isEmpty() && communicator.waiting.isEmpty() && running ) {
                    try {                            
                        communicator.queueLock.wait();
                    } catch (InterruptedException ex) {
                        // intentionally empty, continue with the loop
                    }
                }
                if(running){
                    // The waiting queue always takes precedence over outgoing.
                    if(!communicator.waiting.isEmpty()) {
                        action = (Action)communicator.waiting.poll();
                    } else {
                        action = (Action)communicator.outgoing.poll();
                    }
                    // Registered under queueLock before the write, so the action is already in
                    // pending and actionsById while it is being sent.
                    communicator.pending.add(action);
                    communicator.actionsById.put(action.getCorrelationId(),action);

                    // Drop the oldest pending action when there are too many
                    if( communicator.pending.size() > 200 ) {
                        final Action oldest = (Action)communicator.pending.poll();
                        communicator.actionsById.remove(oldest.getCorrelationId());
                    }
                } else {
                    action = null;
                }
            }
            
            boolean success = false;
            if(running){ 
                success = sendAction(action);
                long now = System.currentTimeMillis();
                // Stamped even when the send fails. The failure path below resets it to 0 so that
                // KeepAliveThread ignores it.
                action.setTimestamp(now);
                communicator.lastTime = now;
            }
       
            if(!success) {
                if (action != null) {
                    synchronized (communicator.queueLock) {
                        // Requeued only while it is still the head of pending. Otherwise it is
                        // left where it is.
                        if(!communicator.pending.isEmpty() && (communicator.pending.peek()) == action) {
                            action.setTimestamp(0);
                            communicator.pending.removeFirst(); 
                            communicator.actionsById.remove(action.getCorrelationId());
                            // Completed actions go back to the front of waiting and the others to
                            // the front of outgoing, so each one is retried next.
                            if(action.isCompleted()) communicator.waiting.addFirst(action);
                            else communicator.outgoing.addFirst(action);
                        }
                    }
                }

                // sleep until re-auth or reconnect
                if ( running ) {
                    ConnectionStatus status = communicator.getStatus();
                    // While authenticating or connecting, an incomplete action is retried without
                    // the 2 s pause. It is only written once the status is CONNECTED.
                    if ((status == ConnectionStatus.AUTHENTICATING || status == ConnectionStatus.CONNECTING) && !action.isCompleted()){
                        continue;
                    }

                    try {
                        Thread.sleep( 2000L );
                    } catch (InterruptedException ex) { }
                }
            }
        }

        synchronized( this ){
            finished = true;
            notifyAll();
        }
    }
   
    private synchronized boolean isRunning() {
        return running;
    }
 
    /**
     * Clears running, wakes run from its queueLock wait, then blocks until run has finished.
     */
    public final void shutdown() {
        synchronized( this ){
            running = false;
        }

        synchronized( communicator.queueLock ){
            communicator.queueLock.notifyAll();
        }

        synchronized( this ){
            while( !finished ){
                try { wait(); } catch (InterruptedException ex) {
                    // intentionally empty
                }
            }
        }            
    }

    private boolean sendAction(Action action){
        boolean success = false;
        // Completed actions may also be written during AUTHENTICATING. All others wait for
        // CONNECTED. Each action is followed by a newline.
        if(communicator.getStatus()==ConnectionStatus.CONNECTED || 
          (communicator.getStatus()==ConnectionStatus.AUTHENTICATING && action.isCompleted())) {
            try {
                final OutputStream os = communicator.getOutputStream();
                action.writeTo(os);
                os.write( "\n".getBytes() ); //$NON-NLS-1$
                os.flush();
                success = true;
            } catch (Exception e) {
                Log2.error("BaseCommunicator", "Error on sendingActionToBackend",e); //$NON-NLS-1$ //$NON-NLS-2$
                // A write failure calls onError and returns false, so the caller requeues the
                // action.
                communicator.onError();
            }
        }
        return success;
    }
}
