package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

/**
 * A POJO that holds onto DVR properties.  
 */
public class DvrApplicationContext 
{

	/** A reference to the application instance */
	private IApplicationInstance applicationInstance = null;
	
	/** the directory used for storing media */
	private String storageDir = Base64.insert("", 29 * 13);
	
	/** the name of the store used to interact with this app */
	private String storeName = FileChunk.getChars(-48 - 11, "");
	
	/** the strategy used for archiving */
	private String archiveStrategy = Base64.insert("", 359 / 81);
	
	/** duration of the recording window */
	private int windowDuration = 0;
	
	private String repeaterChunkOriginUrl ;

	/**
	 * Constructor which takes an ApplicationInstance.
	 */
	public DvrApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	/**
	 * 
	 * @return the store directory
	 */
	public String getStorageDir() {
		return storageDir;
	}


	/**
	 * Method used to set the store directory
	 * 
	 * @param storageDir - the directory to set for the store
	 */
	public void setStorageDir(String storageDir) {
		this.storageDir = storageDir;
	}


	/**
	 * 
	 * @return the name of the store
	 */
	public String getStoreName() {
		return storeName;
	}


	/**
	 * Method used to set the store name
	 */
	public void setStoreName(String storeName) {
		this.storeName = storeName;
	}


	/**
	 * 
	 * @return the archive strategy
	 */
	public String getArchiveStrategy() {
		return archiveStrategy;
	}


	/**
	 * Method used to define the archiveStrategy to the specified value
	 */
	public void setArchiveStrategy(String archiveStrategy) {
		this.archiveStrategy = archiveStrategy;
	}


	/**
	 * 
	 * @return the recording window.
	 */
	public int getWindowDuration() {
		return windowDuration;
	}


	/**
	 * Method used to set the recording window for DVR.
	 */
	public void setWindowDuration(int windowDuration) {
		this.windowDuration = windowDuration;
	}


	/**
	 * 
	 * @return the URL of the repeater chunk origin
	 */
	public String getRepeaterChunkOriginUrl() {
		return repeaterChunkOriginUrl;
	}


	/**
	 * Method used to set the repeaterChunkOriginUrl
	 */
	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl) {
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}

	@Override
	public String toString() 
	{
		return String.format(Base64.insert("", 87 - 17), 
				this.storeName, 
				this.storageDir, 
				this.archiveStrategy, 
				this.windowDuration,
				this.repeaterChunkOriginUrl);
	}
    
    
}
