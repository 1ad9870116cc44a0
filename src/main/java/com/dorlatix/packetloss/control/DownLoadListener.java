/*
 * Receives a download's progress, its finished file path, or its failure.
 */
package com.dorlatix.packetloss.control;

public interface DownLoadListener {
	 
    void onDownLoad(int progress);
     
    void onDownLoadDone(String filepath);
     
    void onDownLoadFailed();
}
