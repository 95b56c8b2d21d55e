/*
 * Pairs a server request with its response and derives an identifier from the request's sequence
 * number.
 */
package com.lanrelin.PPR.Models.Socket;

import com.lanrelin.PPR.Models.Socket.SubModels.PprSocketServerRequest;
import com.lanrelin.PPR.Models.Socket.SubModels.PprSocketServerResponse;

public class PprSocketServerObject {
	PprSocketServerRequest request;
	PprSocketServerResponse response;
	
    String identifier;
    
    public PprSocketServerRequest getRequest(){
    	return this.request;
    }
    
    public void setRequest(PprSocketServerRequest request){
    	this.request = request;
    }
    
    /**
     * The identifier is recomputed from the request on every call, so the request must be set
     * first, and a later change to its sequence number shows up here.
     */
    public String getIdentifier(){
    	setIdentifier();
    	return this.identifier;
    }
    
    public void setIdentifier(){
    	this.identifier = getRequest().getSequenceNumber();
    }
    
    public PprSocketServerResponse getResponse(){
    	return this.response;
    }
    
    public void setResponse(PprSocketServerResponse response){
    	this.response = response;
    }
}
