/*
 * Maintains one TCP line from a registered client node to one destination node and carries request
 * and reply packets over it. register records the destination and creates the counters.
 * ConnectClientSocket then looks up the destination's address, opens the socket, starts the
 * auto-connect and queue-cleaning timers and a listener thread, and sends a login packet. Each
 * packet is one text line: a comma-separated header of seven fields, a colon, then a Base64 body.
 * SendData writes such lines and the listener thread parses incoming ones, matching replies to
 * requests through the inherited queue keyed by sequence number. The atomic connected, logged-in,
 * registered and shutdown flags, the last-packet time and the heartbeat flag are shared between
 * caller threads, the timer threads and the listener.
 */
package com.lanrelin.PPR.Logic;

import com.lanrelin.PPR.CallBack.CallBackEventHandler;
import com.lanrelin.PPR.Models.ConnectionType;
import com.lanrelin.PPR.Models.PPRClientCounters;
import com.lanrelin.PPR.Models.Socket.PprSocketClientObject;
import com.lanrelin.PPR.Models.Socket.PprSocketClientQueue;
import com.lanrelin.PPR.Registration.ConnectionRegistry;
import com.lanrelin.PPR.Registration.PprRegistration;
import com.lanrelin.aidaResponseCode.PPRResponseCode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PprSocketClient extends PprSocketClientQueue {
    final int PPR_HEADER_VERSION = 1;
    /**
     * Number of comma-separated header fields before the colon. It is also sent as the first
     * field, and incoming lines whose header does not split into exactly this many fields are
     * ignored.
     */
    final int PPR_HEADER_PARAM_COUNT = 7;
    final int PPR_SOCKET_TIMEOUT = 1000;
    /**
     * The auto-connect interval, the idle threshold for heartbeats and the connect timeout, in
     * milliseconds.
     */
    final int PPR_AUTO_CONNECT = 1000;
    /**
     * Period in milliseconds of the queue-cleaning task started on first connect; the task's first
     * run comes one second after it is scheduled.
     */
    final int PPR_CLEAR_QUEUE_INTERVAL = 25000;
    /**
     * Passed as the argument to cleanClientQueue on each run of that task.
     */
    final int PPR_CLEAR_QUEUE_DIFF = 100000;
    /**
     * Range of the numeric part of sequence numbers: a ten-digit counter that starts again just
     * above SEQ_MIN once it reaches SEQ_MAX.
     */
    final long SEQ_MIN = 1000000000;
    final long SEQ_MAX = 9999999999L;
    /**
     * Polling pause in milliseconds, used by ReceiveText and by the listener while it waits for a
     * reader or a reconnect.
     */
    final int PPR_RECEIVE_WAIT = 10;
    /**
     * Receives asynchronous replies on the listener thread; while it is null, async replies are
     * counted as receive failures.
     */
    private CallBackEventHandler callBackEventHandler;
    Socket socket;
    BufferedReader socketReader;
    PrintWriter socketWriter;
    /**
     * TxClientID comes from the constructor and TxClientType is derived in register; both go into
     * every outgoing header and into the sequence prefix.
     */
    long TxClientID, TxClientType;
    /**
     * -1 marks the counter as not yet initialised; the first generateSequenceNumber call sets both
     * it and the prefix.
     */
    private long TxSequenceNumber = -1;
    private String TxSequencePrefix;
    /**
     * The destination node, set by register and used for the address lookup, the sequence prefix
     * and log text. The listener keeps parsed header values in its own locals, so incoming packets
     * never change these Rx fields.
     */
    int RxClientID;
    int RxClientType;
    long RxSequenceNumber;
    int RxVersion;
    /**
     * Time of the last well-formed incoming packet, written by the listener and read by the
     * auto-connect task to decide when to send a heartbeat; it starts at construction time.
     */
    volatile Date lastPacketDateTime = new Date();
    /**
     * True when no heartbeat is outstanding. The auto-connect task clears it when it sends one,
     * and the listener sets it again on any login or heartbeat reply; if it is still false on the
     * next idle tick, the line is marked disconnected.
     */
    volatile boolean heartBeatMsg = true;
    AtomicBoolean isRegistered = new AtomicBoolean(false);
    /**
     * Logical connection flag, which isSocketConnected also requires. Clearing it marks the line
     * dead while the socket object is still open, so the auto-connect task reconnects on its next
     * tick.
     */
    AtomicBoolean isConnected = new AtomicBoolean(false);
    /**
     * Set to true only by the listener when a login or heartbeat reply arrives, and cleared by
     * every disconnectSocket call; SendData refuses to send data while it is false.
     */
    AtomicBoolean isLoggedIn = new AtomicBoolean(false);
    /**
     * Set by shutdownSocket to stop auto reconnects and end the listener thread; each successful
     * connect clears it again.
     */
    AtomicBoolean shutDownSocket = new AtomicBoolean(false);
    /**
     * Starts as an unstarted placeholder whose isAlive is false, so the first successful connect
     * creates and starts the real listener.
     */
    Thread listenerThread = new Thread();
    /**
     * Both are created on first connect and nulled by shutdownSocket, so a connect after shutdown
     * creates them again.
     */
    ScheduledExecutorService autoConnectTimer, clearQueueTimer;
    /**
     * Local address recorded on successful registration; the socket binds to it before connecting.
     */
    String myIPAddress;
    int myPort;
    /**
     * seqNumberlock guards the counter and prefix; connectDisconnectlock serialises connecting
     * with shutdown and with the auto-connect task.
     */
    private final Lock seqNumberlock = new ReentrantLock();
    private final Lock connectDisconnectlock = new ReentrantLock();
    /**
     * Created only when register succeeds, so it is null before that.
     */
    public PPRClientCounters counters;

    /**
     * The id becomes TxClientID. register must succeed before any connect, or ConnectClientSocket
     * returns 21000.
     */
    public PprSocketClient(long id) {
        super();
        TxClientID = id;
    }
    //---------------------------------------------- Socket Connection/TimeOut/Shutdown ------------------------------------------------

    // Reconnects a dropped socket, otherwise sends a heartbeat when the line has been idle
    private void AutoConnectClientSocket() {
        try {
            // After shutdownSocket, every tick that still runs does nothing.
            if (!isShutDownSocket()) {
                if (!isSocketConnected()) {
                    // autoFlag true makes the connect refuse with 21107 if shutdown was requested
                    // between this check and taking the connect lock.
                    int resp = ConnectClientSocket(true);
                    if(resp==21100){
                        counters.incClientAutoConnectSuccess();
                        PPRLogger.getInstance().BRIEF(PPRResponseCode.getDescription(resp), "Source: "+TxClientID+"-"+TxClientType+" Destination: "+RxClientID+"-"+RxClientType, "Client");
                    }else if (resp==21104){
                        // 21104 means another thread connected first, between the check above and
                        // the connect lock; it is logged but not counted.
                        PPRLogger.getInstance().DEBUG(PPRResponseCode.getDescription(resp), "Source: "+TxClientID+"-"+TxClientType+" Destination: "+RxClientID+"-"+RxClientType, "Client");
                    }else{
                        counters.incClientAutoConnectFailure();
                        PPRLogger.getInstance().ERROR(PPRResponseCode.getDescription(resp), "Source: "+TxClientID+"-"+TxClientType+" Destination: "+RxClientID+"-"+RxClientType, "Client");
                    }
                } else {
                    // Idle check using the same 1000 ms as the tick. Example: last packet at t, so
                    // the tick at t+1.2 s sends a heartbeat; with no reply, the tick at t+2.2 s
                    // marks the line dead, and the tick at t+3.2 s reconnects.
                    if ((((new Date()).getTime() - getLastPacketDateTime().getTime()) > PPR_AUTO_CONNECT)) {
                        if (isHeartBeatMsg()) {
                            setHeartBeatMsg(false);
                            logInHeartBeatRequest(RxClientID, RxClientType, "heartbeat");
                            PPRLogger.getInstance().NORMAL("Sending HeartBeat Request", "Client");
                        } else {
                            PPRLogger.getInstance().NORMAL("HeartBeat Request No Reply", "Client");
                            setHeartBeatMsg(true);
                            // Only the logical flag is cleared here; the old socket is closed by
                            // disconnectSocket inside the reconnect on the next tick.
                            setIsConnected(false);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Exceptions are logged and swallowed so the fixed-rate schedule keeps running; a
            // scheduled task that throws is not run again.
            PPRLogger.getInstance().ERROR(ex, "Source: "+TxClientID+"-"+TxClientType+" Destination: "+RxClientID+"-"+RxClientType, "Client");
        }
    }

    /**
     * Every code other than 21100 counts as a connect failure, including "already connected".
     * Before a successful registration there are no counters, and 21000 is returned uncounted.
     */
    public int ConnectClientSocket() {
        int resp = ConnectClientSocket(false);
        PPRLogger.getInstance().DEBUG(PPRResponseCode.getDescription(resp), "Source: "+TxClientID+"-"+TxClientType+" Destination: "+RxClientID+"-"+RxClientType, "Client");
        if(resp==21100)
            counters.incClientConnectSuccess();
        else if(counters!=null)
            counters.incClientConnectFailure();

        return resp;
    }

    private int ConnectClientSocket(boolean autoFlag) {
        // Held for the whole check-and-connect, so the auto-connect task and a sender cannot open
        // the line at the same time, and shutdownSocket cannot run in the middle of a connect.
        connectDisconnectlock.lock();
        try {
            if (!isRegistered()) {
                return 21000;
            } else if (isSocketConnected()) {
                return 21104;
            } else if (autoFlag && isShutDownSocket()) {
                return 21107;
            }
            // The destination's address comes from the registration service; a missing entry or a
            // connection type other than TCP yields 21102.
            ConnectionRegistry addr = PprRegistration.getNodeAddress(RxClientID,RxClientType);
            if(addr!=null && addr.getCommunicationType()== ConnectionType.TCP) {
                return initializeClientSocket(addr.getHost(), addr.getPort(), TxClientID, TxClientType, RxClientID, RxClientType);
            }else{
                return 21102;
            }
        } catch (Exception ex) {
            PPRLogger.getInstance().ERROR(ex, "Source: "+TxClientID+"-"+TxClientType+" Destination: "+RxClientID+"-"+RxClientType, "Client");
            // 21101 covers any unexpected exception here, including one from the registry lookup.
            return 21101;
        }finally{
            connectDisconnectlock.unlock();
        }
    }

    /**
     * Opens the socket, the reader and the writer in that order. A failure at each stage returns
     * its own code (21108, 21109, 21110) after tearing down what was opened; success returns 21100
     * after the login packet is written.
     */
    private int initializeClientSocket(String host, int port, long sourceID, long sourceType, long destinationID, long destinationType) {
        try {
            // Clears any previous line first, which also clears the logged-in flag, so no data is
            // sent until the new login reply arrives.
            disconnectSocket(2);
            // Each timer is created only once and survives reconnects; the null checks keep later
            // connects from stacking another schedule.
            if (autoConnectTimer == null) {
                autoConnectTimer = Executors.newSingleThreadScheduledExecutor();
                PPRLogger.getInstance().DEBUG("Starting AutoConnect Timer", "Source: "+TxClientID+"-"+TxClientType+" Destination: "
                        +RxClientID+"-"+RxClientType+" host: "+host+" port: "+port, "Client");
                // First tick comes one interval after the first connect, then every 1000 ms on the
                // timer's single thread.
                autoConnectTimer.scheduleAtFixedRate(() -> AutoConnectClientSocket(), PPR_AUTO_CONNECT, PPR_AUTO_CONNECT, TimeUnit.MILLISECONDS);
            }

            if (clearQueueTimer == null) {
                clearQueueTimer = Executors.newSingleThreadScheduledExecutor();
                PPRLogger.getInstance().DEBUG("Starting Clear Client Queue Timer", "Source: "+TxClientID+"-"+TxClientType+" Destination: "
                        +RxClientID+"-"+RxClientType+" host: "+host+" port: "+port, "Client");
                clearQueueTimer.scheduleAtFixedRate(() -> cleanClientQueue(PPR_CLEAR_QUEUE_DIFF), 1000, PPR_CLEAR_QUEUE_INTERVAL, TimeUnit.MILLISECONDS);
            }

            // Each stage relies on the previous one: the reader and writer wrap the streams of the
            // socket just connected.
            if (initializeSocket(host, port)) {
                if (initializeSocketReader()) {
                    if (initializeSocketWrite()) {
                        // Set before the listener starts and before the login write, because
                        // isSocketConnected, which the listener loops on, also requires this flag.
                        setIsConnected(true);
                        // The listener thread survives reconnects, because its outer loop ends
                        // only on shutdown. The shutdown flag is cleared first, so a listener
                        // still ending after a shutdown serves the new line, and a new one does
                        // not see the old flag. A new thread and the destination update happen
                        // only when the previous thread has ended.
                        setShutDownSocket(false);
                        if (listenerThread.isAlive() == false) {
                            PPRLogger.getInstance().DEBUG("Starting ClientSocketListener Timer", "Source: "+TxClientID+"-"+TxClientType+" Destination: "
                                    +RxClientID+"-"+RxClientType+" host: "+host+" port: "+port, "Client");
                            listenerThread = new Thread() {public void run() { SocketClientListener(); }};
                            listenerThread.start();

                            // The registry is told about the destination only when a new listener
                            // is started, not on a reconnect that finds the old listener alive.
                            PprRegistration.updateDestination(
                                    TxClientID,
                                    TxClientType,
                                    RxClientID,
                                    RxClientType
                            );
                        }
                        PPRLogger.getInstance().NORMAL("Connection Succeeded", "Source: "+TxClientID+"-"+TxClientType+" Destination: "
                                +RxClientID+"-"+RxClientType+" host: "+host+" port: "+port, "Client");
                        // The login request carries the login flag and an empty body; loggedIn is
                        // set later, on the listener thread, when the reply arrives.
                        logInHeartBeatRequest(destinationID, destinationType, "login");
                        return 21100;
                    } else {
                        // On a writer failure, flag 1 closes the reader and the socket but leaves
                        // the writer field alone.
                        disconnectSocket(1);
                        return 21110;
                    }
                } else {
                    disconnectSocket(2);
                    return 21109;
                }
            } else {
                disconnectSocket(2);
                return 21108;
            }
        } catch (Exception ex) {
            PPRLogger.getInstance().ERROR(ex, "Source: "+TxClientID+"-"+TxClientType+" Destination: "+RxClientID+"-"+RxClientType+" host: "+host+" port: "+port, "Client");
            return 21108;
        }
    }

    //---------------------------------------------- Socket Send/Receive ---------------------------------------------------------------
    public PprSocketClientObject SendData(String data, String RequestType, boolean asyncFlag) {
        // The public overload passes -1 as the timeout, so it does not wait; a synchronous caller
        // passes the returned sequence number to ReceiveText.
        PprSocketClientObject resp=SendData(data.getBytes(), RequestType, asyncFlag, -1);
        // 21111 means the packet was written, not that a reply came.
        if(resp.getResponseCode()==21111)
            counters.incClientSendSuccess();
        else if(counters!=null)
            counters.incClientSendFailure();
        PPRLogger.getInstance().DEBUG(PPRResponseCode.getDescription(resp.getResponseCode()), "Source: "+TxClientID+"-"+TxClientType+" Destination: "
                +RxClientID+"-"+RxClientType+" requestType: "+RequestType+" SequenceNumber: "+resp.getSequenceNumber()+" Data: "+data, "Client");
        return resp;
    }

    /**
     * synchronized, so building the header, queuing the entry and writing one packet are not
     * interleaved with another caller's packet.
     */
    private synchronized PprSocketClientObject SendData(byte[] data, String RequestType, boolean asyncFlag, long timeOut) {
        PprSocketClientObject resp = new PprSocketClientObject();
        try {
            int connectResp=21100;
            // A dropped line is reconnected here through the public ConnectClientSocket, so that
            // attempt is counted and logged too.
            if(!isSocketConnected())
                connectResp=ConnectClientSocket();

            if (connectResp==21100) {
                // A connect made just above has only sent its login request, and loggedIn is set
                // when the listener reads the reply, so such a call can still return 21106.
                if (isLoggedIn()) {
                    String sequenceNumber = generateSequenceNumber(RxClientID, RxClientType);
                    // generateSequenceNumber returns -1 when building the number fails.
                    if (!sequenceNumber.equals("-1")) {
                        // The header holds the param count, version, sequence number, client ID,
                        // client type, async flag, login flag false and request type, followed by
                        // a colon and the Base64 payload. Base64 keeps commas, colons and line
                        // breaks out of the body, so line framing and the header split hold.
                        String packet = PPR_HEADER_PARAM_COUNT + "," + PPR_HEADER_VERSION + "," + sequenceNumber + "," + TxClientID + "," + TxClientType + "," + asyncFlag + "," + false + "," + RequestType + ":" + Base64.getEncoder().encodeToString(data);
                        resp.setResponseCode(21111);
                        resp.setSequenceNumber(sequenceNumber);
                        resp.setAsyncFlag(asyncFlag);
                        resp.setInsertDateTime(new Date());
                        // An async entry is queued before the write, so a reply that comes back
                        // quickly is already found by sequence number in the listener. The entry
                        // keeps the readable request, not the Base64 one.
                        if (asyncFlag) {
                            String packetPlain=PPR_HEADER_PARAM_COUNT + "," + PPR_HEADER_VERSION + "," + sequenceNumber + "," + TxClientID + "," + TxClientType + "," + asyncFlag + "," + false + "," + RequestType + ":" + new String(data);
                            resp.setRequest(packetPlain);
                            addClientQueue(sequenceNumber, resp);
                        }
                        // The writer was created with auto-flush, so println sends the line at
                        // once.
                        socketWriter.println(packet);
                        if (timeOut != -1 && (!asyncFlag)) {
                            resp = ReceiveText(sequenceNumber, timeOut);
                        }
                    } else {
                        resp.setResponseCode(21105);
                    }
                } else {
                    resp.setResponseCode(21106);
                }
            } else {
                resp.setResponseCode(connectResp);
            }
        } catch (Exception ex) {
            // Any caught failure while sending marks the line dead, so the next send or
            // auto-connect tick reconnects.
            setIsConnected(false);
            PPRLogger.getInstance().ERROR(ex, "sourceID: " + TxClientID + " sourceType: " + TxClientType + " DestID: " + RxClientID + " DestType: " + RxClientType + "Data: " + new String(data) + " Async: " + asyncFlag + " TimeOut: " + timeOut, "Client");
            resp.setResponseCode(21112);
        }
        return resp;
    }

    /**
     * Sends a header-only packet with the login flag true and the given request type. It serves
     * both the login after connecting and the heartbeat; the reply lands in the listener's login
     * branch.
     */
    private boolean logInHeartBeatRequest(long destID, long destType, String reqType) {
        String packet="";
        try {
            // Draws a fresh number from the shared counter, so login and heartbeat packets also
            // advance the counter that data packets use.
            packet=PPR_HEADER_PARAM_COUNT + "," + PPR_HEADER_VERSION + "," + generateSequenceNumber(destID, destType) + "," + TxClientID + "," + TxClientType + "," + false + "," + true + "," + reqType + ":";
            socketWriter.println(packet);
            PPRLogger.getInstance().NORMAL("Login Request Sent","Source: "+TxClientID+"-"+TxClientType+" Destination: "+RxClientID+"-"+RxClientType, "Client");
            return true;
        } catch (Exception ex) {
            // A caught failure, such as a null writer, marks the line dead for the auto-connect
            // task.
            setIsConnected(false);
            PPRLogger.getInstance().ERROR(ex, "Source: "+TxClientID+"-"+TxClientType+" Destination: "+RxClientID+"-"+RxClientType+"loginRequest: " + packet, "Client");
            return false;
        }
    }

    /**
     * Polls the inherited queue every 10 ms for the entry stored under seqID, until one with code
     * 21120 appears, the deadline passes or the line drops. Example: a timeOut of 2000 waits about
     * two seconds at most, roughly 200 polls.
     */
    public PprSocketClientObject ReceiveText(String seqID, long timeOut) {
        PprSocketClientObject resp = new PprSocketClientObject();
        try {
            boolean keepReading = true;
            // timeOut becomes an absolute deadline in milliseconds; -1 means 500000 ms from now.
            if (timeOut != -1) {
                timeOut = System.currentTimeMillis() + timeOut;
            } else {
                timeOut = System.currentTimeMillis() + 500000;
            }
            while ((System.currentTimeMillis() < timeOut || timeOut == -1) && keepReading && isSocketConnected()) {
                resp = getFromClientQueue(seqID, true);
                if (resp == null) {
                    Thread.sleep(PPR_RECEIVE_WAIT);
                } else if (resp.getResponseCode() == 21120) {
                    keepReading = false;
                }
            }
            // A dropped line takes priority: 21101 is returned even if a reply was found just
            // before the drop.
            if (!isSocketConnected()) {
                resp = new PprSocketClientObject();
                resp.setResponseCode(21101);
            } else if (resp == null) {
                resp = new PprSocketClientObject();
                resp.setResponseCode(21124);
                PPRLogger.getInstance().ERROR(PPRResponseCode.getDescription(21124),
                        "Source: "+TxClientID+"-"+TxClientType+" Destination: "
                        +RxClientID+"-"+RxClientType+" sequenceNumber: " + seqID + " timeOut: " + timeOut, "Client");
            }
        } catch (Exception ex) {
            PPRLogger.getInstance().ERROR(ex, "Source: "+TxClientID+"-"+TxClientType+" Destination: "+RxClientID+"-"+RxClientType+" sequenceNumber: " + seqID + " timeOut: " + timeOut, "Client");
            if (resp == null) {
                resp = new PprSocketClientObject();
                resp.setResponseCode(21124);
            }
        }
        PPRLogger.getInstance().DEBUG(PPRResponseCode.getDescription(resp.getResponseCode()), "Source: "+TxClientID+"-"+TxClientType+" Destination: "
                +RxClientID+"-"+RxClientType+"SequenceNumber: " + resp.getSequenceNumber() + " Response: "+resp.getResponseCode()+" "+resp.getResponse()
                +" Request: "+resp.getRequest(),"Client");
        return resp;
    }

    //---------------------------------------------- Socket Listener ---------------------------------------------------------------
    private boolean isSocketConnected() {
        try {
            if (socket == null) {
                return false;
            } else if (socket.isClosed()) {
                return false;
            } else if (!socket.isConnected()) {
                return false;
            } else if (socket.isInputShutdown()) {
                return false;
            } else if (socket.isOutputShutdown()) {
                return false;
            } else if (!getIsConnected()) {
                return false;
            } else
                return true;
        } catch (Exception ex) {
            PPRLogger.getInstance().ERROR(ex, "Source: "+TxClientID+"-"+TxClientType+" Destination: "+RxClientID+"-"+RxClientType, "Client");
            return false;
        }
    }

    /**
     * Runs on the listener thread for the client's lifetime. The outer loop lasts until shutdown,
     * the middle loop while the line is up, and the inner loop reads lines until end of stream or
     * an exception; either one clears isConnected and falls back to waiting for a reconnect.
     */
    private void SocketClientListener() {
        byte[] byteArray = null;
        // These locals shadow the RxSequenceNumber, RxVersion and RxClientType fields, which is
        // why the log calls use this.RxClientType.
        String packet = "", replyBody = "", param, RxSequenceNumber = "-1";
        String head[];
        boolean loginFlag = false, asyncFlag = false;
        String[] headerFields = null;
        int colonIndex = -1, RxVersion = -1;
        long RxClientType = -1, RxClientId = -1;
        while(!isShutDownSocket()){
            while (isSocketConnected()) {
                try {
                    // Keeps reading until the stream ends or fails
                    while (true) {
                        // socketReader is null while a reconnect is between disconnectSocket and
                        // opening the new reader, so the thread waits here instead of reading from
                        // a null field.
                        while (socketReader == null) {
                            // Shut down while a line was being handled: nothing will reconnect.
                            if (isShutDownSocket()) return;
                            Thread.sleep(PPR_RECEIVE_WAIT);//wait here
                        }
                        // Blocks until a line arrives, the stream ends (null) or a read fails;
                        // closing the socket from another thread ends the wait with an exception.
                        packet = socketReader.readLine();
                        if (packet != null) {
                            // Lines without a colon are dropped without effect.
                            colonIndex = packet.indexOf(':', 0);
                            // Per-line values are reset so nothing from the previous packet
                            // carries over.
                            RxVersion = -1;
                            RxSequenceNumber = "-1";
                            RxClientType = -1;
                            RxClientId = -1;
                            asyncFlag = false;
                            loginFlag = false;
                            if (colonIndex != -1) {
                                // Field 0 of the colon split is the header. A header that does not
                                // have exactly seven fields is ignored and does not refresh the
                                // idle time.
                                headerFields = packet.split(":");
                                head = headerFields[0].split(",");
                                if (head.length == PPR_HEADER_PARAM_COUNT) {
                                    // Only well-formed headers count as traffic for the heartbeat
                                    // idle check.
                                    setLastPacketDateTime(new Date());
                                    // A non-numeric field throws into the catch below, which marks
                                    // the line disconnected.
                                    RxVersion = Integer.parseInt(head[1]);
                                    RxSequenceNumber = head[2];
                                    RxClientType = Long.parseLong(head[3]);
                                    RxClientId = Long.parseLong(head[4]);
                                    asyncFlag = Boolean.parseBoolean(head[5]);
                                    loginFlag = Boolean.parseBoolean(head[6]);
                                    // A login-flag packet is the reply to a login or heartbeat; it
                                    // ends any outstanding heartbeat and allows sends.
                                    if (loginFlag) {
                                        PPRLogger.getInstance().NORMAL("Login/HeartBeat Request Succeeded", "Source: "+TxClientID+"-"+ TxClientType+" Destination: "+RxClientID+"-"+ this.RxClientType, "Client");
                                        setHeartBeatMsg(true);
                                        setLoggedIn(true);
                                    } else {
                                        param = packet.substring(colonIndex + 1);
                                        // An invalid Base64 body throws IllegalArgumentException,
                                        // which also ends in the catch below and drops the line.
                                        byteArray = Base64.getDecoder().decode(param);
                                        replyBody = new String(byteArray);
                                        if (asyncFlag) {
                                            //Async Mode Data
                                            PprSocketClientObject obj = getFromClientQueue(RxSequenceNumber, callBackEventHandler != null);
                                            if (obj != null) {
                                                obj.setResponse(replyBody);
                                                obj.setResponseCode(21120);
                                                if (callBackEventHandler != null) {
                                                    // The callback runs on this listener thread, so no
                                                    // further lines are read until it returns.
                                                    callBackEventHandler.ClientSocketAsyncReceiveHandler(obj);
                                                    counters.incClientReceiveSuccess();
                                                    PPRLogger.getInstance().DEBUG(PPRResponseCode.getDescription(obj.getResponseCode()), "Source: "+TxClientID+"-"+TxClientType+" Destination: "
                                                            +RxClientID+"-"+this.RxClientType+" SequenceNumber: "+obj.getSequenceNumber()
                                                            +" Response: "+obj.getResponseCode()+" "+obj.getResponse()+" Request: "+obj.getRequest(),"Client");
                                                } else {
                                                    counters.incClientReceiveFailure();
                                                    PPRLogger.getInstance().ERROR("CallBack Empty", "Source: "+TxClientID+"-"+ TxClientType+" Destination: "
                                                            +RxClientID+"-"+ this.RxClientType+" sequenceNumber: " + RxSequenceNumber, "Client");
                                                }
                                            }else{
                                                counters.incClientReceiveFailure();
                                                PPRLogger.getInstance().ERROR("Message Not Found in Queue", "Source: "+TxClientID+"-"+ TxClientType+" Destination: "
                                                        +RxClientID+"-"+ this.RxClientType+" sequenceNumber: " + RxSequenceNumber, "Client");
                                            }
                                        } else {
                                            counters.incClientReceiveSuccess();
                                            PprSocketClientObject obj = new PprSocketClientObject();
                                            obj.setSequenceNumber(RxSequenceNumber);
                                            obj.setResponse(replyBody);
                                            obj.setInsertDateTime(new Date());
                                            obj.setAsyncFlag(false);
                                            obj.setResponseCode(21120);
                                            // A synchronous reply is stored under its sequence
                                            // number for ReceiveText to find; no request entry
                                            // needs to exist first.
                                            addClientQueue(RxSequenceNumber, obj);
                                            PPRLogger.getInstance().DEBUG(PPRResponseCode.getDescription(obj.getResponseCode()), "Source: "+TxClientID+"-"+TxClientType+" Destination: "
                                                    +RxClientID+"-"+this.RxClientType+" SequenceNumber: "+obj.getSequenceNumber()
                                                    +" Response: "+obj.getResponseCode()+" "+obj.getResponse(),"Client");
                                        }
                                    }
                                }
                            }
                        } else {
                            // Null means the peer closed the stream. The break leaves the inner
                            // loop, and isSocketConnected now fails, so the thread waits for the
                            // auto-connect task.
                            setIsConnected(false);
                            PPRLogger.getInstance().ERROR("NULL Packet Received", "Source: "+TxClientID+"-"+TxClientType+" Destination: "
                                    +RxClientID+"-"+ this.RxClientType, "Client");
                            break;
                        }
                    }
                }catch (Exception ex) {
                    // Read and parse failures end the current line the same way.
                    setIsConnected(false);
                    PPRLogger.getInstance().ERROR(ex, "Source: "+TxClientID+"-"+TxClientType+" Destination: "+RxClientID+"-"+ this.RxClientType, "Client");
                }
            }
            // While the line is down, the thread checks every 10 ms for a reconnect or shutdown.
            try {
                Thread.sleep(PPR_RECEIVE_WAIT);
            } catch (InterruptedException e) {
                PPRLogger.getInstance().ERROR("Thread Sleep Exception: "+e, "Source: "+TxClientID+"-"+ TxClientType+" Destination: "+RxClientID+"-"+ this.RxClientType,  "Client");
            }
        }
    }

    //---------------------------------------------- Sequence Number Generator ------------------------------------------------
    private void initializeSequenceNumber(long sourceID, long sourceType, long destID, long destType) {
        try {
            // The prefix is built once from the source and the first destination given; for
            // example, source 5/12 and destination 3/4 give p5-12-3-4s.
            TxSequencePrefix = "p" + String.valueOf(sourceID) + "-" + String.valueOf(sourceType) + "-" + String.valueOf(destID) + "-" + String.valueOf(destType) + "s";
            TxSequenceNumber = SEQ_MIN;
        } catch (Exception ex) {
            PPRLogger.getInstance().ERROR(ex, "sourceID: " + TxClientID + " sourceType: " + TxClientType + " DestID: " + RxClientID + " DestType: " + RxClientType , "Client");
        }
    }

    /**
     * Joins prefix, counter and current time in milliseconds: with the prefix above, the first
     * call gives p5-12-3-4s1000000001m followed by System.currentTimeMillis(). Returns -1 if
     * building fails.
     */
    private String generateSequenceNumber(long destID, long destType) {
        String resp = "-1";
        try {
            seqNumberlock.lock();
            if (TxSequenceNumber == -1) {
                initializeSequenceNumber(TxClientID, TxClientType, destID, destType);
            }
            // The counter starts again from SEQ_MIN after reaching SEQ_MAX, so after 9999999999
            // the next number is 1000000001.
            if (TxSequenceNumber >= SEQ_MAX || TxSequenceNumber < SEQ_MIN) {
                TxSequenceNumber = SEQ_MIN;
            }
            TxSequenceNumber++;
            resp = TxSequencePrefix + TxSequenceNumber + "m" + System.currentTimeMillis();
        } catch (Exception ex) {
            PPRLogger.getInstance().ERROR(ex, "sourceID: " + TxClientID + " sourceType: " + TxClientType + " DestID: " + RxClientID + " DestType: " + RxClientType ,  "Client");
        } finally {
            seqNumberlock.unlock();
        }
        return resp;
    }

    //---------------------------------------------- Socket Shutdown/TimeOut/Disconnect ------------------------------------------------

    public synchronized void shutdownSocket() {
        // Takes the monitor and then the lock, the same order SendData uses, so the two cannot
        // wait on each other in reverse.
        connectDisconnectlock.lock();
        try {
            // The flag is set before disconnecting, so the listener and the auto-connect task,
            // seeing the line down, stop or skip instead of reconnecting.
            setShutDownSocket(true);
            disconnectSocket(2);
            if (autoConnectTimer != null) {
                if (!autoConnectTimer.isShutdown()) {
                    // shutdown lets a running tick finish but starts no new one.
                    autoConnectTimer.shutdown();
                }
                // Nulled so that a later explicit connect starts fresh timers.
                autoConnectTimer = null;
            }

            if(clearQueueTimer!=null){
                if(!clearQueueTimer.isShutdown()){
                    clearQueueTimer.shutdown();
                }
                clearQueueTimer=null;
            }
            // Any exception in this block is swallowed; the lock is still released in finally.
            counters.shutdownCounters();
        } catch (Exception ex) {
        }finally{
            connectDisconnectlock.unlock();
        }
    }

    /**
     * Any previous socket is closed before a new one is made.
     */
    private boolean initializeSocket(String destinationHost, int destinationPort) {
        try {
            if (socket != null) {
                socket.close();
                socket = null;
            }
            SocketAddress destination = new InetSocketAddress(destinationHost, destinationPort);
            // Port 0 lets the system pick the local port; binding to the registered address makes
            // the line leave from that interface.
            SocketAddress local = new InetSocketAddress(myIPAddress, 0);
            socket = new Socket();
            // Keep-alive is off; liveness is checked by the heartbeat in AutoConnectClientSocket.
            socket.setKeepAlive(false);
            socket.bind(local);
            // The connect attempt gives up after PPR_AUTO_CONNECT, 1000 ms.
            socket.connect(destination,PPR_AUTO_CONNECT);
            return true;
        } catch (Exception ex) {
            PPRLogger.getInstance().ERROR(ex, "Source: "+TxClientID+"-"+TxClientType+" Destination: "+RxClientID+"-"+RxClientType
                    +" host: "+destinationHost+"port: "+destinationPort, "Client");
            return false;
        }
    }

    private boolean initializeSocketReader() {
        try {
            if (socketReader != null) {
                socketReader.close();
                socketReader = null;
            }
            // Uses the platform default charset, as do the writer and the byte/String conversions
            // in SendData and the listener.
            socketReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            return true;
        } catch (IOException ex) {
            PPRLogger.getInstance().ERROR(ex, "Source: "+TxClientID+"-"+TxClientType+" Destination: "+RxClientID+"-"+RxClientType, "Client");
            return false;
        }
    }

    private boolean initializeSocketWrite() {
        try {
            if (socketWriter != null) {
                socketWriter.close();
                socketWriter = null;
            }
            // Auto-flush is on, so each println is sent immediately.
            socketWriter = new PrintWriter(socket.getOutputStream(), true);
            return true;
        } catch (IOException ex) {
            PPRLogger.getInstance().ERROR(ex, "Source: "+TxClientID+"-"+TxClientType+" Destination: "+RxClientID+"-"+RxClientType, "Client");
            return false;
        }
    }

    /**
     * Flag 2 closes the writer, reader and socket; 1 leaves the writer field alone; 0 closes only
     * the socket. The nested finally blocks still close the socket if closing a stream throws.
     * loggedIn is cleared but isConnected is not; a null socket already makes isSocketConnected
     * false.
     */
    private void disconnectSocket(int flag) {
        try {
            setLoggedIn(false);
            try {
                if (socketWriter != null && flag > 1) {
                    socketWriter.close();
                    socketWriter = null;
                }
            } finally {
                try {
                    if (socketReader != null && flag > 0) {
                        socketReader.close();
                        socketReader = null;
                    }
                } finally {
                    if (socket != null) {
                        socket.close();
                        socket = null;
                    }
                }
            }
        } catch (IOException ex) {
            PPRLogger.getInstance().ERROR(ex, "Source: "+TxClientID+"-"+TxClientType+" Destination: "+RxClientID+"-"+RxClientType, "Client");
        }
    }

    //---------------------------------------------- Registration/Getters/Setters ------------------------------------------------------------------
    public int register(String registrationURL, String registrationIPAddress, int registrationPort, String protocolType,
                         String description, int destinationID, int destinationType) {
        // TxClientType is the decimal concatenation of destination ID and type: ID 3 and type 45
        // give 345.
        TxClientType=Long.parseLong(String.valueOf(destinationID)+String.valueOf(destinationType));
        RxClientID = destinationID;
        RxClientType = destinationType;
        int r= PprRegistration.Register(
                registrationURL,
                TxClientID,
                TxClientType,
                "Client",
                description,
                registrationIPAddress,
                registrationPort,
                protocolType
        );
        // Counters, the registered flag and the local address are set only on 21900; any other
        // code clears the registered flag, so connects return 21000.
        if(r==21900){
            counters = new PPRClientCounters(TxClientID, TxClientType);
            setRegistered(true);
            myIPAddress = registrationIPAddress;
            myPort = registrationPort;
        }
        else
            setRegistered(false);
        return r;
    }

    private boolean isShutDownSocket() {
        return shutDownSocket.get();
    }

    private void setShutDownSocket(boolean shutDownSocket) {
        this.shutDownSocket.set(shutDownSocket);
    }

    private boolean isLoggedIn() {
        return isLoggedIn.get();
    }

    private void setLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn.set(isLoggedIn);
    }

    private boolean isRegistered() {
        return isRegistered.get();
    }

    private void setRegistered(boolean isReg) {
        this.isRegistered.set(isReg);
    }

    public boolean getIsConnected() {
        return isConnected.get();
    }

    private void setIsConnected(boolean isCon) {
        this.isConnected.set(isCon);
    }

    private boolean isHeartBeatMsg() {
        return heartBeatMsg;
    }

    private void setHeartBeatMsg(boolean heartBeatMsg) {
        this.heartBeatMsg = heartBeatMsg;
    }

    private Date getLastPacketDateTime() {
        return lastPacketDateTime;
    }

    private void setLastPacketDateTime(Date lastPacketDateTime) {
        this.lastPacketDateTime = lastPacketDateTime;
    }

    public CallBackEventHandler getCallBackEventHandler() {
        return callBackEventHandler;
    }

    /**
     * Read by the listener on each async reply, so a handler set after connecting applies to
     * replies that arrive later.
     */
    public void setCallBackEventHandler(CallBackEventHandler callBackEventHandler) {
        this.callBackEventHandler = callBackEventHandler;
    }
}
