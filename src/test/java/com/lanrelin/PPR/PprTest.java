/*
 * JUnit 4 tests of registration, client connect, send and receive, async callbacks, heartbeats and
 * reconnects, client queue cleaning, counter saving, and the server's line protocol. Once per
 * class, an in-memory HTTP registration service starts on a free loopback port and one free port
 * is chosen for the server. Before each test the server is registered and started; afterwards
 * every client made through client() and the server are shut down. PprSocketServer is static and
 * its counters are saved and restored, so checks compare against values read first. Raw-socket
 * tests write the lines built by login() and request() themselves.
 */
package com.lanrelin.PPR;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrelin.PPR.Logic.PprSocketClient;
import com.lanrelin.PPR.Logic.PprSocketServer;
import com.lanrelin.PPR.Models.Socket.PprSocketClientObject;
import com.lanrelin.PPR.Models.Socket.PprSocketServerObject;
import com.lanrelin.PPR.Models.Socket.PprSocketServerQueue;
import com.lanrelin.PPR.Models.Socket.SubModels.PprSocketServerResponse;
import com.lanrelin.PPR.Registration.ConnectionRegistry;
import com.lanrelin.PPR.Registration.PprRegistration;
import com.lanrelin.PPR.Stubs.RegistrationService;
import com.lanrelin.aidaResponseCode.PPRResponseCode;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

/**
 * Each test runs against the registration service stand-in and a PprSocketServer registered as
 * node 7-3, joined as the echo example joins them.
 */
public class PprTest {
    static final int SERVER_ID = 7, SERVER_TYPE = 3;
    static RegistrationService service;
    static String url;
    static int serverPort;
    final List<PprSocketClient> clients = new ArrayList<>();
    volatile boolean stopped;

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 lets the service bind a free port; getURL then gives its base URL.
        service = new RegistrationService(0);
        url = service.getURL();
        // Chosen once, so a test that restarts the server binds the same address its clients know.
        serverPort = freePort();
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Before
    public void startServer() {
        // Registration must succeed first, because startServer refuses to start until then.
        assertEquals(21900, PprSocketServer.register(url, SERVER_ID, SERVER_TYPE, "test", "127.0.0.1", serverPort, "tcp"));
        assertTrue(PprSocketServer.startServer());
    }

    @After
    public void shutdown() {
        // Stops the echo threads before the clients and server go down.
        stopped = true;
        clients.forEach(PprSocketClient::shutdownSocket);
        // Tests that shut the server down themselves and did not restart it are not shut down
        // twice.
        if (!PprSocketServer.isShutDownSocket())
            PprSocketServer.shutdownServer();
    }

    static int freePort() throws Exception {
        // The probe socket is closed on return, leaving the port free for the caller.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Polls every 20 ms and fails with "timed out" once the deadline passes; with ms 2000 that is
     * about 100 checks.
     */
    static void waitFor(BooleanSupplier condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Echoes each request until the test ends, as the example's application does. */
    void startEcho() {
        new Thread(() -> {
            while (!stopped) {
                PprSocketServerObject item = PprSocketServerQueue.getFromQueue();
                if (item != null) {
                    PprSocketServerResponse response = new PprSocketServerResponse();
                    String body = item.getRequest().getBody();
                    // An empty body gets an empty reply, which the empty-request check in
                    // syncRequestGetsReplyAndTimesOut relies on.
                    response.setResponseBody(body.isEmpty() ? "" : "echo: " + body);
                    item.setResponse(response);
                    PprSocketServer.replyToClient(item);
                }
            }
        }).start();
    }

    PprSocketClient client(long id, int destinationID, int destinationType) {
        PprSocketClient client = new PprSocketClient(id);
        assertEquals(21900, client.register(url, "127.0.0.1", 1, "tcp", "test", destinationID, destinationType));
        clients.add(client);
        return client;
    }

    /** Connects and sends until the login reply has let a send through. */
    PprSocketClientObject connectAndSend(PprSocketClient client, String data, boolean async) throws Exception {
        // Sends return 21106 until the login reply has been handled. The loop retries up to 100
        // times, 20 ms apart (about 2 seconds), before requiring 21111.
        assertEquals(21100, client.ConnectClientSocket());
        PprSocketClientObject sent = client.SendData(data, "echo", async);
        for (int i = 0; i < 100 && sent.getResponseCode() == 21106; i++) {
            Thread.sleep(20);
            sent = client.SendData(data, "echo", async);
        }
        assertEquals(21111, sent.getResponseCode());
        return sent;
    }

    static int counter(String json, String name) {
        // Reads one integer field from the saved statistics JSON.
        return JsonParser.parseString(json).getAsJsonObject().get(name).getAsInt();
    }

    @Test
    public void registrationFindsNodesAndFailsWithoutService() throws Exception {
        PprSocketClient offline = new PprSocketClient(10);
        // A freshly probed port has no listener, so registration fails with 21901. The
        // unregistered client then answers 21000 to both connect and send.
        assertEquals(21901, offline.register("http://127.0.0.1:" + freePort() + "/", "127.0.0.1", 1, "tcp", "test", SERVER_ID, SERVER_TYPE));
        assertEquals(21000, offline.ConnectClientSocket());
        assertEquals(21000, offline.SendData("x", "echo", false).getResponseCode());

        client(11, SERVER_ID, SERVER_TYPE);
        ConnectionRegistry server = PprRegistration.getNodeAddress(SERVER_ID, SERVER_TYPE);
        assertEquals("Server", server.getNodeType());
        assertEquals(serverPort, (int) server.getPort());
        assertEquals(SERVER_ID, (long) PprRegistration.getNodeIDTypeX("127.0.0.1", serverPort).getConnectionID());
        // An unknown pair or address gives null rather than throwing.
        assertNull(PprRegistration.getNodeAddress(999, 9));
        assertNull(PprRegistration.getNodeIDTypeX("127.0.0.1", 2));
        // The '+', '=' and '&' check that the form encoding round-trips the value unchanged.
        String statistics = "{\"data\":\"a+b=c&d\"}";
        assertEquals(21910, PprRegistration.updateStatistics(11, 73, statistics));
        assertEquals(statistics, PprRegistration.getDBStatistics(11, 73));
        assertEquals(21900, PprRegistration.Register(url, 43, 4, "Server", "echo server & co", "127.0.0.1", 1, "tcp"));
        assertEquals("echo server & co", PprRegistration.getNodeAddress(43, 4).getDescription());
        // Statistics for a pair that was never registered fail with 21911.
        assertEquals(21911, PprRegistration.updateStatistics(999, 9, "{}"));
    }

    @Test
    public void connectRecordsDestinationAndReportsEachFailure() throws Exception {
        PprSocketClient client = client(12, SERVER_ID, SERVER_TYPE);
        assertEquals(21100, client.ConnectClientSocket());
        // A second connect returns 21104 and counts as a connect failure, hence one success and
        // one failure.
        assertEquals(21104, client.ConnectClientSocket());
        assertEquals(1, (int) client.counters.getClientConnectSuccess());
        assertEquals(1, (int) client.counters.getClientConnectFailure());
        // After connecting, the registry holds the client's destination pair.
        ConnectionRegistry self = PprRegistration.getNodesAddresses(url, true).stream()
                .filter(n -> n.getConnectionID() == 12).findFirst().get();
        assertEquals(SERVER_ID, (long) self.getDestinationConnectionID());
        assertEquals(SERVER_TYPE, (long) self.getDestinationConnectionType());

        // A destination missing from the registry gives 21102.
        assertEquals(21102, client(13, 99, 9).ConnectClientSocket());

        assertEquals(21900, PprRegistration.Register(url, 41, 4, "Server", "test", "127.0.0.1", freePort(), "tcp"));
        // Node 41-4 is registered on a port with no listener, so the socket connect fails with
        // 21108.
        assertEquals(21108, client(14, 41, 4).ConnectClientSocket());
        for (int code : new int[]{21000, 21100, 21102, 21104, 21108, 21900, 21901})
            assertFalse(PPRResponseCode.getDescription(code).startsWith("Unknown"));
    }

    @Test
    public void syncRequestGetsReplyAndTimesOut() throws Exception {
        startEcho();
        PprSocketClient client = client(15, SERVER_ID, SERVER_TYPE);
        PprSocketClientObject sent = connectAndSend(client, "hello", false);
        PprSocketClientObject reply = client.ReceiveText(sent.getSequenceNumber(), 2000);
        assertEquals(21120, reply.getResponseCode());
        assertEquals("echo: hello", reply.getResponse());
        // An unknown sequence number times out after 100 ms with 21124.
        assertEquals(21124, client.ReceiveText("never-sent", 100).getResponseCode());
        // An empty request and an empty reply are valid and keep the line up
        PprSocketClientObject empty = client.SendData("", "echo", false);
        assertEquals("", client.ReceiveText(empty.getSequenceNumber(), 2000).getResponse());
    }

    @Test
    public void asyncReplyReachesHandler() throws Exception {
        startEcho();
        PprSocketClient client = client(16, SERVER_ID, SERVER_TYPE);
        CompletableFuture<PprSocketClientObject> received = new CompletableFuture<>();
        // A one-element array lets the handler lambda record the thread it runs on.
        Thread[] listener = new Thread[1];
        client.setCallBackEventHandler(obj -> {
            // The handler runs on the listener, which must still end when it shuts the client down.
            listener[0] = Thread.currentThread();
            // Shutting the client down from inside the handler; the join below checks that the
            // listener still ends.
            client.shutdownSocket();
            received.complete(obj);
        });
        connectAndSend(client, "hi async", true);
        PprSocketClientObject obj = received.get(2, TimeUnit.SECONDS);
        listener[0].join(2000);
        assertFalse(listener[0].isAlive());
        assertEquals(21120, obj.getResponseCode());
        assertEquals("echo: hi async", obj.getResponse());
        // The request handed to the handler is the plain request line, ending with the type and
        // unencoded body after a comma.
        assertTrue(obj.getRequest().endsWith(",echo:hi async"));
    }

    @Test
    public void unansweredHeartbeatDropsLineAndClientReconnects() throws Exception {
        // This socket accepts but never answers, so the client's login is never confirmed.
        try (ServerSocket silent = new ServerSocket(0)) {
            silent.setSoTimeout(5000);
            assertEquals(21900, PprRegistration.Register(url, 42, 4, "Server", "test", "127.0.0.1", silent.getLocalPort(), "tcp"));
            PprSocketClient client = client(17, 42, 4);
            assertEquals(21100, client.ConnectClientSocket());
            // Without a login reply, sends answer 21106.
            assertEquals(21106, client.SendData("x", "echo", false).getResponseCode());
            try (Socket first = silent.accept()) {
                first.setSoTimeout(5000);
                BufferedReader in = new BufferedReader(new InputStreamReader(first.getInputStream()));
                // The client writes a login line and then a heartbeat; with no answer it closes
                // the line, so the next readLine gives null.
                assertTrue(in.readLine().endsWith(",false,true,login:"));
                assertTrue(in.readLine().endsWith(",false,true,heartbeat:"));
                assertNull(in.readLine());
            }
            // The client then connects again and sends a fresh login.
            try (Socket second = silent.accept()) {
                assertTrue(new BufferedReader(new InputStreamReader(second.getInputStream())).readLine().endsWith(",login:"));
            }
        }
    }

    @Test
    public void clientReconnectsWhenServerIsBack() throws Exception {
        startEcho();
        PprSocketClient client = client(18, SERVER_ID, SERVER_TYPE);
        connectAndSend(client, "before", false);
        PprSocketServer.shutdownServer();
        // With the server down, automatic reconnects are counted as failures and none succeeds.
        waitFor(() -> client.counters.getClientAutoConnectFailure() >= 1, 4000);
        assertEquals(0, (int) client.counters.getClientAutoConnectSuccess());

        // Calls the @Before method again, re-registering and restarting on the same port.
        startServer();
        waitFor(() -> client.counters.getClientAutoConnectSuccess() == 1, 4000);
        PprSocketClientObject sent = client.SendData("after", "echo", false);
        // The new line needs its own login reply, so sends are retried while they answer 21106.
        for (int i = 0; i < 100 && sent.getResponseCode() == 21106; i++) {
            Thread.sleep(20);
            sent = client.SendData("after", "echo", false);
        }
        assertEquals("echo: after", client.ReceiveText(sent.getSequenceNumber(), 2000).getResponse());
    }

    @Test
    public void cleaningDropsStaleSyncRepliesAndKeepsAsync() throws Exception {
        startEcho();
        PprSocketClient client = client(19, SERVER_ID, SERVER_TYPE);
        String sync = connectAndSend(client, "sync", false).getSequenceNumber();
        String async = client.SendData("async", "echo", true).getSequenceNumber();
        // Waits until the sync reply is queued and the async entry has its response.
        waitFor(() -> client.getFromClientQueue(sync, false) != null
                && client.getFromClientQueue(async, false).getResponse() != null, 2000);
        // A limit of 100000 drops nothing, leaving both entries.
        client.cleanClientQueue(100000);
        assertEquals(2, client.getQueueCount());
        // The pause makes both entries older than the zero limit below; the sync entry goes and
        // the async one stays.
        Thread.sleep(5);
        client.cleanClientQueue(0);
        assertNull(client.getFromClientQueue(sync, false));
        assertNotNull(client.getFromClientQueue(async, false));
    }

    @Test
    public void shutdownSavesCountersAndNextClientRestoresThem() throws Exception {
        startEcho();
        PprSocketClient client = client(20, SERVER_ID, SERVER_TYPE);
        connectAndSend(client, "one", false);
        // The line is already logged in, so this send needs no retry.
        assertEquals(21111, client.SendData("two", "echo", false).getResponseCode());
        client.shutdownSocket();
        // The server's entry for this line, keyed type then ID as in "3:31" for login 31,3,
        // disappears once the server sees the close.
        waitFor(() -> PprSocketServerQueue.getFromSocketQueue("73:20") == null, 2000);

        // The shutdown saved the client's counters as statistics, showing two successful sends.
        assertEquals(2, counter(PprRegistration.getDBStatistics(20, 73), "clientSendSuccess"));
        // A new client with the same ID starts from the saved count.
        assertEquals(2, (int) client(20, SERVER_ID, SERVER_TYPE).counters.getClientSendSuccess());

        // A connect right after a shutdown has its line served again
        for (int i = 0; i < 4; i++) {
            connectAndSend(client, "again", false);
            client.shutdownSocket();
        }
    }

    static String login(String seq, long id, long type, String kind) {
        // For example, login("s1", 30, 3, "login") gives "7,1,s1,30,3,false,true,login:".
        // request() puts false in the seventh field and a Base64 body after "echo:".
        return "7,1," + seq + "," + id + "," + type + ",false,true," + kind + ":";
    }

    static String request(String seq, long id, long type, String body) {
        // getBytes uses the platform charset; the test bodies are ASCII.
        return "7,1," + seq + "," + id + "," + type + ",false,false,echo:" + Base64.getEncoder().encodeToString(body.getBytes());
    }

    @Test
    public void serverAnswersLoginAndHeartbeatAndRefusesSecondLogin() throws Exception {
        try (Socket first = new Socket("127.0.0.1", serverPort); Socket second = new Socket("127.0.0.1", serverPort)) {
            PrintWriter out = new PrintWriter(first.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(first.getInputStream()));
            out.println(login("s1", 30, 3, "login"));
            // The login reply repeats the sequence number, ID, type and flags, with nothing after
            // the colon.
            assertEquals("7,1,s1,30,3,false,true:", in.readLine());
            out.println(login("s2", 30, 3, "heartbeat"));
            assertEquals("7,1,s2,30,3,false,true:YWNr", in.readLine());

            new PrintWriter(second.getOutputStream(), true).println(login("s3", 30, 3, "login"));
            second.setSoTimeout(3000);
            // A second login for the same ID gets no reply and its connection is closed, so
            // readLine returns null within the 3-second timeout.
            assertNull(new BufferedReader(new InputStreamReader(second.getInputStream())).readLine());
            out.println(login("s4", 30, 3, "heartbeat"));
            // The first line keeps working after the refused login.
            assertEquals("7,1,s4,30,3,false,true:YWNr", in.readLine());
        }
    }

    @Test
    public void serverQueuesRequestsRepliesAndDropsBadHeaders() throws Exception {
        try (Socket raw = new Socket("127.0.0.1", serverPort)) {
            raw.setSoTimeout(3000);
            PrintWriter out = new PrintWriter(raw.getOutputStream(), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(raw.getInputStream()));
            out.println(login("s1", 31, 3, "login"));
            in.readLine();
            // Read first because server counters carry over from earlier tests.
            int failures = PprSocketServer.counters.getServerReceiveFailure();

            out.println(request("s2", 31, 3, "hi"));
            PprSocketServerObject item = null;
            // Polls the queue up to 200 times for the echo request.
            for (int i = 0; i < 200 && item == null; i++)
                item = PprSocketServerQueue.getFromQueue();
            assertEquals("echo", item.getRequest().getRequestType());
            assertEquals("hi", item.getRequest().getBody());
            // Replying before a response is set fails with -1.
            assertEquals(-1, PprSocketServer.replyToClient(item));
            PprSocketServerResponse response = new PprSocketServerResponse();
            response.setResponseBody("ho");
            item.setResponse(response);
            assertEquals(1, PprSocketServer.replyToClient(item));
            assertEquals("7,1,s2,31,3,false,false:aG8=", in.readLine());

            // Both a request for another ID on this line and a header whose first field is 6 count
            // as receive failures. The heartbeat answer shows both lines were processed first,
            // hence failures + 2.
            out.println(request("s3", 99, 3, "other"));
            out.println(request("s4", 31, 3, "count").replaceFirst("^7", "6"));
            out.println(login("s5", 31, 3, "heartbeat"));
            assertEquals("7,1,s5,31,3,false,true:YWNr", in.readLine());
            assertEquals(failures + 2, (int) PprSocketServer.counters.getServerReceiveFailure());

            // A line with too few header fields makes the server close the connection.
            out.println("7,1,s6,31,3:aGk=");
            assertNull(in.readLine());
            // Once the line is gone, replying to its old item fails with -1 and counts one reply
            // failure.
            waitFor(() -> PprSocketServerQueue.getFromSocketQueue("3:31") == null, 2000);
            int replyFailures = PprSocketServer.counters.getServerReplyFailure();
            assertEquals(-1, PprSocketServer.replyToClient(item));
            assertEquals(replyFailures + 1, (int) PprSocketServer.counters.getServerReplyFailure());
        }
    }

    @Test
    public void serverShutdownDropsClientsAndSavesCounters() throws Exception {
        startEcho();
        PprSocketClient client = client(21, SERVER_ID, SERVER_TYPE);
        // Baseline, since replies from earlier tests are kept in the restored counters.
        int replies = PprSocketServer.counters.getServerReplySuccess();
        connectAndSend(client, "x", false);
        waitFor(() -> PprSocketServer.counters.getServerReplySuccess() == replies + 1, 2000);
        PprSocketServer.shutdownServer();
        // Shutting the server down disconnects its clients.
        waitFor(() -> !client.getIsConnected(), 2000);
        try {
            // Refusal proves the listening socket was closed.
            new Socket("127.0.0.1", serverPort).close();
            fail("connection accepted after shutdown");
        } catch (java.net.ConnectException expected) {
        }

        // The shutdown saved the server's counters as the statistics of node 7-3.
        JsonObject saved = JsonParser.parseString(PprRegistration.getDBStatistics(SERVER_ID, SERVER_TYPE)).getAsJsonObject();
        assertEquals(replies + 1, saved.get("serverReplySuccess").getAsInt());
        // Restarting re-registers, which restores the saved reply count.
        startServer();
        assertEquals(replies + 1, (int) PprSocketServer.counters.getServerReplySuccess());
    }
}
