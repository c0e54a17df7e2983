package com.teamcenter.ets.util.jmx.impl;

import com.teamcenter.ets.extract.Extractor;
import com.teamcenter.ets.util.history.OverallHistoryInfo;
import com.teamcenter.ets.util.jmx.DispatcherClientInfoMXBean;
import com.teamcenter.tstk.util.jmx.scheduler.impl.SchedulerInfo;
import com.teamcenter.tstk.util.log.IProcessLogger;
import com.teamcenter.tstk.util.log.LoggerFactoryUtil;

import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.rmi.RemoteException;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;

public class DispatcherClientInfo implements DispatcherClientInfoMXBean, Serializable {

    /**
     * The transient fields are not serialized. A deserialized copy has a null listener, so its
     * refresh never pings.
     */
    transient private Extractor listener = null;
    transient private int dataRefreshInterval = 0;
    transient private long lastRefreshTime = 0;
    static final long serialVersionUID = -547354218612314L;
    
    private int numOfExtraction = 0;
    private int numOfLoading = 0;
    private boolean isPaused = false;
    private OverallHistoryInfo overallHistoryInfo = null;
    private SchedulerInfo schedulerInfo = null;
   
    /**Constructor for DispatcherClientInfo
    */
    public DispatcherClientInfo (Extractor listener, Properties props) throws RemoteException {
        //Load the Logger
        IProcessLogger logger = LoggerFactoryUtil.getProcessLogger(LoggerFactoryUtil.getMainLoggerName());

        try {
            logger.trace("Creating MBeans...", 0);
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            // This name is fixed, so only one instance can be registered per platform MBean
            // server. A second registration fails and is rethrown as a RemoteException.
            ObjectName name = new ObjectName("DispatcherClient:type=DispatcherClientInfo");
            
            if(listener == null) throw new Exception("Listener to refresh DispatcherClientInfo in null.");
            this.listener = listener;
            // The value is in seconds, for example "30" gives 30000 ms. A non-numeric value fails
            // in parseInt and is rethrown below.
            String interval = props.getProperty("DispatcherClient.DataRefreshInterval");
            if (interval == null) interval = Integer.toString(60);
            // interval is configured in seconds
            this.dataRefreshInterval = Integer.parseInt(interval)*1000;
            // Register this object with the platform MBean server
            mbs.registerMBean(this, name);
            logger.trace("Done registering MBeans", 0);
        } catch(Exception e) {
            logger.error("Exception during instantiation of DispatcherClientInfo.", e);
            // Only the message is kept, not the original exception as cause.
            throw new RemoteException(e.getMessage());
        }
    }
   /**
    * This function is used to initialize the dispatcher client object.
    * @param numOfExtraction - Number of Extraction
    * @param numOfLoading    - Number of Loading
    * @param isPaused    - if the ETS dispatcher client is paused
    * @param overallHistoryInfo - overall history information
    * @param sInfo - scheduler information
    */
    public void init(int numOfExtraction, int numOfLoading, boolean isPaused, OverallHistoryInfo overallHistoryInfo, SchedulerInfo sInfo){
        this.numOfExtraction = numOfExtraction;
        this.numOfLoading = numOfLoading;
        this.isPaused = isPaused;
        this.overallHistoryInfo = overallHistoryInfo;
        schedulerInfo = sInfo;
    }
    
   /**
    * This function is used to refresh the data in DispatcherClientInfo by pinging the listener.
    */
    private void refresh(){
    	try{
    		if(listener != null){
    			//ping at set data refresh interval
    			if((System.currentTimeMillis() - lastRefreshTime) > dataRefreshInterval){
    				listener.ping();
    				// The time is taken after the ping returns, so a slow ping does not eat into
    				// the next interval.
    				lastRefreshTime = System.currentTimeMillis();
    			}
    		}
    		
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }   
    /**
    * This method is called to get the number of extraction
    * @return 
    *     1) int - number of extraction.
    */
    public int getNumOfExtraction() {
    	refresh();
        return this.numOfExtraction;
    }

   /**
    * This method is called to get the number of loading
    * @return 
    *     1) int - number of loading.
    */
    public int getNumOfLoading() {
    	refresh();
        return this.numOfLoading;
    }

    /**
     * This method is called to get the paused status for the current ETS Dispatcher Client object
     * @return
     *     1) boolean - is current ETS Dispatcher Client object paused.
     */
    public boolean getIsPaused() {
    	refresh();
        return this.isPaused;
    }
    
    /**
     * This method is called to get the OverallHistoryInfo for the ETS Dispatcher client
     * @return
     *     1) OverallHistoryInfo - overall history information.
     */
    public OverallHistoryInfo getOverallHistoryInfo(){
    	refresh();
    	return this.overallHistoryInfo;
    }
    
    /**
     * This method is called to get the SchedulerInfo for the ETS Dispatcher client
     * @return
     *     1) SchedulerInfo - scheduler information.
     */
    public SchedulerInfo getSchedulerInfo(){
    	refresh();
    	return this.schedulerInfo;
    }
    /**
     * Method to print the DispatcherClientInfo by calling the overall and scheduler info printer method.
     */
    public String printDispatcherClientInfo(){
        StringBuffer str = new StringBuffer(512);
        
        str.append("\nNumber of Extraction: " + numOfExtraction +" Loading: " + numOfLoading + " Paused: " + isPaused);

        if (overallHistoryInfo != null) str.append("\nOverall History info: " + overallHistoryInfo.printOverallHistoryInfo()); 
        else str.append("\nNo Overall History info.");

        str.append("\n\nScheduler/Module info: " + schedulerInfo.printSchedulerInfo()); 

        return str.toString();
    }

    @Override
    public String toString(){
        return printDispatcherClientInfo();
    }
}
