/*
 * Reads a comma-separated history log line by line, filters each line by day, provider, service
 * and final state, and counts the lines that pass per day, per provider_service key and per final
 * state. parseFile calls parseLine for every line, and parseLine calls processLine to filter and
 * then fills the shared date map. printOutput turns that map into per-day and overall tables with
 * totals and percentages. All state lives in static fields: main sets the filter and option fields
 * through parseCommandLineArgs before parsing, while parseHistoryLog parses with whatever values
 * those fields hold. When not printing to the console, printOutput leaves the overall figures for
 * getOverallHistoryInfo.
 */
package com.teamcenter.ets.util.history;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Utility to parse history logs and prepare statistics from them.
 */
public class ParseHistoryLog 
{
    /**
     * Set by -ig. processLine then drops any line whose final state is INITIAL, SCHEDULED or
     * TRANSLATING, so those states never reach the counts.
     */
    private static boolean   m_qIgnoreInProgress = false;
    
    /**
     * Optional exact-match filters on field 3, field 4 and field 2 of each line. Null means that
     * field is not filtered.
     */
    private static String    m_scProvider        = null;
    private static String    m_scService         = null;
    private static String    m_scState           = null;
    /**
     * Inclusive day bounds from -st and -et, each parsed as midnight of its day and compared with
     * the line's own midnight day, so a line on the end day still passes.
     */
    private static Date      m_zStartTime        = null;
    private static Date      m_zEndTime          = null;
    /**
     * Log that parseFile reads. It is set either by parseHistoryLog or by the -f option.
     */
    private static File      m_zHistoryFile      = null;
    /**
     * Switches set by -time, -tp and -debug. Timing and throughput lines go straight to standard
     * output, whatever console flag printOutput gets.
     */
    private static boolean   m_qTime             = false;
    private static boolean   m_qThroughPut       = false;
    private static boolean   m_qDebug            = false;
    /**
     * Throughput state shared by all lines: lines counted since the last hourly boundary, and the
     * next boundary in epoch milliseconds, where zero means no counted line has been seen yet.
     */
    private static int       m_iThroughPutCounter= 0;    
    private static long      m_lNextThroughPutTime = 0;    
    
    /**
     * Built only by a printOutput call with the console flag off, so it stays null until then.
     */
    private static OverallHistoryInfo m_zOverallHistoryInfo = null;

    /**
     * Day string, in first-seen order, mapped to a TreeMap of provider_service keys, each mapped
     * to a TreeMap of final state to Integer count.
     */
    private static Map       m_zDateMap = null;
    
    /**
     * Parses the ten-character day prefix of each line and the -st and -et values. Strict parsing
     * is switched on only in parseCommandLineArgs.
     */
    static private SimpleDateFormat m_zInputDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Parses full timestamps: the first field of a line and each value that follows a phase name.
     */
    static private SimpleDateFormat m_zHistoryDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Entry point for callers that do not go through main. A missing file throws before anything
     * is parsed.
     */
    public static void parseHistoryLog(String scHistoryLog, boolean qOutputToConsole) throws Exception  
    {
        
        m_zHistoryFile = new File(scHistoryLog);
        if( m_zHistoryFile.exists() == false )
        {
            throw new FileNotFoundException("History log does not exist: " + scHistoryLog);
        }
        
        // An empty file is neither parsed nor printed, so the date map and the overall info keep
        // whatever an earlier run left in them.
        if  (m_zHistoryFile.length() > 0)
        {
            parseFile();
            printOutput( qOutputToConsole );
        }
        
        
    }
    /**
     * Builds a new date map and feeds every line of the log to parseLine. It needs m_zHistoryFile
     * to be set first.
     */
    public static void parseFile() throws FileNotFoundException, IOException, ParseException
    {
        int       iLineNum       = 0;
        String    scLine         = null;
        BufferedReader zInputStream =
            new BufferedReader(new FileReader(m_zHistoryFile));
        
                
        // A fresh map on each run keeps counts from an earlier file out. Insertion order keeps the
        // days in the order they first appear.
        m_zDateMap = new LinkedHashMap(101);
        try
        {
            while ( (scLine = zInputStream.readLine()) != null )
            {

                // One-based count, passed on so a ParseException and the debug message can name
                // the line.
                iLineNum++;
                // Skip Comment and invalid lines
                parseLine(scLine, iLineNum);
                
            }
            
        }
        finally
        {
            // Closing in finally releases the file even when parseLine throws something other than
            // ParseException, which it does not catch.
            zInputStream.close();
        }
    }
    
    /**
     * Counts one line into the date map after filtering, and prints its timing and throughput
     * output when those options are on. An unparseable line is dropped through the ParseException
     * handler at the end.
     */
    public static void parseLine(String scLine, int iLineNum)
    {
        try
        {
            
            // Up to the first ten characters are taken as the day. A shorter line gives a shorter
            // string, which fails to parse and skips the line.
            String  scLogDate = scLine.substring(0, Math.min(10, scLine.length()));
            Date zLogDate = null;
            try
            {
                zLogDate = m_zInputDateFormat.parse(scLogDate);
            }
            catch(ParseException zEx)
            {
                // A second attempt accepts slash-separated days. The rewritten string also becomes
                // the date map key, so both spellings of a day share one entry. A second failure
                // throws and the line is skipped.
                scLogDate = scLogDate.replace('/', '-');
                zLogDate = m_zInputDateFormat.parse(scLogDate);
                
            }
            // Fields by position: 0 is the end timestamp, 2 the final state, 3 the provider and 4
            // the service. Later fields may hold phase names, each followed by its timestamp.
            String   ascData[] = scLine.split(",");
            String   scFinalState = null;
            String   scProvider = null;
            String   scService = null;
            // The ParseException offset is the line number, not a character index, and the handler
            // below only reports it in debug mode.
            if( ascData.length < 5 )
            {
                throw new ParseException("This line cannot be split to 5 parts.",iLineNum);         
            }
            
            
           
            scFinalState = ascData[2];
            scProvider = ascData[3];
            scService = ascData[4];

            // Key for the middle level of the date map, so provider P with service S counts under
            // "P_S". Filtering by processLine comes next, and a line it rejects is neither timed,
            // counted for throughput nor counted in the map.
            String scProviderService = scProvider + "_" + scService;
            
            //Do common filtering.
            if( processLine(zLogDate, scProvider, scService, scFinalState) == false )
            {
                //We will not process this line
                return;
            }
            // Prints one line per request: the key, then Prepare, Extraction, InQueue, Translation
            // and Loading in seconds, then Total and the final state.
            if( m_qTime == true)
            {                
                String scInitialTime = null;
                String scPreparingTime = null;
                String scScheduledTime = null;                      
                String scTranslatingTime = null;                
                String scLoadingTime = null;                
                // Search for Statistics
                for(int i = 0; i < ascData.length - 1; i++ )
                {
                    // Scans name and value pairs: a phase name at i and its timestamp at i+1. The
                    // loop stops one short of the end so i+1 stays in range, and a phase that
                    // appears twice keeps its later timestamp.
                    if( ascData[i].compareTo("INITIAL") == 0 )
                    {
                        scInitialTime = ascData[i+1];
                    }
                    if( ascData[i].compareTo("PREPARING") == 0 )
                    {
                        scPreparingTime = ascData[i+1];                        
                    }
                    else if( ascData[i].compareTo("SCHEDULED") == 0 )
                    {
                        scScheduledTime = ascData[i+1];                        
                    }                    
                    else if( ascData[i].compareTo("TRANSLATING") == 0 )
                    {
                        scTranslatingTime = ascData[i+1];                        
                    }
                    else if( ascData[i].compareTo("LOADING") == 0 )
                    {
                        scLoadingTime = ascData[i+1];                        
                    }
                }
                // Preparing Timing.
                // Preparing Time - Initial Time
                System.out.print(scProviderService);
                // Each phase is the gap between two timestamps in whole seconds. For example,
                // INITIAL at 10:00:00 and PREPARING at 10:00:45 give 45. If either timestamp is
                // missing, 0 is printed.
                if( scInitialTime != null && scPreparingTime != null )
                {
                    Date zPreparingTime = m_zHistoryDateFormat.parse(scPreparingTime);        
                    Date zInitialTime   = m_zHistoryDateFormat.parse(scInitialTime);        
                    long lDelta = (zPreparingTime.getTime() - zInitialTime.getTime())/1000;
                    // A negative gap, from timestamps out of order, is shown as 0.
                    if( lDelta < 0 )
                    {
                        lDelta = 0;
                    }
                    System.out.print(", Prepare, " + lDelta);
                }
                else
                {
                    System.out.print(", Prepare, " + "0");
                }
                // Extracting Timing
                // Scheduled Time - Preparing Time                
                if( scPreparingTime != null && scScheduledTime != null )
                {
                    Date zScheduledTime = m_zHistoryDateFormat.parse(scScheduledTime);        
                    Date zPreparingTime  = m_zHistoryDateFormat.parse(scPreparingTime);        
                    long lDelta = (zScheduledTime.getTime() - zPreparingTime.getTime())/1000;
                    if( lDelta < 0 )
                    {
                        lDelta = 0;
                    }
                    System.out.print(", Extraction, " + lDelta);
                }
                else
                {
                    System.out.print(", Extraction, " + "0");
                    
                }
                // QueueTiming
                // Translating Time - Scheduled Time
                if( scTranslatingTime != null && scScheduledTime != null )
                {
                    Date zTranslatingTime  = m_zHistoryDateFormat.parse(scTranslatingTime);        
                    Date zScheduledTime  = m_zHistoryDateFormat.parse(scScheduledTime);        
                    long lDelta = (zTranslatingTime.getTime() - zScheduledTime.getTime())/1000;
                    if( lDelta < 0 )
                    {
                        lDelta = 0;
                    }
                    System.out.print(", InQueue, " + lDelta);
                }
                else
                {
                    System.out.print(", InQueue, " + "0");
                }
                // Translation Timing
                // Loading Time -  Translating Time
                if( scTranslatingTime != null && scLoadingTime != null )
                {
                    Date zLoadingTime = m_zHistoryDateFormat.parse(scLoadingTime);                    
                    Date zTranslatingTime  = m_zHistoryDateFormat.parse(scTranslatingTime);        
                    long lDelta = (zLoadingTime.getTime() - zTranslatingTime.getTime())/1000;
                    if( lDelta < 0 )
                    {
                        lDelta = 0;
                    }
                    System.out.print(", Translation, " + lDelta);
                }
                else
                {
                    System.out.print(", Translation, " + "0");
                    
                }
                // Loading Timing
                // End Time - Loading Time
                if( scLoadingTime != null )
                {                    
                    // Loading ends at the line's first field, the end timestamp of the request.
                    Date zEndTime = m_zHistoryDateFormat.parse(ascData[0]);                    
                    Date zLoadingTime = m_zHistoryDateFormat.parse(scLoadingTime);                    
                    long lDelta = (zEndTime.getTime() - zLoadingTime.getTime())/1000;
                    if( lDelta < 0 )
                    {
                        lDelta = 0;
                    }
                    System.out.print(", Loading, " + lDelta );
                }
                else
                {
                    System.out.print(", Loading, " + "0");
                    
                }
                // Total Timing
                // End Time - Initial Time
                if( scInitialTime != null )
                {                    
                    Date zEndTime = m_zHistoryDateFormat.parse(ascData[0]);                    
                    Date zInitialTime = m_zHistoryDateFormat.parse(scInitialTime);                    
                    long lDelta = (zEndTime.getTime() - zInitialTime.getTime())/1000;
                    // The total is printed as computed, without the clamp to zero used for the
                    // phases, and println ends the output line.
                    System.out.println(", Total, " + lDelta + ", " + scFinalState );
                }
                else
                {
                    System.out.println(", Total, " + "0" + ", " + scFinalState );                    
                }
            }
            // Buckets counted lines into hours keyed by end time. For example, lines at 10:00,
            // 10:20 and 10:40, then one at 12:30, print "11:00, 3" and "12:00, 0", leaving the
            // 12:30 line counted toward the hour that ends at 13:00.
            if( m_qThroughPut == true)
            {
                Date  zEndTime = m_zHistoryDateFormat.parse(ascData[0]);
                m_iThroughPutCounter++;
                long lCurrentTime = zEndTime.getTime();
                // The loop runs once per boundary passed, so an hour with no lines still prints a
                // row with 0.
                while( lCurrentTime > m_lNextThroughPutTime  )
                {
                    // The first counted line only prints the header and sets the first boundary
                    // one hour after its own time. It stays counted as 1.
                    if(m_lNextThroughPutTime == 0)
                    {
                        System.out.println("Time, Number of Translations");
                        m_lNextThroughPutTime = lCurrentTime + 3600*1000;
                        // Don't display the first one because we don't count 
                        // the start time.                        
                        break;
                    }
                    
                    // The current line was already counted but belongs to the next hour, so the
                    // row shows the counter minus one, and resetting the counter to 1 keeps that
                    // line for the next row.
                    System.out.println(m_zHistoryDateFormat.format(new Date(m_lNextThroughPutTime)) + ", " 
                            + (m_iThroughPutCounter-1) );  
                    m_iThroughPutCounter = 1;
                    m_lNextThroughPutTime += 3600*1000;
                }

            }
            
            // Find the date
            Map zProviderServiceMap = (Map) m_zDateMap.get(scLogDate);
            
            // First counted line for this day: nested maps are built holding a single count of 1.
            if( zProviderServiceMap == null )
            {
                // If not, then create it
                Map zStatusMap = new TreeMap();                
                Integer zStartingCount = new Integer(1);
                zStatusMap.put(scFinalState , zStartingCount);                

                zProviderServiceMap = new TreeMap();
                zProviderServiceMap.put(scProviderService , zStatusMap);                

                m_zDateMap.put(scLogDate,  zProviderServiceMap);
            }
            else
            {                
                // Has the provider_service occurred before ?
                Map zStatusMap = (Map) zProviderServiceMap.get(scProviderService);
                
                // First time this key appears on this day, so it gets a new state map starting at
                // 1.
                if( zStatusMap == null  )
                {
                    // If not create it                    
                    zStatusMap = new TreeMap();                
                    Integer zStartingCount = new Integer(1);
                    zStatusMap.put(scFinalState , zStartingCount);                
                    zProviderServiceMap.put(scProviderService, zStatusMap);
                }
                else
                {
                    // Found the Status 
                    Integer zCount = (Integer)zStatusMap.get(scFinalState);
                    if( zCount == null )
                    {
                        zStatusMap.put(scFinalState, new Integer(1));
                    }
                    else
                    {
                        // Existing state: the count is read again, incremented and stored as a new
                        // Integer.
                        int iCount = ((Integer)zStatusMap.get(scFinalState)).intValue();
                        zStatusMap.put(scFinalState, new Integer(++iCount));                    
                    }
                    // Add back
                    zProviderServiceMap.put(scProviderService, zStatusMap);
                }

            }

            
  
        }
        catch(ParseException zEx)
        {
            // A skipped line is silent unless -debug is set.
            if( m_qDebug )
            {
                System.out.println("\nFailed to read line number: " + iLineNum );
            
                System.out.println("Skipping line " + scLine + 
                    " because of ParserException: " + zEx);
            }
        }
    }
    
    /**
     * Returns false to drop the line. It checks, in order, the day range, the in-progress states,
     * provider and service, and state. Every string check is an exact, case-sensitive compareTo
     * match.
     */
    private static boolean processLine(Date zLogDate, String scProvider, String scService, String scFinalState)
    {
        // Both dates are midnight of a day, and before and after are strict, so days equal to
        // either bound pass.
        if( (m_zStartTime != null && zLogDate.before(m_zStartTime) == true )
                || (m_zEndTime != null &&  zLogDate.after(m_zEndTime) == true ))
        {
            return false;
        }
        // Do we ignore in progress states ?
        if( m_qIgnoreInProgress  && 
                ( scFinalState.compareTo("INITIAL") == 0 || 
                        scFinalState.compareTo("SCHEDULED") == 0 || 
                        scFinalState.compareTo("TRANSLATING") == 0 ) )
        {
            return false;
        }
        // Do we ignore the provider ?
        if( (m_scProvider != null && m_scProvider.compareTo(scProvider)!= 0) || 
                ( m_scService != null && m_scService.compareTo(scService) != 0 ) )
        {
            return false;
        }
        
        // Do we ignore the state ?
        if( m_scState != null && m_scState.compareTo(scFinalState) != 0)
        {
            return false;
        }
        
        return true;
    }
    
    
    /**
     * Printed by main whenever parseCommandLineArgs returns false.
     */
    private static void printUsage()
    {
        System.out.println("Usage:");
        System.out.println("  runDispatcherClient.bat/sh -history  -ig -tp -time -debug -st <StartTime> -et <EndTime> -p <Provider> -s <Service> -state <State> -f <Full path to history log>");
        System.out.println("     -ig option is to ignore statistics for in-progress states.");
        System.out.println("     -tp Provides throughput values per hour.");
        System.out.println("     -time Time taken for each request by each area Preparing, Extracting, InQueue, Translating, Loading.");
        System.out.println("     -debug Debug messages in case of parser failures.");
        System.out.println("     Start Time: Log time after which to output statistics.");
        System.out.println("     End Time: Log time before which to toutput statistics.");
        System.out.println("        Format of Start and End time is yyyy-MM-dd");
        System.out.println("     Provider: Outputs statistics for this Provider.");
        System.out.println("     Service: Outputs statistics for this Service.");
        System.out.println("     State: Outputs statistics for this State.");
        System.out.println("  Example with Required fields");
        System.out.println("     runDispatcherClient.bat -history -f d:\\Dispatcher\\logs\\Dispatcher\\process\\History_DispatcherClient_1.log");
        System.out.println("  Example with all optional fields");
        System.out.println("     runDispatcherClient.bat -history -ig -tp -time -debug -st 2012-02-25 -et 2012-02-26 -p SIEMENS -s nxtopvdirect -state COMPLETE -f d:\\History_DispatcherClient.log");
    }
    
    /**
     * Returns true only when -f names an existing file. Unknown arguments are ignored, and a
     * repeated option keeps its last value. An option that takes a value consumes the next
     * element, and a missing value returns false at once.
     */
    private static boolean parseCommandLineArgs(String[] azArgs)
    {
        boolean qStatus = false;
        try
        {        
            // No valid call has fewer than two elements, since -f and its path are required.
            if( azArgs.length < 2)
            {
                return false;       
            }
            // Strict parsing rejects values such as month 13 instead of rolling them over. A bad
            // date throws, and the catch below turns that into false.
            m_zInputDateFormat.setLenient(false);
            for(int i=0; i< azArgs.length; i++)
            {
                String scPrefix = azArgs[i];
                if( scPrefix.equals("-st") )
                {
                    // Moves past the option name so the value is read and then skipped by the
                    // loop's own increment.
                    i++;
                    // Format yyyy-MM-dd
                    if( i >= azArgs.length )
                    {
                        return false;
                    }
                    m_zStartTime = m_zInputDateFormat.parse(azArgs[i]);
                }
                if( scPrefix.equals("-et") )
                {
                    i++;                
                    // Format yyyy-MM-dd
                    
                    if( i >= azArgs.length )
                    {
                        return false;
                    }
                    m_zEndTime = m_zInputDateFormat.parse(azArgs[i]);
                }
                if( scPrefix.equals("-p") )
                {
                    i++;
                    if( i >= azArgs.length )
                    {
                        return false;
                    }
                    m_scProvider = azArgs[i];
                }                
                if( scPrefix.equals("-s") )
                {
                    i++;                    
                    if( i >= azArgs.length )
                    {
                        return false;
                    }
                    m_scService = azArgs[i];
                }                                
                if( scPrefix.equals("-state") )
                {
                    i++;                    
                    if( i >= azArgs.length )
                    {
                        return false;
                    }
                    m_scState = azArgs[i];
                }           
                if( scPrefix.equals("-time") )
                {
                    m_qTime = true;
                }           
                if( scPrefix.equals("-tp") )
                {
                    m_qThroughPut = true;
                }           
                if( scPrefix.equals("-debug") )
                {
                    m_qDebug = true;
                }           
                                
                if( scPrefix.equals("-f") )
                {
                    i++;
                    if( i >= azArgs.length )
                    {
                        return false;
                    }
                    String scHistoryFile = azArgs[i];
                    m_zHistoryFile = new File(scHistoryFile);
                    if( m_zHistoryFile.exists() == false )
                    {
                        System.out.println("History log does not exist: " + scHistoryFile);
                        return false;
                    }
                    // The only place that sets success, so any call without a valid -f fails.
                    qStatus = true;
                }
                if( scPrefix.equals("-ig") )
                {
                    m_qIgnoreInProgress = true;
                }           
                
            } 
        }
        catch(Exception zEx )
        {
            System.out.println("Error parsing arguments: " + zEx.getMessage());
            return false;
        }
        return qStatus;
    }

    
    /**
     * Prints a table per day, then an overall table. Each row is a provider_service key, each
     * column is a final state, and the column width comes from the state name.
     */
    private static void printOutput( boolean qOutputToConsole) throws Exception
    {
        Map   zProviderServiceMap = null;
        
        Map   zStatusMap = null;
        Map   zTotalStatusSizeMap = new TreeMap();        
        int   iTotal = 0;
        
        // Days come out in the order they first appeared in the log.
        Object azDateKey[] = m_zDateMap.keySet().toArray();
        
        
        // Shared by all days. Each day's header lists every state seen on that day or an earlier
        // one, and a state absent from the day shows 0.
        TreeSet zSortedStatus = new TreeSet();
        // Also grows across days, so an earlier day may be printed with a narrower key column than
        // a later one.
        int     iMaxProviderServiceLength = 0;
        
        outputString("\n================================= Date =================================", qOutputToConsole);
        
        for( int i=0; i< azDateKey.length; i++ )
        {
            Map zPerDateTotalStatusSizeMap = new TreeMap();
            zProviderServiceMap = (Map)m_zDateMap.get(azDateKey[i]);
            Object azProviderServiceKey[] = zProviderServiceMap.keySet().toArray();
            
            // Lets compute the max size of a provider + service
            for(int z = 0; z< azProviderServiceKey.length; z++ )
            {
                int iKeyLength = ((String)azProviderServiceKey[z]).length();
                if( iKeyLength > iMaxProviderServiceLength )
                {
                    iMaxProviderServiceLength =  iKeyLength;
                }
                
                zStatusMap   = (Map) zProviderServiceMap.get(azProviderServiceKey[z]);
                // Collects this day's states before any row is built, so every row has the same
                // columns.
                zSortedStatus.addAll(zStatusMap.keySet());                
                
            }
            Object azSortedStatus[] = zSortedStatus.toArray();
            
            // The header row starts with the day, centred in the key column.
            String scStatusString = formatString((String)azDateKey[i], iMaxProviderServiceLength);
            // Compute total for date for percentage
            int   iPerDateTotal = 0;
            List zProviderServiceCountString = new ArrayList(azProviderServiceKey.length);                            
            
            for(int j = 0; j< azProviderServiceKey.length; j++ )
            {
                
                Integer zCount = null;
                
                // Build the status headers
                zStatusMap   = (Map) zProviderServiceMap.get(azProviderServiceKey[j]);
                StringBuffer scCountStringBuff = new StringBuffer("");
                // We write out a line for each provider/service
                for( int k = 0; k< azSortedStatus.length; k++ )
                {
                    int iStatusStringLength = ((String)azSortedStatus[k]).length();
                    // State names are added to the header only while building the first row.
                    if( j== 0 )
                    {
                        // We output status as a header
                        scStatusString = scStatusString + ", " + azSortedStatus[k];
                        
                    }
                    Object zStatusCount = zStatusMap.get(azSortedStatus[k]);
                    int iStatusCount = 0;
                    if( zStatusCount != null )
                    {
                        iStatusCount = ((Integer)zStatusCount).intValue();
                    }
                    // A count is centred in the width of its state name, so a "COMPLETE" column is
                    // eight characters wide.
                    scCountStringBuff.append(", ").append(formatString(iStatusCount, iStatusStringLength));
                    // iTotal runs over every day, while iPerDateTotal restarts each day.
                    iTotal+=iStatusCount;
                    iPerDateTotal+=iStatusCount;
                    // Total per status for all dates
                    zCount = (Integer)zTotalStatusSizeMap.get(azSortedStatus[k]);
                    if( zCount == null )
                    {
                        // Zero counts are stored too, so every state listed has an entry and the
                        // lookups in the totals loops always find one.
                        zTotalStatusSizeMap.put(azSortedStatus[k], new Integer(iStatusCount));
                    }
                    else
                    {
                        int iCount = zCount.intValue() + iStatusCount;
                        zTotalStatusSizeMap.put(azSortedStatus[k], new Integer(iCount));
                    }
                    // Total per status per date
                    zCount = (Integer)zPerDateTotalStatusSizeMap.get(azSortedStatus[k]);
                    if( zCount == null )
                    {
                        zPerDateTotalStatusSizeMap.put(azSortedStatus[k], new Integer(iStatusCount));
                    }
                    else
                    {
                        int iPerDateCount = zCount.intValue() + iStatusCount;
                        zPerDateTotalStatusSizeMap.put(azSortedStatus[k], new Integer(iPerDateCount));
                    }                    
                }
                // Rows are held back because the header is only complete after the first row has
                // been built.
                zProviderServiceCountString.add( 
                        formatString((String)azProviderServiceKey[j] ,iMaxProviderServiceLength)+scCountStringBuff.toString());                
            }
            // Write out status per date
            outputString(scStatusString, qOutputToConsole);
            // Now write out the line
            for( int n=0; n < zProviderServiceCountString.size(); n++ )
            {
                outputString((String)zProviderServiceCountString.get(n), qOutputToConsole);                
            }
            
            // WE print out the totals here
            zPerDateTotalStatusSizeMap.keySet().toArray();
            StringBuffer scPerDateTotalStrBuff = 
                new StringBuffer(formatString("TOTAL", iMaxProviderServiceLength ));
            StringBuffer scPerDatePercentStrBuff = 
                new StringBuffer(formatString("PERCENTAGE", iMaxProviderServiceLength ));
            
            for( int m=0; m< azSortedStatus.length; m++)
            {
                int  iPerDateStatusCount = ((Integer)zPerDateTotalStatusSizeMap.get(azSortedStatus[m])).intValue();
                scPerDateTotalStrBuff.append(", ").append(formatString(iPerDateStatusCount, ((String)azSortedStatus[m]).length()));
                // Share of the day's total, so 3 of 4 gives 75.00. Every day in the map has at
                // least one count, so the divisor is never zero.
                double dPercent = ((double)iPerDateStatusCount)*100/iPerDateTotal;
                scPerDatePercentStrBuff.append(", ").append(formatString(dPercent, ((String)azSortedStatus[m]).length()));
            }
            outputString(scPerDateTotalStrBuff.toString(), qOutputToConsole);
            outputString(scPerDatePercentStrBuff.toString()+"\n", qOutputToConsole);            
            
            // A closing line per day gives the day and its line count.
            outputString(azDateKey[i] + " Total" + ", " + iPerDateTotal+"\n", qOutputToConsole);
        }
        
        outputString("================================ Overall ================================", qOutputToConsole);        
        // Print the overall totals per status
        
        Object azAllSortedStatus[] = zSortedStatus.toArray();
        // No states exist only when no line passed the filters, and then just the zero grand total
        // is printed.
        if( azAllSortedStatus.length > 0 )
        {
            StringBuffer scTotalStatusKeyBuff = 
                new StringBuffer(formatString("", iMaxProviderServiceLength ));
            StringBuffer scTotalStatusValueBuff = 
                new StringBuffer(formatString("TOTAL", iMaxProviderServiceLength ));
            StringBuffer scPercentStatusValueBuff = 
                new StringBuffer(formatString("PERCENTAGE", iMaxProviderServiceLength ));              

            for( int l=0; l<azAllSortedStatus.length; l++ )
            {
                int iTotalStatusCount = ((Integer)zTotalStatusSizeMap.get(azAllSortedStatus[l])).intValue();
                scTotalStatusKeyBuff.append(", ").append(azAllSortedStatus[l]);
                scTotalStatusValueBuff.append(", ").append(formatString(iTotalStatusCount, ((String)azAllSortedStatus[l]).length()));
                // iTotal is at least 1 whenever any state exists, since every stored count is at
                // least 1.
                double dPercent = ((double) iTotalStatusCount)*100/iTotal;
                scPercentStatusValueBuff.append(", ").append(formatString( dPercent, ((String)azAllSortedStatus[l]).length()));
            }
            outputString(scTotalStatusKeyBuff.toString(), qOutputToConsole);
            outputString(scTotalStatusValueBuff.toString(), qOutputToConsole);
            outputString(scPercentStatusValueBuff.toString(), qOutputToConsole);
        }
        
        outputString("\nTotal" + ", " + iTotal, qOutputToConsole);            
        
        
        // Only save this for export, not for console output.
        if( !qOutputToConsole)
        {
            // Now save data but dont break it out by date.
            m_zOverallHistoryInfo  = new OverallHistoryInfo();
            // Flattens the overall figures into triples of state, count and percentage with two
            // decimals, for example "COMPLETE", "3", "75.00". With no states the array is empty.
            String[] ascOverallStatus = new String[azAllSortedStatus.length*3];
            int iCount = 0;
            Integer zTotalStatusCount = null;
            // m moves three slots per state while iCount moves one.
            for( int m =0; m < ascOverallStatus.length; m+=3, iCount++ )
            {
                ascOverallStatus[m] = (String)azAllSortedStatus[iCount];
                zTotalStatusCount = (Integer)zTotalStatusSizeMap.get(ascOverallStatus[m]);
                ascOverallStatus[m+1] = zTotalStatusCount.toString();
                double dPercent = ((double)zTotalStatusCount.intValue())*100/iTotal;
                ascOverallStatus[m+2] = String.format("%.2f", new Double(dPercent));
            }
            // The triples go to init together with the grand total.
            m_zOverallHistoryInfo.init(ascOverallStatus, iTotal);            

            
        }
        
    }
    
    /**
     * Returns null until a printOutput call with the console flag off has run.
     */
    public static OverallHistoryInfo getOverallHistoryInfo()
    {
        return m_zOverallHistoryInfo;
    }
    
    /**
     * With the console flag off, table text is dropped and only the overall info is kept.
     */
    private static void outputString(String scInputString, boolean qOutputToConsole)
    {
        // For GUI we do nothing here.
        if( qOutputToConsole )
        {
            System.out.println(scInputString);
        }
    }
    
    /**
     * Centres a value in a column of iLength characters. For example, "5" in width 8 gets (8-1)/2
     * = 3 spaces on each side, giving 7 characters, and one more leading space makes 8.
     */
    private static String formatString(String scInputString, int iLength) throws Exception
    {
        String scSpaceString =         "                                                  ";
        // No padding when the input is already wider than the column
        String scPadding = scSpaceString.substring(0, Math.max(0, ( iLength - scInputString.length() )/2));
        String scValue = scPadding + scInputString + scPadding;
        // An odd gap leaves the value one short, so the extra space goes in front.
        if( scValue.length() < iLength )
        {
            scValue = " "+ scValue;
        }        
        
        return scValue;
        
    }
    
    private static String formatString(int iValue, int iLength) throws Exception
    {
        // Integers are centred as their decimal text.
        return formatString ( new Integer(iValue).toString(), iLength);
        
    }

    private static String formatString(double rValue, int iLength) throws Exception
    {
        // Rounds to two decimals, with the separator taken from the default locale as
        // String.format does.
        String scInputString = String.format("%.2f",new Double(rValue) );
        return formatString ( scInputString, iLength);
        
    }

    /**
     * Command-line path: it sets the options, parses the file and prints to the console. Invalid
     * arguments print the usage, and any exception is reported with its stack trace instead of
     * being thrown.
     */
    public static void main(String[] azArgs) 
    {
        try
        {
            if( parseCommandLineArgs(azArgs) == false )
            {
                printUsage();
                return;
            }
            parseFile();
            
            // Print file to Console.
            printOutput(true);
        }
        catch(Exception zEx)
        {
            System.out.println("Exception: " + zEx.getMessage());
            zEx.printStackTrace();
        }
    }

}
