/*
 * Keeps a local cache of other users' avatar images in step with a remote avatar service and tells
 * registered listeners when images arrive. A check runs on a background thread: it posts the
 * newest stored change timestamp, folds each returned record into the vippie_avatars table
 * (insert, update, or mark as removed), then downloads a thumbnail for every row whose downloaded
 * column is still "0". Full-size and own-profile images are fetched on demand through
 * getAvatarFullPath and getMyAvatar, and all image downloads go through the synchronized
 * getAvatar, which writes the response body to a file under the avatars folder. mDb is set by open
 * or lazily by getAvatarsNewestChange, and the other queries use it directly, so open should run
 * first. A successful SIP registration after a failed or absent one starts init.
 */
package com.dalromex.easicall.features.avatar;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.VippieDatabase;
import com.dalromex.easicall.http.FastPostHttp;
import com.dalromex.easicall.http.ResellerHttpAuthorizationHelper;
import com.dalromex.easicall.settings.AndroidSettings;
import com.dalromex.easicall.settings.SettingsEditor;
import com.dalromex.easicall.util.IOUtils;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ISipManager;
import com.jalvatra.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.util.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the SIP manager only to react to registration results; the other callbacks are empty.
 */
public class AvatarManager implements ISipManager.SipManagerListener {
	
	/**
	 * One endpoint serves every action, chosen by the "a" form field: "add" uploads, "check" lists
	 * changes, "get" returns image bytes.
	 */
	private static final String AvatarRequestLink = "https://sip.avatars.example/avatar.ashx";

	/**
	 * File names are folder + login + postfix, so login 12345 gives "12345.jpg",
	 * "12345_thumbnail.jpg" and, for the own profile, "12345av.jpg", because this postfix has no
	 * separator.
	 */
	public static final String AVATAR_MY_OWN_POSTFIX = "av.jpg";
	public static final String AVATAR_FULL_SIZE_POSTFIX = ".jpg";
	public static final String AVATAR_THUMBNAIL_POSTFIX = "_thumbnail.jpg";
	/**
	 * Sent as both the w and h fields; full-size and own-profile requests pass 0, which leaves
	 * those fields out.
	 */
	public static final int AVATAR_THUMBNAIL_SIZE = 70;
	public static final int AVATAR_TEMP_THUMBNAIL_SIZE = 50;
	public static final String AvatarsFolder = "/sdcard/Vippie/avatars/";
	/**
	 * Lies inside AvatarsFolder, so creating it with mkdirs also creates the main avatars folder.
	 */
	public static final String AvatarsFolderTemp = "/sdcard/Vippie/avatars/temp/";
	
	//use for Avatar get function
	public static enum AvatarType {
		FULL_SIZE,
		THUMBNAIL,
		MY_PROFILE,
		TEMP_THUMBNAIL,
	};
	
	/**
	 * A copy-on-write set lets the notify loops run on worker threads while other threads add or
	 * remove listeners, and adding the same listener twice keeps one entry.
	 */
	private final CopyOnWriteArraySet<IAvatarListener> mListeners = new CopyOnWriteArraySet<IAvatarListener>();
	
	public static final int MSG_CHECK = 0 ;
	/**
	 * Delay in milliseconds used by check, so calls within 2000 ms of each other collapse into one
	 * doCheck.
	 */
	public static final int CHECK_DELAY = 2000;
	
	
	/**
	 * Text values of the downloaded column: getNotDownloaded selects rows holding "0", and
	 * handleThumbnailGet writes "1" once the thumbnail file is saved.
	 */
	public static final String NOT_DOWNLOADED = "0";
	public static final String DOWNLOADED = "1";
	public static final String FILE_EXIST = "1";
	
	/**
	 * Return codes of getAvatar; handleThumbnailGet turns them into its own 0/1 result.
	 */
	private static final int DOWNLOAD_ERROR = 1;
	private static final int DOWNLOAD_OK = 2;
	
	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that builds the
	 * manager; doCheck runs there, and handleCheck moves the network work to a new thread.
	 */
	private Handler mHandler = new Handler(){
		
		@Override		
        public void handleMessage(Message msg){
			super.handleMessage(msg);
			
			switch(msg.what){
			
				case MSG_CHECK:
					doCheck();
				break;

			}
		}
	};
	
	//Database specific variables
	private SQLiteDatabase mDb;

	
	public void open() {
		Log.d("Avatar manager: open()");
		// Caches the shared database handle used by every query and update below.
		mDb = VippieDatabase.getDatabase();	
	}

	public void init(){
		Log.d("Avatar manager called init");
		// On the first run the check starts at once with the earliest timestamp so the server
		// returns every avatar; later runs go through the debounced check.
		if(VippieApplication.getSettings().isFirstAvatarCheck()){
			Log.d("AvatarManager first avatar check");
			handleCheck("1900-01-01T00:00:00");
			SettingsEditor e = VippieApplication.getSettings().getEditor();
			// The flag is cleared before the background check finishes, but doCheck falls back to
			// the same earliest timestamp while the table is empty, so a failed first check still
			// covers the full range later.
			e.get("first_avatar_check").setValue(false);
			e.commit();
		} else {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The formatted UTC time is only logged and is not sent anywhere.
			Log.d("AvatarManager current timestamp: " + format.format(new Date(System.currentTimeMillis())));
			check();
		}
	}
	
	public void addAvatarListener(IAvatarListener listener){
		mListeners.add(listener);
	}
	
	public void removeAvatarListener(IAvatarListener listener){
		mListeners.remove(listener);
	}

	/*
	 * postDelayed sending MSG_CHECK message
	 * stopping all pending MSG_CHECK messages 
	 */
	public void check(){
		// The new message is not queued yet, so removeMessages drops only older pending checks;
		// calls at 0 ms and 1500 ms give a single doCheck at 3500 ms.
		Message msg = mHandler.obtainMessage(MSG_CHECK);
		Log.d("AvatarManager: Removing all pending checks and asigning new one with delay of " + CHECK_DELAY);
		mHandler.removeMessages(MSG_CHECK);		
		mHandler.sendMessageDelayed(msg, CHECK_DELAY);		
	}
	
	private void doCheck(){
		// Uses the newest stored avatar_last_change so the server only reports later changes, and
		// falls back to the earliest timestamp when the table is empty.
		String time = getAvatarsNewestChange();
		
		if(time != null)
			handleCheck(time);
		else
			handleCheck("1900-01-01T00:00:00");
	}
	
	/*
	 * using avatars server to check for changes
	 */
	private void handleCheck(String timeStamp){
		Runnable r = new Runnable(){
			
			public void run(){
				
				Log.d("Avatar manager: check for avatars");
				
				// get response from check
				String response = checkAvatars(timeStamp);
				
				// update local database with respone
				if(response != null){		

					JSONArray data;
					try {
						// Each element is expected to hold l (numeric login), fe (flag where "0"
						// means the avatar was removed) and ts (last change timestamp).
						data = new JSONArray(response);
	
						//update or inserting to databse
						for(int i=0; i < data.length(); i++){
							// Reading the login as a long and turning it back into text makes it
							// match stored logins, e.g. JSON 12345 becomes "12345".
							String login = String.valueOf(data.getJSONObject(i).getLong("l"));

							//Removing avatars if flag is 0
							if(data.getJSONObject(i).getString("fe").equals("0")){
								if(containNumber(login)){											
									setNewLastChange(login, data.getJSONObject(i).getString("ts"), "1");
								} else {
									insertAvatar(login, data.getJSONObject(i).getString("ts"), "1");
								}
								//Deleting avatar file
								File avatarFile = new File(AvatarsFolder + login + AVATAR_FULL_SIZE_POSTFIX);
								// File objects from new are never null; delete just returns false
								// when the file is absent, and that result is ignored.
								if(avatarFile != null)
									avatarFile.delete();
								avatarFile = null;
								File avatarThumbnailFile = new File(AvatarsFolder + login + AVATAR_THUMBNAIL_POSTFIX);
								if(avatarThumbnailFile != null)
									avatarThumbnailFile.delete();
								avatarThumbnailFile = null;
							} else {
								
								if(containNumber(login)){
									
									// Only a changed ts resets the row to not downloaded and
									// clears its filenames, so unchanged avatars are not fetched
									// again.
									if(!getAvatarLastChange(login).equals(data.getJSONObject(i).getString("ts"))){
										setNewLastChange(login, data.getJSONObject(i).getString("ts"), "0");
									}
									else{
										Log.d("This avatar timestamp is in database, not added");
									}
									
								} else {
									insertAvatar(login, data.getJSONObject(i).getString("ts"), "0");
								}	
							}						
						}
					} catch (JSONException e) {					
						// A malformed element stops the loop there; rows written for earlier
						// elements stay, and the download pass still runs.
						e.printStackTrace();
					}					
				}
				
				// downloading all thumbnail files that has downloaded=0
				List<String> notDownloaded = getNotDownloaded();
				
				// Thumbnails download one after another on this thread; a failed download leaves
				// the row at "0", so the next check tries it again.
				for(int j=0; j<notDownloaded.size(); j++){
					String login = notDownloaded.get(j);
					// downloading thumbnail 
					handleThumbnailGet(login);
					Log.d("Avatar manager state for" + login + " is " + getDownloadState(login));
				}
				
			}			
		};
		new Thread(r).start();
	}
	
	
	/**
	 * Checks the avatar of a single login on the server and downloads its thumbnail when it changed
	 * @param login
	 */
	public void handleCheckByLogin(String login){
		
		final String l = login;
		Runnable r = new Runnable(){
			public void run(){
			Log.d("Avatar manager: check avatar");

				// The server answers this request with a single JSON object instead of an array.
				String response = checkAvatarByLogin(l);
				
				if(response != null){		

					JSONObject data;
					try {
						data = new JSONObject(response);
						
						// The login from the response drives the database work, while the
						// requested login l is used only in the final log line.
						String login = String.valueOf(data.getLong("l"));
						
						//Removing avatars if flag is 0
						if(data.getString("fe").equals("0")){						
							if(containNumber(login)){											
								setNewLastChange(login, data.getString("ts"), "1");
							} else {
								insertAvatar(login, data.getString("ts"), "1");
							}
							//Deleting avatar file
							File avatarFile = new File(AvatarsFolder + login + AVATAR_FULL_SIZE_POSTFIX);
							if(avatarFile != null)
								avatarFile.delete();
							avatarFile = null;
							File avatarThumbnailFile = new File(AvatarsFolder + login + AVATAR_THUMBNAIL_POSTFIX);
							if(avatarThumbnailFile != null)
								avatarThumbnailFile.delete();
							avatarThumbnailFile = null;
						} else {							
							if(containNumber(login)){								
								if(!getAvatarLastChange(login).equals(data.getString("ts"))){
									setNewLastChange(login, data.getString("ts"), "0");
								}
								else{
									Log.d("This avatar timestamp is in database, not added");
								}								
							} else {
								insertAvatar(login, data.getString("ts"), "0");
							}
							//ok, we have new data, lets download thumbnail
							handleThumbnailGet(login);
						}						
					} catch (JSONException e) {					
						e.printStackTrace();
					}					
				}
			// Logs the stored state of the requested login, which is null when the table has no
			// row for it.
			Log.d("Avatar manager state for" + l + " is " + getDownloadState(l));
			}
		};
		new Thread(r).start();
	}
	
	/**
	 * Downloads the full size avatar in the background once a thumbnail is known.
	 * @param login
	 */
	public void handleAvatarGet(String login){
		
		Runnable r = new Runnable(){
			
			public void run(){
				
            	//checking if all info is in database - most important aspect is thumbnail avatar
				if("null".equals(getThumbnailFilename(login))){
					
				} else {
				
					Log.d("Avatar get for: " + login);
				
					 //downloading full size avatar, insert name to database and notify listeners
					if(getAvatar(String.valueOf(login)) == DOWNLOAD_OK){
						//set vippie_avatars.avatar_filename so we know avatar_filename is in place
						setAvatarFilename(login, login + AVATAR_FULL_SIZE_POSTFIX);
						notifyAvatarDownloaded(login);
						Log.d("Added avatar full size for: " + login);
					} else {
						Log.d("Problem downloading avatar full size for: " + login);
					}				
				}			
			}
		};
		new Thread(r).start();		
	}
	
	
	/**
	 * Downloads the thumbnail of a login
	 * @return 0 on success, 1 on error
	 */
	private int handleThumbnailGet(String login){
		
		//downloading avatar thumbnail, inserting name (name is always login_thumbnail.jpg) to database and changing downloaded to 1
		int error = 0;
		int downloadStatus = getAvatar(String.valueOf(login), AVATAR_THUMBNAIL_SIZE, AVATAR_THUMBNAIL_SIZE, AvatarType.THUMBNAIL);
		if(downloadStatus == DOWNLOAD_OK){
			//set vippie_avatars.avatar_thumbnail_fialename to login_thumbnail.jpg so we know thumbnail is in place
			setThumbnailFilename(login, login + AVATAR_THUMBNAIL_POSTFIX);
			//null because we delete it
			setAvatarFilename(login, "null");
			File f = new File(AvatarsFolder + login + AVATAR_FULL_SIZE_POSTFIX);
			if(f != null)
				f.delete();
			f = null;
			
			//download is OK so set downloaded=1 in db			
			setDownloadState(login, DOWNLOADED);			
			notifyNewThumbnailDownloaded(login);
			

		} else {
			error = 1;
		}
		
		return error;
	}
		
	/**
	 * Listener callbacks run on the calling worker thread, not on the thread that registered them.
	 */
	private void notifyNewThumbnailDownloaded(String login){
		for(IAvatarListener l:mListeners){
			l.onNewAvatarThumbnailDownloaded(login);
		}
	}
	
	private void notifyMyAvatarDownloaded(){
		for(IAvatarListener l:mListeners){
			l.onMyProfileAvatarDownloaded();
		}
	}
	
	private void notifyAvatarDownloaded(String login){
		for(IAvatarListener l:mListeners){
			l.onNewAvatarDownloaded(login);
		}
	}
	
	/**
	 * Send avatar to remote server
	 * @param file absolute path file name
	 * @return http response from server
	 */
	public static String sendAvatar(String file){
		String response = null;
		String content = "";
		int responseCode = -1;
		Settings settings = VippieApplication.getSettings();
		HttpURLConnection connection = null;		
		String lineEnd = "\r\n";
        String twoHyphens = "--";
        // Must equal the value in the Content-Type header: each part starts with "--" + boundary +
        // CRLF and the body ends with "--" + boundary + "--".
        String boundary =  "*****";
        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 50*1024;
		FileInputStream fileInputStream = null;
		try{
			// open local file so we can stream it to client
			fileInputStream = new FileInputStream(new File(file));
			
			//set up url to avatar.ashx
			URL url = new URL(FastPostHttp.resolveUrl(AvatarRequestLink));
			connection = (HttpURLConnection)url.openConnection();
			
			//allow inputs and outputs, no caching, http header POST
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// This system property is process-wide, so other HttpURLConnection users in the app
			// also see keep-alive disabled until the end of this method sets it back to "true".
			System.setProperty("http.keepAlive", "false");
			connection.setRequestMethod("POST");
			
			//connection header set for file stream
            String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
            connection.setRequestProperty("User-Agent",userAgent);			
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="+boundary);
			// The Basic header carries a fixed service credential string, separate from the user's
			// l and p fields in the body.
			connection.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes("AVATAR_USER:AVATAR_PASSWORD".getBytes()));
			
			//posting parameters
			DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"l\"" + lineEnd + lineEnd);
			outputStream.writeBytes(settings.getUserName() + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"p\"" + lineEnd + lineEnd);
			outputStream.writeBytes(settings.getPassword() + lineEnd);
			outputStream.writeBytes(twoHyphens + boundary + lineEnd);
			outputStream.writeBytes("Content-Disposition: form-data; name=\"a\"" + lineEnd + lineEnd);			
			outputStream.writeBytes("add" + lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // The part's filename is fixed whatever the local file is called.
            outputStream.writeBytes("Content-Disposition: attachment; name=\"datafile\"; filename=\"VippieAvatar123.jpg\"" + lineEnd); 
            outputStream.writeBytes("Content-Type: image/jpeg" + lineEnd);
            outputStream.writeBytes(lineEnd);
            
            
            //num of bytes to read
            bytesAvailable = fileInputStream.available();
            // The buffer is sized once from the first available() value and capped at 50*1024
            // bytes; a 120000-byte file goes out as 51200, 51200 and 17600 bytes, then a
            // zero-length read ends the loop.
            bufferSize = Math.min(bytesAvailable, maxBufferSize);
            buffer = new byte[bufferSize];
			
			//read
            bytesRead = fileInputStream.read(buffer, 0, bufferSize);            
            while(bytesRead > 0){
            	Log.d("Avatar manager reading: " + bytesRead + " bytes | bytesAvailable" + bytesAvailable);
            	outputStream.write(buffer, 0, bytesRead);
            	outputStream.flush();
            	
            	bytesAvailable = fileInputStream.available();
            	bufferSize = Math.min(bytesAvailable, maxBufferSize);
            	bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            
			
			//end of binary
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            Log.i("File is written");
            outputStream.flush();
            
            //get input reponse
            InputStream is = connection.getInputStream();
            StringBuffer b = new StringBuffer();
            int ch;
            // Reads the response one byte at a time until end of stream.
            while((ch = is.read()) != -1)
            	b.append((char)ch);
            
            content = b.toString();            
            Log.i("Response " + content);

			// HttpURLConnection throws from getInputStream for error statuses, so in that case
			// this line is never reached and the catch block leaves content as "".
			responseCode = connection.getResponseCode();
			response = connection.getResponseMessage();			
			
			connection.disconnect();
			
			//cleaning operations 
			outputStream.close();
			outputStream = null;
			fileInputStream.close();
			fileInputStream = null;
			is.close();
			is = null;
			
			
        } catch(Exception e){
        	// Only the file stream and the connection are released here, and the keep-alive
        	// property is still restored below.
        	Log.e(e);
        	IOUtils.closeQuietly(fileInputStream);
        	if(connection != null)
        		connection.disconnect();
        }
		
		Log.d("AvatarManager: send avatar response: " + response + " code: " + responseCode + "filename was: " + file);
		System.setProperty("http.keepAlive", "true");
		return content;
	}
	

	/**
	 * Asks the avatar server for avatars changed since the given timestamp
	 * @param timestamp
	 * @return String in JSON format which server returned as response or NULL if error
	 */
	public static String checkAvatars(String timestamp){
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		AndroidSettings settings = VippieApplication.getSettings();
		nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
		nameValuePairs.add(new BasicNameValuePair("a", "check"));
		nameValuePairs.add(new BasicNameValuePair("ts", timestamp));
		
		FastPostHttp mHttpPost = new FastPostHttp();
		String res = null;
		try {
			res = mHttpPost.request(nameValuePairs, AvatarRequestLink);
			Log.d("Avatars check response: " + new JSONArray(res).toString(2));
		} catch (Exception e) {
			e.printStackTrace();
			res = null;	
		}
		return res;
	}
	
	/**
	 * Same request as checkAvatars but with av instead of ts, so the server answers for one login
	 * with a single JSON object.
	 */
	public static String checkAvatarByLogin(String l){
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		AndroidSettings settings = VippieApplication.getSettings();
		nameValuePairs.add(new BasicNameValuePair("l", settings.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("p", settings.getPassword()));
		nameValuePairs.add(new BasicNameValuePair("a", "check"));
		nameValuePairs.add(new BasicNameValuePair("av", l));
		
		FastPostHttp mHttpPost = new FastPostHttp();
		String res = null;
		try {
			res = mHttpPost.request(nameValuePairs, AvatarRequestLink);
			Log.d("Avatar by login check response: " + new JSONObject(res).toString(4));
		} catch (Exception e) {
			e.printStackTrace();
			res = null;	
		}
		return res;
	}

	
	/**
	 * synchronized covers only starting the thread; the work runs after the method has returned.
	 */
	public synchronized void getMyAvatar(){
		
		Runnable r = new Runnable(){
			public void run(){
				
				Settings settings = VippieApplication.getSettings();
				String oldAlc = settings.getMyProfileAlc();
				// Runs only while the stored own-profile timestamp is empty, so once a download
				// succeeds this method does nothing until that setting is cleared.
				if(oldAlc.equals("")){
					
					String login = settings.getUserName();
					String response;
					String alc = "";
					String flagExtension = "";
					
					response = checkAvatarByLogin(login);
					
					Log.d("AvatarManager avatar downloader: downloading, response: " + response);
					
					if(response != null){		
						JSONObject data;
						try {
							data = new JSONObject(response);
							alc = data.getString("ts");
							flagExtension = data.getString("fe");
						} catch (JSONException e) {
							Log.d("My Profile avatar downlaoder: error parsing json ", e);
						}
						
						// Both values default to "", so a JSON failure leaves alc empty and
						// nothing is downloaded, and fe "0" means there is no avatar to fetch.
						if(!alc.equals("") && !flagExtension.equals("0")){
							
							int downloadStatus = getMyOwnAvatar(login);
							if(downloadStatus == DOWNLOAD_OK){
								//Everything went ok. Setting my profile last changed, notify listeners that please check avatar	because there is new avatar	
								alc = alc.replace("T", " ");
								settings.setMyProfileAlc(alc);
								notifyMyAvatarDownloaded();
							} else {
								//Something went wrong..
							}
						}
					}
				}						
			}				
		};
		new Thread(r).start();	
	
	}
	
	
	/**
	 * Width and height 0 leave out the size fields, and the file is saved as login + "av.jpg", the
	 * path loadAvatarImageBitmap reads.
	 */
	public synchronized int getMyOwnAvatar(String myLogin){
		return getAvatar(myLogin, 0, 0, AvatarType.MY_PROFILE);
	}
	
	
	/**
	 * Get avatar thumnail sized 50
	 * @param login
	 * @return
	 */
	public synchronized int getTempThumbnailAvatar(String login){
		return getAvatar(login, AVATAR_TEMP_THUMBNAIL_SIZE, AVATAR_TEMP_THUMBNAIL_SIZE, AvatarType.TEMP_THUMBNAIL);
	}
	
	
	/**
	 * Get avatar in full size
	 * @param login
	 * @return
	 */
	public synchronized int getAvatar(String login){	
		return getAvatar(login, 0, 0, AvatarType.FULL_SIZE);
	}
	
		
	/**
	 * Download avatar of selected size from avatar server
	 * @param login vippie login of person whos avatar we want to download
	 * @param width in pixels
	 * @param height in pixels
	 */
	public synchronized int getAvatar(String login, int width, int height, AvatarType type){
		
		Settings settings = VippieApplication.getSettings();
		// A new client is made per call, which is why each exit path below shuts down its
		// connection manager.
		HttpClient mHttpClient = new DefaultHttpClient();
		HttpResponse mResponse;
		HttpPost mPost = new HttpPost(FastPostHttp.resolveUrl(AvatarRequestLink)); 
		
		// Adding basic authentication header for avatar servers
		mPost.setHeader("Authorization", "Basic " + Base64.encodeBytes("AVATAR_USER:AVATAR_PASSWORD".getBytes()));
		String userAgent = ResellerHttpAuthorizationHelper.getDialerUserAgent();
	    mPost.setHeader("User-Agent",userAgent);

		MultipartEntity mp = new MultipartEntity();
		
		try{
			mp.addPart("l", new StringBody(settings.getUserName(), "text/plain", Charset.forName("UTF-8")));
			mp.addPart("p", new StringBody(settings.getPassword(), "text/plain", Charset.forName("UTF-8")));
			mp.addPart("a", new StringBody("get", "text/plain", Charset.forName("UTF-8")));
			mp.addPart("av", new StringBody(login, "text/plain", Charset.forName("UTF-8")));
			// Size fields are sent only when both values are positive.
			if(width > 0 && height > 0){
				mp.addPart("w", new StringBody(String.valueOf(width), "text/plain", Charset.forName("UTF-8")));
				mp.addPart("h", new StringBody(String.valueOf(height), "text/plain", Charset.forName("UTF-8")));
			}				
			
		} catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		
		mPost.setEntity(mp);
		
		try {
			mResponse = mHttpClient.execute(mPost);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			mHttpClient.getConnectionManager().shutdown();
			return DOWNLOAD_ERROR;
		} catch (IOException e) {
			e.printStackTrace();
			mHttpClient.getConnectionManager().shutdown();
			return DOWNLOAD_ERROR;
		}
		// Rejects non-2xx replies before any file is opened, so an error page is not written as an
		// image.
		if(mResponse != null && (mResponse.getStatusLine().getStatusCode() < 200 || mResponse.getStatusLine().getStatusCode() >= 300)){
			mHttpClient.getConnectionManager().shutdown();
			return DOWNLOAD_ERROR;
		}
		InputStream streamFile = null;
		FileOutputStream fileOutputStream = null;
		
		if(mResponse != null){						    	
		    try {			    	
		    	// init stream and buffer so we can copy result to local file 
	        	byte[] buffer;
	        	int maxBufferSize = 50*1024;
	        	
	        	// Creating the temp folder also creates the main avatars folder, which is its
	        	// parent.
	        	new File(AvatarsFolderTemp).mkdirs(); // with the avatars folder it lies in
	        	//avatar thumbnail and full posfixes are part of filename
	        	switch(type){
	        	case FULL_SIZE: {
	        		// Opening the stream replaces any existing file; if the copy fails partway,
	        		// the partial file stays on disk and DOWNLOAD_ERROR is returned.
	        		fileOutputStream = new FileOutputStream(new File(AvatarsFolder + login + AVATAR_FULL_SIZE_POSTFIX));
	        		break;
	        	}	
	        	case THUMBNAIL: {
	        		fileOutputStream = new FileOutputStream(new File(AvatarsFolder + login + AVATAR_THUMBNAIL_POSTFIX));
	        		break;
	        	}      		
	        	case MY_PROFILE: {
	        		fileOutputStream = new FileOutputStream(new File(AvatarsFolder + login + AVATAR_MY_OWN_POSTFIX));
	        		break;
	        	}
	        	case TEMP_THUMBNAIL: {
	        		fileOutputStream = new FileOutputStream(new File(AvatarsFolderTemp + login + AVATAR_THUMBNAIL_POSTFIX));
	        		break;
	        	}
	        	default: {
	        		fileOutputStream = new FileOutputStream(new File(AvatarsFolder + login + AVATAR_FULL_SIZE_POSTFIX));
	        		break;
	        	}
		    	}
		    	//consruct stream and buffer
		    	streamFile = mResponse.getEntity().getContent();
		    	buffer = new byte[maxBufferSize];
		    	
		    	//reading from webserver
		    	int bytesRead = 0;
		    	// Copies the response body in blocks of up to 50*1024 bytes until read returns -1.
		    	while((bytesRead = streamFile.read(buffer)) != -1){
		    		//writing to sdcard
		    		fileOutputStream.write(buffer, 0, bytesRead);
		    	}
		    	fileOutputStream.close();
		    	streamFile.close();		    	
			} catch (IllegalStateException e) {
				e.printStackTrace();
				IOUtils.closeQuietly(fileOutputStream);
				IOUtils.closeQuietly(streamFile);
				mHttpClient.getConnectionManager().shutdown();
				return DOWNLOAD_ERROR;
			} catch (IOException e) {
				e.printStackTrace();
				IOUtils.closeQuietly(fileOutputStream);
				IOUtils.closeQuietly(streamFile);
				mHttpClient.getConnectionManager().shutdown();
				return DOWNLOAD_ERROR;
			}
         }
		    mHttpClient.getConnectionManager().shutdown();
		    return DOWNLOAD_OK;
	}
	
	/**
	 * MD5 algorithm
	 * @param str
	 * @return
	 */
	public String md5(String str){		
		String digest = "";
		
		try{
			MessageDigest digester = MessageDigest.getInstance("MD5");
			byte[] bytes = digester.digest(str.getBytes());
			
			StringBuffer buf = new StringBuffer();
			for(int i=0; i<bytes.length; i++){
				buf.append(Integer.toHexString(bytes[i] & 0xff));				
			}	
			return buf.toString();
			
		} catch(NoSuchAlgorithmException e){
			e.printStackTrace();
		}
		
		//problem with md5
		return digest;
	}
	
	/**
	 * Matches with LIKE, which in SQLite ignores ASCII case and treats % and _ in the login as
	 * wildcards, while the setters below match with =.
	 */
	public boolean containNumber(String login){
		//test if vippie_login for number passed already exists
		boolean contain = true;
		
		Log.d("checking if vippie login is in avatars database for: " + login);
		Cursor c =  mDb.query(true, "vippie_avatars", new String[] { "vippie_login" }, "vippie_login LIKE ?", new String[] { login} , null, null, null, null);
		if(c.moveToFirst()){
			c.close();
			Log.d("Avatars database contains " + login);
		} else {			
			c.close();
			contain = false;
		}		
		return contain;
	}
	
	/**
	 * Filename columns hold the literal text "null" rather than SQL NULL, which is the value the
	 * getters and handleAvatarGet compare against.
	 */
	private void insertAvatar(String vippieLogin, String alc, String isDownloaded){
		ContentValues v = new ContentValues();
		v.put("vippie_login", vippieLogin);
		v.put("avatar_last_change", alc);
		v.put("downloaded", isDownloaded);
		v.put("avatar_thumbnail_fialename", "null");
		v.put("avatar_filename", "null");
		mDb.insert("vippie_avatars", null, v);
	}
	
	/**
	 * Removes only the table row and returns the count of rows deleted; image files on disk are
	 * left as they are.
	 */
	public int deleteAvatar(String vippieLogin){
		//delete avatars and avatar thumbnail table row without looking are they  downloaded/displaied or not
		String whereClause = "vippie_login LIKE ? ";
		String[] whereArgs = new String[] {vippieLogin};
		
		return mDb.delete("vippie_avatars", whereClause, whereArgs);
	}
	
	//returns "null" when there is no thumbnail filename
	public String getThumbnailFilename(String selector){	
		String s = "null";
		
		if(selector != null  && mDb != null){
			try{
				Cursor c = mDb.query(true, "vippie_avatars", new String[] {"avatar_thumbnail_fialename"}, "vippie_login LIKE ?", new String[] {selector}, null, null, null, null);
				if(c.moveToFirst()){
					s= c.getString(0);
					c.close();
				} else {
					c.close();
					
				}
			} catch(Exception e){
				Log.e("AvatarsManager: problem getting avatarThumbnail filename");
			}			
		} 
		return s;
	}
	
	public int setThumbnailFilename(String selector, String newFilename){
		int result = 0;
		
		ContentValues v = new ContentValues();
		v.put("avatar_thumbnail_fialename", newFilename);
				
		result = mDb.update("vippie_avatars", v, "vippie_login = ?", new String[] {selector} );
		
		return result;
	}
	
	private String getAvatarFilename(String selector){	
		String s = "null";
		
		if(selector != null){
			try{
				Cursor c = mDb.query(true, "vippie_avatars", new String[] {"avatar_filename"}, "vippie_login LIKE ?", new String[] {selector}, null, null, null, null);
				if(c.moveToFirst()){
					s= c.getString(0);
					c.close();
				} else {
					c.close();
					
				}
			} catch(Exception e){
				Log.e("AvatarsManager: problem getting avatar filename");
			}			
		} 
		return s;
	}
	
	/*
	 * return "null" when file doesn't exist and call handleAvatarGet for downloading file	
	 */
	public String getAvatarFullPath(String selector){
		String s =  "null";
		if(selector != null){
			String path = AvatarsFolder + selector + AVATAR_FULL_SIZE_POSTFIX;
			if(isFileExists(path)){
				s = path;
			} else {
				handleAvatarGet(selector);
			}
		}
			
		return s;		
	}
	
	private boolean isFileExists(String completePath){
		boolean ok = false;
		
		File f = new File(completePath);
		ok = f.exists();
		
		return ok;
	}
	
	public int setAvatarFilename(String selector, String newFilename){
		int result = 0;
		
		ContentValues v = new ContentValues();
		v.put("avatar_filename", newFilename);
				
		result = mDb.update("vippie_avatars", v, "vippie_login = ?", new String[] {selector} );
				
		return result;
	}
	
	/**
	 * Returns "" when no row exists; handleCheck calls it only after containNumber found the
	 * login.
	 */
	public String getAvatarLastChange(String search){
		String avatarLastChange = "";
				
		Cursor c =  mDb.query(true, "vippie_avatars", new String[] { "avatar_last_change" }, "vippie_login LIKE ?", new String[] { search} , null, null, null, null);
		if(c.moveToFirst()){
			avatarLastChange= c.getString(0);
			c.close();
		} else {			
			c.close();
		}
		return avatarLastChange;
	}
	
	/**
	 * Sorting the timestamps as text in DESC order works because "yyyy-MM-dd'T'HH:mm:ss" values
	 * sort the same way as the times they stand for.
	 */
	public String getAvatarsNewestChange(){
		String newestAlc = null;
		
		// doCheck can run before open, so the handle is fetched here if needed.
		if(mDb == null)
			mDb = VippieDatabase.getDatabase();
		
		Cursor c = mDb.query(true, "vippie_avatars", new String[] {"avatar_last_change"}, null, null, null, null, "avatar_last_change DESC", null);
		if(c.moveToFirst()){
			newestAlc = c.getString(0);
			c.close();
			Log.d("Newest alc is: " + newestAlc);
		} else {
			c.close();			
		}
		
		return newestAlc;
	}
	
	
	/**
	 * @param vippieLogin
	 * @param isDownloaded 0=no, 1=yes
	 * @return
	 */
	public int setDownloadState(String vippieLogin, String isDownloaded){
		int result = 0;
		
		ContentValues v = new ContentValues();
		v.put("downloaded", isDownloaded);
				
		result = mDb.update("vippie_avatars", v, "vippie_login = ?", new String[] { String.valueOf(vippieLogin)} );
			
		return result;
	}
	
	/**
	 * Returns null when the login has no row.
	 */
	public String getDownloadState(String selector){
		String s = null;
		Cursor c =  mDb.query(true, "vippie_avatars", new String[] { "downloaded" }, "vippie_login LIKE ?", new String[] { selector} , null, null, null, null);
		if(c.moveToFirst()){
			s= c.getString(0);
			c.close();
		} else {			
			c.close();
		}		
		return s;
	}
	
	/**
	 * Rewrites the whole row for an existing login, resetting both filenames to "null" so old
	 * files are no longer referenced; returns the count of rows updated.
	 */
	public int setNewLastChange(String vippieLogin, String alc, String isDownloaded){
		int result = 0;
		
		ContentValues v = new ContentValues();
		v.put("vippie_login", vippieLogin);
		v.put("avatar_last_change", alc);
		v.put("downloaded", isDownloaded);
		v.put("avatar_thumbnail_fialename", "null");
		v.put("avatar_filename", "null");
				
		result = mDb.update("vippie_avatars", v, "vippie_login = ?", new String[] { vippieLogin} );
		
		return result;
	}
	
	
	public List<String> getNotDownloaded(){
		List<String> logins = new ArrayList<String>();
		
		// moveToNext starting before the first row visits every row whose downloaded column is
		// "0".
		Cursor c = mDb.query(true, "vippie_avatars", new String[] {"vippie_login", "downloaded"}, "downloaded LIKE ?", new String[] {"0"}, null, null, null, null);
		while(c.moveToNext()){
			logins.add(c.getString(0));
		}
		
		c.close();
		
		return logins;
	}

	@Override
	public void onOpen(ISipManager sipManager) {
		
	}

	@Override
	public void onReady(ISipManager sipManger) {
		
	}

	@Override
	public void onClose(ISipManager sipManager) {
				
	}

	@Override
	public void onRegistrationStarted(ISipManager sipManager) {
		
	}

	@Override
	public void onRegistrationResult(ISipManager sipManager, int responseCode, int lastResponseCode, String[] responseText) {
		// Only a switch from a non-200 result to 200 starts init: 401 then 200 runs it, while 200
		// then 200 does nothing.
		if (responseCode == 200 && lastResponseCode != 200) {
			Log.d("AvatarsManager: sip changed from unregistered into registered so init()");
			init();
		}	
	}
	
	
	/**
	 * Loads the own profile avatar of the given login from the avatars folder
	 * 
	 * @param vippie_login
	 * @return decoded bitmap or null if it can't be decoded
	 */
	public static Bitmap loadAvatarImageBitmap(String vippie_login){
		
		String thumbnailFilename;

		thumbnailFilename = "/sdcard/Vippie/avatars/" + vippie_login + "av.jpg";

		Bitmap av = BitmapFactory.decodeFile(thumbnailFilename);
		
		return av;
	}

}
