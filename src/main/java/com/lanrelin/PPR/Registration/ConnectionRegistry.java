/*
 * Plain record for one registered connection, with its own id and type, where it listens, the
 * connection it points to, timestamps, a description and statistics. PprRegistration fills lists
 * of these from the registration service's JSON through Gson, which matches JSON keys to field
 * names, so renaming a field stops that value from being read.
 */
package com.lanrelin.PPR.Registration;

import com.lanrelin.PPR.Models.ConnectionType;

public class ConnectionRegistry {
	/**
	 * Boxed like the other ids, so PprRegistration's == against a long unboxes it and compares
	 * numbers.
	 */
	private Long connectionID;
	private Long connectionType;
	private String nodeType;
	private String protocol;
	private String host;
	/**
	 * Boxed, so an entry read without a port holds null.
	 */
	private Integer port;
	private Long destinationConnectionID;
	private Long destinationConnectionType;
	private Long registeredAt;
	private Long lastUpdated;
	private String description;
	private byte[] statistics;
	
	public Long getConnectionID() {
		return connectionID;
	}
	public void setConnectionID(Long connectionID) {
		this.connectionID = connectionID;
	}
	public Long getConnectionType() {
		return connectionType;
	}
	public void setConnectionType(Long connectionType) {
		this.connectionType = connectionType;
	}
	public String getNodeType() {
		return nodeType;
	}
	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}
	public Long getDestinationConnectionID() {
		return destinationConnectionID;
	}
	public void setDestinationConnectionID(Long destinationConnectionID) {
		this.destinationConnectionID = destinationConnectionID;
	}
	public Long getDestinationConnectionType() {
		return destinationConnectionType;
	}
	public void setDestinationConnectionType(Long destinationConnectionType) {
		this.destinationConnectionType = destinationConnectionType;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	public Integer getPort() {
		return port;
	}
	public void setPort(Integer port) {
		this.port = port;
	}
	public Long getRegisteredAt() {
		return registeredAt;
	}
	public void setRegisteredAt(Long registeredAt) {
		this.registeredAt = registeredAt;
	}
	public Long getLastUpdated() {
		return lastUpdated;
	}
	public void setLastUpdated(Long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	
	/**
	 * Every protocol value, "tcp" or anything else, maps to TCP, because the default label shares
	 * that case. The protocol must be non-null, since toLowerCase is called on it.
	 */
	public ConnectionType getCommunicationType(){
		switch (protocol.toLowerCase()){
		case "tcp":
		default:
			return ConnectionType.TCP;
		}
	}
	
	public byte[] getStatistics() {
		return statistics;
	}
	public void setStatistics(byte[] statistics) {
		this.statistics = statistics;
	}
	/**
	 * Leaves out the statistics bytes; unset fields print as null.
	 */
	public String toString(){
		return "connID: " + connectionID +
				" connType: " + connectionType +
				" nodeType: " + nodeType +
				" protocol: " + protocol +
				" host: " + host +
				" port: " + port +
				" destinationConnectionID: " + destinationConnectionID +
				" destinationConnectionType: " + destinationConnectionType +
				" registeredAt: " + registeredAt +
				" lastUpdated: " + lastUpdated +
				" description: " + description;
	}
}
