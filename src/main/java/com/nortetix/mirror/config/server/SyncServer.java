/*
 * Keeps the web app's single server: the configuration list, each configuration's schedule in
 * milliseconds with its timer, one single-thread executor per configuration that queues its syncs,
 * and the verified registration. Timers call runScheduledSync, which submits through triggerSync
 * and waits for the result. Each sync checks the licence limit, runs SyncEngine.sync and then
 * persists the settings. persistSettings writes configurations, schedules and registration as
 * three objects in that order, and readPersistentSettings reads them back in the same order, so
 * the two must change together.
 */
package com.nortetix.mirror.config.server;

import com.nortetix.caldav.CalDAVRegistration;
import com.nortetix.io.IOUtils;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.LicenseVerifier;
import com.nortetix.mirror.model.DatabaseProperties;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.sync.ConflictResolver;
import com.nortetix.sync.DefaultConflictResolver;
import com.nortetix.sync.InitialSyncMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the sync configurations of the web app with their schedules and registration, keeps them
 * in {@code <dataDir>/settings.ser}, and runs their syncs, one at a time per configuration.
 */
public class SyncServer {
    private static final Logger log = Logger.getLogger(SyncServer.class.getName());
    private static final String SETTINGS_FILE = "settings.ser";

    private static SyncServer instance;

    private final String context;
    private final File dataDir;
    private final List<MirrorConfig> configurations = new CopyOnWriteArrayList<MirrorConfig>();
    /**
     * Milliseconds between scheduled syncs per configuration id; -1 marks a configuration with no
     * schedule.
     */
    private final Map<UUID, Integer> schedules = new ConcurrentHashMap<UUID, Integer>();
    /**
     * The live timer per scheduled id; startTimer cancels the old one before adding a new one.
     */
    private final Map<UUID, ScheduledFuture<?>> timers = new ConcurrentHashMap<UUID, ScheduledFuture<?>>();
    /**
     * One single-thread executor per configuration id, created on the first sync, so syncs of the
     * same configuration run in submission order.
     */
    private final Map<UUID, ExecutorService> executors = new ConcurrentHashMap<UUID, ExecutorService>();
    /**
     * Four daemon threads run the timers, and each timer holds its thread for a whole sync, so
     * when more than four syncs are due at once the extra ones wait for a free thread.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            return daemon(r, "sync-scheduler");
        }
    });
    /**
     * volatile so that checkLicense sees a new registration from any thread; null means the web
     * app's own licence applies.
     */
    private volatile String[] registration; // licence key and registered name, once verified

    private SyncServer(String context, File dataDir) {
        this.context = context;
        this.dataDir = dataDir;
    }

    /** Makes the server of this web app, replacing (and stopping) any earlier one. */
    public static synchronized SyncServer createInstance(String context, File dataDir) {
        // The earlier server's shutdown clears instance itself; this thread already holds the
        // class lock, so the nested synchronized block in shutdown does not block.
        if (instance != null) {
            instance.shutdown();
        }
        instance = new SyncServer(context, dataDir);
        return instance;
    }

    /** The server, or null before createInstance. */
    public static synchronized SyncServer getInstance() {
        return instance;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** The live list of configurations. */
    public List<MirrorConfig> getConfigurations() {
        return configurations;
    }

    /** The licence: a registration the verifier accepts, else the demo of the web app. Returns the limit. */
    private int checkLicense() throws InvalidLicenseException {
        // Reads the volatile field once so that both array elements come from the same
        // registration.
        String[] reg = registration;
        if (reg != null) {
            return LicenseVerifier.verify(reg[0], reg[1]);
        }
        return CalDAVRegistration.sharedInstance(context).checkLicense();
    }

    /** Registers the sync server if the verifier accepts the key. */
    public void setRegistration(String licenseKey, String registeredTo) throws InvalidLicenseException, SQLException {
        // verify throws on a rejected key before anything is stored, so a bad key leaves the old
        // registration in place.
        LicenseVerifier.verify(licenseKey, registeredTo);
        registration = new String[] {licenseKey, registeredTo};
        persistSettings();
    }

    /**
     * Adds a configuration, without a schedule, within the licence's limit. With replace, a
     * configuration of the same id takes the place of the one there.
     */
    public void addConfiguration(MirrorConfig config, boolean replace) throws InvalidLicenseException, IOException {
        // The limit is fetched before the lock, and a licence failure stops the call before any
        // change is made.
        int limit = checkLicense();
        // The lock makes the lookup and the set or add a single step for callers of this method
        // and removeConfiguration.
        synchronized (configurations) {
            int index = indexOf(config.getId());
            if (index >= 0) {
                if (!replace) {
                    throw new IllegalArgumentException("Configuration " + config.getId() + " is already added");
                }
                // A replacement keeps the existing schedule and is not checked against the limit.
                configurations.set(index, config);
            } else {
                // For example, with a limit of 2 and two configurations already present, a third
                // new id is refused.
                if (configurations.size() >= limit) {
                    throw new InvalidLicenseException("Your licence allows " + limit + " sync configurations. Please upgrade your license or remove a configuration.", null);
                }
                configurations.add(config);
                // New configurations start unscheduled.
                schedules.put(config.getId(), -1);
            }
        }
        persistSettings();
    }

    private int indexOf(UUID id) {
        for (int i = 0; i < configurations.size(); i++) {
            if (configurations.get(i).getId().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    private MirrorConfig find(UUID id) {
        int index = indexOf(id);
        return index < 0 ? null : configurations.get(index);
    }

    /** Removes a configuration and its schedule; with removeData also its sync data. */
    public void removeConfiguration(UUID id, boolean removeData) {
        synchronized (configurations) {
            int index = indexOf(id);
            if (index >= 0) {
                configurations.remove(index);
            }
        }
        // The timer is cancelled and the schedule dropped even if the id was not in the list.
        cancelTimer(id);
        schedules.remove(id);
        ExecutorService executor = executors.remove(id);
        if (executor != null) {
            // shutdown lets a sync already queued or running for this configuration finish.
            executor.shutdown();
        }
        // A failure to delete the data is only logged; the configuration stays removed.
        if (removeData) {
            try {
                removeSyncData(id.toString());
            } catch (IOException e) {
                log.log(Level.WARNING, "Could not remove the sync data of " + id, e);
            }
        }
        persistSettings();
    }

    /** Deletes the sync state of a configuration, so its next sync is an initial one. */
    public void removeSyncData(String id) throws IOException {
        // UUID.fromString rejects an id that is not a UUID with IllegalArgumentException, so only
        // a folder named by a UUID under dataDir is deleted.
        File folder = new File(dataDir, UUID.fromString(id).toString());
        if (!IOUtils.deleteRecursive(folder)) {
            throw new IOException("Could not remove the sync data " + folder);
        }
    }

    /** Milliseconds between automatic syncs for every configuration, -1 for none. */
    public Map<UUID, Integer> getSchedules() {
        // Built from the configuration list, so ids scheduled without a configuration are left
        // out, and a configuration with no entry shows -1.
        Map<UUID, Integer> result = new HashMap<UUID, Integer>();
        for (MirrorConfig config : configurations) {
            Integer ms = schedules.get(config.getId());
            result.put(config.getId(), ms == null ? -1 : ms);
        }
        return result;
    }

    /** Syncs the configuration every intervalMillis (at least every second) from now on. */
    public void scheduleConfiguration(UUID id, int intervalMillis) {
        // Negative intervals are stored as 0, and the timer never runs more often than every 1000
        // ms; so 300 is stored as 300 but runs every second.
        int ms = Math.max(0, intervalMillis);
        // The id is not checked against the configurations; runScheduledSync returns at once for
        // an unknown id.
        schedules.put(id, ms);
        startTimer(id, ms);
        persistSettings();
    }

    public void removeScheduleSync(UUID id) {
        cancelTimer(id);
        // Only an existing configuration gets -1 back, so a removed id is not added to schedules
        // again.
        if (find(id) != null) {
            schedules.put(id, -1);
        }
        persistSettings();
    }

    private void startTimer(final UUID id, int ms) {
        cancelTimer(id);
        // Fixed delay: the first sync comes one period after scheduling, and each later one a
        // period after the previous one ended. Because runScheduledSync waits for its sync, runs
        // of one timer never overlap.
        long period = Math.max(ms, 1000);
        timers.put(id, scheduler.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                runScheduledSync(id);
            }
        }, period, period, TimeUnit.MILLISECONDS));
    }

    private void cancelTimer(UUID id) {
        ScheduledFuture<?> timer = timers.remove(id);
        if (timer != null) {
            // cancel(false) lets a sync that is already running finish.
            timer.cancel(false);
        }
    }

    private void runScheduledSync(UUID id) {
        MirrorConfig config = find(id);
        if (config == null) {
            return;
        }
        try {
            // Scheduled syncs always use the configuration's first spoke database, the default
            // resolver and the merge-records initial mode.
            DatabaseProperties spokeProperties = config.getSpokesDatabasePropertiesFirst();
            MirrorSyncDatabase spoke = spokeProperties.getType().createDatabase(spokeProperties);
            // get() waits for the queued sync, which may itself wait behind other syncs of the
            // same configuration.
            SyncResult result = triggerSync(config, false, null, -1, spoke, new DefaultConflictResolver(), null,
                    InitialSyncMode.mergeRecords, null, false, null, new UserInfo()).get();
            log.info("Scheduled sync of " + config.getNickname() + ": " + (result.getMessage() == null ? "Sync Complete" : result.getMessage()));
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which shutdownNow sets to stop the timer thread.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.log(Level.WARNING, "Scheduled sync of " + config.getNickname() + " failed", e);
        }
    }

    /**
     * Queues a sync of the configuration with the given spoke database; syncs of one
     * configuration run one after another. The arguments not named are not used.
     */
    public Future<SyncResult> triggerSync(final MirrorConfig config, boolean unused1, Object unused2, int unused3,
                                          final MirrorSyncDatabase spoke, final ConflictResolver resolver, Object unused4,
                                          final InitialSyncMode initialSyncMode, Object unused5, boolean unused6, Object unused7,
                                          final UserInfo userInfo) {
        // computeIfAbsent on the concurrent map creates the executor only once per id, even when
        // two syncs are triggered at the same moment.
        ExecutorService executor = executors.computeIfAbsent(config.getId(), new Function<UUID, ExecutorService>() {
            public ExecutorService apply(final UUID id) {
                return Executors.newSingleThreadExecutor(new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        return daemon(r, "sync-" + id);
                    }
                });
            }
        });
        return executor.submit(new Callable<SyncResult>() {
            public SyncResult call() {
                try {
                    // The licence is checked when the sync runs, not when it is queued; while the
                    // list is longer than the limit, every sync fails until enough configurations
                    // are removed.
                    int limit = checkLicense();
                    if (configurations.size() > limit) {
                        throw new InvalidLicenseException("Your licence allows " + limit + " sync configurations; please remove " + (configurations.size() - limit) + ".", null);
                    }
                    return SyncEngine.sync(dataDir, config, spoke, resolver, initialSyncMode, userInfo);
                } catch (Exception e) {
                    log.log(Level.WARNING, "Sync of " + config.getNickname() + " failed", e);
                    return new SyncResult("Sync failed: " + e.getMessage(), null, Collections.singletonList(e));
                } finally {
                    // Settings are saved after every sync, whether it succeeded or not.
                    persistSettings();
                }
            }
        });
    }

    /** Writes configurations, schedules and registration to the data directory. */
    public synchronized void persistSettings() {
        // Synchronized so that saves from sync threads and request threads do not write the shared
        // temporary file at the same time.
        File file = new File(dataDir, SETTINGS_FILE);
        try {
            // Copies of the list and map are written; the order of configurations, schedules,
            // registration must match readPersistentSettings.
            SyncEngine.save(file, new ArrayList<MirrorConfig>(configurations), new HashMap<UUID, Integer>(schedules), registration);
        } catch (IOException e) {
            // A failed save is logged, not thrown, so callers go on with their in-memory changes
            // unsaved.
            log.log(Level.SEVERE, "Could not save the sync settings to " + file, e);
        }
    }

    /** Reads what persistSettings wrote, if anything, and restarts the schedules. */
    @SuppressWarnings("unchecked")
    public synchronized void readPersistentSettings() throws IOException {
        File file = new File(dataDir, SETTINGS_FILE);
        if (!file.exists()) {
            return;
        }
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            // All three objects are read before any field changes, so a file that fails to read
            // leaves the current settings as they were.
            List<MirrorConfig> savedConfigs = (List<MirrorConfig>) in.readObject();
            Map<UUID, Integer> savedSchedules = (Map<UUID, Integer>) in.readObject();
            String[] savedRegistration = (String[]) in.readObject();
            configurations.clear();
            configurations.addAll(savedConfigs);
            // Every running timer is cancelled, including timers for ids no longer in the file.
            for (UUID id : new ArrayList<UUID>(timers.keySet())) {
                cancelTimer(id);
            }
            schedules.clear();
            for (MirrorConfig config : savedConfigs) {
                Integer ms = savedSchedules.get(config.getId());
                // Ids without a saved schedule become -1, and only a value of 0 or more starts a
                // timer.
                schedules.put(config.getId(), ms == null ? -1 : ms);
                if (ms != null && ms >= 0) {
                    startTimer(config.getId(), ms);
                }
            }
            registration = savedRegistration;
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Could not read the sync settings in " + file, e);
        } finally {
            in.close();
        }
    }

    /** Stops the schedules and the syncs. */
    public void shutdown() {
        // shutdownNow drops waiting timers and interrupts running ones; configurations and
        // schedules stay in memory.
        scheduler.shutdownNow();
        // Running syncs are interrupted and queued ones are dropped.
        for (ExecutorService executor : executors.values()) {
            executor.shutdownNow();
        }
        executors.clear();
        timers.clear();
        synchronized (SyncServer.class) {
            // Clears the singleton only if it is still this server, so shutting down a replaced
            // server leaves the new one in place.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
