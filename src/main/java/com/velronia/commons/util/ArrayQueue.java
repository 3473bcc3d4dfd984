package com.velronia.commons.util;

import java.util.ArrayList;

/**
 * Simple thread queue abstraction. Offers: 
 *  
 * put (will insert and notify queue) queue - where we put + get.
 * get will will wait for whatever amount of time it has been told and return the object if it is found
 * also, get(Object) will fail to return the object if it is not the one you asked for.
 * 
 * The get function is used regardless how many clients are trying because the
 * identity is included in the key. This is lookup. If the object is not found
 * when the get is done, it will wait for the timeout value before giving up.
 * A timeout of 0 waits indefinitely.
 */
public class ArrayQueue {

    private ArrayList items = new ArrayList(); 
        
    //==========================================================
    // put 
    // will insert Object o at the end of the queue and 
    // notify all thread that are watching; so they can try
    // to remove
    //==========================================================
    public synchronized void put( Object o ) {
        items.add( o ); 
        this.notifyAll();
    }
    
    //==========================================================
    // get
    // will find the Object
    // if no message exists, then wait() for new ones
    //==========================================================
    public synchronized Object get(Object identity) {
        return get( identity, 0 );
    }
    
    
    //==========================================================
    // get
    // Will wait for the timeout period; if a message is found
    // in the queue is will be returned. 
    //==========================================================
    public synchronized Object get(Object identity, long timeOut ) {
        boolean timedOut = false; 
        long deadline = System.currentTimeMillis() + timeOut;
        do {
            try {
                for( int index = items.size()-1; index >= 0; index-- ) {
                	Object item = items.get( index );
                	if ( identity.equals( item )) {
                        items.remove( index );
                        return item; 
                    }
                }

                if( timedOut ) { return null; }
                wait( timeOut == 0 ? 0 : Math.max( 1, deadline - System.currentTimeMillis() ) );
                // Timeout is checked in next loop
                timedOut = ( timeOut != 0 && System.currentTimeMillis() >= deadline );
            } catch( InterruptedException e ) {
                 return null; 
            }
        } while( true );
    }
    
    public synchronized int size() {
    	return items.size();
    }
}
