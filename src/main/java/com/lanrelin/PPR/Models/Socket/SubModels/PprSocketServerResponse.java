package com.lanrelin.PPR.Models.Socket.SubModels;

import java.util.Base64;

public class PprSocketServerResponse{
	byte[] responseBody;
	
	public byte[] getResponseBody(){
		return this.responseBody;
	}
	
	/**
	 * Base64 of the stored bytes, so "hi" gives "aGk=". A body that was never set gives null.
	 */
	public String getResponseBodyAsString(){
		return responseBody == null ? null : Base64.getEncoder().encodeToString(responseBody);
	}
	
	/**
	 * Encodes with the platform default charset.
	 */
	public void setResponseBody(String responseBody){
		this.responseBody = responseBody.getBytes();
	}
}
