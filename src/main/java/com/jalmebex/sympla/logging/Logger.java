/*
 * Writes timestamped lines to SYMPLA_LOG.TXT in the app files directory, each tagged with the
 * calling file and method, and also formats timestamps and caches a device id. logMessage and
 * logException both go through appendToLog. On its first write of the process it deletes backups
 * older than five days. On every 1000th write it rotates the main file into SYMPLA_LOG01.TXT or
 * SYMPLA_LOG02.TXT when the file exceeds 10,000,000 bytes. All state is static and shared, and
 * context must be set before any logging.
 */
package com.jalmebex.sympla.logging;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.a.a.d;
import com.jalmebex.net.http.ConnectionException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger
{

    /**
     * Must be set before any log write or device-id lookup, because both dereference it.
     */
    public static Context context;

    public static String extraInfo;

    private static StringBuffer pendingLog = new StringBuffer();

    private static long lastVerifiedTime = 0L;

    public static final File dataDirectory = Environment.getDataDirectory();

    /**
     * Fixed once at class load to five days before that moment, and it does not move while the
     * process runs.
     */
    private static final long oldLogCutoff = System.currentTimeMillis() - (long)(5 * 24 * 60 * 60 * 1000);

    /**
     * Counts appendToLog calls since the last size check.
     */
    private static int writeCount = 0;

    /**
     * Empty means the id has not been fetched yet; getDeviceId caches its first result here.
     */
    static String deviceId = "";

    public static String callerLocation()
    {
        // Frame 0 is this method and frame 1 is its direct caller, so frame 2 is the code that
        // called that caller. The file name falls back to frame 1 when frame 2 has none, but the
        // method name always comes from frame 2.
        StackTraceElement stackTrace[] = new Throwable().getStackTrace();
        String s = stackTrace[2].getFileName();
        if(s == null)
            s = stackTrace[1].getFileName();
        return "[" + s + "][" + stackTrace[2].getMethodName() + "]";
    }

    public static void logMessage(String s)
    {
        appendToLog(s);
        d.a(Log.INFO, "SYMPLA_CHECK_IN", callerLocation() + ": ==> " + s);
    }

    public static void logException(String s, Exception e)
    {
        StringWriter strace = new StringWriter();
        PrintWriter log = new PrintWriter(strace);
        e.printStackTrace(log);
        appendToLog(s + " Exception=" + strace.toString());
        Log.i("SYMPLA_CHECK_IN", callerLocation() + ": ==> " + s, e);
        // Every exception except ConnectionException is also passed to d.a.
        if (!(e instanceof ConnectionException)) {
            d.a(e);
        }
    }

    public static String currentTimestamp()
    {
         return  Long.toString(System.currentTimeMillis());
    }

    public static String formatTimestamp(String timeStamp)
    {
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Returned when the string is not a parseable long.
        String s = "0";
        try
        {
            s = simpledateformat.format(new Date(Long.parseLong(timeStamp)));
        } catch (Exception e){
            logException("Something wrong when trying parse currentTimeMillis[" + timeStamp + "]", e);
        }
        return s;
    }

   public static String getDeviceId(){

        try {
            if ("".equals(deviceId)) {
                // A null result is stored too, so later calls return null without asking again.
                deviceId = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            }
        } catch (Exception e) {
            logException("Error when trying to get androidID", e);
        }
        return deviceId;
    }

    private static void appendToLog(String s)
    {
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String s1 = "[" + simpledateformat.format(new Date()) + "] " + callerLocation() + ": ==> " + s + "\n";
        FileWriter filewriter = null;
        File filesDir = context.getFilesDir();
         try {
                //Verify if old files [with more than 5 days] are deleted
                if (lastVerifiedTime == 0L || lastVerifiedTime < oldLogCutoff) {
                    lastVerifiedTime = System.currentTimeMillis();
                    Log.i("SYMPLA_CHECK_IN", callerLocation() + ": ==>  Verifing files if they are older ... lastTimeVerified=["
                            + lastVerifiedTime + "] SYMPLA_LOG_OLD_DAY=[" + oldLogCutoff + "]");
                    File file = new File(filesDir, "SYMPLA_LOG01.TXT");
                    if (file.exists() && file.lastModified() < oldLogCutoff) {
                        file.delete();
                        Log.i("SYMPLA_CHECK_IN", callerLocation() + ": ==>  Removing [SYMPLA_LOG01.TXT] because last modified date["
                                + file.lastModified() + "] is 5 days older[" + oldLogCutoff + "].");
                    }
                    file = new File(filesDir, "SYMPLA_LOG02.TXT");
                    if (file.exists() && file.lastModified() < oldLogCutoff) {
                        file.delete();
                        Log.i("SYMPLA_CHECK_IN", callerLocation() + ": ==>  Removing [SYMPLA_LOG02.TXT] because last modified date["
                                + file.lastModified() + "] is 5 days older[" + oldLogCutoff + "].");
                    }
                }

            //Every 1000 writes, SYMPLA_LOG.TXT is rotated if it is bigger than 10MB
            File file = new File(filesDir, "SYMPLA_LOG.TXT");

            int writeCountMax = 1000;
            writeCount++;

            // For example, the 1000th call resets the counter and checks the size, so the file can
            // grow past the limit for up to 999 more writes before the next check.
            if(writeCount >= writeCountMax){
                writeCount = 0;
                
                long fileLimit = 10 * 1000 * 1000;   //10MB
                
                if(file.length() > fileLimit){ 
                	Log.i("SYMPLA_CHECK_IN", callerLocation() + ": ==>  Creating a new [SYMPLA_LOG.TXT] because the actual one is > 15mb.");
                	File fileb = new File(filesDir, "SYMPLA_LOG01.TXT");
		    		File filec = new File(filesDir, "SYMPLA_LOG02.TXT");
		    		
		    		// SYMPLA_LOG01.TXT holds the older backup and SYMPLA_LOG02.TXT the newer one.
		    		// When 02 exists, it moves to 01 and the current log moves to 02; with only 01
		    		// present, the log goes to 02; otherwise it goes to 01.
		    		if (filec.exists()) {
		    			filec.renameTo(fileb);
		    			file.renameTo(filec);
		    		}else if (fileb.exists()) {
		    			file.renameTo(filec);
		    		}else{
		    			file.renameTo(fileb);
		    		}
		    		
		    		//Creating new file
		            file = new File(filesDir, "SYMPLA_LOG.TXT");
                }
            }
            
            filewriter = new FileWriter(file, true);
            filewriter.append(s1);
            filewriter.flush();
            filewriter.close();
        }
        catch(IOException ioexception)
        {
        	Log.i("SYMPLA_CHECK_IN", callerLocation() + ": ==>  Error." + ioexception.toString());
        	// The writer is closed here if the failure came after it was opened; errors from this
        	// close are ignored, and the line is lost.
        	if (filewriter != null) {
        		try {
        			filewriter.close();
        		} catch (IOException e) {
        		}
        	}
        }
    }

}
