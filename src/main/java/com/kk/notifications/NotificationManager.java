/*
 * Holds one shared instance that shows and hides a notification through a NotificationController
 * fetched at construction; destory clears both, so the next getNotificationManagerInstance call
 * builds a fresh one.
 */
package com.kk.notifications;

import android.content.Context;

public class NotificationManager {
    private static NotificationManager mNotificationManager;
    private Context mContext;
	private NotificationController mController;
	
    /**
     * Created lazily without synchronization; once an instance exists, the context passed on later
     * calls is ignored.
     */
    public static NotificationManager getNotificationManagerInstance(Context context) {
        if (mNotificationManager == null) {
        	mNotificationManager = new NotificationManager(context);
        }
        
        return mNotificationManager;
    }
    
    public NotificationManager(Context context) {
 		this.mContext = context;
 		
 		mController = NotificationController.getNotificationControllerInstance(this.mContext);
    }
    
    public void hide(boolean bImmediately) {
    	if (this.isShowing()) {
    		try{
    			// Any exception thrown while hiding is discarded.
    			this.mController.hideNotify(bImmediately);
    		}
    		catch(Exception e){    			
    		}
    	}
    }

    public void show() {
    	if (!this.isShowing()) {
    		this.mController.showNotify();
    	}
    }
    
    public boolean isShowing() {
    	return this.mController.isShowing();
    }
    
    public NotificationController getControllerView() {
    	return this.mController;
    }
    
    /**
     * Afterwards this object's controller is null, so show, hide or isShowing on it throw
     * NullPointerException; obtain a new instance instead.
     */
    public void destory() {
		mController.destory();
		mController = null;
		mNotificationManager = null;
    }
}
