/*
 * Keeps one TCP connection to a configurable server and passes what it reads to StartActivity
 * through local broadcasts. run connects, reads the server line by line and forwards recognised
 * device records, reconnecting after any empty line or failed read. App commands arrive through a
 * local broadcast receiver and are written to the socket on short-lived threads. After each
 * connect, and every 120 s, an empty command listing the device IMEIs is also sent. A second
 * thread from periodic_query ticks once a second: it closes a socket left unanswered after a send
 * and watches per-object alive timeouts fed through alive_queue, raising loss and restore notices.
 */
package oko.tm.oko_pro_classic;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class ClientThread implements Runnable{
 /**
  * Application context, static so the launcher threads and the periodic thread reach it; the
  * constructor must run before run().
  */
 private static Context mContext;
 final static String LOG_TAG = "myLogs";
private static final int max_data_queue_size = 100;
 public static final String SERVER_INI = "alarm-server.example";
 /**
  * Overwritten on every connect attempt from the "server" preference.
  */
 private static String ServerIP = SERVER_INI;
 public static final int SERVERPORT = 31200;
 public static final String CLIENT_BROADCAST_RECIEVE_COMMAND = "oko.tm.oko_pro_classic.clientreceivecommand";	
 public static final String TCP_BROADCAST_TO_START_ACTION = "oko.tm.oko_pro_classic.servicebackbroadcasttostart";
 /**
  * Values of PARAM_TYPE in broadcasts to TCP_BROADCAST_TO_START_ACTION: a connection status, a raw
  * server line, or a notice text from Send_notification.
  */
 public static final String STATUS_CONNECTION = "0";
 public static final String DEVICE_DATA = "1";
 public static final String SYSTEM_DATA = "2";
	// For tcpBroadcast
 	public static final String PARAM_TYPE = "type";
 	public static final String PARAM_DATA = "data";
 	public static final String PARAM_OBJECT = "object_number";

 	// For Connect_To_Server
 	public static final String CONNECT_NO = "0";
 	/**
 	 * Used both as PARAM_DATA of a status broadcast and as an object's stored "connection"
 	 * preference; only objects stored as CONNECT_TO_DEVISE are queried and watched.
 	 */
 	public static final String CONNECT_TO_SERVER = "1";
 	public static final String CONNECT_TO_DEVISE = "2";

public static BroadcastReceiver br_client;
/**
 * Holds up to 100 {imei, millis} pairs; offer drops new pairs when full, and the periodic thread
 * takes at most one per second.
 */
private static BlockingQueue<String[]> alive_queue = new LinkedBlockingQueue<String[]>(max_data_queue_size);;

public ClientThread(Context mContext_ini){
	mContext = mContext_ini.getApplicationContext();
	Log.v(getClass().getName(),mContext.toString());
}

/**
 * Silence watchdog in seconds. 0 means idle; Send_To_Server arms it to 24, any received line
 * resets it to 0, and the periodic thread counts it down. Guarded by synchronized on this
 * instance.
 */
int connection_alive_second = 0;
private volatile boolean stopThread_client = false;
private volatile boolean stopThread_periodic = false;

public static volatile boolean StartActivity_Started = false;

/**
 * Replaced by each connect attempt; the receiver and the periodic thread close it to make the
 * reader's blocked readLine throw.
 */
private Socket socket = new Socket();
private static volatile boolean socket_opened = false;
/**
 * Set by readData when a read throws; it forces the reconnect branch and is cleared only after
 * Connect_to_server succeeds.
 */
private volatile boolean socket_timeout = false;
private int sever_reconnection_count = 0;

BufferedReader reader_socket = null;

/**
 * All in seconds: a query every 120 s, a 12 s connect timeout, a 12 × 11000 = 132000 ms read
 * timeout (longer than the query period), and 3 s between connect attempts.
 */
final static public int PERIODIC_QUERY = 120;
final static public int WAIT_SERVER_ANSWER = 12;
final static public int TRY_CONNECTION_TIMEOUT = 3;

public void run() {
	try {
	int socket_timeout_count = 0;
	Log.d(LOG_TAG, "Client thread start");

	// Registered before the first connect, so a close_socket broadcast can also end the connect
	// retry loop, which checks stopThread_client between attempts.
	br_client = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {		
			try {				
				// get data from system
				String command = intent.getStringExtra("command");
				String imei = intent.getStringExtra("imei");
				String password = intent.getStringExtra("password");
				Boolean close_socket = intent.getBooleanExtra("close_socket", false);
				Log.d(LOG_TAG, "Client br_onReceive: command = " + command
						+ ", close_socket= " + close_socket);
				if(close_socket) {
					stopThread_client = true;
					stopThread_periodic = true;
					// Closing unblocks readLine at once, so the loop sees the stop flag without
					// waiting out the 132 s read timeout.
					socket.setSoTimeout(100);
					socket.close();
				}
				else{
					// delivered on the main thread: the socket is written from a thread of its own
					new Thread(new Runnable() {
						public void run() {
							Send_To_Server(command, imei, password);
						}
					}).start();
				}
			} catch (Exception ex) {
				Log.d(LOG_TAG, "Client br_onReceive falure");
			}
		}
	};

	// create intent filter to receive data from system
	IntentFilter intFilt_command = new IntentFilter(
			CLIENT_BROADCAST_RECIEVE_COMMAND);	
	// register receiver to receive data from system
	LocalBroadcastManager.getInstance(mContext).registerReceiver(br_client,
			intFilt_command);
	
	// Start new thread to count time between device messages
	periodic_query(mContext);
		
		Connect_to_server();
		
while (!stopThread_client) {
		try {
		// Returns "" after a failed read and null at end of stream; null makes msg.length() throw,
		// and the outer catch reconnects.
		String msg = readData(); 
		
		int oko_protocol = 0;
		if (msg.length() > 0 && !stopThread_client && !socket_timeout) {
			synchronized (this) { connection_alive_second = 0; }
			Log.d(LOG_TAG, "Socket received data: " + msg);
			
	    	try {
	    		Intent intent = new Intent(TCP_BROADCAST_TO_START_ACTION);
	    		// Any received line counts as proof that the server link is up.
	    		intent.putExtra(PARAM_TYPE, STATUS_CONNECTION);
	    		intent.putExtra(PARAM_DATA, CONNECT_TO_SERVER);
	    		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);	    		
			} catch (Exception e) {
				e.printStackTrace();
			}

	    	try {
	    		// A record is comma-separated; field 0 is "{" plus the IMEI and field 1 a hex
	    		// code.
	    		if(msg.startsWith("{")) {
	    	String[] dataArray = msg.split(",");
			int oko_pro_protocol = 1;
			int oko_s2_protocol = 2;
				// The four-character "OKO-" test already covers the six-character ones. The S2
				// check runs later and overrides, so a line matching both gets 2.
				if (dataArray.length >= 11){
					try {
					// A field shorter than the prefix throws in substring and leaves the protocol
					// unchanged.
					if (dataArray[10].substring(0, 6).equals("OKO-PR") || dataArray[10].substring(0, 6).equals("OKO-U2") ||
							dataArray[10].substring(0, 6).equals("OKO-7S") || dataArray[10].substring(0, 6).equals("OKO-BL") ||
							dataArray[10].substring(0, 6).equals("OKO-EX") || dataArray[10].substring(0, 4).equals("OKO-"))
						oko_protocol = oko_pro_protocol;
					} catch (Exception e) {}
				}
				if (dataArray.length > 6){
					try {
					if (dataArray[6].substring(0, 6).equals("OKO-S2"))
						oko_protocol = oko_s2_protocol;
					} catch (Exception e) {}
				}
			
			if (oko_protocol > 0) {
				// put imei and time to alive_queue
				try{
					// For "{123456,…" the pair holds "123456", which the periodic thread compares
					// with each object's stored imei.
					String[] aliveData = {"",""};
					aliveData[0] = dataArray[0].substring(1);
					aliveData[1] = String.valueOf(System.currentTimeMillis());
					alive_queue.offer(aliveData);
				} catch (Exception e) {
					e.printStackTrace();
				}
		
		try {
			int dec_code = 200;
            try{
				// Example: field "1F" gives 31, so dec_code 331, which is not excluded and can
				// open StartActivity; "10" gives 316, which is excluded.
				dec_code = 300 + hex2decimal(dataArray[1]);
				} catch (Exception b) {
					}
			// The listed codes and ranges never open StartActivity. Other codes open it only while
			// StartActivity_Started is false; this class only reads that flag.
			if (dec_code != 316 && dec_code != 317 && dec_code != 325 && dec_code != 340 && dec_code != 341 && dec_code != 362 && dec_code != 363 
					&& dec_code != 540 && dec_code != 554 
					&& ( dec_code < 548 || dec_code > 552) && (dec_code < 460 || dec_code > 475) 
					&& (dec_code < 350 || dec_code > 357) && (dec_code < 738 || dec_code > 753) && (dec_code < 882 || dec_code > 945)
					&& (dec_code < 1052 || dec_code > 1131) && !StartActivity_Started
					)
			{
				
//-----Start first activity of the application----------------------------					
new Thread( new Runnable() {
				 public void run() {
					try {
				 Intent intent = new Intent();
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
	            ComponentName cn = new ComponentName(mContext, StartActivity.class);
	            intent.setComponent(cn);	         
				mContext.startActivity(intent);		
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					}
			  }).start();	 
	
// Polls up to 100 times every 100 ms (about 10 s) for the activity to report it started, then
// waits 1 s more. LocalBroadcastManager drops a broadcast that no receiver is registered for.
int i_s = 100;
		while(!StartActivity_Started) {
			if(i_s != 0) {i_s--;}
	    else{break;}
			try {			
			    	Thread.sleep(100);			    	
		    	  } catch (InterruptedException e) {
				     e.printStackTrace();
			        }
			}
		// A logged 0 means the wait ran out before the activity reported.
		Log.d(LOG_TAG, "Startup: " + String.valueOf(i_s));	
		
		try {			
	    	Thread.sleep(1000);			    	
  	  } catch (InterruptedException e) {
		     e.printStackTrace();
	        }
					}
		// Send data to StartActivity
		    	try {
		    		// Sent for every recognised record, whether or not the activity was just
		    		// launched.
		    		Intent intent = new Intent(TCP_BROADCAST_TO_START_ACTION);
		    		intent.putExtra(PARAM_TYPE, DEVICE_DATA);
		    		intent.putExtra(PARAM_DATA, msg);
		    		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (Exception b) {
				b.printStackTrace();
			}
				
				}
			}
	    	} catch (Exception b) {
				b.printStackTrace();
			}
		} 
		else{
			Log.d(LOG_TAG, "Socket failure");
			// Reached for an empty line or a failed read. It counts the event and reconnects
			// unless a stop was requested.
			if(!stopThread_client) {
				socket_timeout_count++;
				Log.d(LOG_TAG, "Socket timeout event #" + socket_timeout_count);
				Connect_to_server();
			}
		}
		} catch (Exception b) {
		Log.d(LOG_TAG, "Read Socket failure");
		if(!stopThread_client) {Connect_to_server();}
	}
} 
socket_opened = false;
//Close socket
if (socket.isConnected()){
socket.close();
Log.d(LOG_TAG, "Socket closed");
}
} catch (UnknownHostException e1) {
e1.printStackTrace();
} catch (IOException e1) {
e1.printStackTrace();
}
	// unregister Receiver
	try{
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(br_client);
		Log.d(LOG_TAG, "unregister Client_Receiver in Client thread");
	} 
	catch (Exception ex){}

	// Tells StartActivity both threads are ending; the periodic loop sees stopThread_periodic
	// within one tick.
	StartActivity.Client_Thread_stop = true;
	Log.d(LOG_TAG, "Client thread closed");
	stopThread_periodic = true;
	StartActivity.Periodic_Thread_stop = true;
}

/**
 * Blocks until connected or stopped. Each attempt rereads host and port, so changed settings apply
 * on the next reconnect.
 */
private void Connect_to_server(){
	boolean Connected = false;
	socket_opened = false;
	InetAddress serverAddr = null;
	int serverPort = SERVERPORT;
	int try_num = 0;
	sever_reconnection_count++;

	// Wait connection
	while (!Connected && !stopThread_client) { 
try { 
	ServerIP = getServer(mContext);
	serverAddr = InetAddress.getByName(ServerIP);
	serverPort = getPort(mContext);
} catch (UnknownHostException e) {
e.printStackTrace();
} 
try{

// Preset to true; each catch below resets it to false to trigger another attempt.
Connected = true; 
if(socket.isConnected()){
socket.close();
Log.d(LOG_TAG, "Socket closed");
}
try_num++;
Log.d(LOG_TAG, "Try open socket, #" + try_num);

try {
	// Reports "not connected" before every attempt, so the activity shows the link as down while
	// retrying.
	Intent intent = new Intent(TCP_BROADCAST_TO_START_ACTION);
	intent.putExtra(PARAM_TYPE, STATUS_CONNECTION);
	intent.putExtra(PARAM_DATA, CONNECT_NO);
	LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
} catch (Exception e) {
	e.printStackTrace();
}

SocketAddress sockaddr = new InetSocketAddress(serverAddr, serverPort);
// A fresh Socket per attempt, because a closed java.net.Socket cannot be connected again.
socket = new Socket();
socket.connect(sockaddr, WAIT_SERVER_ANSWER * 1000);
}
catch (InterruptedIOException iioe) {
Connected = false;
System.err.println("Remote host timed out during read operation: " + iioe);
Log.d(LOG_TAG, "Error during connection to server: " + iioe);
}
catch (UnknownHostException e) { 
Connected = false;
System.err.println("Error during connection to server: " + e); } 
catch (IOException ioe) { 
Connected = false;
System.err.println("Network I/O error - " +ioe); 
Log.d(LOG_TAG, "Error during connection to server: " + ioe);
}
if (!Connected && !stopThread_client) { 
	try {
		int i_s = 0;
		// Sleeps in 1 s steps, so a stop request is noticed within a second.
		while (i_s  < TRY_CONNECTION_TIMEOUT && !stopThread_client) {	//3 sec 
			Thread.sleep(1000);
			i_s++;
	  }
  } catch (InterruptedException e) {
      e.printStackTrace();
  }
} }

if (!stopThread_client){
	
	socket_opened = true;
	socket_timeout = false;
	try {
		// Sets 132 s; readData sets the same value again before each read.
		socket.setSoTimeout(WAIT_SERVER_ANSWER * 11000);
	reader_socket = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	} catch (SocketException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	} 
// Sends an empty command with the IMEIs right after connecting, which also arms the watchdog.
Send_To_Server("", getIMEIs(mContext), "");
	if (socket.isConnected()){
		Log.d(LOG_TAG, "Socket opened: " + sever_reconnection_count);
	}
}
}

/**
 * Never throws despite its signature. Any read error becomes "" plus socket_timeout = true.
 */
private String readData() throws IOException {

String inMessage = "";
try {
socket.setSoTimeout(WAIT_SERVER_ANSWER * 11000);
inMessage = reader_socket.readLine();
} catch (Exception e) { 
e.printStackTrace();
socket_timeout = true;
System.err.println("Socket reading error - " +e); 
} 
return inMessage; 
}

/**
 * Example: "1a" becomes "1A", giving 1 × 16 + 10 = 26. A character outside 0-9/A-F adds indexOf's
 * -1 as a digit, and null input returns 0.
 */
private int hex2decimal(String s) {
    String digits = "0123456789ABCDEF";
    try {
    s = s.toUpperCase();
    int val = 0;
    for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        int d = digits.indexOf(c);
        val = 16*val + d;
    }
    return val;
    } 
catch (Exception e) { }
return 0;
}

/**
 * Called from receiver threads, from the reader thread after connecting and from the periodic
 * thread; each call wraps the socket stream in its own PrintWriter.
 */
private void Send_To_Server(String command, String imei, String password){
	try {	
    	try {
    		// Sent on every call. The next line received from the server switches the status back
    		// to CONNECT_TO_SERVER.
    		Intent intent = new Intent(TCP_BROADCAST_TO_START_ACTION);
    		intent.putExtra(PARAM_TYPE, STATUS_CONNECTION);
    		intent.putExtra(PARAM_DATA, CONNECT_NO); 
    		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Nothing is written while no connection is open, and the caller is not told.
		if (socket_opened){
	String str = "";
	Log.d(LOG_TAG, "Send command to Socket: " + command);
	if("".equals(command)){
		// Example: imei "A-B" gives "{A-B/COMMAND:;/OKO-PRO}\r"; with password "1234" and command
		// "X" it gives "{A-B/COMMAND:1234X;/OKO-PRO}\r".
		str = "{"+ imei +"/COMMAND:;/OKO-PRO}\r";
	} else {
	str =  "{"+ imei +"/COMMAND:"+ password + command +";/OKO-PRO}\r";
	}
	// Arms only an idle watchdog, so repeated sends do not push the deadline back.
	synchronized (this) { if (connection_alive_second == 0) connection_alive_second = 24; }
	Log.d(LOG_TAG, "Send command to Socket: " + str);
	// println adds the line separator after the \r, and autoflush pushes the line out at once.
	PrintWriter out = new PrintWriter(new BufferedWriter(
	new OutputStreamWriter(socket.getOutputStream())),
	true); out.println(str);
	}

	} catch (UnknownHostException e) {
	e.printStackTrace();
	} catch (IOException e) {
	e.printStackTrace();
	}
catch (Exception e) {
	e.printStackTrace();
}
}

//******* Shared_Preferences ****************************************

	private static SharedPreferences getPrefs(Context context, String pref_name) {
		return context.getSharedPreferences(
				pref_name, Context.MODE_PRIVATE);
	}
	
	/**
	 * Joins the imeis of device-connected objects with "-". Example: objects 0 and 2 with imeis A
	 * and C give "A-C"; none gives "".
	 */
	static String getIMEIs(Context context) {
		String imeis = "";
		try {
			for (int i = 0; i < StartActivity.objectsSettings.length; i++) {
				if (getPrefs(context, StartActivity.objectsSettings[i]).getString("connection", "1").equals(CONNECT_TO_DEVISE)) {
					if(!"".equals(imeis)) imeis = imeis + "-";
					imeis = imeis + getPrefs(context, StartActivity.objectsSettings[i]).getString("imei", "no_imei" + i);
					}
				}
			} 
		catch (Exception e) {
			e.printStackTrace();
			  }
		  return imeis;			
	}

	private String getServer(Context context) {
		return getPrefs(context, StartActivity.START_PREFERENCES)
				.getString("server", SERVER_INI);
	}

	private int getPort(Context context) {
		try {
			int port = Integer.parseInt(getPrefs(context, StartActivity.START_PREFERENCES)
					.getString("port", String.valueOf(SERVERPORT)));
			if (port >= 0 && port <= 65535) return port;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// an empty, non-numeric or out-of-range port falls back to the default one
		return SERVERPORT;
	}
	
	/**
	 * Per-object arrays are indexed like StartActivity.objectsSettings and sized once when the
	 * thread starts.
	 */
	private void periodic_query(final Context mContext){
		new Thread( new Runnable() {
							public void run() {
			try {		
				int count_sec = 0;
				// starts at the limit so the settings are read on the first pass
				int time_x_per_min = 60;
				String[] device_code = new String[StartActivity.objectsSettings.length];
				int[] timeout_len = new int[StartActivity.objectsSettings.length];				
				long[] cur_time = new long[StartActivity.objectsSettings.length];
				boolean[] appearanse_done = new boolean[StartActivity.objectsSettings.length];
				boolean[] disappearanse_done = new boolean[StartActivity.objectsSettings.length];
				boolean reload_prererence = false;
				
			while (!stopThread_periodic) {
				try {
					Thread.sleep(1000);
					count_sec++;
					if(count_sec == PERIODIC_QUERY && !stopThread_periodic){
						count_sec = 0;
						Send_To_Server("", getIMEIs(ClientThread.mContext), "");
					}
					} catch (Exception e) {
						e.printStackTrace();
						// Skips the watchdog and alive checks for this tick.
						continue;
					}
			
				try {
					// the reader thread's reset is not lost between this read and write
					synchronized (ClientThread.this) {
					if (connection_alive_second > 0){
						connection_alive_second--;
						// Example: armed to 24, the count reaches 1 on the 23rd tick. The socket
						// is then closed, the reader's readLine fails and it reconnects.
						if (connection_alive_second < 2){
							socket.setSoTimeout(100);				
							socket.close();
							connection_alive_second = 0;
						}
					}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				try {
					long cur_time_ = System.currentTimeMillis();
					
					time_x_per_min++;
					// Reloads per-object settings every 60 ticks, about once a minute.
					if (time_x_per_min >= 60) {
						time_x_per_min = 0;
						reload_prererence = true;
						// Read timeout_len for every object
						for (int i = 0; i < StartActivity.objectsSettings.length; i++) {
							// An object is watched only when it is device-connected, has a timeout
							// other than "0" and has a non-empty imei.
							if (getPrefs(mContext, StartActivity.objectsSettings[i]).getString("connection", "1").equals(CONNECT_TO_DEVISE) && 
									!(getPrefs(mContext, StartActivity.objectsSettings[i]).getString("alive_timeout", "0").equals("0")) &&
									!(getPrefs(mContext, StartActivity.objectsSettings[i]).getString("imei", "").equals(""))) {											
								// reload_prererence is always true here, so the timers reset only
								// when the imei differs from last minute's value (always on the
								// first pass). An unchanged device keeps its last-seen time.
								if (!(reload_prererence && getPrefs(mContext, StartActivity.objectsSettings[i]).getString("imei", "").equals(device_code[i]))) {
								appearanse_done[i] = true;
							    disappearanse_done[i] = false;
							    cur_time[i] = cur_time_;
							    }
								device_code[i] = getPrefs(mContext, StartActivity.objectsSettings[i]).getString("imei", "no_imei" + i);
								try {
								// The timeout is in minutes; see the 60000 factor below.
								timeout_len[i] = Integer.parseInt(getPrefs(mContext, StartActivity.objectsSettings[i]).getString("alive_timeout", "0"));
								} catch (NumberFormatException e) {
									// an empty timeout watches nothing, and the objects after it are still read
									timeout_len[i] = 0;
								}
							}	else {
								// An unwatched object gets timeout 0, which disables both checks
								// below.
								device_code[i] = "";
								timeout_len[i] = 0;
								cur_time[i] = cur_time_ ;
								appearanse_done[i] = true;
							    disappearanse_done[i] = false;
							}						
						}
					}
					reload_prererence = false;	
					// Check alive queue
				    String[] dataArray = alive_queue.poll();
					if(dataArray != null){ 
					for (int i = 0; i < StartActivity.objectsSettings.length; i++) {
						try{
						// Every object whose stored imei matches is refreshed.
						if (dataArray[0].equals(device_code[i])) {
							cur_time[i] = cur_time_;
								}
						} catch (Exception b) {}
					} }
					for (int i = 0; i < StartActivity.objectsSettings.length; i++) {
						// Example: timeout 5 means 300000 ms. Data last seen at T raises one loss
						// notice at the first tick after T + 300000, and no more until data
						// returns.
						if ((cur_time_ - cur_time[i]) > (60000 * timeout_len[i]) && !disappearanse_done[i] && (timeout_len[i] > 0)){
							disappearanse_done[i] = true;
							appearanse_done[i] = false;
							Send_notification(mContext, i, cur_time[i], cur_time_, true);
						}
						// cur_time equals this tick's time only if it was set during this tick.
						// After an imei change, appearanse_done is already true, so no restore
						// notice fires.
						if ((cur_time_ == cur_time[i]) && !appearanse_done[i] && (timeout_len[i] > 0)){
							disappearanse_done[i] = false;
							appearanse_done[i] = true;
							Send_notification(mContext, i, cur_time[i], cur_time_, false);
						}						
					}
					
					} catch (Exception e) {
						e.printStackTrace();
					}
				}					
		
				Log.d(LOG_TAG, "Periodic query thread closed");
				} catch (Exception e) {
					e.printStackTrace();
				}
		StartActivity.Periodic_Thread_stop = true;
			}
	  }).start();	 
	}
	
	/**
	 * Builds a loss or restore text, opens StartActivity if needed, and broadcasts the text as
	 * SYSTEM_DATA for object i.
	 */
	private void Send_notification(Context mContext, int i, long prev_time_, long cur_time_, boolean disapp){
					
try {
		String note_title = "";
		// Indices 0 to 9 map to the stored object names, with string resources as defaults; other
		// indices keep an empty title. The title is written to the log here.
		if (i == 0) { note_title = getPrefs(mContext, StartActivity.START_PREFERENCES).getString(StartActivity.START_PREFERENCES_OBJECT1, mContext.getString(R.string.object_1));}
		if (i == 1) { note_title = getPrefs(mContext, StartActivity.START_PREFERENCES).getString(StartActivity.START_PREFERENCES_OBJECT2, mContext.getString(R.string.object_2));}
		if (i == 2) { note_title = getPrefs(mContext, StartActivity.START_PREFERENCES).getString(StartActivity.START_PREFERENCES_OBJECT3, mContext.getString(R.string.object_3));}
		if (i == 3) { note_title = getPrefs(mContext, StartActivity.START_PREFERENCES).getString(StartActivity.START_PREFERENCES_OBJECT4, mContext.getString(R.string.object_4));}
		if (i == 4) { note_title = getPrefs(mContext, StartActivity.START_PREFERENCES).getString(StartActivity.START_PREFERENCES_OBJECT5, mContext.getString(R.string.object_5));}
		if (i == 5) { note_title = getPrefs(mContext, StartActivity.START_PREFERENCES).getString(StartActivity.START_PREFERENCES_OBJECT6, mContext.getString(R.string.object_6));}
		if (i == 6) { note_title = getPrefs(mContext, StartActivity.START_PREFERENCES).getString(StartActivity.START_PREFERENCES_OBJECT7, mContext.getString(R.string.object_7));}
		if (i == 7) { note_title = getPrefs(mContext, StartActivity.START_PREFERENCES).getString(StartActivity.START_PREFERENCES_OBJECT8, mContext.getString(R.string.object_8));}
		if (i == 8) { note_title = getPrefs(mContext, StartActivity.START_PREFERENCES).getString(StartActivity.START_PREFERENCES_OBJECT9, mContext.getString(R.string.object_9));}
		if (i == 9) { note_title = getPrefs(mContext, StartActivity.START_PREFERENCES).getString(StartActivity.START_PREFERENCES_OBJECT10, mContext.getString(R.string.object_10));}

		// prev_time_ is when the object was last seen, cur_time_ the current tick.
		String time_prev = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(prev_time_);						
		String time_cur = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(cur_time_);                        
		String text = "";
		// Resource names are resolved at runtime by byIdName.
		if (disapp) text = byIdName(mContext, "no_data") + "\n" + time_prev + " - " + time_cur;
		else text = byIdName(mContext, "data_restored") + "\n" + time_cur;
		
		Log.d(LOG_TAG, note_title + ", " + text);				
		
		// Same launch and wait as in run. It runs on the periodic thread, so it can hold up ticks
		// for about 11 s.
		if(!StartActivity_Started) {
			new Thread( new Runnable() {
						 public void run() {
							try {
						 Intent intent = new Intent();
						intent.setAction(Intent.ACTION_MAIN);
						intent.addCategory(Intent.CATEGORY_LAUNCHER);
		                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
			            ComponentName cn = new ComponentName(ClientThread.mContext, StartActivity.class);
			            intent.setComponent(cn);	         
						ClientThread.mContext.startActivity(intent);		
							} catch (Exception e1) {
								e1.printStackTrace();
							}
							}
					  }).start();	 
			  		
			  		int i_s = 100;
					while(!StartActivity_Started) {
						if(i_s != 0) {i_s--;}
				    else{break;}
						try {			
						    	Thread.sleep(100);			    	
					    	  } catch (InterruptedException e) {
							     e.printStackTrace();
						        }
						}
					Log.d(LOG_TAG, "Startup: " + String.valueOf(i_s));	
					
					try {			
				    	Thread.sleep(1000);			    	
			  	  } catch (InterruptedException e) {
					     e.printStackTrace();
				        }
			}
		try {
			Intent intent = new Intent(TCP_BROADCAST_TO_START_ACTION);
			intent.putExtra(PARAM_TYPE, SYSTEM_DATA);
			intent.putExtra(PARAM_DATA, text);
			// Object numbers in the broadcast are 1-based.
			intent.putExtra(PARAM_OBJECT, i+1);
			LocalBroadcastManager.getInstance(ClientThread.mContext).sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
} catch (Exception e) {
	e.printStackTrace();
}
}
	/**
	 * getIdentifier returns 0 for an unknown name, and getString(0) then throws
	 * Resources.NotFoundException; Send_notification's catch absorbs it.
	 */
	private static String byIdName(Context mContext_local, String name) {
		Resources res = mContext_local.getResources();
		return res.getString(res.getIdentifier(name, "string",
				mContext_local.getPackageName()));
	}
}
