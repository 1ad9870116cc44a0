/*
 * Downloads a file into the app's external cache folder "ota" on a worker thread and reports
 * progress, completion or failure to a single bound listener. A client binds, registers its
 * listener through the binder, and then calls startDownLoad on the instance the binder returns.
 * The download thread posts messages to a Handler, so the listener runs on the thread that created
 * the service. The service stops itself once the download succeeds or fails.
 */
package com.dorlatix.packetloss.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dorlatix.packetloss.control.DownLoadListener;
import com.dorlatix.packetloss.utils.DebugLog;
import com.dorlatix.packetloss.utils.DownFileThread;

import java.io.File;
import java.io.IOException;

public class DownloadServices extends Service {
	/**
	 * Both end codes are negative so they cannot clash with progress values, which arrive in
	 * msg.what as well.
	 */
	private static final int DOWNLOAD_COMPLETE = -2;  
    private static final int DOWNLOAD_FAIL = -1;  
    DownFileThread downFileThread;
    private DownLoadListener mDownLoadListener;
    String filePathString;
    
	@Override
	public void onCreate() {
		 Log.i("service", "onCreate");  
		super.onCreate();
	}
	  
	/**
	 * 开始下载
	 * @param path         下载Url链接
	 * @param fileName     文件名
	 * */
	public void startDownLoad(String path,String fileName) {
		// getExternalCacheDir() may return null when external storage is missing, and calling
		// getAbsolutePath on it then throws.
		String directory = getExternalCacheDir().getAbsolutePath() + "/ota/";  
        File file = new File(directory);  
        if (!file.exists()) {  
            file.mkdirs();  
        }  
        
        File file1 = new File(directory,fileName); 
        // createNewFile returns false without error if the file already exists; the path is still
        // recorded either way.
        try {
			file1.createNewFile();
			filePathString = file1.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
		}
        // The thread gets updateHandler and the target path and reports back only through
        // messages.
        downFileThread = new DownFileThread(updateHandler, path, filePathString);  
        new Thread(downFileThread).start();  
	}
	
	/**
	 * The no-argument Handler binds to the Looper of the thread building the service, so every
	 * message is handled there.
	 */
	private  Handler updateHandler = new Handler() {  
	        @Override
	        public void handleMessage(Message msg) {  
	            switch (msg.what) {  
	            case DOWNLOAD_COMPLETE:  
	            	if (mDownLoadListener != null) {
						mDownLoadListener.onDownLoadDone(filePathString);
					}
	            	DebugLog.i("DOWNLOAD_COMPLETE");
	                // Stopping here ends the service even if a client is still bound, but a bound
	                // service is not destroyed until all clients unbind.
	                DownloadServices.this.stopSelf();   
	                break;  
	              
	            case DOWNLOAD_FAIL:  
	                 
	            	if (mDownLoadListener != null) {
						mDownLoadListener.onDownLoadFailed();
					}
	            	DebugLog.i("DOWNLOAD_FAIL");
	                DownloadServices.this.stopSelf();    
	                    break;  
	            // Any other code is treated as progress and passed on as is.
	            default:  
	                    // 其他消息值为下载进度
	                    Log.i("service", "default"+msg.what);  
	                    if (mDownLoadListener != null) {
	                    	mDownLoadListener.onDownLoad(msg.what);
	                    }
	                    break;  
	            } 
	        }  
	    };
	    
	 @Override
	public void onDestroy() {
		 Log.i("service", "onDestroy");  
		 // Stops a download still running when the service is torn down, so the thread does not
		 // write on.
		 if (downFileThread != null) {
		 downFileThread.interuptThread();  
	        }  
	        this.stopSelf(); 
		super.onDestroy();
	}
	 
	 @Override
	   public IBinder onBind(Intent intent) {
		 DebugLog.i("onBind");
		 
	       return binder;
	   } 
	 
	 private DownLoadBinder binder = new DownLoadBinder();
	 
	 public class DownLoadBinder extends Binder{
	        /**
	         * Only one listener is kept; a later call replaces the previous one, and with none set
	         * every event is dropped.
	         */
	        public void setOnDownLoadListener(DownLoadListener listener){
	              mDownLoadListener = listener;
	        }
	        /**
	         * Gives the bound client direct access to startDownLoad in the same process.
	         */
	        public DownloadServices getService(){
	            return DownloadServices.this;
	        }
	   }

}
