/*
 * Keeps thread-safe tallies of a server's initialize, reply and receive outcomes, restoring them
 * from a stored JSON record when built and writing them back as JSON. The constructor seeds the
 * counters from PprRegistration.getDBStatistics, then starts one single-thread scheduler running
 * calculateTPS every 2 s and another running saveCountersToDB every 2 min. The reply and receive
 * inc methods, called from other threads, bump a total, a per-window count and a last-activity
 * time. calculateTPS drains the window counts into "n/tps" rate strings. shutdownCounters stops
 * both schedulers, then does one last calculation and save on the caller's thread.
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
 * PPR server Counters object class
 */
public class PPRServerCounters extends PPRCounters {
    /**
     * A 2000 ms period; calculateTPS divides by whole elapsed seconds, so a normal window counts
     * as 2 s.
     */
    private static final int AUTO_CALCULATE_INTERVAL = 2000; // Measure TPS each n ms
    /**
     * 120000 ms, two minutes between JSON saves; the first save comes 1000 ms after construction.
     */
    private static final int AUTO_SAVE_TODB = 120000; //Save counters to DB for each n ms

    //transient values are ignored by GSON
    private transient int serverID;
    /**
     * With serverID, the key given to PprRegistration for reading and writing the stored
     * statistics. These are int here, where the client counters use long.
     */
    private transient int serverType;
    private transient ScheduledExecutorService autoCalculateTimer;
    private transient ScheduledExecutorService autoSaveToDB;
    /**
     * Writes only non-transient instance fields: the counters, rate strings, last-activity strings
     * and maxTPS.
     */
    private final transient Gson gson = new Gson();

    /**
     * initialDateTime and dateformat are set before this body runs even though they are declared
     * below, so both exist when the timers first fire.
     */
    public PPRServerCounters(int sID, int sType) {
        this.serverID = sID;
        this.serverType = sType;

        if (autoCalculateTimer == null) {
            String stat = PprRegistration.getDBStatistics(serverID, serverType);

            // Null or empty means nothing is stored, so every counter starts at zero.
            if (stat != null && !stat.equals("")) {
                // Gson creates stored without this constructor, so stored starts no timers. A
                // counter field absent from the JSON is null here and throws. maxTPS is not read
                // back, so it starts at 0 for each instance.
                PPRServerCounters stored = gson.fromJson(stat, PPRServerCounters.class);
                // The last reply and receive time strings are not copied back, so they stay empty
                // until the next reply or receive.
                this.setServerInitializeSuccess(stored.serverInitializeSuccess.get());
                this.setServerInitializeFailure(stored.serverInitializeFailure.get());
                this.setServerReplySuccess(stored.serverReplySuccess.get());
                this.setServerReplyFailure(stored.serverReplyFailure.get());
                // A restored window count is included in the first rate calculation after
                // start-up, raising that reading.
                this.setServerReplyLastXCount(stored.serverReplyLastXCount.get());
                this.setServerReplyTPS(stored.serverReplyTPS);
                this.setServerReceiveSuccess(stored.serverReceiveSuccess.get());
                this.setServerReceiveFailure(stored.serverReceiveFailure.get());
                this.setServerReceiveLastXCount(stored.serverReceiveLastXCount.get());
                this.setServerReceiveTPS(stored.serverReceiveTPS);
            }

            //Create thread for TPS calculation
            autoCalculateTimer = Executors.newSingleThreadScheduledExecutor();
            // The first run comes after 1000 ms, then one every 2000 ms. There is one thread, so
            // runs never overlap.
            autoCalculateTimer.scheduleAtFixedRate(this::calculateTPS, 1000, AUTO_CALCULATE_INTERVAL, TimeUnit.MILLISECONDS);
        }

        if (autoSaveToDB == null) {
            autoSaveToDB = Executors.newSingleThreadScheduledExecutor();
            autoSaveToDB.scheduleAtFixedRate(this::saveCountersToDB, 1000, AUTO_SAVE_TODB, TimeUnit.MILLISECONDS);
        }
    }

    /*
     *Calculate tps and close timer
     * Do last calculation of tps
     * Save the last statistics to the DB
     */
    public void shutdownCounters() {
        try {
            // shutdown() starts no further runs but lets a run in progress finish. A second call
            // meets a null timer; the exception is caught and logged, skipping the final
            // calculation and save.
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
            PPRLogger.getInstance().ERROR(ex, "ServerCounters");
        }
    }

    /*
     *Saves the statistics to DB
     */
    private void saveCountersToDB() {
        try {
            String jsonStatistics = gson.toJson(this);
            PprRegistration.updateStatistics(serverID, serverType, jsonStatistics);
        } catch (Exception ex) {
            // Swallowing the exception keeps the two-minute schedule going, since a task that
            // throws out of scheduleAtFixedRate gets no later runs.
            PPRLogger.getInstance().ERROR(ex, "ServerCounters");
        }
    }

    /*
     *Calculate TPS made in the last n seconds
     */
    private void calculateTPS() {
        Date currentDate = new Date();
        try {
            int sendCount = this.getServerReplyLastXCount();
            int receiveCount = this.getServerReceiveLastXCount();

            //Diff in seconds
            long timeDiff = (currentDate.getTime() - initialDateTime.getTime()) / 1000;
            // With 0 elapsed seconds nothing changes and the counts wait for the next window. This
            // happens when shutdownCounters runs within a second of a scheduled run.
            if (timeDiff != 0) {
                //TPS calculation
                long tps = receiveCount / timeDiff;

                //Save max TPS value
                if (tps > this.getMaxTPS()) {
                    this.setMaxTPS(tps);
                }

                // Reply failures count too, since both reply inc methods bump
                // serverReplyLastXCount.
                this.setServerReplyTPS(String.valueOf(sendCount / timeDiff) + "/tps");
                this.setServerReceiveTPS(String.valueOf(tps) + "/tps");

                // Cleared only after both rates are set, by taking off the counts read above. The
                // next window starts at currentDate with what was recorded since the read.
                initialDateTime = currentDate;
                this.addServerReplyLastXCount(-sendCount);
                this.addServerReceiveLastXCount(-receiveCount);
            }
        } catch (Exception ex) {
            // Catching here also keeps the 2 s schedule running after an error.
            PPRLogger.getInstance().ERROR(ex, "ServerCounters");
        }
    }

    /**
     * Gson writes each counter as a plain number under its field name, and the constructor reads
     * it back by that name. A stored record lacking a field leaves it null, and the restore
     * throws.
     */
    private AtomicInteger serverInitializeSuccess = new AtomicInteger(0);
    private AtomicInteger serverInitializeFailure = new AtomicInteger(0);

    private AtomicInteger serverReplySuccess = new AtomicInteger(0);
    private AtomicInteger serverReplyFailure = new AtomicInteger(0);
    /**
     * Replies plus reply failures counted since the current window began.
     */
    private AtomicInteger serverReplyLastXCount = new AtomicInteger(0);
    private String serverReplyTPS = "";

    private AtomicInteger serverReceiveSuccess = new AtomicInteger(0);
    private AtomicInteger serverReceiveFailure = new AtomicInteger(0);
    private AtomicInteger serverReceiveLastXCount = new AtomicInteger(0);
    private String serverReceiveTPS = "";

    /**
     * Transient, so every new instance starts its first window at construction.
     */
    private transient Date initialDateTime = new Date();
    private String lastServerReplyDateTime = "";
    private String lastServerReceiveDateTime = "";

    /**
     * S prints milliseconds unpadded, so 5 ms shows as .5. One per thread, as SimpleDateFormat is
     * not thread-safe.
     */
    private transient ThreadLocal<SimpleDateFormat> dateformat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S"));

    //Holds the max TPS value
    private long maxTPS = 0;

    /**
     * Getters and setters for statistics
     */

    public String getServerReplyTPS() {
        return serverReplyTPS;
    }

    protected void setServerReplyTPS(String serverReplyTPS) {
        this.serverReplyTPS = serverReplyTPS;
    }

    public String getServerReceiveTPS() {
        return serverReceiveTPS;
    }

    protected void setServerReceiveTPS(String serverReceiveTPS) {
        this.serverReceiveTPS = serverReceiveTPS;
    }

    public Integer getServerInitializeSuccess() {
        return serverInitializeSuccess.get();
    }

    protected void setServerInitializeSuccess(Integer val) {
        this.serverInitializeSuccess.set(val);
    }

    public void incServerInitializeSuccess() {
        this.serverInitializeSuccess.incrementAndGet();
    }

    protected void addServerInitializeSuccess(Integer val) {
        this.serverInitializeSuccess.addAndGet(val);
    }

    public Integer getServerInitializeFailure() {
        return serverInitializeFailure.get();
    }

    protected void setServerInitializeFailure(Integer val) {
        this.serverInitializeFailure.set(val);
    }

    public void incServerInitializeFailure() {
        this.serverInitializeFailure.incrementAndGet();
    }

    protected void addServerInitializeFailure(Integer val) {
        this.serverInitializeFailure.addAndGet(val);
    }

    public Integer getServerReplyFailure() {
        return serverReplyFailure.get();
    }

    protected void setServerReplyFailure(Integer val) {
        this.serverReplyFailure.set(val);
    }

    protected void addServerReplyFailure(Integer val) {
        this.serverReplyFailure.addAndGet(val);
    }

    /**
     * Failures feed the reply window too, so the reply rate counts attempts. The time string has
     * the form yyyy-MM-dd HH:mm:ss.S.
     */
    public void incServerReplyFailure() {
        this.serverReplyFailure.incrementAndGet();
        this.incServerReplyLastXCount();
        this.setLastServerReplyDateTime(dateformat.get().format(new Date()));
    }

    public Integer getServerReplySuccess() {
        return serverReplySuccess.get();
    }

    protected void setServerReplySuccess(Integer val) {
        this.serverReplySuccess.set(val);
    }

    public void incServerReplySuccess() {
        this.serverReplySuccess.incrementAndGet();
        this.incServerReplyLastXCount();
        this.setLastServerReplyDateTime(dateformat.get().format(new Date()));
    }

    protected void addServerReplySuccess(Integer val) {
        this.serverReplySuccess.addAndGet(val);
    }

    public Integer getServerReplyLastXCount() {
        return serverReplyLastXCount.get();
    }

    protected void setServerReplyLastXCount(Integer val) {
        this.serverReplyLastXCount.set(val);
    }

    /**
     * Public, so callers can add to the window without touching a total.
     */
    public void incServerReplyLastXCount() {
        this.serverReplyLastXCount.incrementAndGet();
    }

    protected void addServerReplyLastXCount(Integer val) {
        this.serverReplyLastXCount.addAndGet(val);
    }

    public Integer getServerReceiveSuccess() {
        return serverReceiveSuccess.get();
    }

    protected void setServerReceiveSuccess(Integer val) {
        this.serverReceiveSuccess.set(val);
    }

    protected void addServerReceiveSuccess(Integer val) {
        this.serverReceiveSuccess.addAndGet(val);
    }

    /**
     * Receives and receive failures both feed the receive window and the last-receive time, and so
     * both raise the receive rate that drives maxTPS.
     */
    public void incServerReceiveSuccess() {
        this.serverReceiveSuccess.incrementAndGet();
        this.incServerReceiveLastXCount();
        this.setLastServerReceiveDateTime(dateformat.get().format(new Date()));
    }

    public Integer getServerReceiveFailure() {
        return serverReceiveFailure.get();
    }

    protected void setServerReceiveFailure(Integer val) {
        this.serverReceiveFailure.set(val);
    }

    protected void addServerReceiveFailure(Integer val) {
        this.serverReceiveFailure.addAndGet(val);
    }

    public void incServerReceiveFailure() {
        this.serverReceiveFailure.incrementAndGet();
        this.incServerReceiveLastXCount();
        this.setLastServerReceiveDateTime(dateformat.get().format(new Date()));
    }

    public Integer getServerReceiveLastXCount() {
        return serverReceiveLastXCount.get();
    }

    protected void setServerReceiveLastXCount(Integer val) {
        this.serverReceiveLastXCount.set(val);
    }

    public void incServerReceiveLastXCount() {
        this.serverReceiveLastXCount.incrementAndGet();
    }

    protected void addServerReceiveLastXCount(Integer val) {
        this.serverReceiveLastXCount.addAndGet(val);
    }

    public String getLastServerReplyDateTime() {
        return lastServerReplyDateTime;
    }

    /**
     * Private, unlike the client's protected equivalents; only the two reply inc methods set it.
     */
    private void setLastServerReplyDateTime(String lastServerReplyDateTime) {
        this.lastServerReplyDateTime = lastServerReplyDateTime;
    }

    public String getLastServerReceiveDateTime() {
        return lastServerReceiveDateTime;
    }

    private void setLastServerReceiveDateTime(String lastServerReceiveDateTime) {
        this.lastServerReceiveDateTime = lastServerReceiveDateTime;
    }

    /**
     * Starts at 0 for each instance and only rises, through calculateTPS.
     */
    public long getMaxTPS() {
        return maxTPS;
    }

    /**
     * For example, a maxTPS of 9 gives "9/tps".
     */
    public String getMaxTPSAsSTring() {
        return this.maxTPS + "/tps";
    }

    private void setMaxTPS(long maxTPS) {
        this.maxTPS = maxTPS;
    }
}
