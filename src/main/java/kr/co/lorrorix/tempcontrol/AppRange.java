/*
 * Keeps login flags, credentials, port and DDNS name as process-wide state that activities read by
 * casting the application context; onCreate resets each field at process start.
 */
package kr.co.lorrorix.tempcontrol;

import android.app.Application;

public class AppRange extends Application {
	
	String TAG = "AppRange";
	
	Boolean isautologin;
	Boolean isloginsuccess;
	
	String id;
	String password;
	
	int port;
	String ddnsname;

	public void onCreate(){
	    super.onCreate();
	    
	    isautologin = false;
	    isloginsuccess = false;
	
	    id = "";
	    password = "";
	    
	    //default port값 설정
	    port = 5000;
	    
	    //ddns서버 default 설정
	    ddnsname = "";
	}
	
	@Override
    public void onTerminate() {
        super.onTerminate();
    }

}
