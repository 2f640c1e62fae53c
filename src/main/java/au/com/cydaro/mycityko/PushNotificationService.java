/*
 * Hooks into Pushwoosh notification handling. Each received message is logged and
 * onMessageReceived returns false; opening a notification starts MyCityServerInterfaceActivity
 * with the message JSON in the PUSH_RECEIVE_EVENT extra.
 */
package au.com.cydaro.mycityko;

import android.content.Intent;
import android.util.Log;

import au.com.cydaro.mycity.serverapi.CMcConstant;

import com.pushwoosh.notification.NotificationServiceExtension;
import com.pushwoosh.notification.PushMessage;

public class PushNotificationService extends NotificationServiceExtension {
	@Override
    public boolean onMessageReceived(final PushMessage message) {

		Log.d(CMcConstant.TAG, "NotificationService.onMessageReceived: " + message.toJson().toString());
		
        return false;
    }

	@Override
    protected void startActivityForPushMessage(PushMessage message) {
		this.handlePush(message);
    }
    
	private void handlePush(PushMessage message) {
		
		Log.d(CMcConstant.TAG, "NotificationService.handlePush: " + message.toJson().toString());
				
		try{					
		    Intent i = new Intent(this.getApplicationContext(), MyCityServerInterfaceActivity.class);
		    // A new task is required when an activity is started from the application context
		    // rather than from an activity.
		    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		    i.putExtra("PUSH_RECEIVE_EVENT", message.toJson().toString());
		    this.getApplicationContext().startActivity(i);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
