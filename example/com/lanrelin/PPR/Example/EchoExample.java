/*
 * Runs an echo server and a client in one process. Both register with the service at args[0]. The
 * server node is 7-3. An application thread takes each queued request, sets "echo: " plus its body
 * as the response and sends it back with replyToClient, until the server reports shutdown. The
 * client names 7-3 as its destination and connects. It sends two synchronous messages and waits
 * for each reply by sequence number, then sends one async message whose reply comes through the
 * callback handler.
 */
package com.lanrelin.PPR.Example;

import com.lanrelin.PPR.Logic.PprSocketClient;
import com.lanrelin.PPR.Logic.PprSocketServer;
import com.lanrelin.PPR.Models.Socket.PprSocketClientObject;
import com.lanrelin.PPR.Models.Socket.PprSocketServerObject;
import com.lanrelin.PPR.Models.Socket.PprSocketServerQueue;
import com.lanrelin.PPR.Models.Socket.SubModels.PprSocketServerResponse;
import com.lanrelin.aidaResponseCode.PPRResponseCode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An echo server and a client in one run. The argument is the registration service's address,
 * for example http://127.0.0.1:8085/
 */
public class EchoExample {
    /**
     * The client passes the same ID and type as its destination, so the two must match the
     * server's registration.
     */
    static final int SERVER_ID = 7, SERVER_TYPE = 3, SERVER_PORT = 9070;

    public static void main(String[] args) throws Exception {
        String registrationURL = args[0];
        System.out.println("Server register: " + PprSocketServer.register(registrationURL, SERVER_ID, SERVER_TYPE,
                "EchoServer", "127.0.0.1", SERVER_PORT, "tcp"));
        // startServer returns false when registration did not return 21900 or the bind failed; the
        // example then stops.
        if (!PprSocketServer.startServer())
            return;
        Thread application = new Thread(() -> {
            // The loop ends once shutdownServer has set the flag.
            while (!PprSocketServer.isShutDownSocket()) {
                PprSocketServerObject item = PprSocketServerQueue.getFromQueue();
                // A null item means nothing was taken, and the loop polls again.
                if (item != null) {
                    PprSocketServerResponse response = new PprSocketServerResponse();
                    response.setResponseBody("echo: " + item.getRequest().getBody());
                    item.setResponse(response);
                    PprSocketServer.replyToClient(item);
                }
            }
        });
        application.start();

        PprSocketClient client = new PprSocketClient(5);
        System.out.println("Client register: " + client.register(registrationURL, "127.0.0.1", 9071, "tcp",
                "EchoClient", SERVER_ID, SERVER_TYPE));
        int code = client.ConnectClientSocket();
        System.out.println("Connect: " + code + " " + PPRResponseCode.getDescription(code));
        // The login reply arrives on the listener thread; sends answer 21106 until it has.
        Thread.sleep(500);
        for (String message : new String[]{"hello", "world"}) {
            PprSocketClientObject sent = client.SendData(message, "echo", false);
            // Waits up to 2000 ms for the reply with this sequence number: 21120 with the reply,
            // 21124 on timeout.
            PprSocketClientObject reply = client.ReceiveText(sent.getSequenceNumber(), 2000);
            System.out.println("Sync reply: " + reply.getResponseCode() + " " + reply.getResponse());
        }
        CountDownLatch received = new CountDownLatch(1);
        // Set before the async send, because the reply is delivered on the listener thread as soon
        // as it arrives.
        client.setCallBackEventHandler(obj -> {
            System.out.println("Async reply: " + obj.getResponseCode() + " " + obj.getResponse() + " to " + obj.getRequest());
            received.countDown();
        });
        client.SendData("async hello", "echo", true);
        // If no reply comes within 2 seconds, await returns false and the example goes on to shut
        // down anyway.
        received.await(2, TimeUnit.SECONDS);

        // The client goes first. The server shutdown then sets the flag that lets the application
        // thread leave its loop before the join.
        client.shutdownSocket();
        PprSocketServer.shutdownServer();
        application.join();
    }
}
