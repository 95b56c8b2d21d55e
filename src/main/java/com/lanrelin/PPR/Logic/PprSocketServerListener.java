/*
 * Serves one accepted client connection on its own thread, reading newline-terminated packets
 * until the server shuts down or the client leaves. Each packet has a comma-separated header
 * before its first colon, and the header must have eight fields; field 6 marks a login or
 * heartbeat, and otherwise the text after the colon is a Base64 body. A login registers the
 * socket's output stream in PprSocketServerQueue under "clientID:clientType" and answers through
 * replyToClient. Later general requests must carry that same id and type, and are then queued with
 * addToQueue. Every exit path runs disconnectSocket.
 */
package com.lanrelin.PPR.Logic;

import com.lanrelin.PPR.Models.Socket.PprSocketServerObject;
import com.lanrelin.PPR.Models.Socket.PprSocketServerQueue;
import com.lanrelin.PPR.Models.Socket.SubModels.PprSocketServerRequest;
import com.lanrelin.PPR.Models.Socket.SubModels.PprSocketServerResponse;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Base64;

public class PprSocketServerListener implements Runnable {
	Socket socket;
	BufferedReader in;
	/**
	 * Both stay -1 until a login sets them, so a general request sent before login passes the
	 * client check only if its header carries -1 in both fields.
	 */
	long clientID = -1;
	long clientType = -1;
	/**
	 * Length in milliseconds of the window in which a login waits for an earlier writer under the
	 * same key to go away.
	 */
	static final long OLD_SERVER_SOCKET_TIMEOUT = 1000;
	/**
	 * Absolute deadline from System.currentTimeMillis(), set fresh on each login.
	 */
	long timeOut = -1;

	public PprSocketServerListener(Socket s) {
		this.socket = s;
	}

	@Override
	public void run() {
		try {
			this.socket.setKeepAlive(false);
			this.in = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
			String packet = "";
			PrintWriter existingWriter = null;
			PPRLogger.getInstance().BRIEF("Listener Started", "Server");
			while (!PprSocketServer.isShutDownSocket()) {
				PPRLogger.getInstance().DEBUG("Listener Waitting for Requests", "Server");
				// Blocks until a full line arrives; null means the client closed its end of the
				// stream.
				packet = this.in.readLine();
				if (packet == null) {
					this.disconnectSocket(true);
					PPRLogger.getInstance().ERROR("Client Disconnected", "Client: " + this.clientID + "-" + this.clientType, "Server");
					return;
				}
				PprSocketServerObject item = new PprSocketServerObject();
				PprSocketServerRequest itemRequest = new PprSocketServerRequest();
				// Only the part before the first colon is split, so
				// "7,1,42,3,9,false,false,query:QUJD" yields eight fields and anything with
				// another count closes the connection.
				String[] header = packet.split(":")[0].split(",");
				if (header.length != 8) {
					this.disconnectSocket(true);
					PPRLogger.getInstance().ERROR("Invalid Request Header Length", "Client: " + this.clientID + "-" + this.clientType + " Header :" +  header.toString(), "Server");
					return;
				}
				PPRLogger.getInstance().DEBUG("Login Request Received ", packet.split(":")[0], "Server");
				// Field 6 set to true marks a control packet, and field 7 tells a heartbeat apart
				// from a login.
				if (Boolean.parseBoolean(header[6])) {
					if (!header[7].equals("heartbeat")) {
						this.clientType = Long.parseLong(header[3]);
						this.clientID = Long.parseLong(header[4]);
						existingWriter = null;
						// Polls the queue until no writer is stored for this key or the deadline
						// passes, so a reconnect can briefly overlap the old connection's cleanup.
						this.timeOut = System.currentTimeMillis() + OLD_SERVER_SOCKET_TIMEOUT;
						while (System.currentTimeMillis() < this.timeOut) {
							existingWriter = PprSocketServerQueue.getFromSocketQueue(this.clientID + ":" + this.clientType);
							if (existingWriter == null) {
								break;
							}
						}
						if (existingWriter == null) {
							// Add pipe writer to ClientQueue
							if (!PprSocketServerQueue.addClientQueue(this.clientID + ":" + this.clientType, this.socket.getOutputStream())) {
								this.disconnectSocket(false);
								PPRLogger.getInstance().ERROR("Failed To Add PW to ClientQueue", "Client: " + this.clientID + "-" + this.clientType + " Header: " + itemRequest.getHeader().toString(), "Server");
								return; 
							}
							
							// The header is copied into the request only after registration
							// succeeds, and the reply carries an empty body.
							itemRequest.setHeaderParamCount(Integer.parseInt(header[0]));
							itemRequest.setHeaderVersion(Integer.parseInt(header[1]));
							itemRequest.setSequenceNumber(header[2]);
							itemRequest.setRxClientType(Long.parseLong(header[3]));
							itemRequest.setRxClientId(Long.parseLong(header[4]));
							itemRequest.setAsyncFlag(Boolean.parseBoolean(header[5]));
							itemRequest.setLoginFlag(true);
							item.setRequest(itemRequest);
							item.setIdentifier();
							PprSocketServerResponse response = new PprSocketServerResponse();
							response.setResponseBody("");
							item.setResponse(response);
							// Any result other than 1 counts as a failed reply, so the registered
							// key is removed again by disconnectSocket(true).
							if (PprSocketServerQueue.replyToClient(item) != 1) {
								this.disconnectSocket(true);
								PprSocketServer.counters.incServerReceiveFailure();
								PPRLogger.getInstance().ERROR("Failed To Respond to Login Request", "Client: " + this.clientID + "-" + this.clientType + " Header: " + itemRequest.getHeader().toString(), "Server");
								return;
							}
							PPRLogger.getInstance().BRIEF("Login Succeeded", "Source: " + this.clientID + "-" + this.clientType, "Server");
						} else {
							// The key belongs to the live connection, so its writer stays.
							this.disconnectSocket(false);
							PprSocketServer.counters.incServerReceiveFailure();
							PPRLogger.getInstance().ERROR("Already Have a Listener Running", "Client: " + this.clientID + "-" + this.clientType, "Server");
							return;
						}
					} else {
						// A heartbeat does not set clientID or clientType; it only answers "ack"
						// and keeps the connection open.
						itemRequest.setHeaderParamCount(Integer.parseInt(header[0]));
						itemRequest.setHeaderVersion(Integer.parseInt(header[1]));
						itemRequest.setSequenceNumber(header[2]);
						itemRequest.setRxClientType(Long.parseLong(header[3]));
						itemRequest.setRxClientId(Long.parseLong(header[4]));
						itemRequest.setAsyncFlag(Boolean.parseBoolean(header[5]));
						itemRequest.setLoginFlag(true);
						item.setRequest(itemRequest);
						item.setIdentifier();
						PprSocketServerResponse response = new PprSocketServerResponse();
						response.setResponseBody("ack");
						item.setResponse(response);
						if (PprSocketServerQueue.replyToClient(item) != 1) {
							this.disconnectSocket(true);
							PprSocketServer.counters.incServerReceiveFailure();
							PPRLogger.getInstance().ERROR("Failed To Respond to HeartBeat Request", "Client: " + this.clientID + "-" + this.clientType + " Header: " + itemRequest.getHeader().toString(), "Server");
							return;
						}
					}
				} else {
					// The body starts after the first colon, so the Base64 text itself may not
					// need further splitting.
					int colonIndex = packet.indexOf(':', 0);
					if (colonIndex != -1) {
						String param = packet.substring(colonIndex + 1);
						PPRLogger.getInstance().DEBUG("General Request Received ", new String(Base64.getDecoder().decode(param)) , "Server");
						// Field 0 counts the fields after itself: for the eight-field example
						// above it must be 7, since 7 + 1 = 8.
						if (header.length != (Integer.parseInt(header[0]) + 1)) {
							PprSocketServer.counters.incServerReceiveFailure();
							PPRLogger.getInstance().ERROR("Invalid Request Header Length", "Client: " + this.clientID + "-" + this.clientType + " Header :" + header.toString(), "Server");
						} else {
							itemRequest.setHeaderParamCount(Integer.parseInt(header[0]));
							itemRequest.setHeaderVersion(Integer.parseInt(header[1]));
							itemRequest.setSequenceNumber(header[2]);
							itemRequest.setRequestType(header[7]);
							itemRequest.setRxClientType(Long.parseLong(header[3]));
							itemRequest.setRxClientId(Long.parseLong(header[4]));
							itemRequest.setAsyncFlag(Boolean.parseBoolean(header[5]));
							// A request for another id or type is counted as a failure and
							// skipped, but the connection stays open.
							if ((this.clientID != itemRequest.getRxClientId())
									|| (this.clientType != itemRequest.getRxClientType())) {
								PprSocketServer.counters.incServerReceiveFailure();
								PPRLogger.getInstance().ERROR("Invalid Request Header Client", "Client: " + this.clientID + "-" + this.clientType + " Header :" + header.toString(), "Server");
								continue;
							}
							// new String(byte[]) decodes the Base64 bytes with the platform
							// default charset.
							itemRequest.setBody(new String(Base64.getDecoder().decode(param)));
							item.setRequest(itemRequest);
							item.setIdentifier();
							// A request that cannot be queued ends the connection, unlike a bad
							// header, which only skips the packet.
							if (PprSocketServerQueue.addToQueue(item)) {
								PPRLogger.getInstance().DEBUG("Request Added To Queue ", " Header: " + itemRequest.getHeader().toString() + " Message: " + itemRequest.getBody(), "Server");
								PprSocketServer.counters.incServerReceiveSuccess();
							} else {
								PprSocketServer.counters.incServerReceiveFailure();
								this.disconnectSocket(true);
								PPRLogger.getInstance().ERROR("Failed To Add to Queue", "Client: " + this.clientID + "-" + this.clientType + " Header: " + itemRequest.getHeader().toString() + " Message: " + itemRequest.getBody(), "Server");
								return;
							}
						}
					} else {
						// A packet with no colon has no body, so it is counted and logged, and
						// reading goes on.
						PprSocketServer.counters.incServerReceiveFailure();
						PPRLogger.getInstance().ERROR("Invalid Request ", "Client: " + this.clientID + "-" + this.clientType + " Request :" + packet, "Server");
					}

				}
			}
			// Reached only once PprSocketServer reports shutdown between packets.
			this.disconnectSocket(true);
			PPRLogger.getInstance().ERROR("ServerSocket Shutted Down", "Client: " + this.clientID + "-" + this.clientType, "Server");
		} catch (Exception ex) {
			// Any exception also ends the connection here, including a NumberFormatException from
			// a header field or an IllegalArgumentException from bad Base64.
			this.disconnectSocket(true);
			PPRLogger.getInstance().ERROR(ex, "Client: " + this.clientID + "-" + this.clientType, "Server");
		}
	}

	/**
	 * Shuts down output before input, then closes the reader and the socket in nested finally
	 * blocks, so each close runs even if an earlier step throws. A false flag keeps the queue
	 * entry, because that key is not owned by this connection or was never added.
	 */
	private void disconnectSocket(boolean removeFromQueueFlag) {
		try {
			this.socket.shutdownOutput();
			this.socket.shutdownInput();
			// The key is built from the current fields, so before any login it is "-1:-1".
			if (removeFromQueueFlag)
				PprSocketServerQueue.removeFromSocketQueue(this.clientID + ":" + this.clientType);
		} catch (Exception ex) {
			PPRLogger.getInstance().ERROR(ex, "Error Closing OutputWriter: " + this.clientID + ":" + this.clientType, "Server");
		} finally {
			try {
				if (this.in != null) {
					this.in.close();
					this.in = null;
					PPRLogger.getInstance().BRIEF("InputReader Closed: " + this.clientID + ":" + this.clientType, "Server");
				}
			} catch (Exception ex) {
				PPRLogger.getInstance().ERROR(ex, "Error Closing InputReader: " + this.clientID + ":" + this.clientType, "Server");
			} finally {
				try {
					this.socket.close();
					// From here on the listener holds no socket, so no further call on it may
					// reach the socket.
					this.socket = null;
					PPRLogger.getInstance().BRIEF("Socket Closed: " + this.clientID + ":" + this.clientType, "Server");
				} catch (Exception ex) {
					PPRLogger.getInstance().ERROR(ex, "Error Closing Socket: " + this.clientID + ":" + this.clientType, "Server");
				}
			}
		}

	}
}
