package com.lanrelin.PPR.Models.Socket;

import com.lanrelin.PPR.Logic.PPRLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/*
 * Holds the incoming request objects in a blocking linked queue
 * and the output writers of the connected clients keyed by "id:type"
 */
public class PprSocketServerQueue {
	
    /**
     * Shared by every caller and unbounded, so add does not fail for lack of capacity.
     */
    private static BlockingQueue<PprSocketServerObject> pprQueue = new LinkedBlockingDeque<>();
    private static Map<String, PrintWriter> socketQueue = Collections.synchronizedMap(new HashMap<>());
    
    public static boolean addToQueue(PprSocketServerObject item){
    	try {
    		return pprQueue.add(item);
    	} catch (Exception ex) {
    		PPRLogger.getInstance().ERROR(ex, "Request: " + item.getRequest().getHeader() + " Body: " + item.getRequest().getBody(), "Server");
    	}
		return false;
    }
   
    public static PprSocketServerObject getFromQueue(){
    	try {
    		// Waits at most 10 ms. Null means nothing arrived in that time, or the wait failed. An
    		// interrupt stays set for the caller to see.
    		return pprQueue.poll(10, TimeUnit.MILLISECONDS);
    	} catch (Exception ex) {
    		if (ex instanceof InterruptedException)
    			Thread.currentThread().interrupt();
    		PPRLogger.getInstance().ERROR(ex, "Server");
    	}
		return null;
    }
    
    /**
     * Sends the header text, a colon, then the Base64 response body, for example
     * "3,1,42,2,7,false,false:aGk=". Returns 1 when sent and -1 on failure.
     */
    public static int replyToClient(PprSocketServerObject item){
    	try {
    		String resp = Base64.getEncoder().encodeToString(item.getResponse().getResponseBody());
    		resp = item.getRequest().toString() + ":" + resp; 
    		return replyToSocket(item.getRequest().getRxClientId(), item.getRequest().getRxClientType(), resp);
    	} catch (Exception ex) {
    		PPRLogger.getInstance().ERROR(ex, "Request: " + item.getRequest().getHeader() + " Body: " + item.getRequest().getBody() + " Response: " + (item.getResponse() == null ? null : item.getResponse().getResponseBodyAsString()), "Server");
    	}
    	return -1;
    }
    
    /**
     * The key is "id:type", so id 7 and type 2 give "7:2". With no writer stored for the key, the
     * lookup yields null and throws here; a writer that fails to write throws too. The key is then
     * dropped and -1 is returned.
     */
    private static int replyToSocket(long id, long type, String txt){
    	try {
    		PrintWriter out = socketQueue.get(id + ":" + type);
    		out.println(txt);
    		if (out.checkError())
    			throw new IOException("Write Failed");
    		return 1;
    	} catch (Exception ex) {
    		PPRLogger.getInstance().ERROR(ex, "ID: " + id + " Type: " + type, "Server");
    		removeFromSocketQueue(id + ":" + type);
    	}
    	return -1;
    }
    
    
    public static boolean clearSocketQueue(){
    	try {
    		// Iterating a synchronized map is only consistent while holding its lock.
    		synchronized (socketQueue) {
    			for (Map.Entry<String, PrintWriter> entry : socketQueue.entrySet()) {
    				entry.getValue().close();
    			}
    			socketQueue.clear();
    		}
    		return true;
    	} catch (Exception ex) {
    		PPRLogger.getInstance().ERROR(ex, "Server ");
    	}
		return false;
    } 
    
    public static void removeFromSocketQueue(String idType){
    	try {
    		synchronized (socketQueue) {
    			PrintWriter out = getFromSocketQueue(idType);
	    		if (out != null) {
	    			out.flush();
	    			out.close();
	    			out = null;
	    			PPRLogger.getInstance().BRIEF("OutputWriter Closed: " + idType, "Server");
		    		socketQueue.remove(idType);
	    		}
    		}
    	} catch (Exception ex) {
    		PPRLogger.getInstance().ERROR(ex, "Error Closing OutputWriter: " + idType, "Server");
    	}
    }
    
    public static PrintWriter getFromSocketQueue(String idType){
    	return socketQueue.getOrDefault(idType, null);
    }
    
    public static boolean addClientQueue(String idType, OutputStream outputStream){
    	try {
    		synchronized (socketQueue) {
    			// A writer already stored under the key is kept. False means the key was taken or
    			// creating the writer failed.
    			if(!socketQueue.containsKey(idType)){
		    		// Auto-flush makes each println go out at once.
		    		socketQueue.put(idType, new PrintWriter(outputStream, true));
		    		return true;
    			}
    		}
    	} catch (Exception ex) {
    		PPRLogger.getInstance().ERROR(ex, "IDType: " + idType, "Server");
    	}
		return false;
    }
    
}
