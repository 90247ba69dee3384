/*
 * Admin web application that sets up the sync server, loads the admin login, and runs a background
 * auto-sync loop. init builds the Config, mounts the pages, loads the admin credentials, attaches
 * an in-memory log handler, sets the global properties, and starts the SyncServer with any stored
 * license. Scheduling and results are kept in two groups of fields. autoSyncLock guards the
 * schedule (autoSync, syncFrequency, nextSync, isSyncRunning), and lastSyncLock guards the outcome
 * (message, success flag, warnings, operations). checkAutoSync copies the account-list settings
 * into the schedule and starts the sync thread the first time it is called. syncNow asks that
 * thread to run at once and waits for it to finish, and onDestroy interrupts it.
 */
package com.nortetix.fmcaldav.admin;

import com.nortetix.Platform;
import com.nortetix.caldav.CalDAVRegistration;
import com.nortetix.core.AppSettings;
import com.nortetix.fmcaldav.AccountsList;
import com.nortetix.fmcaldav.Config;
import com.nortetix.infrastructure.StringLogHandler;
import com.nortetix.io.IOUtils;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.mirror.config.server.ConfigServerServlet;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.sync.DidNotWriteRecordException;
import com.nortetix.sync.OperationsBatch;
import com.nortetix.windows.NoSuchRegistryEntryException;
import com.nortetix.windows.WindowsRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.wicket.Page;
import org.apache.wicket.authroles.authentication.AuthenticatedWebApplication;
import org.apache.wicket.authroles.authentication.AuthenticatedWebSession;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.util.time.Duration;

import java.util.Base64;

public class Application extends AuthenticatedWebApplication {

	private static final Logger log = Logger.getLogger(Application.class.getName());

	/**
	 * Set only by loadAdminCredentials, from servlet config or from the .zulu_properties fallback
	 * file.
	 */
	String username;
	/**
	 * When derived from a plain password this is Base64 of an MD5 digest. Values from config or
	 * the properties file are stored exactly as read.
	 */
	String passwordHash; // optionally a BASE64-encoded hash of the password
	private static final String ZULU_REGISTRY_LOCATION = "HKLM\\SOFTWARE\\360Works\\zulu";

	/**
	 * Attached to the root logger in init, so it receives INFO and higher records from every
	 * logger that passes records up to the root.
	 */
	private StringLogHandler logHandler;

    @Override
    protected void init() {
        super.init();

        log.info("Initializing Wicket framework for Zulu");
        // first off, attempt to init config
        try {
			// Built before anything else. A missing JDBC driver surfaces as ClassNotFoundException
			// and is rethrown unchecked, which aborts application startup.
			config = new Config(getServletContext());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("could not load JDBC driver: "+e.toString(), e);
		}

        mountPage("login", LoginPage.class);
        mountPage("account", SyncAdminPage.class);
       	mountPage("account/edit", SyncAccountEditPage.class);
       	mountPage("account/auth", CreateSyncConfigurationPage.class);

        // Runs after the pages are mounted. It also sets the systemTimeZone system property, not
        // only the admin login.
        loadAdminCredentials();

        logHandler = new StringLogHandler(1000);
        logHandler.setLevel(Level.INFO);
        // Lowers that logger to WARNING so its request chatter stays out of the root handler's
        // buffer.
        Logger.getLogger("com.amazonaws.request").setLevel(Level.WARNING);
        LogManager.getLogManager().getLogger("").addHandler(logHandler);

        // an expired page sends the user back to the home page
        getApplicationSettings().setPageExpiredErrorPage(getHomePage());

        // extend the request timeout to two hours
        getRequestCycleSettings().setTimeout(Duration.hours(2));

        // init the global properties
        String context = this.getServletContext().getContextPath().substring(1);
        // Each property is read from servlet config under the given key, falling back to the
        // default string ("10000" and "false") when the key is absent.
        AppSettings settings = AppSettings.init();
        settings.setProperty("internalDatabaseCache", ServletUtil.configValueForKey(getServletContext(),
        																   "internalDatabaseCache",
        																   "10000"));
        settings.setProperty("enforceStrictWrites",   ServletUtil.configValueForKey(getServletContext(),
        																   "zulu.enforceStrictWrites",
        																   "false"));

        System.setProperty("hsqlPkSize", "200");

        // An IOException from starting the SyncServer and a missing class are both fatal. License
        // errors (InvalidLicenseException, SQLException) are only logged, so startup continues
        // without registration.
        try {
			// init/register the SyncServer
			SyncServer.createInstance(context, ConfigServerServlet.locateDataDir(context));
			SyncServer.getInstance().readPersistentSettings();
			// set registration for SyncServer
			if ((CalDAVRegistration.sharedInstance(context).getLicense().getRegisteredTo() != null) && (CalDAVRegistration.sharedInstance(context).getLicense().getEncryptedKey() != null))
			{
				// The registration is copied into the SyncServer only when both the encrypted key
				// and registeredTo are non-null. Otherwise it is left unset.
				String key = CalDAVRegistration.sharedInstance(context).getLicense().getEncryptedKey();
				String registeredTo = CalDAVRegistration.sharedInstance(context).getLicense().getRegisteredTo();
				SyncServer.getInstance().setRegistration(key, registeredTo);
			}
			// Loads the class only to verify it is on the classpath. If it is absent, init fails
			// with a RuntimeException.
			Class.forName("com.nortetix.google.GoogleEventNode");
		}	
		catch (ClassNotFoundException e) {
			log.log(Level.SEVERE, "Could not find class GoogleEventNode. Please contact Northwind Software support.", e);
			throw new RuntimeException("Could not find class GoogleEventNode.", e);
		}
		catch (IOException ioe) {
			log.log(Level.SEVERE, "Could not start Sync Server.", ioe);
			throw new RuntimeException("Could not start Sync Server.", ioe);
		}
		catch (InvalidLicenseException e) {
			log.log(Level.WARNING, "Couldn't set registration in SyncServer. Will need to be set manually.", e);
		} catch (SQLException e) {
			log.log(Level.WARNING, "Couldn't set registration in SyncServer. Will need to be set manually.", e);
		}
    }


	public StringLogHandler getLogHandler() {
		return logHandler;
	}
	
    protected void onDestroy() {
    	// Interrupting the thread makes its current or next wait throw InterruptedException, which
    	// ends the run loop.
    	if(autoSyncThread!=null)
    		autoSyncThread.interrupt();
    }

    /**
     * Credential order: a configured hash wins, then a configured plain password is hashed. If no
     * username is configured, both fields are replaced from the data-directory properties file. A
     * read failure is only logged, so the fields can stay null.
     */
    public void loadAdminCredentials() {
        // try to read the properties for zulu
        // note that the settings/password property could be the MD5 hashed password.
        username = ServletUtil.configValueForKey(getServletContext(), "zulu.adminUsername");
        passwordHash = ServletUtil.configValueForKey(getServletContext(), "zulu.adminPasswordHash");
        if (passwordHash==null || passwordHash.length()==0) {
            String password = ServletUtil.configValueForKey(getServletContext(), "zulu.adminPassword");
            // A null or empty plain password leaves passwordHash as it was, null or empty.
            if (password!=null && password.length()>0)  try {
                // store only a hashed version of the password
                MessageDigest digest = MessageDigest.getInstance("MD5");
                // Uses UTF-8 explicitly so the same password gives the same digest on every
                // platform.
                digest.update(password.getBytes("utf-8")); // use a consistent encoding regardless of platform
                byte[] hash = digest.digest();
                // A 16-byte MD5 digest encodes to a 24-character Base64 string ending in "==".
                passwordHash = Base64.getEncoder().encodeToString(hash);
            }
            catch (NoSuchAlgorithmException e) { throw new RuntimeException(e); }
            catch (UnsupportedEncodingException e) { throw new RuntimeException(e); }
        }
        // This fallback overwrites passwordHash even if one was already derived from servlet
        // config above.
        if (username==null || username.length()==0) {
        	// fall back to reading username and password from the .zulu_properties file in the data directory
        	try {
        		File propertiesFile = new File(locateDataDir(), ".zulu_properties");
        		Properties props = new Properties();
        		// locateDataDir may throw IOException or IllegalStateException before the file is
        		// opened. Only the IOException is caught below.
        		InputStream in = new FileInputStream(propertiesFile);
        		try {
        			props.load(in);
        		} finally {
        			// Closed in finally so the stream is released even when load throws.
        			in.close();
        		}
        		username = props.getProperty("adminusername");
        		passwordHash = props.getProperty("adminpassword");
			} catch (IOException e) {
				log.log(Level.SEVERE, "Could not read username and password properties file from the 360 directory", e);
			}
        }
        log.info("Admin username is "+username);
        
        String tzid = ServletUtil.configValueForKey(getServletContext(), "zulu.timezone");
        if (tzid == null || tzid.length() == 0) {
        	// Without a configured zone, systemTimeZone copies the JVM's user.timezone property.
        	System.setProperty("systemTimeZone", System.getProperty("user.timezone"));
        	log.log(Level.INFO, "Zulu 2 is using the default system time zone.");
        } 
        else {
	        TimeZone appTimeZone = TimeZone.getTimeZone(tzid);
	        // TimeZone.getTimeZone returns GMT for an ID it cannot parse, so a misspelled ID such
	        // as "Europe/Nowhere" comes back equal to GMT. Only the explicit "GMT" and "UTC" IDs
	        // are expected to do that.
	        if (!tzid.equals("GMT") && !tzid.equals("UTC") && appTimeZone.equals(TimeZone.getTimeZone("GMT"))) {
	        	log.log(Level.SEVERE, "zulu.timezone parameter of '" + tzid + "' was parsed as GMT");
	        }	        
        	// The raw tzid string is stored even when it was parsed as GMT. The check above only
        	// logs.
        	System.setProperty("systemTimeZone", tzid);
        	log.log(Level.INFO, "Zulu 2 is using a custom time zone: " + tzid);
        } 
    }


    // Returns the data directory, creating it if it does not exist.
    // The base directory comes from the 360directory system property if set;
    // otherwise Mac will be /Library/360Works and
    // Windows will be read from the registry, defaulting to C:\\Program Files\\360Works
    public static File locateDataDir() throws IOException
    {
    	// The 360directory system property, when set, overrides all platform detection.
    	String dir360 = System.getProperty("360directory");
    	log.info("360directory system property is "+dir360);
    	// check for the platform
    	if(dir360 == null) {
	    	if (Platform.current == Platform.mac)
	    		dir360 = "/Library/360Works";
	    	else if (Platform.current == Platform.windows){
	    		try {
	    			// On Windows the base directory comes from the InstallLocation value of the
	    			// registry key. If the entry is missing, the hard-coded Program Files path is
	    			// used.
	    			dir360 = WindowsRegistry.readRegistry(ZULU_REGISTRY_LOCATION, "InstallLocation");
	    		} catch (NoSuchRegistryEntryException e) {
	    			// print a warning and fall through to the default location
	    			log.log(Level.WARNING, "did not find the install location in the registry", e);
	    			dir360 = "C:\\Program Files\\360Works";
	    		}
	    	}
	    	else {
	    		// Platforms other than Mac and Windows are rejected unless 360directory is set.
	    		throw new IllegalStateException("Zulu is not configured to run on this platform: "+Platform.current);
	    	}
    	}
    	
    	String dataDirName = "ZuluSync";
    	
    	File dataDir = new File(dir360, dataDirName);
    	// Test whether we can use the standard data directory.
    	// If not, fall back to the user's home directory
		try {
			// A FileNotFoundException here switches to a ZuluSync folder under user.home. If that
			// also fails, the exception propagates to the caller.
			IOUtils.ensureDirectoryIsReady(dataDir);
		}
		catch (FileNotFoundException e) {
			log.log(Level.WARNING, "Could not use normal dataDir " + dataDir, e);
			dataDir = new File(System.getProperty("user.home"), dataDirName);
			log.log(Level.WARNING, "Will use alternate dataDir: " + dataDir);
			IOUtils.ensureDirectoryIsReady(dataDir);
		}
		
		// report whether .zulu_properties exists
		File zuluProperties = new File(dataDir, ".zulu_properties");
		// Only logs whether the file exists. Nothing is created in either branch.
		if(zuluProperties.exists())
			log.info("Found existing writeable SyncData folder at " + dataDir);
		else 
			log.info("Could not find existing .zulu_properties file. returning the empty file");
		
		return dataDir;
    }
   
    
    
    public Class<? extends Page> getHomePage()
    {
        // Also used in init as the page shown after a page expires.
        return SyncAdminPage.class;
    }

    protected Class<? extends AuthenticatedWebSession> getWebSessionClass()
    {
        // Wicket creates sessions of this type, and it decides whether a request is signed in.
        return ZuluAdminSession.class;
    }

    protected Class<? extends WebPage> getSignInPageClass()
    {
        // Wicket sends unauthenticated requests for protected pages to this page.
        return LoginPage.class;
    }

    /**
     * Guards autoSync, syncFrequency, nextSync and isSyncRunning, and is the monitor the sync
     * thread waits on.
     */
    private final Object autoSyncLock = new Object();
    private boolean autoSync = false;
    private int syncFrequency = 0; // in milliseconds
    /**
     * Absolute time in epoch milliseconds of the next run. Long.MAX_VALUE means no run is
     * scheduled.
     */
    private long nextSync = Long.MAX_VALUE;
    private boolean isSyncRunning = false;
    private Thread autoSyncThread;

    /**
     * Guards lastSyncMessage, lastSyncSuccess, lastSyncWarnings and operations, so readers see one
     * run's results together.
     */
    private final Object lastSyncLock = new Object();
    private String lastSyncMessage = "Sync has not run yet";
    private boolean lastSyncSuccess = false;
    private List<String> lastSyncWarnings = new LinkedList<String>();
    private OperationsBatch operations;
    
    
    
	private Config config;

    /**
     * Only works once checkAutoSync has started the sync thread. Otherwise nothing runs and this
     * returns after the 5-second wait.
     */
    public void syncNow() {
        // do a sync right now, on demand; return after the most recent sync completes
        // or there's an error.
        try {
            synchronized (autoSyncLock) {
                // Zero makes the thread's remaining-time calculation negative, so it leaves its
                // wait loop on the next wake-up.
                nextSync = 0; // schedule right now.
                autoSyncLock.notifyAll();
                // Waiting releases autoSyncLock so the thread can take it and set isSyncRunning.
                // If the run has not started within 5 seconds, the loop below sees false and
                // returns early.
                autoSyncLock.wait(5000); // give the sync thread a chance to start
                while (isSyncRunning) autoSyncLock.wait(); // wait until it's done
            }
        }
        catch (InterruptedException e) {
            // An interrupted wait is recorded as a failed sync, so the UI shows it through
            // getLastSyncMessage.
            synchronized (lastSyncLock) {
                lastSyncSuccess = false;
                lastSyncMessage = "Sync thread was interrupted while waiting for it to complete";
                log.log(Level.WARNING, lastSyncMessage, e);
            }
        }
    }

    public String getLastSyncMessage() { synchronized (lastSyncLock) { return lastSyncMessage; } }

    /**
     * Returns a copy, so callers can iterate while the sync thread clears and refills the
     * original.
     */
    public List<String> getLastSyncWarnings() { synchronized (lastSyncLock) { return new LinkedList<String>(lastSyncWarnings); } }

    public boolean isLastSyncSuccess() { synchronized (lastSyncLock) { return lastSyncSuccess; } }

    /**
     * Null after a failed run or before any run.
     */
    public OperationsBatch getLastSyncOperations() { synchronized (lastSyncLock) { return operations; } }

    /** low-overhead, check to see if auto-sync needs to be launched */
    public synchronized void checkAutoSync() {
    	// The context name is "/" plus the name of the servlet temp directory. For a temp dir
    	// named "sync" it is "/sync".
    	final String contextName = "/"+((File)getServletContext().getAttribute("javax.servlet.context.tempdir")).getName(); 
    	
        // Reloaded on every call so changes to the auto-sync settings take effect without a
        // restart.
        final AccountsList tempAccountsList = AccountsList.load(contextName);
        
        synchronized (autoSyncLock) {
            if (this.autoSync!=tempAccountsList.isAutoSync() || this.syncFrequency!=tempAccountsList.getSyncFrequency()) {
                this.autoSync = tempAccountsList.isAutoSync();
                this.syncFrequency = tempAccountsList.getSyncFrequency();
                // The schedule is reset only when a setting changed. For example, a frequency of
                // 600000 schedules the next run ten minutes from now.
                if (this.autoSync) this.nextSync = System.currentTimeMillis()+this.syncFrequency;
                autoSyncLock.notifyAll(); // must wake the sync thread to recalculate timing
            }
        }
        if (autoSyncThread==null) {
            autoSyncThread = new Thread("Application sync thread") {
                public void run() {
                    try {
                        while (true) try {
                            synchronized (autoSyncLock) {
                                long timeTilNextSync;
                                // The remaining time is recomputed after every wake-up. A
                                // notifyAll from checkAutoSync or syncNow therefore re-evaluates
                                // the schedule, and spurious wake-ups just wait again.
                                while ((timeTilNextSync = (nextSync-System.currentTimeMillis()))>0) {
                                	autoSyncLock.wait(timeTilNextSync + 10); // pad the wait slightly past the scheduled time
                                }
                                // Set while still holding the lock, so syncNow cannot observe the
                                // gap between leaving the wait and starting the run.
                                isSyncRunning = true;
                            }
                            try {
                                log.info("--> "+new Date().toString()+": Sync thread executing...");
                                
                				AccountsList.load(contextName);
                                try {
                                    // A failed license check throws, and the catch below reports
                                    // the run as failed.
                                    CalDAVRegistration.sharedInstance(contextName).checkLicense();
                                    List<OperationsBatch> batch = null;
                                    String msg = new Date().toString()+": Sync completed successfully";
                                    synchronized (lastSyncLock) {
                                        // Warnings are cleared and refilled in the same lock block
                                        // as operations, so readers never see warnings from one
                                        // run paired with another run's batch.
                                        lastSyncWarnings.clear();
                                        operations = OperationsBatch.aggregate(batch);
                                        for (DidNotWriteRecordException warning : operations.getWarnings())
                                            lastSyncWarnings.add(warning.getMessage());
                                        lastSyncSuccess = true;
                                        log.info("<-- "+msg);
                                        lastSyncMessage = msg;
                                    }
                                }
                                catch (Throwable t) {
                                    String msg = new Date().toString()+": Sync failed: "+t.toString();
                                    log.log(Level.WARNING, msg, t);
                                    synchronized (lastSyncLock) {
                                        lastSyncSuccess = false;
                                        lastSyncMessage = msg;
                                        operations = null;
                                    }
                                }
                            }
                            finally {
                                synchronized (autoSyncLock) {
                                    isSyncRunning = false;
                                    // The next run is timed from when this run finished, not from
                                    // when it started. With a frequency of 600000 it comes ten
                                    // minutes after completion.
                                    if (autoSync) nextSync = System.currentTimeMillis()+syncFrequency; else nextSync = Long.MAX_VALUE;
                                    // Wakes syncNow callers blocked while isSyncRunning is true.
                                    autoSyncLock.notifyAll(); // must wake any threads waiting for sync to complete
                                }
                            }
                        }
                        catch (final InterruptedException e) {
                            log.log(Level.INFO, "Sync thread was interrupted; exiting");
                            return; // we're getting shut down.
                        }
                    }
                    catch (Throwable t) {
                        log.log(Level.SEVERE, "An unexpected error occurred while syncing; this is a fatal error and will cause the sync thread to exit: "+t.toString(), t);
                    }
                }
            };
            // Daemon, so this thread does not keep the JVM alive at shutdown.
            autoSyncThread.setDaemon(true);
            autoSyncThread.start();
        }
    }


	public Config getConfig() {
		return config;
	}
	
	

}
