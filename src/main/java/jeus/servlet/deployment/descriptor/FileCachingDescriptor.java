/*
 * Holds file caching limits parsed from text settings and the list of cached directories, where -1
 * marks a limit that was never set.
 */
package jeus.servlet.deployment.descriptor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileCachingDescriptor implements Serializable {

	private int maxCacheMemory = -1;
	private long maxIdleTime = -1L;
	/**
	 * Stays null until the first call to addCachingDirectory.
	 */
	private List<String> cachingDirs;
	
	
	public void setMaxCacheMemory(String mem){
		
		if(mem != null){
			// Null or non-numeric text keeps the previous value, so "64k" leaves the limit at -1.
			try{this.maxCacheMemory = Integer.parseInt(mem);}
			catch(NumberFormatException nfe){}
		}
	}
	
	public void setMaxIdleTime(String time){
		
		if(time != null){
			try{this.maxIdleTime = Long.parseLong(time);}
			catch(NumberFormatException nfe){}
		}
	}
	
	public void addCachingDirectory(String dir){
		
		if(dir != null){
			if(this.cachingDirs == null)
				this.cachingDirs = new ArrayList<String>();
			// Wrapped in slashes, so "css" is stored as "/css/".
			dir = correctDirFormat(dir);
			this.cachingDirs.add(dir);
		}
	}
	
	public int getMaxCacheMemory(){
		return this.maxCacheMemory;
	}
	
	public long getMaxIdleTime(){

		// Any negative idle time, for example one parsed from "-5", is reported as -1.
		if(this.maxIdleTime < 0)
			return -1;
		return this.maxIdleTime;
	}
	
	public List<String> getCachingDirectory(){
		return this.cachingDirs;
	}
	
	private String correctDirFormat(String dir){
		String fs = "/";
		if(!dir.startsWith(fs))
			dir = fs + dir;
		if(!dir.endsWith(fs))
			dir += fs;
		return dir;
	}
}
