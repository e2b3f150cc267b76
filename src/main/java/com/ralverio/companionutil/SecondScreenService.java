/*
 * A bound service that passes a terminate request to its registered listeners. Clients get it as a
 * TerminateController through the binder's getService and add a TerminateListener. Calling
 * queryInfo with TERMINATE then calls every listener with TERMINATE, and afterwards again with
 * END_OF_TERMINATE. Adding, removing and notifying all lock the same listener list.
 */
package com.ralverio.companionutil;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.util.ArrayList;

public class SecondScreenService extends Service implements TerminateController {

    private static final String LOG_TAG = SecondScreenService.class.getSimpleName();
    private final ArrayList<TerminateListener> listeners = new ArrayList<TerminateListener>();

    public class SecondScreenServiceBinder extends Binder {
        TerminateController getService() {
            return SecondScreenService.this;
        }
    }

    public SecondScreenService() {
    }

    /**
     * Iterates over a copy so that a listener can add or remove listeners during its callback; the
     * lock is reentrant, so such a call would otherwise change the list mid-iteration.
     */
    private void notifyListeners(TerminateListener.TerminateStep step, Object data){
    	synchronized (listeners){
    		for (TerminateListener listener : new ArrayList<TerminateListener>(listeners)){
    			listener.onTerminate(step, data);
    		}
    	}
    }
    
    @Override public void addListener(TerminateListener listener) {
    	DebugLog.logDebug(LOG_TAG, "called");
    	synchronized (listeners){
    		listeners.add( listener );
    		int size = listeners.size();
    		DebugLog.logInfo(LOG_TAG, "end [" +  size  + "]");
    	}
    }
    
    /**
     * Only TERMINATE acts, and each listener sees both steps in that order. No entries are added
     * to the returned list here.
     */
    @Override public String[] queryInfo(TerminateCommand command, Object data) {
        DebugLog.logInfo(LOG_TAG, "[" + command + "]");

        StringList dialog = new StringList();
        switch ( command ) {
        case TERMINATE:
        	notifyListeners(TerminateListener.TerminateStep.TERMINATE, data);
        	notifyListeners(TerminateListener.TerminateStep.END_OF_TERMINATE, data);
            break;
        default:
            break;
        }

        return dialog.toArray();

    }
    
    @Override public void removeListener(TerminateListener listener) {
    	DebugLog.logDebug(LOG_TAG, "called");
    	synchronized (listeners){
    		listeners.remove(listener);
    		int size = listeners.size();
    		DebugLog.logInfo(LOG_TAG, "end [" +  size  + "]");
    	}
    }

    /**
     * A new binder is returned on each bind, and each one refers to this single service instance.
     */
    @Override public IBinder onBind(Intent intent) {
    	DebugLog.logDebug(LOG_TAG, "called");
        
        return new SecondScreenServiceBinder();
    }
}
