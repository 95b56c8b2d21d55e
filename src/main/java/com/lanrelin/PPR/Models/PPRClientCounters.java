/*
 * Keeps thread-safe tallies of a client's connect, auto-connect, send and receive outcomes. It
 * restores them from a stored JSON record when built and writes them back as JSON. The constructor
 * seeds the counters from PprRegistration.getDBStatistics, then starts two single-thread
 * schedulers: one runs calculateTPS every 2 s to turn per-window send and receive counts into
 * rates, the other runs saveCountersToDB every 2 min. The inc methods, called from other threads,
 * bump a total, a window count and a last-activity time, while calculateTPS drains the window
 * counts. shutdownCounters stops both schedulers, then runs one last rate calculation and save on
 * the caller's thread.
 */
package com.lanrelin.PPR.Models;

import com.lanrelin.PPR.Logic.PPRLogger;
import com.lanrelin.PPR.Registration.PprRegistration;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * PPR client counter object class
 */
public class PPRClientCounters extends PPRCounters {
    /**
     * Period in ms between calculateTPS runs. Because calculateTPS divides by whole elapsed
     * seconds, a 2000 ms period normally makes each window count as 2 s.
     */
    private static final int AUTO_CALCULATE_INTERVAL = 2000; // Measure TPS each n ms
    /**
     * Period in ms between JSON saves, 120000 ms being two minutes; the first save comes 1000 ms
     * after construction.
     */
    private static final int AUTO_SAVE_TODB = 120000; //Save counters to DB for each n ms

    //transient values are ignored by GSON
    private transient long clientID;
    /**
     * Together with clientID, the key passed to PprRegistration both when reading and when writing
     * the stored statistics.
     */
    private transient long clientType;
    /**
     * Each scheduler owns one thread, which keeps running until shutdownCounters shuts it down.
     */
    private transient ScheduledExecutorService autoCalculateTimer;
    private transient ScheduledExecutorService autoSaveToDB;
    /**
     * Serializes only non-transient instance fields, so the JSON holds the counters, rate strings,
     * last-activity strings and maxTPS, but not the IDs, schedulers, window start or formatter.
     */
    private final transient Gson gson = new Gson();

    /**
     * Field initializers such as initialDateTime and dateformat run before this body even though
     * they are declared lower in the class, so both exist before either timer first fires.
     */
    public PPRClientCounters(long clientID, long clientType) {
        this.clientID = clientID;
        this.clientType = clientType;

        if (autoCalculateTimer == null) {
            String stat = PprRegistration.getDBStatistics(this.clientID, this.clientType);
            // A null or empty result means nothing is stored, and every counter keeps its starting
            // value of zero.
            if (stat != null && !stat.equals("")) {
                // Gson builds stored without running this constructor, so stored starts no timers.
                // Every counter field must be present in the stored JSON. A missing one is null,
                // and its get() below throws out of the constructor.
                PPRClientCounters stored = gson.fromJson(stat, PPRClientCounters.class);

                // The last send and receive time strings are not among the copied fields, so they
                // stay empty until the next send or receive.
                this.setClientConnectSuccess(stored.clientConnectSuccess.get());
                this.setClientConnectFailure(stored.clientConnectFailure.get());
                this.setClientAutoConnectSuccess(stored.clientAutoConnectSuccess.get());
                this.setClientAutoConnectFailure(stored.clientAutoConnectFailure.get());
                this.setClientSendSuccess(stored.clientSendSuccess.get());
                this.setClientSendFailure(stored.clientSendFailure.get());
                // A window count saved before a restart is restored here, so it is included in the
                // first rate calculation and raises that first reading.
                this.setClientSendLastXCount(stored.clientSendLastXCount.get());
                this.setClientSendTPS(stored.clientSendTPS);
                this.setClientReceiveSuccess(stored.clientReceiveSuccess.get());
                this.setClientReceiveFailure(stored.clientReceiveFailure.get());
                this.setClientReceiveLastXCount(stored.clientReceiveLastXCount.get());
                this.setClientReceiveTPS(stored.clientReceiveTPS);
                this.setMaxTPS(stored.getMaxTPS());
            }

            //Create thread for TPS calculation
            autoCalculateTimer = Executors.newSingleThreadScheduledExecutor();
            // The first run comes 1000 ms after construction and then every 2000 ms. The executor
            // has a single thread, so runs never overlap.
            autoCalculateTimer.scheduleAtFixedRate(this::calculateTPS, 1000, AUTO_CALCULATE_INTERVAL, TimeUnit.MILLISECONDS);
        }

        if (autoSaveToDB == null) {
            autoSaveToDB = Executors.newSingleThreadScheduledExecutor();
            // The first save, 1000 ms in, writes back the just-restored values plus any activity
            // since construction.
            autoSaveToDB.scheduleAtFixedRate(this::saveCountersToDB, 1000, AUTO_SAVE_TODB, TimeUnit.MILLISECONDS);
        }
    }

    /*
     *Calculate tps and close timer
     * Do last calculation of tps
     * Save the last statistics to the DB
     */
    public void shutdownCounters() {
        // shutdown() starts no further runs but lets a run already in progress finish. A second
        // call finds autoCalculateTimer null; the exception is caught and logged, so that call
        // does no final calculation or save.
        try {
            if (!autoCalculateTimer.isShutdown()) {
                autoCalculateTimer.shutdown();
            }
            autoCalculateTimer = null;
            if (!autoSaveToDB.isShutdown()) {
                autoSaveToDB.shutdown();
            }
            autoSaveToDB = null;

            //This will update the TPS and maxTPS
            calculateTPS();
            //Save the new counters to DB
            saveCountersToDB();
        } catch (Exception ex) {
            PPRLogger.getInstance().ERROR(ex, "ClientCounters");
        }
    }

    /*
     *Saves the statistics to DB
     */
    private void saveCountersToDB() {
        try {
            String jsonStatistics = gson.toJson(this);
            PprRegistration.updateStatistics(clientID, clientType, jsonStatistics);
        } catch (Exception ex) {
            // The exception is logged and not rethrown. A task that throws out of
            // scheduleAtFixedRate gets no later runs, so this keeps the two-minute saves going.
            PPRLogger.getInstance().ERROR(ex, "ClientCounters");
        }
    }

    /*
     *Calculate TPS made in the last n seconds
     */
    private void calculateTPS() {
        // Taken before the counts are read, and later used as the start of the next window.
        Date currentDate = new Date();
        try {
            int sendCount = this.getClientSendLastXCount();
            int receiveCount = this.getClientReceiveLastXCount();

            //Diff in seconds
            long timeDiff = (currentDate.getTime() - initialDateTime.getTime()) / 1000;
            // At 0 s nothing is updated and the counts wait for the next window. This happens when
            // shutdownCounters runs within a second of a scheduled run.
            if (timeDiff != 0) {
                //TPS calculation
                long tps = sendCount / timeDiff;

                //Save max TPS value
                if (tps > this.getMaxTPS()) {
                    this.setMaxTPS(tps);
                }

                this.setClientSendTPS(String.valueOf(tps) + "/tps");
                this.setClientReceiveTPS(String.valueOf(receiveCount / timeDiff) + "/tps");

                // Reset only after both rates are set. The counts read above are taken off, so the
                // next window starts from currentDate with only what was recorded since the read.
                initialDateTime = currentDate;
                this.addClientSendLastXCount(-sendCount);
                this.addClientReceiveLastXCount(-receiveCount);
            }
        } catch (Exception ex) {
            // Swallowing the error also keeps the 2 s schedule alive, since a task that throws
            // gets no later runs.
            PPRLogger.getInstance().ERROR(ex, "ClientCounters");
        }
    }

    /**
     * Gson writes each AtomicInteger as a plain number under its field name, and the constructor
     * reads it back by that name. A stored record that lacks a field leaves it null, and the
     * restore throws.
     */
    private AtomicInteger clientConnectSuccess = new AtomicInteger(0);
    private AtomicInteger clientConnectFailure = new AtomicInteger(0);

    private AtomicInteger clientAutoConnectSuccess = new AtomicInteger(0);
    private AtomicInteger clientAutoConnectFailure = new AtomicInteger(0);

    private AtomicInteger clientSendSuccess = new AtomicInteger(0);
    private AtomicInteger clientSendFailure = new AtomicInteger(0);
    /**
     * Sends plus send failures counted since the current window began.
     */
    private AtomicInteger clientSendLastXCount = new AtomicInteger(0);
    /**
     * Holds text such as "3/tps", not a number. It is empty until the first rate calculation or a
     * restored value sets it.
     */
    private String clientSendTPS = "";

    private AtomicInteger clientReceiveSuccess = new AtomicInteger(0);
    private AtomicInteger clientReceiveFailure = new AtomicInteger(0);
    private AtomicInteger clientReceiveLastXCount = new AtomicInteger(0);
    private String clientReceiveTPS = "";

    /**
     * Transient, so each new instance starts a fresh window at construction time.
     */
    private transient Date initialDateTime = new Date();
    private String lastClientSendDateTime = "";
    private String lastClientReceiveDateTime = "";

    /**
     * Pattern letter S prints milliseconds unpadded: 5 ms shows as .5 and 500 ms as .500. Each
     * thread has its own, as SimpleDateFormat is not thread-safe.
     */
    private transient ThreadLocal<SimpleDateFormat> dateformat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S"));

    //Holds the max TPS value
    private long maxTPS = 0;

    /**
     * Getters and setters for statistics
     */
    public String getClientSendTPS() {
        return clientSendTPS;
    }

    protected void setClientSendTPS(String clientSendTPS) {
        this.clientSendTPS = clientSendTPS;
    }

    public String getClientReceiveTPS() {
        return clientReceiveTPS;
    }

    protected void setClientReceiveTPS(String clientReceiveTPS) {
        this.clientReceiveTPS = clientReceiveTPS;
    }

    public Integer getClientConnectSuccess() {
        return clientConnectSuccess.get();
    }

    /**
     * Within this class, only the constructor's restore uses the set methods, and only
     * calculateTPS uses the add methods, on the window counts.
     */
    protected void setClientConnectSuccess(Integer val) {
        this.clientConnectSuccess.set(val);
    }

    public void incClientConnectSuccess() {
        this.clientConnectSuccess.incrementAndGet();
    }

    protected void addClientConnectSuccess(Integer val) {
        this.clientConnectSuccess.addAndGet(val);
    }

    public Integer getClientConnectFailure() {
        return clientConnectFailure.get();
    }

    protected void setClientConnectFailure(Integer val) {
        this.clientConnectFailure.set(val);
    }

    public void incClientConnectFailure() {
        this.clientConnectFailure.incrementAndGet();
    }

    protected void addClientConnectFailure(Integer val) {
        this.clientConnectFailure.addAndGet(val);
    }

    public Integer getClientAutoConnectSuccess() {
        return clientAutoConnectSuccess.get();
    }

    protected void setClientAutoConnectSuccess(Integer val) {
        this.clientAutoConnectSuccess.set(val);
    }

    public void incClientAutoConnectSuccess() {
        this.clientAutoConnectSuccess.incrementAndGet();
    }

    protected void addClientAutoConnectSuccess(Integer val) {
        this.clientAutoConnectSuccess.addAndGet(val);
    }

    public Integer getClientAutoConnectFailure() {
        return clientAutoConnectFailure.get();
    }

    protected void setClientAutoConnectFailure(Integer val) {
        this.clientAutoConnectFailure.set(val);
    }

    public void incClientAutoConnectFailure() {
        this.clientAutoConnectFailure.incrementAndGet();
    }

    protected void addClientAutoConnectFailure(Integer val) {
        this.clientAutoConnectFailure.addAndGet(val);
    }

    public Integer getClientSendFailure() {
        return clientSendFailure.get();
    }

    protected void setClientSendFailure(Integer val) {
        this.clientSendFailure.set(val);
    }

    protected void addClientSendFailure(Integer val) {
        this.clientSendFailure.addAndGet(val);
    }

    /**
     * Failures count toward the send window just as successes do, so the send rate measures
     * attempts. The time string has the form yyyy-MM-dd HH:mm:ss.S.
     */
    public void incClientSendFailure() {
        this.clientSendFailure.incrementAndGet();
        this.incClientSendLastXCount();
        this.setLastClientSendDateTime(dateformat.get().format(new Date()));
    }

    public Integer getClientSendSuccess() {
        return clientSendSuccess.get();
    }

    protected void setClientSendSuccess(Integer val) {
        this.clientSendSuccess.set(val);
    }

    public void incClientSendSuccess() {
        this.clientSendSuccess.incrementAndGet();
        this.incClientSendLastXCount();
        this.setLastClientSendDateTime(dateformat.get().format(new Date()));
    }

    protected void addClientSendSuccess(Integer val) {
        this.clientSendSuccess.addAndGet(val);
    }

    public Integer getClientSendLastXCount() {
        return clientSendLastXCount.get();
    }

    protected void setClientSendLastXCount(Integer val) {
        this.clientSendLastXCount.set(val);
    }

    /**
     * Public, so a caller can add to the window without touching a total; incClientSendSuccess and
     * incClientSendFailure also call it.
     */
    public void incClientSendLastXCount() {
        this.clientSendLastXCount.incrementAndGet();
    }

    protected void addClientSendLastXCount(Integer val) {
        this.clientSendLastXCount.addAndGet(val);
    }

    public Integer getClientReceiveSuccess() {
        return clientReceiveSuccess.get();
    }

    protected void setClientReceiveSuccess(Integer val) {
        this.clientReceiveSuccess.set(val);
    }

    protected void addClientReceiveSuccess(Integer val) {
        this.clientReceiveSuccess.addAndGet(val);
    }

    /**
     * Mirrors the send side: receives and receive failures both feed clientReceiveLastXCount and
     * the last-receive time.
     */
    public void incClientReceiveSuccess() {
        this.clientReceiveSuccess.incrementAndGet();
        this.incClientReceiveLastXCount();
        this.setLastClientReceiveDateTime(dateformat.get().format(new Date()));
    }

    public Integer getClientReceiveFailure() {
        return clientReceiveFailure.get();
    }

    protected void setClientReceiveFailure(Integer val) {
        this.clientReceiveFailure.set(val);
    }

    protected void addClientReceiveFailure(Integer val) {
        this.clientReceiveFailure.addAndGet(val);
    }

    public void incClientReceiveFailure() {
        this.clientReceiveFailure.incrementAndGet();
        this.incClientReceiveLastXCount();
        this.setLastClientReceiveDateTime(dateformat.get().format(new Date()));
    }

    public Integer getClientReceiveLastXCount() {
        return clientReceiveLastXCount.get();
    }

    protected void setClientReceiveLastXCount(Integer val) {
        this.clientReceiveLastXCount.set(val);
    }

    public void incClientReceiveLastXCount() {
        this.clientReceiveLastXCount.incrementAndGet();
    }

    protected void addClientReceiveLastXCount(Integer val) {
        this.clientReceiveLastXCount.addAndGet(val);
    }

    protected String getLastClientSendDateTime() {
        return lastClientSendDateTime;
    }

    protected void setLastClientSendDateTime(String lastClientSendDateTime) {
        this.lastClientSendDateTime = lastClientSendDateTime;
    }

    protected String getLastClientReceiveDateTime() {
        return lastClientReceiveDateTime;
    }

    protected void setLastClientReceiveDateTime(String lastClientReceiveDateTime) {
        this.lastClientReceiveDateTime = lastClientReceiveDateTime;
    }

    /**
     * For example, a maxTPS of 42 gives "42/tps".
     */
    public String getMaxTPSAsString() {
        return this.maxTPS + "/tps";
    }

    /**
     * Returns a boxed Long to pair with setMaxTPS(Long); the constructor passes a restored value
     * straight through. After that restore, maxTPS only rises, through calculateTPS.
     */
    protected Long getMaxTPS() {
        return maxTPS;
    }

    protected void setMaxTPS(Long maxTPS) {
        this.maxTPS = maxTPS;
    }
}
