package com.lanrelin.PPR.Logic;

import com.lanrelin.PPR.Models.PPRServerCounters;
import com.lanrelin.PPR.Models.Socket.PprSocketServerObject;
import com.lanrelin.PPR.Models.Socket.PprSocketServerQueue;
import com.lanrelin.PPR.Registration.PprRegistration;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The server node. It registers as "Server", accepts connections on its registered host and port
 * and runs a PprSocketServerListener thread for each. The application takes requests with
 * PprSocketServerQueue.getFromQueue() and answers them with replyToClient.
 */
public class PprSocketServer {
    public static PPRServerCounters counters;
    private static AtomicBoolean shutDownSocket = new AtomicBoolean(false);
    private static ServerSocket serverSocket;
    private static String serverIPAddress;
    private static int serverPort;

    /**
     * Counters and the listening address are set only on a successful registration. Starting is
     * refused until then.
     */
    public static synchronized int register(String registrationURL, int serverID, int serverType, String description,
                                            String ipAddress, int port, String protocolType) {
        int r = PprRegistration.Register(registrationURL, serverID, serverType, "Server", description, ipAddress, port, protocolType);
        if (r == 21900) {
            counters = new PPRServerCounters(serverID, serverType);
            serverIPAddress = ipAddress;
            serverPort = port;
        }
        return r;
    }

    /**
     * Binds to the registered host and port. One thread accepts connections until the server
     * socket is closed.
     */
    public static synchronized boolean startServer() {
        if (counters == null) {
            PPRLogger.getInstance().ERROR("Server Not Registered", "Server");
            return false;
        }
        try {
            shutDownSocket.set(false);
            ServerSocket listening = new ServerSocket(serverPort, 50, InetAddress.getByName(serverIPAddress));
            serverSocket = listening;
            new Thread(() -> {
                while (!listening.isClosed()) {
                    try {
                        Socket socket = listening.accept();
                        new Thread(new PprSocketServerListener(socket)).start();
                    } catch (Exception ex) {
                        if (!listening.isClosed())
                            PPRLogger.getInstance().ERROR(ex, "Accepting Connections", "Server");
                    }
                }
            }).start();
            counters.incServerInitializeSuccess();
            PPRLogger.getInstance().BRIEF("Server Started", "host: " + serverIPAddress + " port: " + serverPort, "Server");
            return true;
        } catch (Exception ex) {
            counters.incServerInitializeFailure();
            PPRLogger.getInstance().ERROR(ex, "host: " + serverIPAddress + " port: " + serverPort, "Server");
            return false;
        }
    }

    /**
     * Sends the response set on item to the client that sent the request. Returns 1 when sent and
     * -1 on failure.
     */
    public static int replyToClient(PprSocketServerObject item) {
        int resp = PprSocketServerQueue.replyToClient(item);
        if (resp == 1)
            counters.incServerReplySuccess();
        else
            counters.incServerReplyFailure();
        return resp;
    }

    public static synchronized void shutdownServer() {
        try {
            shutDownSocket.set(true);
            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
            PprSocketServerQueue.clearSocketQueue();
            counters.shutdownCounters();
            PPRLogger.getInstance().BRIEF("Server Shut Down", "Server");
        } catch (Exception ex) {
            PPRLogger.getInstance().ERROR(ex, "Server");
        }
    }

    public static boolean isShutDownSocket() {
        return shutDownSocket.get();
    }
}
