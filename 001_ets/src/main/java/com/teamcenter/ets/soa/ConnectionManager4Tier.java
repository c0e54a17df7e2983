/*
 * Pools Teamcenter SOA sessions for 4-tier HTTP mode, using a deque of ConnectionInfo slots with
 * one slot per allowed connection. connect() takes a slot from the front, waiting if none is free,
 * then opens or reuses its Connection and logs in with retries. disconnect() and logout() hand
 * slots back: live reusable ones go to the front so they are taken first, and logged-out ones go
 * to the back. setMaxConnections adds empty slots or logs out slots from the back, and a purge
 * semaphore records any shrink it could not apply yet, so the next freed connections are logged
 * out and dropped. shutDown() blocks new connects and logs out the idle sessions still queued.
 */
package com.teamcenter.ets.soa;

import com.teamcenter.services.strong.core.SessionService;
import com.teamcenter.services.strong.core._2006_03.Session;
import com.teamcenter.soa.client.Connection;
import com.teamcenter.soa.client.model.strong.User;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectionManager4Tier {
  // Response of the most recent login
  private Session.LoginResponse m_loginResponse = null;
  
  private final static boolean TEST = false;
  
  private static IProcessLogger m_zLogger = 
    LoggerFactoryUtil.getProcessLogger(LoggerFactoryUtil.getMainLoggerName());

  // Used for shutting down the service
  private final AtomicBoolean m_shutdownMode = new AtomicBoolean(false);
  
  // Queue of ConnectionInfo
  private final BlockingDeque<ConnectionInfo> m_connectionInfoQueue = new LinkedBlockingDeque<ConnectionInfo>();
  
  // Semaphore to provide a permission to logout a connection
  private final Semaphore m_purgeConnSemaphore = new Semaphore(0, false);
  
  // Map of active connections
  private final Map<Connection, ConnectionInfo> m_zConnInfoMap =
    new ConcurrentHashMap<Connection, ConnectionInfo>();
    
  // Number of maximum allowed connections
  private final AtomicInteger m_iMaxConnections = new AtomicInteger(0);
    
  // Connection statistics
  private final AtomicInteger m_createdConnections = new AtomicInteger(0);
  /**
   * Goes up when a returned slot is first marked idle, and down when that slot is handed out again
   * or logged out, so it counts live sessions waiting in the queue.
   */
  private final AtomicInteger m_idleConnections = new AtomicInteger(0);
  /**
   * Number of threads inside getConnectionInfo, including those still waiting for a free slot.
   */
  private final AtomicInteger m_blocked = new AtomicInteger(0);
  
  // Default retry count
  private int m_iRetryCount = 5;
  
  // number of seconds to wait between retries
  private long m_pace = 5;
  
  // Default maximum number of times a connection can be used before it is recycled
  private int m_iMaxConnectionUsedCount = 100;
  
  // Client discriminator
  private static String m_scDiscriminator;
  
  // Number of seconds to retry on SoaConnectExceptions
  private static int m_iSoaConnectExceptionRetryTime = 0;

  /**
   * Each numeric setting that is missing, empty or unparseable keeps its default and only logs a
   * warning. The discriminator and the connect-exception retry time are static, so the last
   * constructed manager sets them for all instances.
   */
  public ConnectionManager4Tier(Properties zProperties) throws Exception {
    ConnectionInformation.setProtocol("HTTP");

    ConnectionInformation.setConnectionUrl(zProperties.getProperty("Tc.URL"));
    m_zLogger.info("In 4tier mode. Url is " + ConnectionInformation.getConnectionUrl());

    int iMaxConnections = 1;
    String tcMaxConnectionsString = zProperties.getProperty("Tc.maxConnections");
    if (null!=tcMaxConnectionsString && !tcMaxConnectionsString.isEmpty()){
      try {
        iMaxConnections = Integer.parseInt(tcMaxConnectionsString);
      } catch (Exception zEx) {
        m_zLogger.warn("Exception parsing property Tc.maxConnections. Defaulting to " + iMaxConnections, zEx);
      }
    }
    // The max starts at 0, so this call sees a positive delta and seeds the queue with that many
    // empty slots; for example, Tc.maxConnections=3 queues three unconnected ConnectionInfo
    // entries.
    setMaxConnections(iMaxConnections);
        
    String scRetryCount = zProperties.getProperty("Tc.retryCount");
    if (scRetryCount != null && !scRetryCount.isEmpty()) {
      try {
        m_iRetryCount = Integer.parseInt(scRetryCount);
      } catch (Exception e) {
        m_zLogger.warn("Error parsing property Tc.retryCount. Defaulting to " + m_iRetryCount, e);
      }
    }

    String scMaxConnectionUsedCount = zProperties.getProperty("Tc.maxConnectionUsedCount");
    if (scMaxConnectionUsedCount != null && !scMaxConnectionUsedCount.isEmpty()) {
      try {
        m_iMaxConnectionUsedCount = Integer.parseInt(scMaxConnectionUsedCount);
      } catch (Exception e) {
        m_zLogger.warn("Error parsing property Tc.maxConnectionUsedCount. Defaulting to "
            + m_iMaxConnectionUsedCount, e);
      }
    }
    
    String scFloodRate = zProperties.getProperty("Service.Tc.ConnectDelay");
    if (scFloodRate != null && !scFloodRate.isEmpty()) {
      try {
        // The value is in seconds; pacer converts it to milliseconds.
        m_pace = Integer.parseInt(scFloodRate);
      } catch (Exception e) {
        m_zLogger.warn("Error parsing property Service.Tc.ConnectDelay. Defaulting to " + m_pace, e);
      }
    }

    try {
      // Host address plus a random int gives each process its own session discriminator, and the
      // same value is passed to every login and every Credentials object.
      m_scDiscriminator = InetAddress.getLocalHost().getHostAddress() + '_' + (new Random()).nextInt();
    } catch (UnknownHostException zExcept) {
      // Fallback used when the local host cannot be resolved.
      m_scDiscriminator = Integer.toHexString(new Object().hashCode());
    }
    m_zLogger.debug("Discriminator is " + m_scDiscriminator);

    // Unlike the settings above, a non-numeric value here is not caught, so the
    // NumberFormatException leaves the constructor.
    m_iSoaConnectExceptionRetryTime = 
      Integer.parseInt(zProperties.getProperty("Service.Tc.SoaConnectExceptionRetryTime", "0"));
    m_zLogger.debug("SoaConnectExceptionRetryTime is " + m_iSoaConnectExceptionRetryTime);
    
    return;
  }
  
  /**
   * Takes a free slot, waiting if needed, then tries login up to m_iRetryCount times with pacer(1)
   * between failures. On any failure the slot is handed back: through disconnect() if a Connection
   * exists, otherwise straight to the back of the queue. This keeps the slot count equal to the
   * configured max.
   */
  public Connection connect() throws Exception {
    m_zLogger.trace("Entering ConnectionManager4Tier.connect()", 0);
    Connection connection = null;
    ConnectionInfo conInfo = null;
    try {
      // Checked only before taking a slot; threads already waiting in takeFirst are not woken by
      // shutdown.
      if (m_shutdownMode.get()) {
        throw new RuntimeException("Shutdown invoked.");
      }

      conInfo = getConnectionInfo();
      // An empty slot creates a new Connection, and a filled slot reuses its existing one; either
      // way the slot's use count goes up by one.
      connection = conInfo.connect();

      SessionService.getService(connection);
      
      // When m_iRetryCount is 0 or less the loop never runs, and the connection is returned
      // without a login call.
      for (int i = 1; i <= m_iRetryCount; i++) {
        try {
          m_zLogger.debug("Calling login()...");
          m_loginResponse = SessionService.getService(connection).login(
            ConnectionInformation.getUsername(), ConnectionInformation.getPassword(),
            ConnectionInformation.getGroup(), ConnectionInformation.getRole(), "", 
            m_scDiscriminator);
          m_zLogger.debug("login() succeeded!");
          // Once this flag is set, the handler retries later ConnectionExceptions for its time
          // window instead of failing at once.
          SOAExceptionHandler zExceptionHandler = (SOAExceptionHandler)connection.getExceptionHandler();
          if (null!=zExceptionHandler){
            zExceptionHandler.setLoginSuccessful(true);
          }
          return connection;
        } catch (Exception e) {
          if (m_zLogger.isDebugEnabled()) {
            m_zLogger.debug("login() failed: " + e.getMessage());
          }
          m_zLogger.warn("Connection to Tc failed. (Attempt " + i + " of "
              + m_iRetryCount + ".)");
          // On the final attempt the login exception is only logged and replaced; the outer catch
          // then frees the slot.
          if (i == m_iRetryCount) {
            m_zLogger.error("Login Error: " + e.getMessage());
            throw new Exception("Max retry reached. Connection to "
                + ConnectionInformation.getConnectionUrl() + " failed.");
          }
          // With the default pace of 5, each failed attempt sleeps 5000 ms, so 5 attempts wait up
          // to 20 seconds in all.
          pacer(1);
        }
      }
      return connection;

    } catch (Exception e) {
      if (connection != null) {
        disconnect(connection);
      } else if (conInfo != null) {
        m_connectionInfoQueue.addLast(conInfo);
      }
      throw e;
    } finally {
      m_zLogger.trace("Exiting ConnectionManager4Tier.getLiveConnection()", 0);
    }
  }

  /**
   * Returns the user from the most recent successful login by any thread, because m_loginResponse
   * is shared; a login must have succeeded before this is called.
   */
  public User getLoggedInUser() {
    return m_loginResponse.user;
  }
  
  private void pacer(Integer multiplier) throws Exception {
    // The 1L factor makes the product a long before it is multiplied by 1000.
    long waitTime = 1L * m_pace * multiplier;

    m_zLogger.info("Sleeping for " + waitTime + " seconds");

    // Wait a little between connection attempts
    Thread.sleep((waitTime * 1000));

  }
  
  /**
   * Removes the front slot, waiting until one is queued; the finally keeps m_blocked balanced even
   * if the wait is interrupted.
   */
  private ConnectionInfo getConnectionInfo() throws Exception {
    ConnectionInfo connInfo;
    try {
      m_blocked.incrementAndGet();
      connInfo = m_connectionInfoQueue.takeFirst();
    } finally {
      m_blocked.decrementAndGet();
    }
    m_zLogger.trace("Exiting ConnectionManager4Tier.getConnection()", 0);
    return connInfo;
  }

  /**
   * Lets the slot keep its session for reuse unless a purge is pending or the use limit is
   * reached.
   */
  public void disconnect(Connection connection) {
    freeConnection(connection, false);
  }
  
  /**
   * Always ends the server session.
   */
  public void logout(Connection connection) {
    freeConnection(connection, true);
  }
  
  // Free Connection
  private void freeConnection(Connection connection, boolean forceTerminate) {
    m_zLogger.trace("Entering ConnectionManager4Tier.freeConnection()", 0);
    // Null is ignored so callers can free unconditionally in cleanup paths.
    if (connection == null) {
      m_zLogger.debug("Freeing a null connection - ConnectionManager4Tier.freeConnection()");
      return;
    }
    ConnectionInfo connInfo = m_zConnInfoMap.get(connection);
    // A pending purge permit, left by shrinking the max, comes first: the session is logged out
    // and the slot is not queued again, which is how the pool shrinks lazily. The Connection must
    // have come from this manager, since connInfo is used without a null check.
    if (m_purgeConnSemaphore.tryAcquire()) {
      m_zLogger.trace("Purging connection.", 0);
      try {
        connInfo.logout();
      } catch (final Exception zExcept) {
        m_zLogger.error("Unexpected exception when logging out connection.", zExcept);
      }
    } else if (connInfo.m_iConnectionUsedCount < m_iMaxConnectionUsedCount && forceTerminate == false) {
      connInfo.setIdle();
      // addFirst makes takeFirst hand out the most recently returned live session next, keeping
      // empty slots at the back.
      m_connectionInfoQueue.addFirst(connInfo);
    } else {
      if (m_zLogger.isDebugEnabled()) {
        if (forceTerminate == true) {
          m_zLogger.debug("Forcefully logging out the connection ");
          
        } else {
          m_zLogger.debug("Usage count exceeded, logging out connection: ");
        }
      }
      try {
        connInfo.logout();
      } catch (Exception zExcept) {
        m_zLogger.error("Unexpected exception when logging out connection.", zExcept);
      }
      // The slot stays in the pool, now empty, so a later connect on it opens a fresh Connection.
      m_connectionInfoQueue.addLast(connInfo);
    }
  }

  // Logout any idle/available connections
  private void logoutIdleConnections() {
    // Drains from the front, logs out each live slot and moves it to the back. It stops at the
    // first empty slot, which it puts back. Slots currently held by callers are not in the queue
    // and are left alone.
    while (true) {
      ConnectionInfo connInfo = m_connectionInfoQueue.pollFirst();
      if (connInfo == null) {
        break;
      }
      if (connInfo.m_connection == null) {
        m_connectionInfoQueue.addLast(connInfo);
        break;
      }
      try {
        connInfo.logout();
      } catch (final Exception zExcept) {
        m_zLogger.error("Unexpected Exception while logging out connection.", zExcept);
      }
      m_connectionInfoQueue.addLast(connInfo);
    }
    m_zLogger.trace("Exiting ConnectionManager4Tier.logoutIdleConnections()", 0);
  }

  public String[] getSSOCredential(String scSSOUrl) throws Exception{
    throw new Exception("SSO for 4Tier is not supported");
  }
  
  public void shutDown() {
    // getAndSet lets only the first call do the work; later calls return at once.
    boolean previouslyShutdown = m_shutdownMode.getAndSet(true);
    if (previouslyShutdown) {
      return;
    }

    try {
      logoutIdleConnections();
    } catch (Exception zExcept) {
      m_zLogger.error(
        "Unexpected Exception from logoutIdleConnections(): " + zExcept.getMessage(), zExcept);
    }
    // m_createdConnections goes up on each new Connection and down on each logout, so a positive
    // value here counts sessions still held outside the queue.
    int remaining = m_createdConnections.get();
    if (remaining > 0) {
      m_zLogger.warn(
        "Not all connections were idle and thus were not logged out. Remaining connections: "
            + remaining);
    } else if (remaining < 0) {
      m_zLogger.warn("Connection count is negative: " + remaining);
    } else {
      m_zLogger.trace("All connections were accounted for and logged out.", 0);
    }
    return;
  }
  
  // Set maximum connections
  public synchronized void setMaxConnections(int newMaxConnections) {
    m_zLogger.debug("Setting Max Connections to: " + newMaxConnections);
    int oldMax = m_iMaxConnections.getAndSet(newMaxConnections);
    int delta = newMaxConnections - oldMax;
    if (delta == 0) {
      return;
    }
    if (delta > 0) {
      while (delta > 0 && m_purgeConnSemaphore.tryAcquire()) {
        // each acquired purge permit cancels one pending logout
        delta--;
      }
      while (delta > 0) {
        ConnectionInfo connInfo = new ConnectionInfo();
        m_connectionInfoQueue.addLast(connInfo);
        delta--;
      }
    } else
    {
      // Case of less maxConnections
      try {
        while (delta < 0) {
          // pollLast takes empty slots first, since they sit at the back, so unused capacity is
          // removed before live sessions; logout on an empty slot does nothing.
          ConnectionInfo connInfo = m_connectionInfoQueue.pollLast();
          if (connInfo == null) {
            // Returning here still runs the outer finally, which turns the unreclaimed remainder
            // into purge permits.
            return;
          }
          try {
            connInfo.logout();
          } catch (final Exception zExcept) {
            // connInfo has been discarded, no problem
            m_zLogger.error(
                "Unexpected exception when logging out connection: " + zExcept.getMessage(),
                zExcept);
          } finally {
            // The slot counts as removed even when logout fails, because it is dropped either way.
            delta++;
          }
        } // end while
      } finally {
        // Add to the semaphore the number of elements we didn't
        // reclaim, so they are purged when they are freed
        m_purgeConnSemaphore.release(-delta);
      }
    } // end else
  }

  /**
   * For a particular Soa Connection
   * 
   */
  private class ConnectionInfo {
    /**
     * Number of connect() calls since the last logout; freeConnection compares it with the reuse
     * limit, and logout resets it to 0.
     */
    private int m_iConnectionUsedCount = 0;
    /**
     * Null means the slot holds no session.
     */
    private Connection m_connection = null;
    private boolean m_isIdle = false;

    /**
     * Mark it as idle by incrementing the idle count
     */
    private void setIdle() {
      // The guard lets each slot add to the idle counter at most once while it waits in the queue.
      if (m_isIdle == false) {
        m_isIdle = true;
        m_idleConnections.incrementAndGet();
      }
    }

    /**
     * Connect to the server.
     * 
     */
    private Connection connect() throws Exception {
      if (m_connection == null) {
        
        m_zLogger.trace("Entering ConnectionInfo.connect()", 0);
        
        // Create an object of putting the credentials to connect to teamcenter
        Credentials zCredentials = new Credentials(ConnectionInformation.getUsername(),                                                             
                                                 ConnectionInformation.getPassword(),
                                                 ConnectionInformation.getGroup(),                                             
                                                 ConnectionInformation.getRole(),                                             
                                                 m_scDiscriminator);
        
        // Create a connection object to connect to teamcenter using the configured URL
        m_connection = new Connection(ConnectionInformation.getConnectionUrl(), 
                                   zCredentials, "REST", ConnectionInformation.getProtocol());

        // The map lets freeConnection find this slot from the bare Connection that callers hand
        // back; logout removes the entry.
        m_zConnInfoMap.put(m_connection, this);
        m_connection.setExceptionHandler(new SOAExceptionHandler(
          m_iSoaConnectExceptionRetryTime));
        m_createdConnections.incrementAndGet();
        m_zLogger.trace("Exiting ConnectionInfo.connect()", 0);
      } else {
        if (m_isIdle) {
          m_isIdle = false;
          m_idleConnections.decrementAndGet();
        }
      }
      ++m_iConnectionUsedCount;
      return m_connection;
    }
    
    /**
     * Logout of server
     */
    private void logout() throws Exception {
      // Empty slots return early, so they never touch the counters or the server.
      if (m_connection == null) {
        return;
      }
      // Counters and the map are updated before the server call, so they stay correct even if the
      // logout call throws.
      m_createdConnections.decrementAndGet();
      m_zConnInfoMap.remove(m_connection);
      if (m_isIdle) {
        m_isIdle = false;
        m_idleConnections.decrementAndGet();
      }
      try {
        SessionService sessionService = SessionService.getService(m_connection);
        if (sessionService != null) {
          sessionService.logout();
        } else {
          m_zLogger.warn("Attempted to logout from Teamcenter on already closed connection.");
        }
      } finally {
        // Runs even when the server logout fails, leaving the slot empty and ready for a fresh
        // connection.
        m_connection = null;
        m_iConnectionUsedCount = 0;
      }
    }

  } // End of internal class

}
