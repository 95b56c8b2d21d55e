/*
 * Keeps client objects in a concurrent map keyed by sequence number, so a caller can store an
 * object, look it up later by that key, and optionally take it out as a copy in one call.
 * cleanClientQueue sweeps stale entries: it scans a snapshot for objects whose async flag is false
 * and whose insert time is older than a given age, then removes each by key from the live map. The
 * methods that touch entries catch and log their own exceptions, so failures show up as null, no
 * change, or a log line.
 */
package com.lanrelin.PPR.Models.Socket;

import com.lanrelin.PPR.Logic.PPRLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Holds the client objects keyed by their sequence number
 */
public class PprSocketClientQueue{
	
    private ConcurrentHashMap<String, PprSocketClientObject> clientQueue;
    
    public PprSocketClientQueue(){
        clientQueue = new ConcurrentHashMap<>();
    }
    
    /**
     * diff is an age in milliseconds. With diff 5000, an object inserted 6000 ms ago is dropped
     * and one inserted 4000 ms ago stays. Async objects are kept at any age.
     */
    public void cleanClientQueue(int diff){
    	try {
    		Date curDate = new Date();
    		Map<String, PprSocketClientObject> c = new HashMap<>();
    		synchronized(clientQueue){
    			// The scan runs over this copy, so the removals below act on the live map by key
    			// rather than through an iterator over it.
    			c.putAll(clientQueue);
    		}
    		List<String> toDeleteKeys = new ArrayList<String>();
    		Iterator<Map.Entry<String, PprSocketClientObject>> iterator = c.entrySet().iterator();
    		while (iterator.hasNext()){
    			Map.Entry<String, PprSocketClientObject> entry = iterator.next();
    			PprSocketClientObject obj = entry.getValue();
    			if(!obj.isAsyncFlag() && (curDate.getTime() - obj.getInsertDateTime().getTime()) > diff){
    				toDeleteKeys.add(entry.getKey());
    			}
    		}
    		c.clear();
    		c = null;
    		PPRLogger.getInstance().BRIEF("Cleaning Queue, Count to be Deleted: " + toDeleteKeys.size(), "Client");
    		PPRLogger.getInstance().DEBUG("Cleaning Queue, Objects to be Deleted: " + toDeleteKeys, "Client");
    		for(String key : toDeleteKeys){
    			removeFromClientQueue(key);
    		}
    		PPRLogger.getInstance().BRIEF("Cleaning Queue Finished, Count Deleted: " + toDeleteKeys.size(), "Client");
    		toDeleteKeys.clear();
    		toDeleteKeys = null;
    	}
    	catch(Exception ex){
    		PPRLogger.getInstance().ERROR(ex, "Cleaning Queue", "Client");
    	}
    }
    
    public void removeFromClientQueue(String seqID){
    	try {
    		clientQueue.remove(seqID);
    	} catch (Exception ex) {
    		PPRLogger.getInstance().ERROR(ex, "SequenceID: " + seqID, "Client");
    	}
    }
   
    /**
     * With getAndRemove set, a found entry comes back as a new object carrying the same field
     * values and is removed from the map. A missing key gives null either way.
     */
    public PprSocketClientObject getFromClientQueue(String seqID, boolean getAndRemove){
    	try {
    		if(getAndRemove){
    			PprSocketClientObject resp = clientQueue.getOrDefault(seqID, null);
    			if(resp != null)
    				return deepCopyAndRemove(resp);
    			return resp;
    		}
    		else
    			return clientQueue.getOrDefault(seqID, null);
    	} catch (Exception ex) {
    		PPRLogger.getInstance().ERROR(ex, "SequenceID: " + seqID, "Client");
    	}
    	return null;
    }
    
    private PprSocketClientObject deepCopyAndRemove(PprSocketClientObject obj){
    	PprSocketClientObject newObj = null;
    	try {
    		if(obj != null){
    			newObj = new PprSocketClientObject();
    			newObj.setResponseCode(obj.getResponseCode());
    			newObj.setSequenceNumber(obj.getSequenceNumber());
    			newObj.setResponse(obj.getResponse());
        		newObj.setRequest(obj.getRequest());
        		newObj.setAsyncFlag(obj.isAsyncFlag());
        		newObj.setInsertDateTime(obj.getInsertDateTime());
        		removeFromClientQueue(obj.getSequenceNumber());
    		}
    	} catch (Exception ex) {
    		PPRLogger.getInstance().ERROR(ex, "SequenceID: " + obj.getSequenceNumber(), "Client");
    	}
		return newObj;
    } 

    public int getQueueCount(){
        return clientQueue.size();
    }
    
    public void addClientQueue(String seqID, PprSocketClientObject clientObj){    	
    	try {
    		clientQueue.put(seqID, clientObj);
    	} catch (Exception ex) {
    		PPRLogger.getInstance().ERROR(ex, "SequenceID: " + clientObj.getSequenceNumber(), "Client");
    	}
    }
}
