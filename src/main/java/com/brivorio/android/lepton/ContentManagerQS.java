/*
 * Keeps a local copy of remote content under app storage and keeps it current for an Android app.
 * A manifest text file is chosen to suit the device's texture compression, read from disk or
 * fetched relative to BASE_URL, and parsed by loadManifest into manifestArray and
 * manifestHashtable. The run thread compares the server's Last-Modified header with the date saved
 * after the last update, then update() downloads required files first and live-segment files
 * second, using four DownloadWorker threads that share manifestArray. Each finished file gets an
 * empty "md5*name" marker, which is how later manifest loads mark entries as loaded. Most state is
 * static and shared by the service thread, the workers and the UI, and setContext must run before
 * any file access because it fixes BASE_DIR and APP_DIR.
 */
package com.brivorio.android.lepton;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ContentManagerQS extends Service implements Runnable
{
	/**
	 * Singleton through which the static methods reach instance state. The first instance built
	 * claims it in startContentManagerQS, and onStartCommand replaces it with the running service
	 * instance.
	 */
	public static ContentManagerQS thisContentManager;

	/**
	 * Prefix of every content request: loadURL and getLastModified build "BASE_URL/name". While it
	 * is null, run waits in 100 ms steps before doing any network work.
	 */
	public static String BASE_URL;
	public static String BASE_CLOUD_URL;

	/**
	 * Name of the manifest in use, used both as the remote path and as the local file name.
	 * selectManifestFile, loadManifestForLeptonViewer and the primary fallback in
	 * loadRemoteManifest reassign it.
	 */
	public static String MANIFEST="manifest.txt";
	public static String MANIFEST_PRIMARY="manifest.txt";
	public static final String MANIFEST_PHONE="manifest.phone.txt";	//"special" manifest for Android phones
	public static final String MANIFEST_DDS="manifest.dds.txt";
	public static final String MANIFEST_KTX="manifest.ktx.txt";
	public static final String MANIFEST_PHONE_DDS="manifest.phone.dds.txt";	//"special" manifest for Android phones DDS
	public static final String MANIFEST_PHONE_KTX="manifest.phone.ktx.txt";	//"special" manifest for Android phones KTX
	public static String MANIFEST_PHONE_ASTC="manifest.phone.astc.pvr.txt";	//"special" manifest for Android phones ASTC
	public static final String MANIFEST_ASTC="manifest.astc.pvr.txt";

	public static Thread thisContentManagerThread;
	/**
	 * Number of threads blocked in waitForConnectionRestored. When access returns, the count is
	 * copied into CONNECTION_RESTORED and each waiting thread takes one from it as it leaves, so
	 * all of them are released. For example, three stalled workers make LOST 3; restoring sets
	 * RESTORED to 3 and LOST to 0, and the three exits bring RESTORED back to 0.
	 */
	private static int CONNECTION_LOST=0;
	private static int CONNECTION_RESTORED=0;

	/**
	 * Time in Lepton.getTime units, stamped by setHighPriority. In instart mode, downloadSuspended
	 * holds background downloads for 1 unit after it.
	 */
	private static double lastLoadResourceTime=0;	//suspends downloading during loadResource execution
	/**
	 * Live and required counters are recomputed from loaded flags by isUpdateComplete, then
	 * advanced by the workers as each file returns HTTP 200. update compares loaded against count
	 * to choose its phases.
	 */
	public static volatile long liveSegmentsCount;
	public static volatile long liveSegmentsLoaded;
	public static volatile long requiredCount;
	public static volatile long requiredLoaded;

	//preliminary counts
	public static volatile long requiredCountBytes=0;
	/**
	 * Byte totals for getTotalPercent. isUpdateComplete sets both from manifest lengths, and write
	 * also adds every streamed chunk to requiredLoadedBytes, so the percentage moves while a file
	 * is still downloading.
	 */
	public static volatile long requiredLoadedBytes=0;

	//instart proper counts
	public static volatile long instartLoadedBytes=0;	
	/**
	 * Totals for the instart progress bar. getInstartBytes fills them over all non-blacklisted
	 * entries, and write adds streamed bytes and publishes the percentage.
	 */
	public static volatile long instartTotalBytes=0;	
	public static volatile float instartPercent=0;
	/**
	 * Milliseconds. loadURL uses it as the connect timeout and six times it as the read timeout,
	 * or a fifth and one times it in viewer or instart mode.
	 */
	public static int CONNECTION_TIMEOUT=30000;
	/**
	 * Size of the workers array. startWorkers fills every slot, and startExtraWorker refills one
	 * empty or ended slot.
	 */
	private static final int WORKERS_COUNT=4;
	/**
	 * Download order: workers scan it from index 0, and the priority methods move entries to the
	 * front. It is also the lock the workers and priority methods take, and loadManifest replaces
	 * it wholesale.
	 */
	private Vector<ContentManagerFile> manifestArray=null;
	/**
	 * Lookup by manifest file name for lengths, completion checks and priority requests. It is
	 * rebuilt together with manifestArray.
	 */
	public Hashtable<String,ContentManagerFile> manifestHashtable=null;
	/**
	 * Raw manifest text. loadManifest rewrites backslashes in it to '/', and writeSystemFiles
	 * saves these bytes under the MANIFEST name.
	 */
	public byte[] manifestBytes=null;
	/**
	 * Consent to download over cellular. loadURL blocks while on cellular without it. Manifest
	 * fetches force it true and restore the previous value afterwards, and update clears it when
	 * it ends.
	 */
	private boolean CELLULAR_ALLOWED=false;
	private static DownloadWorker[] workers=new DownloadWorker[WORKERS_COUNT];
	private static String TAG="LeptonCM";
	/**
	 * Cooperative stop flag polled by run and by the workers. stopThreads sets it, joins the
	 * threads and clears it again.
	 */
	public static boolean STOP_THREADS=false;
	/**
	 * When set, loadURL gives up on the first exception and stores the message in the file record.
	 * write also counts streamed bytes toward the instart progress bar.
	 */
	public static boolean LIVE_RESTORE_SINGLE_FILE=false; //downloading single file from manifest

	private static final String DOWNLOAD_MESSAGE_0="       Please wait while we install";
	private static final String DOWNLOAD_MESSAGE_1="       Please wait while we update";
	public static String DOWNLOAD_MESSAGE;

	public static String CONNECT_MESSAGE="Please connect to Internet to complete the installation";
	
	private static AlertDialog alertDialog;
	public static String ERROR_MAIL_TEXT="";
	/**
	 * Holds the name of the manifest chosen by the last update. selectManifestFile uses it in
	 * preference to probing the server.
	 */
	public static String MANIFEST_NAME_FILE="$$$manifest_name.txt";

	/**
	 * ROOT_DIR is one of Root0..Root9 under BASE_DIR, and APP_DIR is BASE_DIR plus that name. All
	 * content and the "$$$" system files live in APP_DIR.
	 */
	public static String ROOT_DIR;
	public static String APP_DIR;
	
	public static String BASE_DIR;

	public static String MODULE_DIR;
	
	/**
	 * Files whose names start with "$$$" are skipped by eraseAll and by eraseUnusedAndModified, so
	 * these settings survive content cleanup.
	 */
	public static String LEPTONQA_URL_FILE="$$$leptonqa.txt";
	private static String LEPTON_VERSION_FILE="$$$version.txt";
	private static String LAST_MODIFIED_FILE="$$$last_modified.txt";	//last modified date of manifest
	public static String RETRO_COMPRESSION_FILE="$$$retro.txt";
	public static int BUTTON_PRESSED;
	/**
	 * While true, workers fetching live-segment files idle in 1 s steps. Instart mode and running
	 * in background override it, and required-file workers ignore it.
	 */
	private static boolean LIVE_SEGMENTS_STOPPED=false;
	
	private static String AUTH_PORTAL_FILE="$$$authPortal.txt";
	private static String AUTH_TOKEN_FILE="$$$authToken.txt";

	private static Context context;
	private static SingleClientConnManager singleClientConnManager;
	
	/**
	 * Derived by checkAccessibility from connectivity plus cellular consent. A cellular link
	 * without consent counts as no access only when the caller asks for the cellular check.
	 */
	private enum Accessibility 
	{
		NO_INTERNET_ACCESS, HAS_INTERNET_ACCESS
	}

	/**
	 * determineInitialState sets INITIAL, REQUIRED_DOWNLOADED or ALL_DOWNLOADED from the local
	 * manifest. updateRequired and updateLiveSegments hold their DOWNLOADING_ state while workers
	 * run and set ALL_DOWNLOADED afterwards.
	 */
	public static enum State
	{
		INITIAL, REQUIRED_DOWNLOADED,ALL_DOWNLOADED,DOWNLOADING_REQUIRED,DOWNLOADING_LIVESEGMENTS, UPDATE_AVAILABLE
	}

	/**
	 * checkConnectivity maps Wi-Fi and WiMAX to WI_FI_CONNECTIVITY and any other connected network
	 * type to CELLULAR_CONNECTIVITY.
	 */
	public enum Connectivity
	{
		NO_CONNECTIVITY, WI_FI_CONNECTIVITY, CELLULAR_CONNECTIVITY
	}

	public Connectivity connectivity;

	private Accessibility accessibility;

	private State currentState=State.INITIAL;
	/**
	 * Makes the cellular dialog appear at most once per update. startThread resets it, and so does
	 * the end of update or a refusal.
	 */
	private boolean askedAboutCellular=false;

	public static boolean UPDATE_INITIATED_BY_LIVERESTORE=false;
	private static boolean LIVE_CHECK=false;
	private static boolean USER_INITIATED_UPDATE=false;

	public static ViewerCache viewerCache;

	/**
	 * Every DownloadWorker thread joins this group, and waitForWorkersToComplete treats an active
	 * count of zero as "all workers finished".
	 */
	private ThreadGroup threadGroup;
	private WifiManager wifiManager;
	private ConnectivityManager connectivityManager;

	/**
	 * In viewer and instart mode, fileExists answers from this set of manifest file names instead
	 * of the disk. loadManifestForLeptonViewer rebuilds it.
	 */
	private static HashSet<String> filesExist;
	/**
	 * Directories that already contributed a geometry .bin during the current manifest parse, used
	 * to keep a single geometry file per directory.
	 */
	private HashSet<String> geometryBins;
	/**
	 * Set by loadIndexHtml, so calls with LICENSE_CHECK true load the index page only once per
	 * created manager.
	 */
	private static boolean indexHtmlLoaded=false;

	//================================

	@Override
	public IBinder onBind(Intent arg0)
	{
		// The service is only started, never bound.
		return null;
	}

	/**
	 * The no-argument form also starts the background thread, except in viewer mode.
	 */
	public ContentManagerQS()
	{
		threadGroup=new ThreadGroup("workers");
		startContentManagerQS(true);
	}
	
	public ContentManagerQS(boolean startThread)
	{
		threadGroup=new ThreadGroup("workers");
		startContentManagerQS(startThread);
	}	
	
	
	/**
	 * Only the first instance becomes the singleton and may start the run thread. Later instances
	 * only reset indexHtmlLoaded.
	 */
	public void startContentManagerQS(boolean startThread)
	{
		Log.w(TAG,"ContentManagerQS created");
		indexHtmlLoaded=false;

		if (thisContentManager==null)
		{
			thisContentManager=this;
	
	
			if (!Lepton.LEPTON_VIEWER && startThread)
			{
				thisContentManagerThread=new Thread(this);	
				thisContentManagerThread.start();
			}
		}

	}
	

	/**
	 * Must run before any file access. It sets BASE_DIR from the app's private files directory,
	 * and setCurrentDir then points APP_DIR at the active Root directory. It creates a 64-entry
	 * viewer cache only in viewer mode not started from VR, and reloads the saved auth values.
	 */
	public static void setContext(Context context)
	{
		ContentManagerQS.context=context;
		
		// APP_DIR equals BASE_DIR only until setCurrentDir rewrites it on the next line.
		APP_DIR=BASE_DIR=context.getFilesDir().getAbsolutePath();
		
		Log.w(TAG,"BASE_DIR="+BASE_DIR);
		
		setCurrentDir();
		
		Log.w(TAG,"APP_DIR="+APP_DIR);
		
		if (Lepton.LEPTON_VIEWER && viewerCache==null && VR_Activity.STARTED_FROM!=VR_Activity.StartedFrom.VR)
			viewerCache=new ViewerCache(64);
		
	
		restoreAuth();
	}
	
	
	
	/**
	 * Writes BASE_URL into its system file and reads it back only to log the saved text. Any
	 * exception is printed and ignored.
	 */
	public static void saveBASE_URL()
	{
		try
		{
			ContentManagerQS.write(LEPTONQA_URL_FILE,BASE_URL.getBytes());
			Log.d(TAG,"URL saved: "+BASE_URL);
			byte [] bx=ContentManagerQS.loadFileBytes(LEPTONQA_URL_FILE);
			Log.d(TAG,"Old URL from LEPTONQA_URL_FILE="+(bx!=null));
			if (bx!=null)
			{
				String s=new String(bx);
				Log.d(TAG,"BASE_URL saved into LEPTONQA_URL_FILE="+s);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Persists the auth token and portal so that restoreAuth can put them back into UI on the next
	 * setContext. Exceptions are printed and ignored.
	 */
	public static void saveAuth()
	{
		try
		{
			ContentManagerQS.write(ContentManagerQS.AUTH_TOKEN_FILE,UI.AUTH_TOKEN.getBytes());
			Log.d(TAG,"AUTH_TOKEN saved");
			
			ContentManagerQS.write(ContentManagerQS.AUTH_PORTAL_FILE,UI.AUTH_PORTAL.getBytes());
			Log.d(TAG,"AUTH_PORTAL saved: "+UI.AUTH_PORTAL);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
		
	
	/**
	 * Each UI value is overwritten only when its file could be read, so a missing file leaves the
	 * current value in place.
	 */
	public static void restoreAuth()
	{
		try
		{	
			
			byte [] bx=ContentManagerQS.loadFileBytes(AUTH_TOKEN_FILE);
			if (bx!=null)
			{
				String s=new String(bx);
				
				UI.AUTH_TOKEN=s;
				
				Log.d(TAG,"AUTH_TOKEN rstored");
			}
			
			bx=ContentManagerQS.loadFileBytes(AUTH_PORTAL_FILE);
			if (bx!=null)
			{
				String s=new String(bx);
				
				UI.AUTH_PORTAL=s;
				
				Log.d(TAG,"AUTH_PORTAL rstored: "+UI.AUTH_PORTAL);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	
	/**
	 * Takes the first existing Root0..Root9 under BASE_DIR. For example, if only Root3 exists,
	 * APP_DIR becomes BASE_DIR/Root3. If none exists, Root0 is created and whatever lay directly
	 * in BASE_DIR is moved into it.
	 */
	public static void setCurrentDir()
	{
		ROOT_DIR=null;
		for (int i=0;i<10;i++)
		{
			String s="Root"+i;
			File f=new File(BASE_DIR,s);
			if (f.exists())
			{
				ROOT_DIR=s;
				
				Log.e(TAG,"Root found ROOT_DIR="+ROOT_DIR);
				
				break;
			}
		}
		
		if (ROOT_DIR==null)
		{
			Log.e(TAG,"Root dir not found");
		
			ROOT_DIR="Root0";	
				
			APP_DIR=BASE_DIR+"/"+ROOT_DIR;
			
			Log.e(TAG,"new APP_DIR="+APP_DIR);
			
			// The directory must exist before copyContentsToNewRoot renames entries into it.
			new File(APP_DIR).mkdir();	
			
			copyContentsToNewRoot();			
		}
		
		APP_DIR=BASE_DIR+"/"+ROOT_DIR;
	}
	
	
	/**
	 * Moves each entry of BASE_DIR to the same name under APP_DIR using File.renameTo, one by one.
	 */
	private static void copyContentsToNewRoot()
	{
		File root=new File(BASE_DIR);
		
		File [] list=root.listFiles();
		
		for (int i=0;i<list.length;i++)
		{
			File f=list[i];
			File target=new File(APP_DIR,f.getName());
			f.renameTo(target);
			
			Log.e(TAG,f.getName()+" moved to "+target.getAbsolutePath());
		}
		
	}
	
	/**
	 * Renames the active root to the next number modulo 10 and points APP_DIR at it; for example,
	 * Root2 becomes Root3 and Root9 becomes Root0. writeSystemFiles calls it after an update.
	 */
	public static void swapCurrentDir()
	{
		
		setCurrentDir();
		
		String n=ROOT_DIR;
		
		// Takes only the last character, which works because setCurrentDir yields names
		// Root0..Root9 with a single digit.
		n=n.substring(n.length()-1);
		
		int iN=Integer.parseInt(n);
		
		String ROOT_DIR_SWAP="Root"+(iN+1)%10;
		
		Log.w(TAG,"SWAP ROOT "+ContentManagerQS.APP_DIR);
		
		File appDir=new File(APP_DIR);
		
		appDir.renameTo(new File(BASE_DIR,ROOT_DIR_SWAP));
		
		APP_DIR=BASE_DIR+"/"+ROOT_DIR_SWAP;
		
		Log.w(TAG,"SWAP ROOT swapped to "+ContentManagerQS.APP_DIR);
	}
	
	
	
	/**
	 * In viewer or instart mode the answer comes from the manifest, not the disk; otherwise the
	 * sanitized name is checked under APP_DIR.
	 */
	public static boolean fileExists(String filename)
	{
		if ((Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE))
		{
			// Any name containing "*" is a completion marker made by md5name. Reporting it as
			// present makes every entry parsed in these modes count as loaded.
			if (filename.indexOf("*")!=-1)
				return true;	//if hashed 
			
			// The first call in these modes loads the manifest and builds filesExist.
			if (ContentManagerQS.thisContentManager.manifestBytes==null)
			{
				Log.d(TAG,"LeptonViewer loadManifestForLeptonViewer");
				loadManifestForLeptonViewer();
			}
					
			// && binds tighter than ||, so this returns true when filesExist is null, or when it
			// is empty and the name ends with ".gif".
			if (filesExist==null || filesExist.size()==0 && filename.toLowerCase().endsWith(".gif"))
				return true;
			
			String key=filename;
			
			// When the page comes from a subfolder, the key gains that folder. For example,
			// BASE_URL "B", base URI "B/sub" and filename "x.png" give the key "sub/x.png".
			if (UI.DOCUMENT_BASE_URI!=null && !UI.DOCUMENT_BASE_URI.equals(BASE_URL))
			{
				//Needed for remote base url 
				String base=UI.DOCUMENT_BASE_URI.substring(BASE_URL.length()+1);
				key=base+"/"+filename;		
			}	
			
			return filesExist.contains(key);
		}
		
		return new File(APP_DIR,sanitizeFilename(filename)).exists();
	}
	
	
	
	
	/**
	 * True only when a manifest is loaded, lists the name, and the entry's loaded flag is set. The
	 * file on disk is not consulted.
	 */
	public static boolean fileExistsAndComplete(String filename)
	{
		Hashtable<String,ContentManagerFile> map=ContentManagerQS.thisContentManager.manifestHashtable;
		if (map==null)
			return false;		
		
		ContentManagerFile f=map.get(filename);
		
		if (f==null)
			return false;
				
		return f.loaded;
			
	}
	
	//=======================
	private static void loadManifestForLeptonViewer()
	{		
		// In viewer mode it picks the primary manifest, or KTX for ETC, or DDS for other
		// compressed textures, and always fetches it. In both modes it then makes sure a manifest
		// is parsed and refills filesExist from its entries.
		if (Lepton.LEPTON_VIEWER)
		{	
			MANIFEST=MANIFEST_PRIMARY;
			
			if (!Lepton.FORCE_USE_PRIMARY_MANIFEST)
			{
				if (Lepton.USE_COMPRESSED_TEXTURES)
				{
					if (Lepton.USE_ETC_COMPRESSION)
					{
						MANIFEST=MANIFEST_KTX;
						
						Log.w(TAG,"Using ETC1 compression");
					}
					else
					{
						Log.w(TAG,"Using DXT compression");
						MANIFEST=MANIFEST_DDS;
					}
				}
			}
		
			thisContentManager.loadRemoteManifest();
		}
		
		if (thisContentManager.manifestArray==null)
		{
			thisContentManager.loadRemoteManifest();
		}
		
		
		filesExist=new HashSet<String>(3000);	//for speed
		for (int i=0;i<thisContentManager.manifestArray.size();i++)
		{			
			ContentManagerFile cf=thisContentManager.manifestArray.elementAt(i);
			filesExist.add(cf.filename);
		}

	
	}
	

	//================================
	public static boolean isDownloading()
	{
		// These state queries return false while no manager instance exists.
		return (thisContentManager!=null && thisContentManager.currentState==State.DOWNLOADING_LIVESEGMENTS);
	}

	public static boolean isAllDownloaded()
	{
		return (thisContentManager!=null && thisContentManager.currentState==State.ALL_DOWNLOADED);
	}

	public static boolean isInitializing()
	{
		return (thisContentManager!=null && thisContentManager.currentState==State.INITIAL);
	}

	public static boolean isWaitingForInternet()
	{
		return (thisContentManager!=null && thisContentManager.accessibility==Accessibility.NO_INTERNET_ACCESS);
	}



	/**
	 * Returns false when checking is switched off or no md5 was supplied, and true if the digest
	 * cannot be computed. Otherwise it compares lowercase hex, so a manifest md5 written in
	 * capitals still matches.
	 */
	public static boolean isMD5Inconsistent(byte [] ba,String md5)
	{		
		if (!Lepton.ACTUAL_MD5)
			return false;
		
		if (md5==null)
			return false;
				
		String actual=null;
		
		try
		{
			 MessageDigest md=MessageDigest.getInstance("MD5");
			 actual=digestString(md.digest(ba));
		}
		catch (Exception e) 
		{			
			System.err.println(e);
			return true;
		}
		
		if (!actual.equals(md5.toLowerCase()))
			System.err.println("actual md5="+actual+" md5="+md5);
		
		return !actual.equals(md5.toLowerCase());
	}

	
	/**
	 * Each byte is masked to 0..255 and written as two lowercase hex digits, with a leading zero
	 * added for small values; for example, 0x0A gives "0a" and -1 gives "ff".
	 */
	public static String digestString(byte[] ba)
	{
		StringBuffer b=new StringBuffer(32);
		
		for (int i=0;i<ba.length;i++)
		{
			int iBlock=ba[i]&0xff;
			String s=Integer.toHexString(iBlock);	
			
			if (s.length()==1)
				b.append("0");
			
			b.append(s);
			
		} 
			
		return b.toString();
	}
	
	//============================
	
	

	@Override
	public void onCreate()
	{
		Log.w(TAG,"Service created");
		super.onCreate();
	}


	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{ 		
		Log.d(TAG,"*************************************");
		Log.d(TAG,"* ContentManager onStartCommand     *");
		Log.d(TAG,"*************************************");

		
		// Only the first start of the process runs this body; later start commands return at once.
		if (Lepton.SERVICE_STARTED)
		{
			Log.d(TAG,"*********** IGNORED ************");
			return START_NOT_STICKY;
		}
		
		Lepton.SERVICE_STARTED=true;
		// The service instance becomes the singleton, so the statics refer to the object Android
		// manages.
		thisContentManager=this;	//re-init ContentManager static variables from new instance

		// Without a BASE_URL the thread is not started here.
		if (BASE_URL!=null)
			startThread();
		


		// START_NOT_STICKY asks Android not to recreate the service after it is killed.
		checkConnectivity();

		return START_NOT_STICKY;
	} 

	

	public static void liveSegmentsPause()
	{		
		Log.d(TAG,"**** Downloading of live segments paused");
		LIVE_SEGMENTS_STOPPED=true;
	}
	
	
	public static void liveSegmentsResume()
	{
		Log.d(TAG,"**** Downloading of live segments resumed");
		
		LIVE_SEGMENTS_STOPPED=false;
	}
	
	/**
	 * Resets the stop flag and the cellular prompt, then starts the run thread only when none is
	 * registered.
	 */
	public void startThread()
	{
		
		STOP_THREADS=false;
		askedAboutCellular=false;
		
		Log.e(TAG,"startThread thisContentManagerThread="+thisContentManagerThread);
		
		if (thisContentManagerThread==null)
		{
			thisContentManagerThread=new Thread(this);	
			thisContentManagerThread.start();
		}
		
	}
	
	
	/**
	 * Sets STOP_THREADS, waits for every worker and then the run thread to finish, and clears the
	 * flag so a later startThread can work. An interrupt ends the waiting early without any
	 * message.
	 */
	public static void stopThreads()
	{
		STOP_THREADS=true;
		
		try 
		{
			for (int i=0;i<WORKERS_COUNT;i++)
			{
				if (workers[i]!=null)
					workers[i].thread.join();				
			}
		
			if (thisContentManagerThread!=null)
			{
				Log.d(TAG,"thisContentManagerThread.join()");
				thisContentManagerThread.join();
			}
		} catch (InterruptedException e)
		{
		}
		
		Log.e(TAG,"***** ALL THREADS STOPPED *****");
		
		STOP_THREADS=false;
		thisContentManagerThread=null;
	}
	
	//===================
	
	public static int getTotalPercent()
	{
		// Rounds to the nearest whole percent; for example, 1,500,000 of 4,000,000 bytes gives
		// 37.5 + 0.5, which truncates to 38.
		return (int)((ContentManagerQS.requiredLoadedBytes*100F/ContentManagerQS.requiredCountBytes)+.5f);
	}
	
	//=======================================================
	
	private void setDownloadMessage()
	{

		// If no required file was loaded yet, this is a first install; otherwise it is an update.
		if (requiredLoaded==0)
			DOWNLOAD_MESSAGE=DOWNLOAD_MESSAGE_0;	//install
		else
			DOWNLOAD_MESSAGE=DOWNLOAD_MESSAGE_1;	//update
	}

	public synchronized void liveStop()
	{
		LIVE_SEGMENTS_STOPPED=true;
	}

	/**
	 * Sets LIVE_CHECK so that updateLiveSegments reports the end of live downloads to the page.
	 */
	public synchronized void liveCheck()
	{
		LIVE_CHECK=true;
		LiveSegments.liveCheck();
	}	
	

	//============================================
	
	

	public static byte[] loadManifestBytes() 
	{
		// Fetches MANIFEST relative to BASE_URL with five attempts. On failure it shows a terminal
		// error and returns null.
		byte [] ba=ContentManagerQS.thisContentManager.loadURL(MANIFEST);
		
		if (ba==null)
		{
			Log.e(TAG,"***** Can't load manifest "+MANIFEST+" from "+BASE_URL+"/"+MANIFEST);
			TerminalError.show("Can't load manifest file: "+MANIFEST,"Data Error",true);			
		}
		else
			Log.d(TAG,"***** Remote manifest loaded: "+MANIFEST+" "+ba.length+" bytes");		
		
		return ba;
	}

	
	public static void deleteManifestNameFile()
	{
		new File(APP_DIR,MANIFEST_NAME_FILE).delete();
	}
	
	public static void selectManifestFile()
	{
		// A manifest name saved by a previous update takes precedence over every probe below.
		byte [] ba=ContentManagerQS.loadFileBytes(MANIFEST_NAME_FILE);
		
		if (ba!=null)	//special manifest name saved?
		{
			MANIFEST=new String(ba);
			
			Log.w(TAG,"Using manifest: "+MANIFEST);
			return;			
		}
		
		// Without a server nothing can be probed, so MANIFEST keeps its current value.
		if (BASE_URL==null)
			return;
		
		Log.w(TAG,"selectManifestFile() "+Lepton.USE_COMPRESSED_TEXTURES+" "+Lepton.USE_ETC_COMPRESSION);
		
		MANIFEST=MANIFEST_PRIMARY;
		
		if (Lepton.FORCE_USE_PRIMARY_MANIFEST)
			return;	//stay with primary manifest
		
		
		// With compressed textures it probes the phone ASTC manifest once, then falls back to KTX
		// for ETC-capable devices or DDS for the rest.
		if (Lepton.USE_COMPRESSED_TEXTURES)
		{
			byte [] bx=thisContentManager.loadURL(MANIFEST_PHONE_ASTC,1);
			boolean bFound=false;
			if (bx!=null)
			{
				String s=new String(bx);
				Log.w(TAG,"responseString="+s);
				
				// The response counts as a real manifest only when it is not an HTML page, does
				// not begin with "No such file", and is at least 256 bytes long.
				bFound=(s.contains("<HTML>")==false && s.startsWith("No such file")==false && bx.length>=256); //not "no such file"?
			}
	
			if (Lepton.USE_ASTC_COMPRESSION && bFound)
			{
				// Fetches the ASTC manifest a second time only to log its text.
				Log.e(TAG,new String(thisContentManager.loadURL(MANIFEST_PHONE_ASTC,1)));
				
				MANIFEST=MANIFEST_PHONE_ASTC;
				Log.w(TAG,"Using ASTC compression");				
			}
			else 
			{				
				if (Lepton.ETC_SUPPORTED)
				{
					Lepton.USE_ETC_COMPRESSION=true;
					MANIFEST=MANIFEST_KTX;
					Log.w(TAG,"Using ETC1 compression");
				}
				else
				{
					Log.w(TAG,"Using DXT compression");
					MANIFEST=MANIFEST_DDS;
				}
			}
				
		}
		
		
		
		boolean CELLULAR_ALLOWED_oldValue=thisContentManager.CELLULAR_ALLOWED;
		thisContentManager.CELLULAR_ALLOWED=true;	//force download of phone-specific manifest
		
		thisContentManager.terminateIfNoConnectivity();
		
		// On phones, each base choice is swapped for its phone variant when one attempt to fetch
		// that variant succeeds.
		if (Lepton.isAndroidPhone())
		{
			if (MANIFEST.equals(MANIFEST_ASTC))
			{
				if (thisContentManager.loadURL(MANIFEST_PHONE_ASTC,1)==null)
				{			
					Log.w(TAG,"Special phone ASTC manifest is not available");				
				}
				else
				{
					MANIFEST=MANIFEST_PHONE_ASTC;
					Log.w(TAG,"Load phone manifest "+MANIFEST);
				}
			}
			else if (MANIFEST.equals(MANIFEST_KTX))
			{
				if (thisContentManager.loadURL(MANIFEST_PHONE_KTX,1)==null)
				{			
					Log.w(TAG,"Special phone KTX manifest is not available");				
				}
				else
				{				
					MANIFEST=MANIFEST_PHONE_KTX;
					Log.w(TAG,"Load phone manifest "+MANIFEST);
				}	
			}
			else if (MANIFEST.equals(MANIFEST_DDS))
			{		
				if (thisContentManager.loadURL(MANIFEST_PHONE_DDS,1)==null)
				{			
					Log.w(TAG,"Special phone DDS manifest is not available");				
				}
				else
				{
					MANIFEST=MANIFEST_PHONE_DDS;
					Log.w(TAG,"Load phone manifest "+MANIFEST);
				}	
			}
			else if (MANIFEST.equals(MANIFEST_PRIMARY))
			{			
				if (thisContentManager.loadURL(MANIFEST_PHONE,1)==null)
				{			
					Log.w(TAG,"Special phone manifest is not available");				
				}
				else
				{
					MANIFEST=MANIFEST_PHONE;
					Log.w(TAG,"Load phone manifest "+MANIFEST);
				}
			}
		}
		
		if (MANIFEST.equals(MANIFEST_PHONE))
		{			
			if (thisContentManager.loadURL(MANIFEST_PHONE,1)==null)
			{			
				Log.w(TAG,"Special phone manifest is not available");				
			}
			else
			{
				MANIFEST=MANIFEST_PHONE;
				Log.w(TAG,"Load phone manifest "+MANIFEST);
			}
		}
		
		

		// Any non-primary choice is fetched once more, and the primary manifest is used when that
		// fails.
		if ((!MANIFEST.equals(MANIFEST_PRIMARY)))
		{			
			if (thisContentManager.loadURL(MANIFEST,1)==null)
			{			
				Log.w(TAG,"Special manifest "+MANIFEST+" is not available");	
				MANIFEST=MANIFEST_PRIMARY;	//revert to primary manifest
			}			
		}			
		
		
		thisContentManager.CELLULAR_ALLOWED=CELLULAR_ALLOWED_oldValue;
	}
	
	
	
	public synchronized void resetLiveCheck()
	{
		LIVE_CHECK=false;
	}



	
	/**
	 * Only while live segments are downloading. It clears highPriority on every entry, moves each
	 * pending file of the given segment to the front, and makes every worker restart its scan from
	 * index 0. Holding the manifestArray lock keeps the workers from claiming files during the
	 * move.
	 */
	public synchronized void livePriority(String liveSegment)
	{		
		if (thisContentManager.currentState!=State.DOWNLOADING_LIVESEGMENTS)
			return;
		
		int n=0;
		
		
		synchronized (thisContentManager.manifestArray)
		{

			for (int i=0;i<thisContentManager.manifestArray.size();i++)
			{
				ContentManagerFile aFile=thisContentManager.manifestArray.elementAt(i);
				
				aFile.highPriority=false;
				
				if (aFile.loaded || aFile.loading || aFile.isBlacklisted() || aFile.interrupted)
					continue;
				
				if (!aFile.liveSegment.equals(liveSegment))
					continue;

				// Moving entry i to index 0 shifts entries 0..i-1 up by one and leaves entry i+1
				// where it was, so the forward scan still visits every entry once. Matches end up
				// in reverse of their original order.
				thisContentManager.manifestArray.remove(aFile);				
				thisContentManager.manifestArray.add(0,aFile);
				
				Log.w(TAG,"Move forward "+aFile.filename);
				
				
				aFile.highPriority=true;
				
				n++;
			}


			// Each worker rescans from the front, so the moved files are fetched next.
			for (int i=0;i<workers.length;i++)
			{
				workers[i].restart();
			}

		}

		Log.w(TAG,"livePriority("+liveSegment+") "+n+" files affected");

		
	}
	

	
	
	/**
	 * Moves one pending file to the front and restarts the workers. It returns with no effect when
	 * no manifest is loaded, the name is unknown, or the file is loaded, loading, blacklisted,
	 * interrupted or already high priority.
	 */
	public void setHighPriority(String filename)
	{		
		if (thisContentManager.manifestHashtable==null)
			return;
		
		synchronized(thisContentManager.manifestArray)
		{			
			ContentManagerFile cf=thisContentManager.manifestHashtable.get(filename);	
			if (cf==null)
				return;
			
			if (cf.loaded || cf.loading || cf.isBlacklisted() || cf.interrupted || cf.highPriority)
				return;
			
			thisContentManager.manifestArray.remove(cf);
			thisContentManager.manifestArray.add(0,cf);
			
			cf.highPriority=true;
			
			Log.w(TAG,"***** Set High priority: Move forward "+cf.filename);
	
			if (workers!=null)
			{
				for (int i=0;i<workers.length;i++)
				{
					if (ContentManagerQS.workers[i]!=null)
						ContentManagerQS.workers[i].restart();
				}
			}
		}
		
		// Reached only after a move. In instart mode this timestamp makes downloadSuspended pause
		// the workers for about one unit of Lepton.getTime, leaving bandwidth to the requested
		// resource.
		lastLoadResourceTime=Lepton.getTime();
	}


	
	/**
	 * Moves every pending file whose name starts with the given prefix to the front, and then
	 * restarts the workers. The same move-to-front step as in livePriority leaves the matches in
	 * reverse order.
	 */
	public void setHighPriorityDir(String dir)
	{
		
		if (thisContentManager.manifestArray==null)
			return;
		
		Log.w(TAG,"***** Set High priority to dir "+dir);
		
		synchronized(thisContentManager.manifestArray)
		{
			
			for (int i=0;i<thisContentManager.manifestArray.size();i++)
			{
				ContentManagerFile cf=thisContentManager.manifestArray.elementAt(i);
				
				if (cf.loaded || cf.loading || cf.isBlacklisted() || cf.interrupted)  
					continue;
					
				// This is a plain string prefix, so "tex" also matches "texture/a.ktx".
				if (!cf.filename.startsWith(dir))
					continue;					
				
				thisContentManager.manifestArray.remove(cf);
				thisContentManager.manifestArray.add(0,cf);
				
				Log.w(TAG,"***** Set High priority: Move forward "+cf.filename);	
				
				cf.highPriority=true;
			}
		
			if (workers!=null)
			{
				for (int i=0;i<workers.length;i++)
				{
					if (ContentManagerQS.workers[i]!=null)
					{
						ContentManagerQS.workers[i].restart();
						Log.w(TAG,"***** Set High priority restart worker");	

					}
				}
			}
		}
	}



	/**
	 * Loads the remote manifest if needed and estimates the remaining megabytes. The dialog
	 * appears only above 5 MB, and smaller downloads return true without asking. Callers treat
	 * true as consent to use cellular.
	 */
	private boolean showCellularDialogAndWait()
	{
		if (manifestBytes==null)
		{
			loadRemoteManifest();			
		}
		
		float sMBs=mbsToDownload();
		Log.d(TAG,"MBs to download: "+sMBs+" MBs");

		if (sMBs>5)
		{						
			return TerminalError.showDialogAndWait("Cellular Connectivity","We need to download "+sMBs+"MB of data.\nWould you like to wait until you have a WiFi connection?","Download Later","Download Now");
		}
		
		return true;
	}

	public void terminateIfNoConnectivity()
	{
		// Refreshes connectivity without asking about cellular, because the consent question is
		// handled in the else branch.
		checkAccessibility(false);

		if (accessibility==Accessibility.NO_INTERNET_ACCESS)
		{
			// Offline only matters while nothing usable is installed, or in instart mode. From VR
			// it raises a flag for the renderer; otherwise it replaces the progress dialog with
			// the connect message.
			if (currentState==State.INITIAL || currentState==State.DOWNLOADING_REQUIRED || Lepton.INSTART_MODE)
			{
				if (VR_Activity.STARTED_FROM==VR_Activity.StartedFrom.VR)
					LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR=true;
				else
				{
					LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR=false;
					TerminalError.hideProgressDialog();
					TerminalError.show(CONNECT_MESSAGE);					
				}
			}
		}
		else
		{
			// Online on cellular without consent: accepting allows cellular for this run. Refusing
			// stops the service, terminates the activity and ends the process.
			if (connectivity==Connectivity.CELLULAR_CONNECTIVITY && !CELLULAR_ALLOWED)
			{
				if (showCellularDialogAndWait())
				{
					CELLULAR_ALLOWED=true;
				}
				else
				{				
					stopSelf();
					Lepton.activity.terminate();
					System.exit(1);
				}
			}
		
			LeptonRenderer.WAITING_FOR_CONNECTIVITY_VR=false;
		}
	}

	

	/**
	 * Estimates megabytes still to fetch from manifest lengths of unloaded files, leaving out
	 * optional segments (status -1). The result is truncated to one decimal; for example,
	 * 3,500,000 bytes is 3.338 MB, times 10 is 33.38, truncated to 33, and reported as 3.3.
	 */
	private float mbsToDownload()
	{


		float sMB=0;

		for (int i=0;i<manifestArray.size();i++)
		{
			ContentManagerFile cFile=manifestArray.elementAt(i);

			if (cFile.loaded)
				continue;

			// A status of -1.0 is what loadManifest assigns to segments declared with "optional".
			if (cFile.liveSegment!=null && LiveSegments.getSegmentStatus(cFile.liveSegment)==-1.0F)	//optional segment
				continue;

			// Without KEEP_GZIPPED, .bin files count only when their name contains "geometry_raw".
			// With it, .ktx counts half, geometry_raw .bin a quarter, other .bin nothing, and
			// everything else in full.
			if (!Lepton.KEEP_GZIPPED)
			{
				if (cFile.filename.endsWith(".bin") &&  !cFile.filename.contains("geometry_raw"))
					continue;

				sMB+=cFile.fileLengthFromManifest;
			}
			else
			{
				if (cFile.filename.endsWith(".ktx"))
					sMB+=cFile.fileLengthFromManifest*.5f;
				else if (!cFile.filename.endsWith(".bin"))
					sMB+=cFile.fileLengthFromManifest;
				else if (cFile.filename.contains("geometry_raw"))
					sMB+=cFile.fileLengthFromManifest*.25f;
			}		
		}

		

		sMB/=1024;	//to Kb
		sMB/=1024;	//to Mb
		sMB*=10; // for one digit after point
		sMB=(int)sMB;
		sMB/=10;

		Log.d(TAG,"***** MBs to download estimate is "+sMB+" MB");

		return sMB;
	}
	

	//============================
	public void run()
	{
		// Start time, used only for the duration logged at the end.
		double tTime=Lepton.getTime();

		if (Lepton.hasBeenStartedByCustomURL)	//intent filter - just open new base URL
			return;
		

		Log.e(TAG,"***** ContentManagerQS thread started for "+BASE_URL);

		// An explicit update (user, live restore or QA link) skips state detection: it picks the
		// manifest, fetches it, downloads, reports errors, stops the service and shows the index
		// page once. STOP_THREADS is checked between every step so stopThreads can end it.
		if (USER_INITIATED_UPDATE || UPDATE_INITIATED_BY_LIVERESTORE || Lepton.hasBeenStartedByCustomURL_QA)
		{
			// Against a non-cloud server, MD5 checking is switched on only when the QA message
			// contains a "/".
			if (!BASE_URL.equals(BASE_CLOUD_URL))
				Lepton.ACTUAL_MD5=(Lepton.QAMessage().indexOf("/")!=-1);

			Log.e(TAG,"Lepton.ACTUAL_MD5="+Lepton.ACTUAL_MD5);

			Log.w(TAG,"USER_INITIATED_UPDATE");

			if (UPDATE_INITIATED_BY_LIVERESTORE)
				CELLULAR_ALLOWED=true;

			if (STOP_THREADS)
				return;

			waitForSupportedCompressions();

			if (STOP_THREADS)
				return;

			loadRemoteManifest();

			if (STOP_THREADS)
				return;

			update();

			if (STOP_THREADS)
				return;

			thisContentManagerThread=null;

			checkForErrors();

			Log.e(TAG,"***** ContentManagerQS thread ended");
			thisContentManager.stopSelf();

			Log.e(TAG,"***** ContentManagerQS Service stopped indexHtmlLoaded="+indexHtmlLoaded);

			UPDATE_INITIATED_BY_LIVERESTORE=false;
			USER_INITIATED_UPDATE=false;

			if (!indexHtmlLoaded)
				loadIndexHtml(true);

			return;
		}

		// Local flag meaning "a local manifest was found and parsed", not that every file is
		// present.
		boolean ALL_DOWNLOADED=false;

		if (currentState==State.INITIAL)
		{
			// If compression support is not known within the timeout, the service stops without
			// downloading.
			if (!waitForSupportedCompressions())
			{
				thisContentManager.stopSelf();
				thisContentManagerThread=null;

				Log.d(TAG,"***** ContentManager service stopped");
				return;
			}

			ALL_DOWNLOADED=determineInitialState();
		}

		// Covers a run that did not start in INITIAL: the local manifest is loaded here instead.
		if (!ALL_DOWNLOADED && fileExists(MANIFEST))
		{
			loadLocalManifest();
			ALL_DOWNLOADED=true;
		}

		Log.d(TAG,"Local manifest loaded "+requiredLoaded+"/"+requiredCount+" "+liveSegmentsLoaded+"/"+liveSegmentsCount+" currentState="+currentState);

		// With nothing installed locally, going offline ends in the connect message or the VR
		// waiting flag.
		if (!ALL_DOWNLOADED)	//not enough to proceed
		{			
			terminateIfNoConnectivity();
		}

		// With complete content, the index page is shown at once and given 2 seconds before the
		// update check starts.
		if (currentState==State.ALL_DOWNLOADED && !Lepton.hasBeenStartedByCustomURL && !UPDATE_INITIATED_BY_LIVERESTORE)
		{
			
			if (!VR_Activity.VR_ONLY_MODE)
				loadIndexHtml(true);			
						
			waitms(2000);
		}		

		if (BASE_URL==null)
		{
			if (currentState==State.REQUIRED_DOWNLOADED && !VR_Activity.VR_ONLY_MODE)
				Lepton.ui.load(Lepton.INDEX_HTML);

			// Waits in 100 ms steps for another component to set BASE_URL, leaving when threads
			// are told to stop.
			while (BASE_URL==null)
			{
				waitms(100);
				
				if (STOP_THREADS)
					return;
			}
		}
		else
		{
			try
			{
				// Persists the server address for later starts.
				ContentManagerQS.write(LEPTONQA_URL_FILE,BASE_URL.getBytes());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		if (currentState!=State.ALL_DOWNLOADED || Lepton.INSTART_MODE)
		{			
			terminateIfNoConnectivity();
		}
		

		// In QA, from VR, or on Oculus devices an available update is applied without asking.
		// Otherwise, complete content only raises an "updateAvailable" event, and incomplete
		// content is updated at once.
		if (isUpdateAvailable())
		{
			Log.e(TAG,"****** isUpdateAvailable() currentState="+currentState+" USER_INITIATED_UPDATE="+USER_INITIATED_UPDATE);
			
			if (Lepton.isLeptonQA() || Lepton.hasBeenStartedByCustomURL_QA)
				USER_INITIATED_UPDATE=true;	//implicitly, no dialog
						
			if (VR_Activity.STARTED_FROM==VR_Activity.StartedFrom.VR || Lepton.OCULUS_DEVICE)
			{
				USER_INITIATED_UPDATE=true;	//implicitly from VR, no dialog
				LeptonRenderer.WAITING_FOR_UPDATE_VR=true;	
			}
			
			if (currentState==State.ALL_DOWNLOADED && !USER_INITIATED_UPDATE)
				postUpdateAvailable();
			else
			{
				// An explicit update re-fetches the manifest so it reflects the server's current
				// version.
				if (USER_INITIATED_UPDATE)
					loadRemoteManifest();

				update();
			}

			USER_INITIATED_UPDATE=false;
			Lepton.hasBeenStartedByCustomURL_QA=false;
		}
		else
		{
			// The server manifest has not changed but local files are missing, so the remote
			// manifest is re-read and the gaps are filled.
			if (currentState!=State.ALL_DOWNLOADED)	//Remote and local manifests are the same, but the update is still required
			{
				loadRemoteManifest();
				if (!isUpdateComplete())
					update();
			}
		}

		checkForErrors();

		thisContentManagerThread=null;
		
		Log.e(TAG,"***** ContentManagerQS thread ended time="+(Lepton.getTime()-tTime));
		thisContentManager.stopSelf();

		UPDATE_INITIATED_BY_LIVERESTORE=false;
		LeptonRenderer.WAITING_FOR_UPDATE_VR=false;		

		Log.e(TAG,"***** ContentManagerQS Service stopped LeptonRenderer.WAITING_FOR_UPDATE_VR="+LeptonRenderer.WAITING_FOR_UPDATE_VR);
		
		//After update is complete - if retroactive compression can be started, do so
		RetroactiveCompression.compressAll();

	
		if (Lepton.VR_ENABLED && Lepton.DAYDREAM_DEVICE)
			Lepton.ALLOW_DAYDREAM_DEVICE=true; //set flag when content downloading complete
			
		if (!indexHtmlLoaded)
			loadIndexHtml(true);				
		
		// Once content is in place, a VR client connects either through the Bluetooth menu or by
		// creating a VR_Client.
		if (Lepton.VR_CLIENT)
		{
			if (Lepton.BLUETOOTH_ENABLED)
				Bluetooth.connectionMenu();
			else
				new VR_Client();
		}

	}

	

	//=============================

	public void checkForIncrementalUpdate()
	{	
		// Runs only when everything is downloaded, skips QA builds, and is throttled. The actual
		// network check happens on a separate thread.
		Log.w(TAG,"checkForIncrementalUpdate "+thisContentManager.currentState);
		
		if (Lepton.isLeptonQA())
			return;
		
		// && binds tighter than ||: it returns when content is incomplete, or when the run thread
		// is busy outside VR and not on an Oculus device.
		if (thisContentManager.currentState!=State.ALL_DOWNLOADED || thisContentManagerThread!=null && VR_Activity.STARTED_FROM!=VR_Activity.StartedFrom.VR && !Lepton.OCULUS_DEVICE)
			return;
		
		double d=Lepton.getTime();

		// The minutes setting is multiplied by 60, so with 10 minutes a second check within 600
		// time units of the last one is skipped.
		if (Lepton.DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN && d-lastCheckForIncrementalUpdateTime<Lepton.CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES*60.0F)
			return;	

		lastCheckForIncrementalUpdateTime=d;

		checkConnectivity();

		if (connectivity==Connectivity.NO_CONNECTIVITY)
			return; // no connectivity

		// isUpdateAvailable makes HTTP requests, so it runs off the caller's thread.
		new CheckForIncrementalUpdate().start();
	}

	/**
	 * Lepton.getTime value of the last check that passed the throttle.
	 */
	private static double lastCheckForIncrementalUpdateTime=0;

	/**
	 * Background check: does nothing in viewer mode or without access. With an update available,
	 * VR and Oculus devices start it directly, and other devices notify the page.
	 */
	static class CheckForIncrementalUpdate extends Thread
	{
		public void run()
		{
			if (Lepton.LEPTON_VIEWER)
				return;
						
			Log.w(TAG,"CheckForIncrementalUpdate");

			thisContentManager.checkAccessibility(false);
			
			
			if (thisContentManager.accessibility==Accessibility.NO_INTERNET_ACCESS)
				return;
				
			
			if (thisContentManager.isUpdateAvailable())
			{									
				if (VR_Activity.STARTED_FROM==VR_Activity.StartedFrom.VR || Lepton.OCULUS_DEVICE)
				{
					Log.w(TAG,"CheckForIncrementalUpdate initiated auto-update in VR");
					
					initiateUpdate();
				}
				else
				{		
					thisContentManager.postUpdateAvailable();
				}
			}
		}
	}

	
	/**
	 * Ignored while the run thread exists. Setting USER_INITIATED_UPDATE makes the next run take
	 * the explicit-update path.
	 */
	public static void initiateUpdate()
	{
		if (thisContentManagerThread!=null)
			return;
		
		USER_INITIATED_UPDATE=true;
		thisContentManager.startThread();
	}


	/**
	 * Only notifies the page; downloading waits for initiateUpdate.
	 */
	private void postUpdateAvailable()
	{
		UI.fireEvent("updateAvailable");
	}


	/**
	 * Thread wrapper so the event can be posted from a new thread.
	 */
	static class PostUpdateAvailable extends Thread
	{
		public void run()
		{

			Log.w(TAG,"PostUpdateAvailable");
			thisContentManager.postUpdateAvailable();
		}
	}




	/**
	 * Production builds only. It writes a report of up to seven failed or MD5-mismatched files
	 * into ERROR_MAIL_TEXT, clears the error flag of each reported file, and shows one error
	 * message if any was found.
	 */
	private void checkForErrors()
	{
		if (manifestArray==null)
			return;

		if (!Lepton.PRODUCTION)
			return;

		Log.d(TAG,"Check for errors ACTUAL_MD5="+Lepton.ACTUAL_MD5);

		ERROR_MAIL_TEXT="Android application "+Lepton.APP_NAME+"\n\n";

		int errorsDetected=0;

		for (int i=0;i<manifestArray.size();i++)
		{
			ContentManagerFile cf=manifestArray.elementAt(i);

			// The cap is seven, and any later failures are neither reported nor cleared.
			if ((cf.error || cf.inconsistentMD5) && errorsDetected<7)
			{


				if (errorsDetected<7)
				{
					ERROR_MAIL_TEXT+="File Name: "+BASE_URL+"/"+cf.filename+"\n";
					ERROR_MAIL_TEXT+="HTTP Status Code: "+cf.httpStatusCode+"\n";
						
					
					if (cf.exception!=null)
						ERROR_MAIL_TEXT+="Java Exception: "+cf.exception+"\n";

					if (cf.inconsistentMD5)
					{
						ERROR_MAIL_TEXT+="Actual MD5 is inconsistent with MD5 in manifest\n\n";

						Log.e(TAG,"Incorrect MD5 of "+cf.filename);
					}
					else
					{
						byte [] ba=null;
						// loadURL writes the response body under the file's name whatever the
						// status, so after a non-200 reply the file holds the server's error body.
						// Its first 1000 bytes go into the report.
						if (cf.httpStatusCode!=200)
							ba=loadFileBytes(cf.filename);

						if (ba==null)
							ERROR_MAIL_TEXT+="HTTP Response: No Response\n\n";						
						else
						{						
							int iCount=1000;
							if (ba.length<iCount)
								iCount=ba.length;

							String s=new String(ba,0,iCount);

							ERROR_MAIL_TEXT+="HTTP Response:\n+"+s+"\n\n";
						}
					}
				}
				cf.error=false;
				errorsDetected++;
			}						
		}

		if (errorsDetected>0)
		{
			TerminalError.show2("A serious error occurred connecting to the content servers.");	
		}

	}
	
	
	/**
	 * Saves the manifest bytes under MANIFEST, the chosen manifest name, the app version, and the
	 * server's current Last-Modified value for the next isUpdateAvailable. The root directory is
	 * then re-resolved (live restore) or rotated to the next number. Any exception is only logged.
	 */
	private void writeSystemFiles()
	{
		Log.d(TAG,"***** Re-write system files");

		try 
		{	
			write(MANIFEST,manifestBytes);
			
			write(MANIFEST_NAME_FILE,MANIFEST.getBytes());

			write(LEPTON_VERSION_FILE,Version.VERSION.getBytes());
			// The saved date is later compared byte for byte with a fresh Last-Modified header to
			// decide whether an update exists.
			write(LAST_MODIFIED_FILE,getLastModified(MANIFEST).getBytes());
			
			if (UPDATE_INITIATED_BY_LIVERESTORE)
				setCurrentDir();
			else
				swapCurrentDir();
			

		} catch(Exception e) 
		{
			
			Log.e(TAG,"Exception on saving manifest: "+e.getMessage());
		}
	}
	
	//called from external package
	public static void loadIndexHtml(boolean LICENSE_CHECK)
	{
		// With LICENSE_CHECK true the page loads only if it has not loaded yet; false always loads
		// it. Both paths mark it as loaded.
		if (!LICENSE_CHECK || !indexHtmlLoaded)
		{
			indexHtmlLoaded=true;
			
			Lepton.ui.load(Lepton.INDEX_HTML);
		}
	}

	/**
	 * One full update. It prepares the manifest and cellular consent, optionally enters instart
	 * mode, downloads required files and saves the system files, then downloads live segments
	 * unless stereo VR is active. Finally it leaves instart mode and reloads the page.
	 */
	private void update()
	{
		Log.d(TAG,"***** Update started");	

		// Retroactive compression is halted while files are replaced; run restarts it when the
		// thread finishes.
		if (Lepton.INSTART_ENABLED)
			RetroactiveCompression.stop();

		if (manifestBytes==null)
			loadRemoteManifest();

		// The question is asked at most once per update. A refusal returns without downloading and
		// resets the flag, so the next update asks again.
		if (connectivity==Connectivity.CELLULAR_CONNECTIVITY && !CELLULAR_ALLOWED && !askedAboutCellular)	
		{
			askAboutCellular();

			if (!CELLULAR_ALLOWED)
			{			
				askedAboutCellular=false;
				return;
			}
		}

        
		// Instart mode shows the content while it downloads, and is used only when something is
		// actually missing.
		if (Lepton.INSTART_ENABLED && (requiredLoaded<requiredCount  || liveSegmentsLoaded<liveSegmentsCount))
		{	
			Log.d(TAG,"INSTART_MODE load "+ Lepton.INDEX_HTML );

			Lepton.INSTART_MODE=true;	

			// Stale and changed files are removed before the page starts reading from the
			// directory.
			eraseUnusedAndModified();	//Update of any type - erase all modified and unused	

			if (!VR_Activity.VR_ONLY_MODE)
			{			
				loadIndexHtml(false);
				Log.d(TAG,"INSTART_MODE load "+ Lepton.INDEX_HTML+" done");
			}
			
			
			// Totals must be set before the progress bar appears, since write adds to them.
			getInstartBytes();	//for progressbar: required and live update byte size


			// Switches fileExists to manifest lookups, because files are not yet on disk.
			loadManifestForLeptonViewer();	//for fileExists

			waitms(1000);
			InstartProgressbar.show();
			waitms(100);
		}		
		
		

		if (requiredLoaded<requiredCount)
		{
			setDownloadMessage();

			if (!Lepton.INSTART_MODE)
				TerminalError.showProgressDialog();

			updateRequired();			
			
			// System files are written only for a finished required phase, so an interrupted
			// update keeps the old manifest date and is retried.
			if (!STOP_THREADS)
				writeSystemFiles();//manifest			

			if (!Lepton.INSTART_MODE)
				TerminalError.hideProgressDialog();
			
			// Outside instart mode, files no longer in the manifest are removed only after the
			// required files are in place.
			if (!STOP_THREADS && !Lepton.INSTART_MODE)	//required files downloaded, remove old not-used files		
				eraseUnusedAndModified();
		}
		else if (liveSegmentsLoaded<liveSegmentsCount)
		{
			// Only live files are missing, but the new manifest still has to be saved.
			writeSystemFiles();//manifest
		}


		Log.w(TAG,"UPDATE_INITIATED_BY_LIVERESTORE="+UPDATE_INITIATED_BY_LIVERESTORE+" ContentManagerQS.requiredLoadedBytes="+ContentManagerQS.requiredLoadedBytes+" requiredCount="+ContentManagerQS.requiredCount);

		if (!Lepton.INSTART_MODE && !UPDATE_INITIATED_BY_LIVERESTORE) 
		{
			loadIndexHtml(false);
		}


		// Live segments run when threads are not stopping and either VR is disabled, or VR is
		// inactive and the device is not Oculus.
		if (!STOP_THREADS && (!Lepton.VR_ENABLED || !VR.ACTIVE && !Lepton.OCULUS_DEVICE))	//skipped while in stereoscopic mode
		{

			updateLiveSegments();

			if (UPDATE_INITIATED_BY_LIVERESTORE)
			{		
				liveCheck();
				UPDATE_INITIATED_BY_LIVERESTORE=false;
			}
		}
		else
		{
			Log.w(TAG,"***** Update of live segments skipped!");
		}

		// Cellular consent lasts only for this update.
		CELLULAR_ALLOWED=false;
		askedAboutCellular=false;


		if (Lepton.INSTART_MODE)
		{
			Lepton.INSTART_MODE=false;					
						
			InstartProgressbar.hide();			
									
			
			if (!STOP_THREADS)
			{
				// A background instart run closes the activity once done; outside VR the user is
				// told content is ready for offline use.
				if (Lepton.RUNNING_IN_BACKGROUND)	//terminate after download
				{
					Lepton.activity.terminate();
				}
				else if (VR_Activity.STARTED_FROM!=VR_Activity.StartedFrom.VR)
				{
					TerminalError.showWarningAndWait("Ready", "Now Ready for Offline Use","OK");
				}
			}
	
			// The model, the viewer cache and the WebView are reset so that the page reloads from
			// the completed files.
			if (Lepton.MODEL!=null)
				LeptonRenderer.unload3DModel();
			
			if (viewerCache!=null)
				viewerCache.clear();
			
									
			Lepton.RECREATE_WEBVIEW=true;
						
			if (VR_Activity.STARTED_FROM==VR_Activity.StartedFrom.VR || Lepton.OCULUS_DEVICE)
			{
				String s=Lepton.VRINDEX_HTML;				
				Log.w(TAG,"Load "+s);
				
				LeptonVRImage.deleteAllVRImages();
				UI.thisUI.load(s);
			}
			else
			{				
				loadIndexHtml(false);
			}
		}
	
		Log.d(TAG,"***** Update ended");
	}
	

	/**
	 * Sets DOWNLOADING_REQUIRED, which also makes waitForWorkersToComplete watch connectivity
	 * closely, then runs four required-file workers and waits for all of them to end. Afterwards
	 * the state is ALL_DOWNLOADED and the VR waiting flag is cleared.
	 */
	private void updateRequired()
	{		

		currentState=State.DOWNLOADING_REQUIRED;
		startWorkers(true);

		waitms(1000);

		waitForWorkersToComplete();			
		
		
		Log.d(TAG,"updateRequired ended");						
		
		LeptonRenderer.WAITING_FOR_UPDATE_VR=false;
		
		thisContentManager.currentState=State.ALL_DOWNLOADED;
		
		if (Lepton.VR_CLIENT)
		{
			if (Lepton.BLUETOOTH_ENABLED)
				Bluetooth.connectionMenu();
			else
				new VR_Client();
		}
	}


	/**
	 * Same pattern for live-segment files, reporting "hasLiveUpdates(false)" to the page when a
	 * live check asked for it.
	 */
	private void updateLiveSegments()
	{		
		currentState=State.DOWNLOADING_LIVESEGMENTS;
		startWorkers(false);

		waitms(1000);

		waitForWorkersToComplete();
		currentState=State.ALL_DOWNLOADED;
		
		if (LIVE_CHECK)
		{
			Log.w(TAG,"lepton.fireEvent(\"hasLiveUpdates(false)\");");			
			UI.execute("lepton.fireEvent(\"hasLiveUpdates(false)\");");
		}
		
		Log.d(TAG,"updateLiveSegments ended");						
	}

	/**
	 * Replaces every slot with a new, already running worker in threadGroup. REQUIRED_FILES true
	 * makes the workers skip files that belong to live segments.
	 */
	private void startWorkers(boolean REQUIRED_FILES)
	{
		for (int i=0;i<WORKERS_COUNT;i++)
		{
			workers[i]=new DownloadWorker(threadGroup,REQUIRED_FILES);			
		}
	}

	/**
	 * Polls every 2 s until threadGroup has no active threads, and handles lost connections for
	 * the workers that block in waitForConnectionRestored. It returns early only when STOP_THREADS
	 * is seen while waiting for the network.
	 */
	private void waitForWorkersToComplete()
	{		
		int count=0;	//log only

		while (true)
		{
			ContentManagerQS.waitms(2000);

			// Logs on every fifth poll, about every 10 seconds.
			if ((count++ %5)==0)
					Log.w(TAG,"Waiting for "+threadGroup.activeCount()+" workers to complete CONNECTION_LOST="+CONNECTION_LOST);

			

			if (currentState==State.DOWNLOADING_REQUIRED || Lepton.INSTART_MODE)
			{	
				terminateIfNoConnectivity();
			}


			// A worker reported a lost connection. A message is chosen once: a Wi-Fi request after
			// a refused cellular prompt, or a generic connect request.
			if (CONNECTION_LOST>0)
			{
				String dlg=null;	//non-null to show dialog only once
				
				if (connectivity==Connectivity.CELLULAR_CONNECTIVITY && !CELLULAR_ALLOWED)
				{
					if (!askedAboutCellular)
					{
						askAboutCellular();
						
						if (!CELLULAR_ALLOWED)
							dlg="Please connect to Wi-Fi to complete the installation";
					}
				}
				else
				{					
					Log.e(TAG,"*********************************************");
					Log.e(TAG,"******** LOST CONNECTION DETECTED ***********");
					Log.e(TAG,"*********************************************");
					
					dlg="Please connect to Internet to complete the installation";					
				}
				
				// Checks access each second, which may ask about cellular, and shows the dialog at
				// most once, only when fully offline, with no model shown and in the foreground.
				while (true)
				{					
					if (STOP_THREADS)
						return;
					
					ContentManagerQS.waitms(1000);
					
					checkAccessibility(true);	//check for Internet access, ask for agreement if needed

					if (dlg!=null && 
							accessibility==Accessibility.NO_INTERNET_ACCESS &&
							connectivity==Connectivity.NO_CONNECTIVITY && Lepton.MODEL==null && !Lepton.RUNNING_IN_BACKGROUND)
					{
						showInternetLostMessage(dlg);
						
						dlg=null;	//wait till back again
					}

					
					if (internetUsable())
						break;
				}

				// Releases every blocked worker at once; see CONNECTION_LOST.
				CONNECTION_RESTORED=CONNECTION_LOST;
				CONNECTION_LOST=0;
			}

			// Counted only after any outage is handled, so workers released above are still
			// running when this check runs.
			if (threadGroup.activeCount()<=0)
			{
				Log.d(TAG,"waitForWorkersToComplete ended");						
				return;
			}

		}			
	}

	/** Internet access, and over cellular only where it is allowed. */
	private boolean internetUsable()
	{
		return accessibility!=Accessibility.NO_INTERNET_ACCESS && !(connectivity==Connectivity.CELLULAR_CONNECTIVITY && !CELLULAR_ALLOWED);
	}

	/**
	 * If the dialog returns true the activity terminates and the service stops; otherwise the
	 * caller keeps waiting.
	 */
	private void showInternetLostMessage(String message)
	{
		Log.e(TAG,"******** showInternetLostMessage() ***********");

		if (TerminalError.showDialogAndWait("Lost Internet Access",message,"Download Later","Exit"))
		{
			Lepton.activity.terminate();
			stopSelf();
		}
	}


	/**
	 * Does nothing when stopping or already asked during this update. The flag is set before the
	 * dialog, so nested calls during the wait do not open another.
	 */
	private void askAboutCellular()
	{
		Log.w(TAG,"askAboutCellular() called askedAboutCellular="+askedAboutCellular);

		if (STOP_THREADS)
			return;

		if (!askedAboutCellular)
		{
			askedAboutCellular=true;

			Log.w(TAG,"askAboutCellular() called askedAboutCellular="+askedAboutCellular);

			//call dialog in UI - wait while dialog is on
			boolean downloadNow=showCellularDialogAndWait();

			Log.w(TAG,"askAboutCellular() called downloadNow="+downloadNow);

			if (downloadNow)
				CELLULAR_ALLOWED=true;
		}
	}


	/**
	 * An interrupt just ends the sleep early.
	 */
	public static void waitms(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
		}
	}

	
	
	/**
	 * Polls every 500 ms for the renderer's compression detection, logging every 20th poll. After
	 * 30 time units, VR-only mode assumes ETC-compressed textures and carries on, and other modes
	 * give up with false. On success it picks the manifest.
	 */
	private boolean waitForSupportedCompressions()
	{
		double newTime=Lepton.getTime();

		double oldTime=newTime;	//for timeout check

		int count=0;	//for log only

		while (!Lepton.SUPPORTED_COMPRESSION_DETERMINED)
		{
			if (count++ %20==0)
				Log.w(TAG,"waitForSupportedCompressions");

			if (STOP_THREADS)
				return false;

			waitms(500);

			newTime=Lepton.getTime();
			if (newTime-oldTime>30)//wait n seconds
			{
				if (VR_Activity.VR_ONLY_MODE)
				{			
					Lepton.USE_COMPRESSED_TEXTURES=true;
					Lepton.USE_ETC_COMPRESSION=true;					
					Lepton.SUPPORTED_COMPRESSION_DETERMINED=true;
				}
				else
				{
					return false;
				}
			}
		}

		Log.d(TAG,"waitForSupportedCompressions ended");

		ContentManagerQS.selectManifestFile();		

		return true;
	}






	public void checkConnectivity()
	{
		// Without an app context, connectivity is reported as none.
		if (Lepton.context==null)
		{
			connectivity=Connectivity.NO_CONNECTIVITY;
			return;
		}
		
		// The system services are fetched once and reused.
		if (wifiManager==null)
		{
			wifiManager=(WifiManager)Lepton.context.getSystemService(Context.WIFI_SERVICE);
			connectivityManager=(ConnectivityManager)Lepton.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}


		NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();

		if (networkInfo==null)
		{
			connectivity=Connectivity.NO_CONNECTIVITY;
		}
		else if (!networkInfo.isConnected())
		{
			connectivity=Connectivity.NO_CONNECTIVITY;
		}
		else
		{
			int networkType=networkInfo.getType();

			if (networkType==ConnectivityManager.TYPE_WIFI || networkType==ConnectivityManager.TYPE_WIMAX)
			{
				connectivity=Connectivity.WI_FI_CONNECTIVITY;

				// Test switch: a Wi-Fi network whose description contains "5G" is treated as
				// cellular.
				if (Lepton.SIMULATE_3G)
				{
					if (networkInfo.toString().indexOf("5G")!=-1)
					{
						connectivity=Connectivity.CELLULAR_CONNECTIVITY;
					}
				}
			}
			else
			{
				connectivity=Connectivity.CELLULAR_CONNECTIVITY;
			}
		}

	}




	/**
	 * checkForCellularAccess true may show the cellular dialog; declining it makes this run count
	 * as no access.
	 */
	private void checkAccessibility(boolean checkForCellularAccess)
	{
		checkConnectivity();

		if (connectivity==Connectivity.NO_CONNECTIVITY)
		{
			accessibility=Accessibility.NO_INTERNET_ACCESS;
		}
		else
		{
			if (connectivity==Connectivity.CELLULAR_CONNECTIVITY && !CELLULAR_ALLOWED && checkForCellularAccess)
			{
				Log.w(TAG,"Call askAboutCellular");

				askAboutCellular();

				if (!CELLULAR_ALLOWED)
				{
					accessibility=Accessibility.NO_INTERNET_ACCESS;
					return;
				}
				
			}	
			
			accessibility=Accessibility.HAS_INTERNET_ACCESS;				
		}

		if (accessibility!=Accessibility.HAS_INTERNET_ACCESS)
			Log.e(TAG,"Accessibility="+accessibility);
		

	}





	/**
	 * Returns whether a local manifest exists, not whether all files are present. The state is set
	 * from the loaded flags of that manifest.
	 */
	private boolean determineInitialState()
	{		
		boolean ALL_DOWNLOADED=fileExists(MANIFEST);
		currentState=State.INITIAL;
		
		if (ALL_DOWNLOADED)
		{
			loadLocalManifest();
			
			if (isUpdateComplete())
				currentState=State.ALL_DOWNLOADED;				
			else if (requiredCount==requiredLoaded)
				currentState=State.REQUIRED_DOWNLOADED;	
			else
				currentState=State.INITIAL;
		}

		return ALL_DOWNLOADED;
	}







	/**
	 * Recounts everything from the loaded flags. Files without a segment are required, and live
	 * files count only when not blacklisted. True only when both groups are complete.
	 */
	private boolean isUpdateComplete()
	{	
		liveSegmentsLoaded=0;
		liveSegmentsCount=0;
		requiredLoaded=0;
		requiredCount=0;
		
		requiredLoadedBytes=0;
		requiredCountBytes=0;

		if (manifestArray==null)
			return false;

		for (int i=0;i<manifestArray.size();i++)
		{
			ContentManagerFile cf=manifestArray.elementAt(i);
			if (cf.liveSegment==null)	//required file
			{
				requiredCount++;				
				requiredCountBytes+=cf.fileLengthFromManifest;
				if (cf.loaded)
				{
					requiredLoaded++;					
					requiredLoadedBytes+=cf.fileLengthFromManifest;
				}
			}
			else if (!cf.isBlacklisted())
			{
				liveSegmentsCount++;
				if (cf.loaded)
					liveSegmentsLoaded++;
			}
		}

				

		Log.w(TAG,"isUpdateComplete required="+requiredLoaded+"/"+requiredCount+" bytes="+requiredLoadedBytes+"/"+requiredCountBytes+" live="+liveSegmentsLoaded+"/"+liveSegmentsCount);

		final boolean isEqual=(requiredCount==requiredLoaded) && (liveSegmentsCount==liveSegmentsLoaded);

		// When work remains, free space must cover the estimate plus a 100 MB reserve; for
		// example, 250.5 MB to fetch needs 350.5 MB and the message asks for 350 MB. The return
		// value is unaffected.
		if (!isEqual)
		{
			float mbsToDownload=mbsToDownload();
			long lMbs=1024*1024;										

			long fs=new File(APP_DIR).getUsableSpace();

			Log.w(TAG,"MBs to download="+mbsToDownload+" Free Space="+fs/1024/1024);	

			float mbsPlusReserve=mbsToDownload+100;

			if (mbsPlusReserve*lMbs>fs)
			{								

				Log.w(TAG,"Not enough free space to complete: MBs to download="+mbsToDownload+" Free Space="+fs/1024/1024);	

				TerminalError.show("Not enough free space to install/update. Please, free at least "+(int)mbsPlusReserve+"MB and restart the app.","Terminal Error",true);						
			}
		}

	

		return isEqual;

	}

	
	/**
	 * Progress-bar totals over every non-blacklisted entry, required and live together, with
	 * loaded bytes taken from entries already marked loaded.
	 */
	private void getInstartBytes()
	{
		instartLoadedBytes=0;
		instartTotalBytes=0;
		instartPercent=0;
		
		if (manifestArray==null)
			return;
		
		for (int i=0;i<manifestArray.size();i++)
		{
			ContentManagerFile cf=manifestArray.elementAt(i);
						
			if (!cf.isBlacklisted())
			{
				instartTotalBytes+=cf.fileLengthFromManifest;						
				if (cf.loaded)
				{					
					instartLoadedBytes+=cf.fileLengthFromManifest;					
				}
			}
		}
		
		Log.w(TAG,"getInstartBytes "+instartLoadedBytes+"/"+instartTotalBytes+" bytes");
	}
	

	//======================
	public boolean isUpdateAvailable()
	{
		
		// Decides by comparing the server manifest's Last-Modified header with the value saved by
		// writeSystemFiles.
		Log.e(TAG,"isUpdateAvailable() called");
		
		// No access means no update. A test switch forces true, and background runs never update.
		checkAccessibility(false);
		
		if (accessibility==Accessibility.NO_INTERNET_ACCESS)
			return false;

		if (Lepton.SIMULATE_CONTENT_CHANGES)
			return true;

		
		if (Lepton.RUNNING_IN_BACKGROUND)
			return false;
		
		
		double t=Lepton.getTime();

		String lastModifiedRemote=getLastModified(MANIFEST);

		Log.e(TAG,"Manifest "+MANIFEST+" Last-Modified:"+lastModifiedRemote+" time="+(Lepton.getTime()-t));

		// A server that does not send the header never triggers an update.
		if (lastModifiedRemote==null)
			return false;

		if (currentState==State.ALL_DOWNLOADED && accessibility==Accessibility.NO_INTERNET_ACCESS)
			return false;

		// No local manifest, or no saved date, means the content has never been completed, so an
		// update is due.
		boolean bHasManifest=fileExists(MANIFEST);

		if (!bHasManifest)
		{
			Log.e(TAG,"No local manifest: "+MANIFEST);			
			return true;
		}
		


		byte [] ba=loadFileBytes(LAST_MODIFIED_FILE);
		
		String s=ba==null?"no file":new String(ba);
		Log.e(TAG,"LAST_MODIFIED_FILE:"+s);
		

		if (ba==null)	//no saved date - update
			return true;

		// The header is fetched a second time for the comparison. Failing that with access shows
		// an error and stops the service. Any difference in bytes counts as an update.
		String lastModifiedNow=getLastModified(MANIFEST);
		
		if (lastModifiedNow==null && accessibility==Accessibility.HAS_INTERNET_ACCESS)
		{
			TerminalError.show("Can not download manifest file");
			stopSelf();
			return false;
		}
		else if (lastModifiedNow==null && accessibility==Accessibility.NO_INTERNET_ACCESS)
		{
			return false;
		}
		

		//compare remote date with the saved one
		return !eq(lastModifiedNow.getBytes(),ba);

	}




	//================================
	public void loadLocalManifest()	{

		// Reads MANIFEST from APP_DIR, possibly gunzipping it, and parses it with the local flag
		// so test-mode simulated changes are not applied.
		Log.w(TAG,"Load local manifest "+MANIFEST);
		
		manifestBytes=loadFileBytes(MANIFEST);
		
		Log.w(TAG,"Load local manifest "+MANIFEST+" manifestBytes="+manifestBytes);
		
		loadManifest(true);
	}


	/**
	 * Fetches MANIFEST with cellular forced on, and falls back to the primary manifest when a
	 * compressed variant fails. On failure the previous parse stays in place and the old consent
	 * is restored.
	 */
	public void loadRemoteManifest()
	{		
		Log.w(TAG,"Load remote manifest");


		boolean CELLULAR_ALLOWED_oldValue=CELLULAR_ALLOWED;
		CELLULAR_ALLOWED=true;	//force download of manifest

		manifestBytes=ContentManagerQS.loadManifestBytes();

		if (manifestBytes==null && Lepton.USE_COMPRESSED_TEXTURES)
		{
			MANIFEST=MANIFEST_PRIMARY;
			manifestBytes=ContentManagerQS.loadManifestBytes();
		}
		
		if (manifestBytes==null)
		{		
			Log.e(TAG,"Can't load manifest.txt");
			
			CELLULAR_ALLOWED=CELLULAR_ALLOWED_oldValue;
			
			return;
		}

		CELLULAR_ALLOWED=CELLULAR_ALLOWED_oldValue;

		loadManifest(false);
	}


	/**
	 * Rebuilds the entry list, lookup table and live-segment tables from manifestBytes line by
	 * line. It holds the LiveSegments class lock throughout. Text after the final '\n' is never
	 * parsed.
	 */
	public void loadManifest(boolean LOCAL_MANIFEST)
	{
		synchronized (LiveSegments.class)
		{

			Log.d(TAG,"loadManifest() started");
			double t=Lepton.getTimeMicros();

			liveSegmentsLoaded=0;
			liveSegmentsCount=0;
			requiredLoaded=0;
			requiredCount=0;



			manifestArray=new Vector<ContentManagerFile>();
			manifestHashtable=new Hashtable<String,ContentManagerFile>();
			geometryBins=new HashSet<String>();

			HashSet<String> existingLiveSegments=new HashSet<String>();

			if (Lepton.SIMULATE_CONTENT_CHANGES)
			{
				Lepton.SIMULATE_ERROR_ON_DOWNLOAD=new Vector<String>();
			}


			ContentManagerFile currentFile=null;
			String currentLiveSegmentName=null;
			
			
			LiveSegments.clearFileTable(); //clear anyway


			int c;
			int lineStart=0;
			boolean SECURE_BLOCK=false;	//following segments are within a "secure" block
			for (int i=0;i<manifestBytes.length;i++)
			{
				c=manifestBytes[i];

				// Normalized in place, so the copy saved by writeSystemFiles also uses '/'.
				if (c=='\\')
					manifestBytes[i]='/';	//normalize path separators
				else if (c=='\n')
				{
					//=========get current line only
					String currentLine=new String(manifestBytes,lineStart,i-lineStart);
	
					// A "secure" line, recognised only on the cloud server outside QA, marks every
					// segment declared after it as secure.
					if (isSecure(currentLine))
					{
						SECURE_BLOCK=true;
						lineStart=i+1;
						continue;		
					}					
					
					//=========get item type
					int blankPos=currentLine.lastIndexOf(" ");
	
					// A "live NAME" or "optional NAME" line starts a segment named after the last
					// space. The previous segment's status is finalized first. New segments start
					// at -1 if optional, 1 in viewer or instart mode, else 0.
					if (blankPos!=-1 && isLive(currentLine))
					{
						if (Lepton.IGNORE_LIVE_SEGMENTS)
						{
							Log.e(TAG,"Live segment "+currentLine+" ignored upon app's request");							
						}
						else
						{
							if (currentLiveSegmentName!=null && LiveSegments.getSegmentStatus(currentLiveSegmentName)!=-1.0F)
							{
								LiveSegments.updateSegmentStatus(currentLiveSegmentName,false,false);
							}
	
							currentLiveSegmentName=currentLine.substring(blankPos+1);
	
							existingLiveSegments.add(currentLiveSegmentName);
	
							if (!LiveSegments.isSegmentDefined(currentLiveSegmentName))
							{
	
								if (isOptional(currentLine))
								{
									Log.d(TAG,"Segment is optional "+currentLiveSegmentName);	
									LiveSegments.setSegmentStatus(currentLiveSegmentName,-1.0F,false,false);
									
									if (SECURE_BLOCK)
									{
										Log.d(TAG,"Secure segment in manifest: "+currentLiveSegmentName);	
										LiveSegments.setSegmentSecure(currentLiveSegmentName,true);										
									}									
								}
								else
								{
									if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE)	
									{
										LiveSegments.setSegmentStatus(currentLiveSegmentName,1.0F,false,false);
									}
									else
									{
										LiveSegments.setSegmentStatus(currentLiveSegmentName,0.0F,false,false);
									}
	
								}
							}
						}	
					}
					else if (currentLine.endsWith(".") && currentFile!=null)//file size
					{
						// A line ending in "." gives the size of the file line just before it; for
						// example, "123456." sets 123456. A blank or unrecognized line clears
						// currentFile, so a size line after it is ignored.
						currentFile.fileLengthFromManifest=(int)Float.parseFloat(currentLine);
	
						if (currentFile.loaded)
							currentFile.fileLength=currentFile.fileLengthFromManifest;					
					}
					else if (ContentManagerQS.endsWithMD5(currentLine))//file
					{
						//=========get filename
						String name=currentLine.substring(0,blankPos);
						// A file line is "name md5", split at the last space.
						String md5=currentLine.substring(blankPos+1);
						currentFile=new ContentManagerFile(name,md5,currentLiveSegmentName);
	
						//== SIMULATE CHANGES
						if (Lepton.SIMULATE_CONTENT_CHANGES && !LOCAL_MANIFEST && currentLiveSegmentName!=null)
						{
							Random random=new Random();
							float f=random.nextFloat();
							if (f>.8f)
							{						
								Log.w(TAG,"***** SIMULATE_CONTENT_CHANGES: Delete file "+ContentManagerQS.md5name(name,md5));
								File marker=new File(ContentManagerQS.APP_DIR,ContentManagerQS.md5name(name,md5));
								marker.delete();
	
								if (Lepton.SIMULATE_ERRONEOUS_FILES && f>.8)
								{
									Lepton.SIMULATE_ERROR_ON_DOWNLOAD.add(name);
									Log.w(TAG,"***** Simulate error on download for "+name);
								}
	
							}
						}
	
						// An entry counts as loaded only when its empty "md5*name" marker exists,
						// which loadURL writes after a complete HTTP 200 download.
						currentFile.loaded=ContentManagerQS.fileExists(ContentManagerQS.md5name(name,md5));
						
						
						boolean bIgnore=false;
						
						// One geometry .bin per directory. A geometry_raw.bin replaces a
						// geometry.bin listed earlier in that directory, a second geometry.bin is
						// skipped, and other .bin files are skipped once the directory has a
						// geometry file.
						if (name.endsWith(".bin"))
						{
							
							if (name.endsWith("geometry_raw.bin"))
							{								
								if (geometryBins.contains(path(name)))
								{
									//delete previously listed geometry.bin
									for (int j=0;j<manifestArray.size();j++)
									{
										ContentManagerFile aFile=manifestArray.elementAt(j);
										if (aFile.filename.endsWith("geometry.bin") && path(aFile.filename).equals(path(name)))
										{
											manifestArray.remove(j);
											manifestHashtable.remove(aFile.filename);
											
											
											if (currentLiveSegmentName!=null)
												LiveSegments.removeFile(currentLiveSegmentName,aFile.filename);
											
											break;
										}
									}
									
								}
								else
									geometryBins.add(path(name));
								
							}
							else if (name.endsWith("geometry.bin"))
							{								
								if (!geometryBins.contains(path(name)))
								{
									geometryBins.add(path(name));
								}
								else
								{					
									bIgnore=true;
								}
							}
							else
							{							
								if (geometryBins.contains(path(name)))
									bIgnore=true;
							}							
						}
						
						
						if (bIgnore)
							currentFile=null;
						else
						{						
							if (currentLiveSegmentName!=null)
								LiveSegments.addFile(currentLiveSegmentName,currentFile);
	
							manifestArray.add(currentFile);
	
							manifestHashtable.put(currentFile.filename,currentFile);
						}
					}			
					else
					{
						currentFile=null;
					}
	
					lineStart=i+1;
	
				}								
			}

			// The last segment has no following header to finalize it, so it is finalized here.
			if (!Lepton.IGNORE_LIVE_SEGMENTS && currentLiveSegmentName!=null && LiveSegments.getSegmentStatus(currentLiveSegmentName)!=-1.0F)
			{
				LiveSegments.updateSegmentStatus(currentLiveSegmentName,false,true);
			}


			// Segments absent from this manifest are removed from the segment tables.
			LiveSegments.cleanUp(existingLiveSegments);	//delete old segments which are not used

			//compute overall numbers of required and live segments
			isUpdateComplete();

			Log.d(TAG,"loadManifest() ended time="+(Lepton.getTimeMicros()-t));

		}
	}

	/**
	 * Directory part of a name; for example, "a/b/geometry.bin" gives "a/b", and a bare name gives
	 * "".
	 */
	private String path(String s)
	{
		int c=s.lastIndexOf(File.separator);
		if (c==-1)
			return "";
		
		return s.substring(0,c);
	}


	public void printManifestArray()
	{
		for (int i=0;i<manifestArray.size();i++)
		{
			ContentManagerFile file=manifestArray.elementAt(i);
			
			Log.d(TAG,file.filename+" "+file.liveSegment+" ld="+file.loaded);
		}
	}


	/**
	 * Converts a URL or relative reference to a manifest key and returns its manifest length, or 0
	 * when unknown or no manifest is loaded. For example, "../../tex/a.ktx" becomes "tex/a.ktx",
	 * and an "http..." name loses the BASE_URL prefix and the '/' after it.
	 */
	public int fileLengthFromManifest(String filename)
	{
		if (manifestHashtable==null)
			return 0;
		
		
		if (filename.startsWith("http"))
			filename=filename.substring(BASE_URL.length()+1);
		
		while (filename.startsWith("../"))
			filename=filename.substring(3);

		ContentManagerFile cf=manifestHashtable.get(filename);

		if (cf!=null)
			return cf.fileLengthFromManifest;	


		Log.e(TAG,"fileLengthFrom Manifest "+filename+" is 0");

		return 0;
	}



	/**
	 * In-memory fetch with five attempts.
	 */
	public byte[] loadURL(String url)
	{
		return loadURL(url,null,null,5);		
	}

	public byte[] loadURL(String url,int retryCount)
	{
		return loadURL(url,null,null,retryCount);
	}
	
	public byte[] loadURL(String url,String filename, String md5,int retryCount)
	{
		return loadURL(url,filename,md5,retryCount,null,false);
	}
	
	/**
	 * Fetches a path relative to BASE_URL. With no filename the body is returned in memory; with a
	 * filename it is streamed into that file through write, and null is returned. Files of secure
	 * segments go through an auth endpoint that carries the token, portal and original URL. A
	 * finished file download with status 200 leaves an empty md5 marker, which is the completion
	 * record later manifest loads check.
	 */
	public byte[] loadURL(String url,String filename, String md5,int retryCount,ContentManagerFile cFile2Load,boolean suspendable)
	{
		String requestUrl=url;
		boolean secure=false;

		if (cFile2Load!=null && LiveSegments.isSegmentSecure(cFile2Load.liveSegment))
		{
			try
			{
				// All three values are URL-encoded. If encoding fails the plain path is used
				// instead.
				requestUrl="https://auth.example/secure?token="+URLEncoder.encode(UI.AUTH_TOKEN,"UTF-8")+"&portal="+URLEncoder.encode(UI.AUTH_PORTAL,"UTF-8")+"&url="+URLEncoder.encode(url,"UTF-8");	
				secure=true;
			}
			catch (Exception e)
			{
				Log.e(TAG,e.getMessage());
				e.printStackTrace(System.err);

				requestUrl=url;
			}		
			
			Log.d(TAG,"***** Request secure file with URL="+url);
		}


		byte[] data=null;
		boolean dataAllocated=false;

		// In-memory loads pre-size the buffer to the manifest length when known, or start at 4 MB
		// and grow.
		if (filename==null)
		{
			int length=fileLengthFromManifest(requestUrl);

			if (length!=0)
			{
				data=new byte[length];
				dataAllocated=true;
			}
			else
				data=new byte[4*1024*1024];	
		}
		
		
		String encodedUrl;
		try 
		{
			encodedUrl=requestUrl.replaceAll(" ","%20");
		} catch (Exception e1)
		{
			Log.e(TAG,"Exception: "+e1.getMessage());
			encodedUrl=null;
		}

		if (encodedUrl==null)
			return null;
		
		// The secure URL is already absolute, so only plain paths get the BASE_URL prefix.
		if (!secure)
			requestUrl=BASE_URL+"/"+encodedUrl;

		if (requestUrl.contains(".."))
			requestUrl=sanitize(requestUrl);


		String exceptionStringLast=null;
		boolean bOk=false;
		byte[] result=null;
		// retryCount goes down only on connect timeouts while access remains and on size
		// mismatches in viewer or instart mode. Network-loss errors wait for the connection and
		// try again without using an attempt.
		while (retryCount>0)
		{
			checkConnectivity();
			if (connectivity==Connectivity.NO_CONNECTIVITY)
			{
				// With no network, instart mode shows the connect message, and otherwise the
				// thread blocks until waitForWorkersToComplete or the run thread restores access.
				if (Lepton.INSTART_MODE)
					terminateIfNoConnectivity();
				else
					waitForConnectionRestored();
			}
			
			if (connectivity==Connectivity.CELLULAR_CONNECTIVITY && !CELLULAR_ALLOWED)
			{
				waitForConnectionRestored();
			}		
			
			HttpGet getRequest=new HttpGet(requestUrl);
			
			BasicHttpParams httpParams = new BasicHttpParams();

			// Normal downloads allow 30 s to connect and 180 s per read; viewer and instart mode
			// allow 6 s and 30 s for quicker failures.
			if (!Lepton.LEPTON_VIEWER && !Lepton.INSTART_MODE)
			{
				HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
				HttpConnectionParams.setSoTimeout(httpParams, 6*CONNECTION_TIMEOUT);
			}
			else
			{
				HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT/5);
				HttpConnectionParams.setSoTimeout(httpParams, CONNECTION_TIMEOUT);
			}


			HttpClient httpClient=new DefaultHttpClient(httpParams);		
			HttpParams params = httpClient.getParams();

			params.setParameter("Connection","Keep-Alive");
			params.setParameter("Accept","octet-stream");
			params.setParameter("Accept-Encoding","gzip");

			try
			{
				HttpResponse response = httpClient.execute(getRequest);

				Header contentEncoding = response.getFirstHeader("Content-Encoding");


				if (cFile2Load!=null)	//for error messages
				{
					cFile2Load.httpStatusLine=response.getStatusLine().toString();
					cFile2Load.httpStatusCode=response.getStatusLine().getStatusCode();	
				}


				long fileLength=response.getEntity().getContentLength();

				InputStream inputStream=response.getEntity().getContent();

				InputStream dataInputStream;

				// Gzip-encoded replies are inflated on the fly. A plain in-memory load outside
				// viewer or instart mode takes the fixed-length branch below, which reads exactly
				// Content-Length bytes.
				if( contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase( "gzip" ) )
				{
					dataInputStream=new GZIPInputStream(inputStream);
				}
				else if (filename==null && !Lepton.LEPTON_VIEWER && !Lepton.INSTART_MODE)
				{
					dataInputStream=null;
				}
				else
				{
					dataInputStream=new DataInputStream(inputStream);
				}

				if (dataInputStream==null)
				{
					// Without a positive Content-Length there is nothing to read, and null is
					// returned.
					if (fileLength<=0)
						break;

					DataInputStream fixedLengthStream=new DataInputStream(inputStream);
					result=new byte[(int)fileLength];

					fixedLengthStream.readFully(result);
					fixedLengthStream.close();

					if (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE)
						return result;

					if (Lepton.ACTUAL_MD5 && md5!=null)
						cFile2Load.inconsistentMD5=isMD5Inconsistent(result,md5);

					if (filename!=null)
					{
						write(filename,result,null,null,suspendable);
						Log.w(TAG,filename+" "+result.length+" bytes");
						bOk=true;
					}

					break;
				}

				// data is null only when a filename was given: write streams the body to disk,
				// updating the MD5 digest, and reports the bytes stored.
				if (data==null)
				{
					//stream straight into the file
					int n=write(filename,null,dataInputStream,cFile2Load,suspendable);

					if (Lepton.ACTUAL_MD5 && md5!=null)
						cFile2Load.inconsistentMD5=!cFile2Load.actualMD5.equals(md5);	

					Log.w(TAG,filename+" "+n+" -> "+fileLength+" bytes");
					bOk=true;

					dataInputStream.close();
					break;
				}

				int readCount=1;
				int totalCount=0;

				while(readCount>0)
				{						
					// A full buffer grows by a factor of 1.414; for example, 4,194,304 bytes
					// become 5,930,745.
					if (data.length-totalCount<=0)
					{
						System.out.println("**** Reallocate data buffer old length="+data.length);

						byte [] dtNew=new byte[(int)(data.length*1.414f)];

						System.arraycopy(data,0,dtNew,0,totalCount);

						data=dtNew;
					}

					readCount=dataInputStream.read(data,totalCount,data.length-totalCount);

					if (readCount>0)
					{						
						totalCount+=readCount;

						// In instart mode, reading pauses while downloadSuspended holds.
						while (Lepton.INSTART_MODE && suspendable && downloadSuspended())
						{
							Log.d(TAG,"Suspended in loadURL");
							waitms(1000);
						}							
					}
				}

				Log.w(TAG,filename+" "+totalCount+" bytes");

				// A buffer sized from the manifest is returned as is. The 4 MB buffer is trimmed;
				// for example, 10,000 bytes read give a 10,000-byte copy.
				if (dataAllocated)
					result=data;
				else
				{	
					result=new byte[totalCount];
					System.arraycopy(data,0,result,0,totalCount);
				}

				if (!Lepton.LEPTON_VIEWER && !Lepton.INSTART_MODE)
				{					
					if (Lepton.ACTUAL_MD5 && md5!=null)
						cFile2Load.inconsistentMD5=isMD5Inconsistent(result,md5);	

					dataInputStream.close();
					break;
				}

				dataInputStream.close();

				// In viewer and instart mode, a length that differs from a known manifest length
				// is retried. A manifest length of 0 accepts any size.
				int expectedLength=fileLengthFromManifest(requestUrl);

				if (expectedLength!=0 && result.length!=expectedLength)
				{
					retryCount--;
					Log.w(TAG,"***** "+filename+" "+result.length+" bytes got. Expected size = "+expectedLength);
					continue;
				}

				return result;
			}
			catch(ConnectTimeoutException connectTimeoutException)
			{
				exceptionStringLast=connectTimeoutException.getMessage();
				Log.e(TAG,"Timeout Exception on loading URL: "+(secure?url:requestUrl)+" "+connectTimeoutException+" "+connectTimeoutException.getMessage());

				// Single-file live restore gives up at once and records the reason on the file
				// record.
				if (LIVE_RESTORE_SINGLE_FILE)
				{
					cFile2Load.exception=exceptionStringLast;
					return null;			
				}

				thisContentManager.checkAccessibility(false);

				// A timeout with access still present uses an attempt. Without access the thread
				// waits for restoration and tries again.
				if (thisContentManager.accessibility==Accessibility.HAS_INTERNET_ACCESS) 
				{
					--retryCount;
				}
				else
				{
					waitForConnectionRestored();					
				}

			}
			catch(Exception e)
			{
				exceptionStringLast=e.getMessage();
				
				Log.e(TAG,"Exception on loading URL: "+(secure?url:requestUrl)+" "+e.getMessage());
				
				 e.printStackTrace(System.out);

				if (LIVE_RESTORE_SINGLE_FILE)
				{
					cFile2Load.exception=exceptionStringLast;
					return null;			
				}
				
				 
				 // Socket timeouts and messages containing both "Connection" and "refused", or
				 // "failed to connect", are treated as lost connectivity and retried. Any other
				 // exception ends the loop.
				 if (e instanceof SocketTimeoutException || e.getMessage()!=null && e.getMessage().indexOf("Connection")!=-1 && e.getMessage().indexOf("refused")!=-1 || 
						 e.getMessage()!=null && e.getMessage().indexOf("failed to connect")!=-1)
				 {
					 waitForConnectionRestored();
					 continue;
				 }

				 retryCount=0;
				 break;
			}									

		}

	
		// The marker is written only after a successful file write, and only when the status was
		// 200 or there was no file record.
		if (bOk && (cFile2Load==null || cFile2Load.httpStatusCode==200))
		{
			//marker of a completely downloaded file
			try 
			{
				write(md5name(filename,md5),new byte[]{});
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else if (cFile2Load!=null)
			cFile2Load.exception=exceptionStringLast;


		return result;
	}


	
	/**
	 * Writes a whole array, without progress tracking or hashing.
	 */
	public static int write(String filename, byte[] ba) throws Exception
	{
		return write(filename, ba,  null,null, false);
	}
	
	/**
	 * Stores data under APP_DIR, creating parent directories, from a byte array or by streaming a
	 * response. When streaming for a file record it also hashes, counts progress and updates
	 * segment status. Returns the on-disk length for streams, which is the compressed size when
	 * gzipped, or the array length otherwise.
	 */
	public static int write(String filename, byte[] ba, InputStream inputStream, ContentManagerFile cFile2Load,boolean suspendable) throws Exception
	{
		// Canonical paths stop names such as "../x" from writing outside the application
		// directory.
		if (!isInsideAppDir(new File(APP_DIR,filename)))
			throw new IOException("File name outside of application directory: "+filename);

		int c=filename.lastIndexOf("/");

		String path2Save=null;
		if (c==-1)
			path2Save=APP_DIR;
		else
		{		

			int c1=filename.lastIndexOf("/");	//directory creation, if there is subdirectory in the name

			path2Save=APP_DIR+"/"+filename.substring(0,c1);

			filename=filename.substring(c1+1);
				
			new File(path2Save).mkdirs();	//make directories

		}
		
		// A fresh digest per download. The MD5 covers the received bytes, not any recompressed
		// output.
		if (cFile2Load!=null)
		{
			cFile2Load.digest=MessageDigest.getInstance("MD5");
		}
		
		File file=new File(path2Save,filename);
		file.setReadable(true,false);
		file.createNewFile();
		file.setReadable(true,false);
		
		

		GZIPOutputStream gOut=null;

		
		FileOutputStream fileOutputStream=new FileOutputStream(file);

		// With KEEP_GZIPPED, .ktx and .bin files are stored gzipped unless the name contains the
		// "*" of a marker. With USE_CTFC every .bin is gzipped.
		boolean GZIP=Lepton.KEEP_GZIPPED && 
				(filename.toLowerCase().endsWith(".ktx") || filename.toLowerCase().endsWith(".bin")) &&
				filename.indexOf("*")==-1;
		
		if (Lepton.USE_CTFC && filename.toLowerCase().endsWith(".bin"))
		{
			GZIP=true;
		}
				

		if (GZIP)
			gOut=new GZIPOutputStream(fileOutputStream);

		//============================	

		if (inputStream!=null)
		{
			// Reads in 64 KB chunks and stops when the record is marked interrupted or at end of
			// stream.
			byte [] buffer=new byte[64*1024];
			
			// 1,572,864 bytes. The segment status is refreshed each time the file passes the next
			// such step.
			int nextStatusLength=1536*1024;	//segment status is updated every time this much more is downloaded
			
			while (true)
			{
	
				if (cFile2Load!=null && cFile2Load.interrupted)
				{
					Log.w(TAG," File "+cFile2Load.filename+". Downloading interrupted");
					break;
				}
				
				int length=inputStream.read(buffer,0,buffer.length);
				
				if (length<0)
					break;
	
				if (GZIP)
					gOut.write(buffer,0,length);
				else
					fileOutputStream.write(buffer,0,length);
				
				if (cFile2Load!=null)
					cFile2Load.fileLength+=length;
			
								
				requiredLoadedBytes+=length;	//preliminary counts for size in progress bar
										
				// Instart progress is published when it has grown by more than 0.1 percentage
				// point, or while it is still 0. For example, 512,000 of 10,240,000 bytes is 5.0%.
				if (Lepton.INSTART_MODE || LIVE_RESTORE_SINGLE_FILE || VR_Activity.STARTED_FROM==VR_Activity.StartedFrom.VR)	//global instart size counters
				{
					
					instartLoadedBytes+=length;
					
					float newPercent=(float)instartLoadedBytes/instartTotalBytes*100;
					
					if ((instartTotalBytes>0 && newPercent-instartPercent>.1)||instartPercent==0)
					{
						instartPercent=newPercent;
						InstartProgressbar.set(instartPercent);
					}
					
					
					// Instart downloads pause here while downloadSuspended holds.
					while (suspendable && downloadSuspended())
					{
						waitms(1000);
					}
					
				}
				else
				{
					TerminalError.showProgress();
				}
			
				
				if (cFile2Load!=null && cFile2Load.fileLength>nextStatusLength)
				{
					nextStatusLength+=1536*1024;
					
					LiveSegments.updateSegmentStatus(cFile2Load.liveSegment,true,false);
				}
				
				if (cFile2Load!=null)
					cFile2Load.digest.update(buffer,0,length);
		
			}
	
			
		}
		else if (GZIP)
			gOut.write(ba);
		else
			fileOutputStream.write(ba);

		if (GZIP)
		{
			gOut.close();
		}
		else
			fileOutputStream.close();

		// Only plain .ktx files, not markers, are read back and replaced by their CTFC-compressed
		// form.
		if (Lepton.USE_CTFC && filename.toLowerCase().endsWith(".ktx") && filename.indexOf("*")==-1 && file.length()%2==0)	// CTFC packs whole 2-byte tuples
		{
			File f=new File(path2Save,filename);
			FileInputStream fi=new FileInputStream(f);
			DataInputStream dataInputStream=new DataInputStream(fi);
			byte [] dt=new byte[(int)f.length()];
			dataInputStream.readFully(dt);

			dataInputStream.close();

			Log.d(TAG,"File "+filename+" exists="+f.exists());
			Log.d(TAG,"dt.length="+dt.length);


			byte [] compressed=new CTFC().compress(dt);


			FileOutputStream fz=new FileOutputStream(f);
			fz.write(compressed);
			fz.close();



			Log.d(TAG,"***** File "+filename+" recompressed with CTFC length="+dt.length+" compressed="+compressed.length);
		}

		//===========================
		

		if (cFile2Load!=null)
		{
			// An interrupted download leaves no partial file. A complete one records its actual
			// MD5 and reports the segment status with the final flag.
			if (cFile2Load.interrupted)
				file.delete();
			else
			{
				cFile2Load.actualMD5=ContentManagerQS.digestString(cFile2Load.digest.digest());
				LiveSegments.updateSegmentStatus(cFile2Load.liveSegment, true,true);
			}
		}


		if (inputStream!=null)
		{
			return (int)file.length();
		}

		return ba.length;
	}

	/**
	 * Compares canonical paths with a separator appended to the base, so with APP_DIR ".../Root1"
	 * a path under ".../Root12" is rejected.
	 */
	private static boolean isInsideAppDir(File file) throws IOException
	{
		String base=new File(APP_DIR).getCanonicalPath();
		String path=file.getCanonicalPath();

		return path.equals(base) || path.startsWith(base.endsWith(File.separator)?base:base+File.separator);
	}

	/**
	 * Registers this thread in CONNECTION_LOST and sleeps in 1 s steps until a release is posted,
	 * then takes one release.
	 */
	private void waitForConnectionRestored()
	{
		
		CONNECTION_LOST++;
		Log.e(TAG,"********* CONNECTION_LOST="+CONNECTION_LOST+" *******");
		

		while (CONNECTION_RESTORED==0)
		{			
			ContentManagerQS.waitms(1000);	

			if (Thread.currentThread()==thisContentManagerThread)	//no waitForWorkersToComplete runs to restore it
			{
				checkAccessibility(true);

				// Leaving requires access and, on cellular, consent.
				if (internetUsable())
				{
					CONNECTION_RESTORED=CONNECTION_LOST;
					CONNECTION_LOST=0;
				}
			}
		}

		CONNECTION_RESTORED--;
	}




	/**
	 * Inserts "md5*" before the last path component; for example, ("tex/a.ktx", "abc") gives
	 * "tex/abc*a.ktx". The result names the empty completion marker.
	 */
	public static String md5name(String filename,String md5)
	{
		int c=filename.lastIndexOf(File.separator);
		String md5Filename=null;

		if (c==-1)
		{
			md5Filename=md5+"*"+filename;
		}
		else
		{
			c++;//to skip "/"
			md5Filename=filename.substring(0,c)+md5+"*"+filename.substring(c);
		}



		return md5Filename;
	}


	public static String getLastModified(String url)
	{
		String headerLast = "Last-Modified";

		// Only the last path component has its spaces encoded, before the BASE_URL prefix is
		// added.
		int i=url.lastIndexOf("/")+1;


		try 
		{
			String name=url.substring(i).replaceAll(" ","%20");
			url=url.substring(0,i)+name;
		} catch (Exception e1)
		{
			Log.e(TAG,"Exception: "+e1.getMessage());
			url=null;
		}

		if (url==null)
			return null;


		url=BASE_URL+"/"+url;
		

		HttpGet getRequest=new HttpGet(url);

		BasicHttpParams httpParams = new BasicHttpParams();
		// Short timeouts (3 s connect, 20 s read) keep the update check from stalling startup. A
		// full GET is made, and only the headers are read.
		HttpConnectionParams.setConnectionTimeout(httpParams, 3*1000);
		HttpConnectionParams.setSoTimeout(httpParams, 20*1000);//timeout in connection when receiving answer

		DefaultHttpClient httpClient=new DefaultHttpClient(httpParams);

		HttpParams params = httpClient.getParams();

		params.setParameter("Connection","Keep-Alive");

		params.setParameter("Cache-Control","no-cache");


		try
		{
			HttpResponse response = httpClient.execute(getRequest);


			Header[] headers=response.getAllHeaders();

			Log.w(TAG,"Headers");

			for (int j=0;j<headers.length;j++)
			{
				Log.w(TAG,"Header "+headers[j].getName()+" "+headers[j].getValue());
			}

			// Returns the header text, or null when it is absent or the request fails.
			Header header = response.getFirstHeader(headerLast);

			if (header!=null)
			{
				return header.getValue();
			}
		}
		catch(ConnectTimeoutException connectTimeoutException)
		{
			Log.e(TAG,"Timeout Exception on loading URL: "+url+" "+connectTimeoutException+" "+connectTimeoutException.getMessage());

		}
		catch(Exception e)
		{

			Log.e(TAG,"Exception on loading URL: "+url+" "+e.getMessage());
			e.printStackTrace();
		}					



		return null;//connection fails	

	}

	//==================================

	public void eraseUnusedAndModified()
	{
		// Every manifest entry is allowed both under its own name and under its marker name.
		// eraseUnusedAndModified(File, Hashtable) then deletes all other files under APP_DIR.
		Log.d(TAG,"********************* eraseUnused ******************");

		Hashtable<String,String> files2Load=new Hashtable<String,String>();

		for (int i=0;i<manifestArray.size();i++)
		{
			ContentManagerFile cFile=manifestArray.elementAt(i);
			
			files2Load.put(cFile.filename,cFile.md5);

			String md5Filename=md5name(cFile.filename,cFile.md5);

			// Keying the marker name lets a marker whose md5 is no longer listed be removed as
			// unused.
			files2Load.put(md5Filename,cFile.filename);	//for deleting incomplete files
		}


		eraseUnusedAndModified(new File(APP_DIR),files2Load);

		Log.d(TAG,"********************* END OF eraseUnused ******************");
	}



	/**
	 * Walks one directory recursively. It deletes files absent from files2Load, except the
	 * manifest and "$$$" system files, and removes directories left empty.
	 */
	private void eraseUnusedAndModified(File f,Hashtable<String,String> files2Load)
	{				
		Vector <String> deletedMarkers=new Vector <String>() ;	//deleted hashed names
		
		File [] files=f.listFiles();

		for (int i=0;i<files.length;i++)
		{
			File f1=files[i];
			if (f1.isDirectory())
			{
				eraseUnusedAndModified(f1,files2Load);

				if (f1.listFiles().length==0)
				{
					Log.d(TAG,"DELETE DIR "+f1.getPath());
					f1.delete();	
				}								
			}
			else
			{
				if (f1.getName().equals(MANIFEST))
					continue;

				if (f1.getName().startsWith("$$$"))
					continue;
				

				// Path relative to APP_DIR, matching the manifest's key form.
				String file2Load=f1.getPath().substring(APP_DIR.length()+1);

				String hash=files2Load.get(file2Load);

				if (hash==null)	//not in manifest
				{
					Log.d(TAG,"DELETE "+file2Load);
					f1.delete();

					// A deleted marker means that file's listed md5 changed or the file was
					// dropped.
					if (file2Load.contains("*"))						
						deletedMarkers.add(file2Load);
				}
			}
		}
		
		
		// Second pass over this directory: a listed file whose name matches a deleted marker's
		// name after "*" is an old version and is deleted so it will be fetched again. For
		// example, old marker "old*a.ktx" being deleted removes "a.ktx".
		if (Lepton.INSTART_ENABLED)
		{
			//delete files whose hashed marker was deleted as unused
			files=f.listFiles();
			for (int i=0;i<files.length;i++)
			{
				File f1=files[i];
				
				if (f1.isDirectory())
					continue;
									
				if (f1.getName().equals(MANIFEST))
					continue;

				if (f1.getName().startsWith("$$$"))
					continue;				

				String file2Load=f1.getPath().substring(APP_DIR.length()+1);

				String fileName=file2Load.substring(file2Load.lastIndexOf(File.separator)+1);
				

				String hash=files2Load.get(file2Load);
				
				if (hash!=null && !file2Load.contains("*"))
				{
					for (int j=0;j<deletedMarkers.size();j++)
					{
						String markedName=deletedMarkers.elementAt(j);
						
						int c=markedName.indexOf("*");
						markedName=markedName.substring(c+1);
						
						if (fileName.equals(markedName))
						{
							Log.d(TAG,"DELETE modified "+file2Load);
							f1.delete();							
							break;
						}
					}
				}
			}

		}
	}
	
	//==================================
	public static String urlToFilename(String sURL)
	{
		// Drops the BASE_URL prefix and the '/' after it.
		return sURL.substring(BASE_URL.length()+1);
	}

	public static FileInputStream getFileInputStream(String filename)
	{
		
		try
		{
			// Returns a raw stream only for files the manifest marks as loaded. Any other name, or
			// an open error, gives null.
			if (fileExistsAndComplete(filename))
			{
				return new FileInputStream(new File(APP_DIR,filename));	//without uncompression
			}
		}
		catch (Exception exception)
		{
		}

		return null;
	}

	/**
	 * Collapses each "dir/.." pair while keeping leading ".." that have nothing to cancel. For
	 * example, "a/b/../c" gives "a/c", and "../../a/b/../c" gives "../../a/c". The original string
	 * is returned when nothing collapsed.
	 */
	public static String sanitizeFilename(String filename)
	{
		String [] sa=filename.split("/");

		Vector <String> v=new Vector<String>();

		int deleted=0;

		for (int i=0;i<sa.length;i++)
		{
			if (sa[i].equals("..") && v.size()>0 && !v.lastElement().equals(".."))	// a leading ".." stays
			{
				v.removeElementAt(v.size()-1);
				deleted++;
			}
			else
			{
				v.add(sa[i]);
			}
		}


		if (deleted==0)
			return filename;

		StringBuffer sBuf=new StringBuffer();



		sBuf.append(v.elementAt(0));

		for (int i=1;i<v.size();i++)
		{
			sBuf.append("/");
			sBuf.append(v.elementAt(i));			
		}


		return sBuf.toString();
	}
	

	public static byte[] loadFileBytes(String filename)
	{
		return loadFileBytes(filename,false);
	}
	
	
	

	/**
	 * Reads a file from APP_DIR, inflating gzip-stored files. When resourceRequested is true it
	 * serves a page resource instead, from the viewer cache, then disk, then the server. It
	 * returns null when the file is missing or unreadable.
	 */
	public static byte[] loadFileBytes(String filename,boolean resourceRequested)
	{
		filename=sanitizeFilename(filename);//check for "../"


		if (filename.contains("..") && !filename.startsWith(".."))
			filename=ContentManagerQS.sanitize(filename);


		if (resourceRequested)
		{			
			byte [] ba=null;
			
			// A cached copy is used first. A disk copy counts only when its length equals the
			// manifest length, which screens out files still being written.
			if (ContentManagerQS.viewerCache!=null)
				ba=ContentManagerQS.viewerCache.get(filename);
					
			String fromWhere="drive";
			
			if (ba==null)
			{
				
				ba=ContentManagerQS.loadFileBytes(filename);
				
				if (ba!=null && ba.length!=ContentManagerQS.thisContentManager.fileLengthFromManifest(filename))
				{
					Log.e(TAG,"------------------------------ Tried to load incomplete file");
					ba=null;
				}						
			}
			else
				fromWhere="cache";
			
						
			if (ba==null)
			{
				boolean bJPEG=false;
				
				String filename2Download=filename;
				
				// Progressive textures first try a low-resolution .jpeg beside the .ktx. It is
				// accepted only when the reply carries the JFIF signature; otherwise the texture
				// itself is fetched.
				if (Lepton.PROGRESSIVE_TEXTURES && Lepton.IS_PROGRESSIVE_UPDATE==0 && filename.endsWith(".ktx"))
				{									
					//try lo-res JPEG first
					filename2Download=filename.substring(0,filename.length()-4)+".jpeg";
					
					bJPEG=true;						
				}
				
				
				ba=ContentManagerQS.thisContentManager.loadURL(filename2Download,3);
				
				if (bJPEG && (ba==null || ba.length<10 || ba[6]!=0x4a || ba[7]!=0x46 || ba[8]!=0x49 || ba[9]!=0x46))	//no JFIF signature
				{
					Log.d(TAG,"Lo-res JPEG not found: "+filename2Download);
					
					bJPEG=false;
					ba=ContentManagerQS.thisContentManager.loadURL(filename,3);	//reload texture
				}
				
				if (!bJPEG)
				{
					if (ContentManagerQS.viewerCache!=null)
						ContentManagerQS.viewerCache.put(filename,ba);
				}
			}
			else
			{
				Log.d(TAG,"**** Substitute from "+fromWhere+" "+filename);		
			}

			return ba;
			
		}

		File file=new File(APP_DIR,filename);
		
		// In instart mode files over 16 MB are refused rather than read into memory.
		if (Lepton.INSTART_MODE && file.length()>16*1024*1024)
		{
			Log.d(TAG,"Ignore too long file "+filename+" for substitution in Instart Mode. Can cause OutOfMemory exception.");
			return null;				
		}

		
		byte [] ba=null;


		try
		{
			// A parallel decompressor may already hold the inflated data; it is used when present.
			if (Lepton.KEEP_GZIPPED && Lepton.KEEP_GZIPPED_IN_PAR && !Lepton.INSTART_MODE)
			{
				byte [] data=FileDecompressor.getData(filename);
				if (data!=null)
					return data;
			}

			//===================

			
			FileInputStream fileInputStream=new FileInputStream(file);

			ba=new byte[(int)file.length()];
			
			if (!Lepton.KEEP_GZIPPED && !Lepton.USE_CTFC)
			{				
				fileInputStream.read(ba);
			}
			else
			{
				Lepton.getTime();

				int cn=2;

				// Reads the first two bytes to test for the gzip magic 1f 8b. The second
				// comparison uses the sign-extended value of the byte 0x8b.
				fileInputStream.read(ba,0, cn);
				
				if (ba[0]==0x1f && ba[1]==0xFFFFFF8b)	//gzip magic
				{
					
					// A pending parallel decompression of this file is finished and dropped, so it
					// is not inflated twice.
					if (Lepton.KEEP_GZIPPED_IN_PAR && !Lepton.INSTART_MODE)
					{
						FileDecompressor.decompressAll(filename);
						synchronized (FileDecompressor.TAG)
						{								
							FileDecompressor.remove(filename);
						}
					}					
					
					GZIPInputStream gzIn=new GZIPInputStream(new BufferedInputStream(new FileInputStream(file)));
											
					// The output buffer uses the manifest length when known, or 16 MB otherwise.
					int iMaxLength=ContentManagerQS.thisContentManager.fileLengthFromManifest(filename);
					
					boolean LENGTH_KNOWN=false;
					if (iMaxLength!=0)
					{
						LENGTH_KNOWN=true;
					}
					else
					{
						iMaxLength=16*1024*1024;
					}
												
					int readCount=1;
					
					byte [] baUncompressed=new byte[iMaxLength];
					
					int totalCount=0;
			
					while(readCount>0)
					{						
						readCount=gzIn.read(baUncompressed,totalCount,baUncompressed.length-totalCount);
						
						if (readCount==0 && (baUncompressed.length-totalCount)==0)
							break;
						
						totalCount+=readCount;
					}
					
				
					if (!LENGTH_KNOWN)
					{						
						//the final read returned -1, which was added to totalCount
						ba=new byte[totalCount+1];					
						System.arraycopy(baUncompressed,0,ba,0,totalCount+1);
					}
					else
					{
						ba=baUncompressed;
					}
					
					gzIn.close();

					Log.w(TAG,"***** loadFileBytes for "+file.getAbsolutePath()+" "+iMaxLength+" uncompressed file bytes");
				}	
				else
				{	
					fileInputStream.read(ba,cn,(int)file.length()-cn);
				}
			}
			
			fileInputStream.close();				
		}
		catch (Exception exception)
		{	
			String sError=exception.getMessage();
			if (sError!=null && !sError.contains("ENOENT"))
				Log.e(TAG,"Exception on loading file: "+sError);
		}

		return ba;

	}


	/**
	 * Removes the element before each "..", then joins with File.separator; for example,
	 * "a/b/../c" gives "a/c". Empty pieces are kept, so a "//" after a URL scheme survives.
	 */
	public static String sanitize(String s)
	{
		Log.w(TAG,"Sanitize: "+s);

		String [] sa=s.split("/");

		Vector <String> v=new Vector<String>();

		for (int i=0;i<sa.length;i++)
		{
			if (sa[i].equals(".."))
				v.removeElementAt(v.size()-1);
			else
				v.add(sa[i]);
		}

		String newS=v.elementAt(0);
		for (int i=1;i<v.size();i++)
			newS+=File.separator+v.elementAt(i);

		Log.w(TAG,"Sanitized: "+newS);

		return newS;
	}

	

	/**
	 * Deletes all content under APP_DIR except "$$$" system files and resets counters, manifest
	 * list and state, so the next run starts as a first install.
	 */
	public void eraseAll()
	{

		Log.d(TAG,"********************* eraseAll ******************");

		eraseAll(new File(APP_DIR));


		liveSegmentsLoaded=0;
		liveSegmentsCount=0;
		requiredLoaded=0;
		requiredCount=0;



		manifestArray=null;



		currentState=State.INITIAL;


		Log.d(TAG,"********************* END OF eraseAll ******************");
	}

	/**
	 * Recursive helper that keeps "$$$" files and removes directories left empty.
	 */
	private void eraseAll(File f)
	{
		File [] files=f.listFiles();

		for (int i=0;i<files.length;i++)
		{
			File f1=files[i];
			if (f1.isDirectory())
			{
				eraseAll(f1);

				if (f1.listFiles().length==0)
				{
					Log.d(TAG,"DELETE DIR "+f1.getPath());
					f1.delete();	
				}								
			}
			else//== file
			{
				if (f1.getName().startsWith("$$$"))//system file
					continue;

				f1.delete();

			}
		}
	}

	
	/**
	 * Adds at most one live-segment worker per call, in the first empty or ended slot, and only
	 * while fewer than WORKERS_COUNT threads are active.
	 */
	public void startExtraWorker()
	{
		if (threadGroup.activeCount()<WORKERS_COUNT)
		{
			for (int i=0;i<WORKERS_COUNT;i++)
			{
				if (workers[i]==null || workers[i].ended)
				{
					workers[i]=new DownloadWorker(threadGroup,false);
					return;
				}
			}
		}
	}


	/**
	 * Download thread. Each worker scans the shared manifestArray from the front, claims a file by
	 * setting its loading flag under the list's lock, and downloads it through loadURL. Several
	 * workers therefore split the list without fetching the same file twice.
	 */
	private static class DownloadWorker implements Runnable
	{
		/**
		 * True during the required phase, when files of live segments are skipped.
		 */
		private boolean downloadRequired;


		/**
		 * Counts completed scans.
		 */
		private int passCount=0;

		/**
		 * Set from other threads by the priority methods. It makes the scan start again at index
		 * 0.
		 */
		private volatile boolean restart=false;
		/**
		 * Read by startExtraWorker to reuse the slot.
		 */
		private boolean ended;

		public Thread thread;


		/**
		 * The thread joins the given group, so waitForWorkersToComplete counts it. It starts at
		 * once with minimum priority.
		 */
		DownloadWorker(ThreadGroup threadGroup,boolean REQUIRED_FILES)
		{
			this.downloadRequired=REQUIRED_FILES;

			thread=new Thread(threadGroup,this);
			thread.setPriority(Thread.MIN_PRIORITY);

			thread.start();
		}

		/**
		 * Scans again whenever restart was requested after the scan's last check; otherwise the
		 * worker ends.
		 */
		public void run()
		{		
			ended=false;

			Log.e(TAG,"Worker started ");

			while (true)
			{
				restart=false;

				download(thisContentManager.manifestArray);

				if (!restart)
					break;				
			}


			Log.e(TAG,"Worker ended ");

			ended=true;
		}

		public void restart()
		{					
			restart=true;
		}

		/**
		 * One scan. For each entry it waits out pauses and suspensions, claims the file if it is
		 * still pending, downloads it, and records the outcome. Failed files are tried again only
		 * on a later scan.
		 */
		private void download(Vector<ContentManagerFile> files)
		{
			for (int i=0;i<files.size();i++)
			{
				if (restart)
				{
					restart=false;
					i=0;
				}

				//Downloading of live segments blocked 

				while (true)
				{
					// Live-file workers idle while live downloads are paused, unless in instart
					// mode or running in background.
					if (!Lepton.INSTART_MODE && !downloadRequired && LIVE_SEGMENTS_STOPPED && !Lepton.RUNNING_IN_BACKGROUND)
					{
						if (STOP_THREADS)
							return;

						waitms(1000);

						continue;

					}
					break;
				}




				if (STOP_THREADS)
				{					
					return;
				}


				while (downloadSuspended())
				{
					Log.d(TAG,"Downloading suspended");
					waitms(1000);		
				}

				ContentManagerFile cFile;

				synchronized (files)
				{
					if (restart)//restart download single thread
						continue;

					cFile=files.elementAt(i);

					// Files that are done, being fetched, blacklisted or interrupted are skipped,
					// and so are files whose retry count has reached 3.
					if (cFile.loaded || cFile.loading || cFile.isBlacklisted() || cFile.interrupted)
						continue;

					if (cFile.error && cFile.retryCount>=3)//max 3 attempts
						continue;

					if (downloadRequired && cFile.liveSegment!=null)//do not load live segments during required
						continue;					

					// The flag is set under the same lock the priority methods hold, so two
					// workers cannot claim one file.
					if (!restart)
						cFile.loading=true;
				}


				// retryCount grows by one on each attempt that follows a failure; once it reaches
				// 3 the claim check skips the file.
				if (cFile.error)
					cFile.retryCount++;


				if (!Lepton.PRODUCTION && Lepton.SIMULATE_ERROR_ON_DOWNLOAD!=null)
				{
					for (int l=0;l<Lepton.SIMULATE_ERROR_ON_DOWNLOAD.size();l++)
					{
						if (cFile.filename.equals(Lepton.SIMULATE_ERROR_ON_DOWNLOAD.elementAt(l)))
						{
							Log.e(TAG,"***** SIMULATED_ERROR_ON_DOWNLOAD for file "+cFile.filename);
							// Test mode: renaming the file makes the request fail on purpose.
							cFile.filename=cFile.filename+".sim";
						}
					}
				}

				
				// In instart mode a worker that finds no access shows the connect handling and
				// ends.
				if (Lepton.INSTART_MODE)
				{	
					if (thisContentManager.accessibility!=Accessibility.HAS_INTERNET_ACCESS)
					{
						thisContentManager.terminateIfNoConnectivity();
						
						Log.e(TAG,"***** Downloading thread ended due to no Internet access");
						
						return;
					}
				}				

				
				// Streams straight into the file, with the manifest md5 used for the MD5
				// comparison.
				thisContentManager.loadURL(cFile.filename,cFile.filename,cFile.md5,3,cFile,true);	//md5 to check the content
				
				
				if (STOP_THREADS)
				{					
					return;
				}



				// An interrupted file is reset to pending so a later scan can fetch it again.
				if (cFile.interrupted)
				{
					cFile.loaded=false;
					cFile.loading=false;
					cFile.error=false;				
				}				
				else if (cFile.httpStatusCode==200)
				{
					// Success is decided by HTTP 200; the counters change under the list's lock.
					cFile.loaded=true;				

					cFile.loading=false;
					cFile.error=false;
					cFile.retryCount=0;

					synchronized (files)
					{	
						if (downloadRequired)
						{
							requiredLoaded++;

							if (!Lepton.INSTART_MODE)
								TerminalError.showProgress();						
						}
						else
						{
							liveSegmentsLoaded++;					
						}

					}

				}
				else
				{
					// Any other status marks an error, counted toward the retry limit.
					cFile.loading=false;
					cFile.error=true;				
				}
			}

			passCount++;

		}
	}


	// Suspends downloading during loadResource execution and model loading in instart mode
	private static boolean downloadSuspended()
	{		
		// Instart only and never from VR. Downloads pause while a model loads, for 1 time unit
		// after setHighPriority, and for 5 after a progressive texture update starts.
		double t=Lepton.getTime();
		
		return Lepton.INSTART_MODE && (LeptonRenderer.MODEL_LOADING ||
				t-lastLoadResourceTime<1 || t-LeptonTexture.progressiveUpdateStartTime<5) && VR_Activity.STARTED_FROM!=VR_Activity.StartedFrom.VR;
	}




	/**
	 * Segment header lines need the trailing space after "live" or "optional".
	 */
	public static boolean isLive(String s)
	{
		return s!=null && (s.startsWith("live ") || s.startsWith("optional "));
	}
	
	public static boolean isOptional(String s)
	{
		return s!=null && s.startsWith("optional ");
	}
	
		
	/**
	 * Only an exact "secure" line, compared without case, on the cloud server and outside QA.
	 */
	public static boolean isSecure(String s)
	{
		return !Lepton.isLeptonQA() && 
				BASE_URL.equals(BASE_CLOUD_URL) && 
				s!=null && s.equalsIgnoreCase("secure");
		
	}

	/**
	 * A file line must not be a segment header, must be longer than 10 characters, and its last
	 * nine characters must be hex digits; any carriage return among them is passed over.
	 */
	public static boolean endsWithMD5(String s)
	{
		if (s.startsWith("optional ") || s.startsWith("live "))
			return false;

		s=s.replace("\\","/");

		int len=s.length();
		if (len<=10)
			return false;

		for (int i=len-1;i>len-10;i--)
		{

			char c=s.charAt(i);

			if (c=='\r')
				continue;


			// && binds tighter than ||, so the character fails when it lies outside 0-9, A-F and
			// a-f.
			if (c<'0' || c>'9' && c<'A' || c>'F' && c<'a' || c>'f')
				return false;
		}

		return true;
	}




	/**
	 * Logs the whole BASE_DIR tree, covering every Root directory.
	 */
	public static void printAllContent()
	{
		Log.d(TAG,"********************* LOCAL DIRECTORY ******************");

		printDir(new File(BASE_DIR),"",0);		

		Log.d(TAG,"********************* END OF LOCAL DIRECTORY ******************");
	}

	/**
	 * Logs only the active root directory.
	 */
	public static void printContent()
	{	
		Log.d(TAG,"********************* LOCAL DIRECTORY ******************");

		printDir(new File(APP_DIR),ROOT_DIR,0);

		Log.d(TAG,"********************* END OF LOCAL DIRECTORY ******************");
	}

	/**
	 * Indentation for printDir, taken two spaces per nesting level from this string.
	 */
	private static String blanks="                                                  ";

	/**
	 * Logs directories with their full prefix path and files with their size, indented by depth.
	 */
	private static void printDir(File f,String prefix,int blankCount)
	{
		File [] files=f.listFiles();

		for (int i=0;i<files.length;i++)
		{
			File f1=files[i];
			if (f1.isDirectory())
			{				
				String p=prefix+"/"+f1.getName();
				Log.d(TAG,p);
				printDir(f1,p,blankCount+2);					
			}
			else
			{
				String b=blanks.substring(0,blankCount);
				Log.d(TAG,b+f1.getName()+" "+f1.length()+" bytes");

			}
		}
	}



	/**
	 * Shows DOWNLOAD_MESSAGE as a non-cancelable dialog on the UI thread. It does nothing when a
	 * dialog is already showing or when started from VR, where the message is only logged.
	 */
	public static void showDialog()
	{
		
		if (alertDialog!=null && alertDialog.isShowing())
			return;

		
		if (Lepton.VR_ENABLED && VR_Activity.STARTED_FROM==VR_Activity.StartedFrom.VR)
		{
			Log.e(TAG,"***** Intercepted dialog Message:"+DOWNLOAD_MESSAGE);
			return;
		}

				
		Lepton.activity.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{	
				AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(Lepton.activity);

				alertDialogBuilder.setTitle("")
				.setMessage(DOWNLOAD_MESSAGE)
				.setCancelable(false);
				
				alertDialog=alertDialogBuilder.create();
				
				alertDialog.show();	
				
			}
		});	
	}



	/**
	 * The null check is repeated on the UI thread because the dialog may be dismissed between
	 * posting and running.
	 */
	public static void hideDialog()
	{
		if (alertDialog==null)
			return;
		
		
		Lepton.activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (alertDialog==null)
					return;
				
				alertDialog.dismiss();	
				alertDialog=null;
			}
		});
	}	
	

	//=========================

	public static boolean eq(byte [] ba0,byte [] ba1)
	{
		// Either side null gives false, so two missing values never count as equal.
		// isUpdateAvailable uses this to compare saved and current Last-Modified bytes.
		if (ba0==null || ba1==null)
			return false;

		if (ba0.length!=ba1.length)
			return false;

		for (int i=0;i<ba0.length;i++)
		{
			if (ba0[i]!=ba1[i])
				return false;
		}

		return true;
	}

	//===============================
	
	public static String LOCAL_STORAGE_FILE="$$$localStorage.txt";
	
}
