/*
 * Adds a free-text body to the inherited header fields.
 */
package com.lanrelin.PPR.Models.Socket.SubModels;

public class PprSocketServerRequest extends PprSocketServerHeader{
	String body;
	
	public String getBody() {
		return body;
	}
	
	public void setBody(String body) {
		this.body = body;
	}
}
