/*
 * Watches every load request announced by the loader manager and, while the download scheduler
 * runs as a foreground service, keeps a record of each request's time, url and tag. Records older
 * than one hour are dropped on every event. When four or more remain and the logger is in debug
 * mode, all of them go out as one analytics report whose label carries the record count.
 */
package yo.host;

import android.os.Build;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.net.LoaderManager;
import rs.lib.util.DeviceUtil;

public class DownloadLogger {
    private ArrayList<DownloadRecord> records = new ArrayList();
	
	private EventListener downloadListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			LoaderManager.LoadRequest r = (LoaderManager.LoadRequest)e;
			
			boolean needLogging = Host.getInstance().getDownloadScheduler().isForegroundService();
			Logger.log("onDownloadStart(), background=" + needLogging + ", url=" + r.url);
			
    		String url = r.url;
    		Date now = new Date();
    	    if (needLogging) {
                DownloadRecord record = new DownloadRecord(now, url);
                record.tag = r.data;
                records.add(record);
    	    }
	        
	        //purge records older than one hour
        	for (int i = 0, n = records.size(); i < n; i++) {
        		DownloadRecord record = records.get(i);
        		
        		boolean purged = record.time.getTime() + 3600000 < now.getTime();
        		
        		if (purged) {
        			records.remove(0);
        			i--;
        			n--;
        		}
        	}
	        
	        // With three or fewer records in the last hour nothing is reported.
	        if (records.size() < 4) return;
	        if (!Logger.isDebug) return;
	        
        	String recordsLog = "";
        	
        	for (int i = 0, n = records.size(); i < n; i++) {
        		DownloadRecord record = records.get(i);
        		
        		// Written as hours:minutes:seconds without zero padding, for example 9:5:7.
        		String timeText = "" + record.time.getHours() + ":" + record.time.getMinutes() + ":" + record.time.getSeconds();
        		
        		recordsLog += record.url + ", time=" + timeText;
        		
        		if (record.tag != null) recordsLog += ", tag=" + record.tag;
        		
        		recordsLog += "\n";
        	}
        	
	        Logger.analyticsAssertLabeled("background_downloads_hour_" + records.size(), "A" + Build.VERSION.RELEASE + "\n" + recordsLog);
		}
	};
	
	/**
	 * No records are kept until this registers the listener.
	 */
	public void start() {
		LoaderManager.getInstance().dispatcher.add(this.downloadListener);
	}
	 
	 private static class DownloadRecord {
		 public Date time;
		 public String url;
		 public String tag;
		 
		 public DownloadRecord(Date t, String u) {
			 this.time = t;
			 this.url = u;
		 }
	 }
}
