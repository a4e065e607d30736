package com.ralnerex.sdk.network;

import com.ralnerex.sdk.Action;
import com.ralnerex.sdk.ActionFactory;
import com.ralnerex.sdk.ActionType;

import java.util.Enumeration;

/**
 * Periodically checks for timed-out actions and sends pings while connected.
 */
final class KeepAliveThread extends Thread {

	final BaseCommunicator communicator;
	private volatile boolean finished = false;
	private volatile boolean running = true;

	KeepAliveThread( BaseCommunicator communicator ){
		this.communicator = communicator;
	}

	@Override
    public final void run() {
		boolean healthy;
		long lastTime = System.currentTimeMillis();
		long currentTime;

		while(isRunning()){
			currentTime = 0;
			synchronized (this) {
				// Waits out the rest of a 5 s tick. Interrupts and early wakeups only recompute
				// the remaining time. shutdown clears running and notifies, which ends the wait at
				// once.
				while ( running && (currentTime = System.currentTimeMillis()) - lastTime < 5000){
					try{
						wait(5000 -(currentTime - lastTime));						
					} catch (InterruptedException e) {
						// intentionally empty, now recalculate time
					}						
				}
				lastTime = currentTime;
			}

			// Check if Communicator is active before instance timeout check
			// in order to prevent error message on gracefull shutdowns
			if(isRunning()){
				// Checks if one of the pending actions is blocked
				healthy = isHealthy();
				if(!healthy) {
					// The loop stops after a single unhealthy check, and onError is left to
					// recover the connection.
					running = false;
					// Call on error to override possible read lock
					communicator.onError();
				} else {
					// Pings only while connected and only when nothing has been sent for longer
					// than timeout. SendThread updates lastTime on every send.
					if(communicator.getStatus()==ConnectionStatus.CONNECTED && (System.currentTimeMillis()-communicator.lastTime > communicator.timeout)){
						final ActionFactory factory = communicator.actionFactory;
						Action ping = ActionFactory.createAction(ActionType.ping,null);
						communicator.enqueue(ping);
					}
				}
			}
		}

		synchronized (this) {
			finished = true;
			notifyAll();
		}
	}

	/**
	 * Returns false when a pending action has waited too long without any read activity.
	 */
	private boolean isHealthy(){
		Action action;
		synchronized (communicator.queueLock) {
			final long currentTime = System.currentTimeMillis();

			for(final Enumeration enumeration = communicator.pending.elements(); enumeration.hasMoreElements();){
				action = (Action)enumeration.nextElement();
				if(action.isSent()) {
					// The scan stops at the first sent action, so only the actions ahead of it are
					// checked.
					break;
				}
				// Unhealthy means stamped (nonzero), older than 20 s, and no read for over 3 s.
				// Example: an action stamped at 0 and checked at 21000, with the last read at
				// 17000, gives false.
				if (action.getTimestamp() != 0 && currentTime - action.getTimestamp() > 20000 && System.currentTimeMillis()-communicator.protocol.getLastActivity()>3000) {
					return false;
				}
			}
		}
		return true;
	}

	private synchronized boolean isRunning() {
		return running;
	}

	public final void shutdown() {
		synchronized (this) {
			running = false;
			notifyAll();
			// Blocks until run has left its loop and set finished.
			while (!finished) {
				try { 
					wait(); 
				} catch (InterruptedException ex) {
					// intentionally empty
				}	
			}
		}
	}
}
