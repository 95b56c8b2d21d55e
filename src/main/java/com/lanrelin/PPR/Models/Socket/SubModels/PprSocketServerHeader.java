/*
 * Carries the header values of a socket server request as plain fields. The request class extends
 * it with a body, and the server queue puts its text form, a colon and the encoded response body
 * together when replying.
 */
package com.lanrelin.PPR.Models.Socket.SubModels;

public class PprSocketServerHeader{
	int headerParamCount;
	int headerVersion;
	String sequenceNumber;
	String requestType;
	Long TxClientId;
	Long TxClientType;
	Long RxClientId;
	Long RxClientType;
	boolean AsyncFlag;
	boolean LoginFlag;
	
	public int getHeaderParamCount() {
		return headerParamCount;
	}
	public void setHeaderParamCount(int headerParamCount) {
		this.headerParamCount = headerParamCount;
	}
	public int getHeaderVersion() {
		return headerVersion;
	}
	public void setHeaderVersion(int headerVersion) {
		this.headerVersion = headerVersion;
	}
	public String getSequenceNumber() {
		return sequenceNumber;
	}
	public void setSequenceNumber(String sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
	public String getRequestType() {
		return requestType;
	}
	public void setRequestType(String requestType) {
		this.requestType = requestType;
	}
	public Long getTxClientId() {
		return TxClientId;
	}
	public void setTxClientId(Long txClientId) {
		TxClientId = txClientId;
	}
	public Long getTxClientType() {
		return TxClientType;
	}
	public void setTxClientType(Long txClientType) {
		TxClientType = txClientType;
	}
	public Long getRxClientId() {
		return RxClientId;
	}
	public void setRxClientId(Long rxClientId) {
		RxClientId = rxClientId;
	}
	public Long getRxClientType() {
		return RxClientType;
	}
	public void setRxClientType(Long rxClientType) {
		RxClientType = rxClientType;
	}
	public boolean getAsyncFlag() {
		return AsyncFlag;
	}
	public void setAsyncFlag(boolean asyncFlag) {
		AsyncFlag = asyncFlag;
	}
	/**
	 * Returns this object itself, so on a request it yields the same instance viewed as a header.
	 */
	public PprSocketServerHeader getHeader(){
		return this;
	}
	public boolean isLoginFlag() {
		return LoginFlag;
	}
	public void setLoginFlag(boolean loginFlag) {
		LoginFlag = loginFlag;
	}
	/**
	 * Joins seven values with commas, with receiver type before receiver id; sender fields and
	 * request type are left out. Count 3, version 1, sequence "42", receiver type 2, id 7, not
	 * async and login set give "3,1,42,2,7,false,true", and an unset receiver value prints as
	 * null.
	 */
	public String toString(){
		return getHeaderParamCount() + "," + 
				getHeaderVersion() + "," + 
				getSequenceNumber() + "," + 
				getRxClientType() + "," + 
				getRxClientId() + "," + 
				getAsyncFlag() + "," +
				isLoginFlag();
	}
}
