package com.ralnerex.sdk.network;

import com.ralnerex.sdk.ClientSession;

/**
 * Retries the connection while the communicator is disconnected.
 */
final class ReconnectThread extends Thread {
    
    final BaseCommunicator communicator;
    
    ReconnectThread( BaseCommunicator communicator ){
        this.communicator = communicator;
        setPriority((int)MIN_PRIORITY);
    }

    private int retryCount=0;
    private long lastTouch = System.currentTimeMillis();
    private static final long THREAD_SLEEP = 2000;
    private static final long THREAD_MAX_LIFESPAN = 6 * 60 * 1000;
    
    public final synchronized void touch() {
        lastTouch = System.currentTimeMillis();
    }
    
    private synchronized long getLastTouch() {
        return lastTouch;
    }

    @Override
    public final void run() {
        // Retries only while the communicator is active and disconnected or disconnecting. Any
        // other status ends the thread.
        while(communicator.isActive() && (ConnectionStatus.DISCONNECTED.equals( communicator.getStatus() )||  ConnectionStatus.DISCONNECTING.equals( communicator.getStatus() )) ) {
            communicator.closeConnection2(false);

            // Gives up once six minutes pass without a touch(). Each touch() extends this
            // lifetime.
            if((System.currentTimeMillis() - getLastTouch()) > THREAD_MAX_LIFESPAN) break;
            
            // Post-increment: the server is cleared on the 7th pass (retryCount 6), and then the
            // count restarts.
            if(retryCount++>5) {
                // Clear server if MAX attemps is reached
                final ClientSession session = communicator.session;
                if(ClientSession.getValue("server")!=null) communicator.clearServerSettings(); //$NON-NLS-1$
                retryCount=0;
            }
            // Retry delay
            try { sleep(THREAD_SLEEP); } catch (InterruptedException e) { }
            communicator.reconnect();
        }
        
        // Clear the thread reference while holding the communicator lock
        synchronized (communicator) {
            BaseCommunicator.clearThread(communicator,null);            
        }
    }    
}
