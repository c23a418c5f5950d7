/*
 * Runs an indoor navigation screen that shows a web map in a WebView and feeds it positions worked
 * out from nearby Bluetooth beacons. Beacon sightings arrive through the ranging callback and
 * collect in a shared collection. A Timer posts a message every second to a main-thread Handler,
 * which removes duplicate sightings, matches them to beacon coordinates the page supplied,
 * computes a weighted position, pushes it into the page as JavaScript and derives spoken prompts
 * from the page's path points. Page script calls back through objects registered with
 * addJavascriptInterface, so shared lists are guarded by locking the activity and UI work is
 * posted with runOnUiThread. Text-to-speech is created only after the voice-data check returns.
 */
package org.altbeacon.beaconreference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zxing.activity.CaptureActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import priv.zhjcas.update.UpdateManager;

/**
 * Serves both as the text-to-speech init listener and as the beacon service consumer, so onInit
 * and onBeaconServiceConnect are called on this instance once each service is ready.
 */
public class RangingActivity extends Activity implements TextToSpeech.OnInitListener, BeaconConsumer {
	protected static final String TAG = "RangingActivity";
	
	/**
	 * App type codes passed to setAppType; any other value leaves the base URL and the greeting
	 * unchanged.
	 */
	public static final int TYPE_ZHEN_HAI=1;
	public static final int TYPE_PLATFORM=2;
    
	/**
	 * Static, so the engine is shared across activity instances; checkTtsData starts a new
	 * voice-data check only while this is null, and onDestroy shuts the engine down and nulls it.
	 */
	private static TextToSpeech myTTS=null;
	private ArrayAdapter<String> adapter;
	private List<String> list;
	private Spinner mySpinner;
	private EditText enteredText;
	private Button speakButton,btnGetSVG,btnScanner;
	private TextView stateText;
	private Button btnTestJS;
	private WebView webView;
	/**
	 * Obtained in a field initializer, before onCreate runs; the bind in onCreate and the unbind
	 * in onDestroy pair with it.
	 */
	private BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
	private int m_testCount=0;
	AudioManager audioManager;
	/**
	 * Toggled by the speak button; it holds the value the next press will apply, not the current
	 * state of the stream.
	 */
	boolean  bMute=false;
	
	private final boolean DEBUG = false;
	
	/**
	 * Request codes that onActivityResult uses to tell the voice-data check apart from the code
	 * scanner result.
	 */
	private int MY_DATA_CHECK_CODE = 100;
	private int MY_SCANNER_BACK_CODE = 200;
	
	/**
	 * Handler message codes for version checks; the timer posts what = 1, which matches neither,
	 * so timer ticks run only the positioning part of handleMessage.
	 */
	private final int UPDATE_AUTO=10; 
	private final int UPDATE_MANUAL=20;
	
	private String zhenhai="http://zh.indoor-nav.example/intest/showui.php?fid=106&uid=";
	private String platform="http://i.indoor-nav.example/intest/showui.php?fid=106&uid=";
	private String urlGeoLocTest="http://zh.indoor-nav.example/test/index.html";
	String apkUrl="http://zh.indoor-nav.example/intest/app/zhenhaipifa.apk";

	/**
	 * Overwritten by setAppType in onCreate before the home page URL is built from it.
	 */
	private String baseURL=platform;
	private String homeURL=null;
	/**
	 * Registered only when downloadApp starts a download, which is why onDestroy tolerates
	 * unregistering a receiver that was never registered.
	 */
	DownloadCompleteReceiver appDownReceiver;
	Context mContext;
	
	SharedPreferences mPreference;
	SharedPreferences.Editor mEditor;
	
	private String  InitVoiceZhenhai="欢迎来到一导通";
    private String  InitVoicePlantform="\u6b22\u8fce\u6765\u5230\u97f3\u5241\u5ba4\u5185\u5bfc\u822a"; 
    
    /**
     * Greeting spoken once onInit has set a language; setAppType chooses it together with the base
     * URL.
     */
    private String initVoice=InitVoicePlantform;
    
    /**
     * Counts sightings added by the ranging callback since the last timer tick, which resets it to
     * zero.
     */
    private int iCount=0;
    private ArrayList  SensorList=new ArrayList ();
    
    private int iTestCount=0;
   
    
    /**
     * Becomes true when a page finishes loading or when loadSvgPage starts a load;
     * showResponseResult reads it to decide whether to push the test position.
     */
    private boolean istart=false;
    
    /**
     * Non-null only while a page load is in progress: onPageStarted creates it and onPageFinished
     * dismisses and clears it, so redirects during one load reuse a single dialog.
     */
    private ProgressDialog progressDialog;

	
    final Handler cwjHandler = new Handler();  
    
    
    /**
     * Beacon coordinates supplied by the page through getUUIDPos, keyed by upper-cased identifier;
     * each call replaces the whole list.
     */
    List<ApPosition> mApPositionList = new ArrayList<ApPosition>();
    /**
     * Ordered navigation path points supplied by the page through getPathPos; computeNavgation
     * reads them by index, so their order matters.
     */
    List<ApPathPosition> mApPathPositionList = new ArrayList<ApPathPosition>();
    /**
     * Scratch list rebuilt on every timer tick, pairing each matched sighting with its configured
     * coordinates; cleared at the end of the tick.
     */
    List<ApLocalInfo>   mApPosLocalList = new ArrayList<ApLocalInfo>();
    /**
     * Raw sightings appended by the ranging callback, possibly several per beacon between ticks;
     * the timer tick drains it.
     */
    Collection<Beacon>  mAPBeacons =new ArrayList<Beacon>();  
    /**
     * Sightings reduced to one per first identifier during a tick; the first sighting kept wins
     * and later ones with the same id are dropped.
     */
    Collection<Beacon>  mAPSelectBeacons =new ArrayList<Beacon>(); 
    
    /**
     * Last computed position handed to computeNavgation; only x and y are written.
     */
    UserPosition   mUserPos=new UserPosition();  
    
    boolean  mbSpeak=false;
    
    /**
     * The nearest path point and the point after it, recorded when the user last came within 10
     * units of a point that is not the last one; the "ahead" prompt announces the stored next
     * point.
     */
    ApPathPosition  mCurrentApPathPos=new  ApPathPosition();
    ApPathPosition  mNextApPathPos=new  ApPathPosition();
    
    
    final Runnable mUpdateResults = new Runnable() {  
        public void run() {  
        	TestJS(); 
        }  
    };  

	

	
    /** 用户登陆*/  
    String username = "YOUR_USERNAME";  
    /** 用户密码*/  
    String pwd = "YOUR_PASSWORD";  
  
    NameValuePair pair1 = new BasicNameValuePair("username", username);  
    NameValuePair pair2 = new BasicNameValuePair("pwd", pwd);  
  
    /**
     * Filled with the two name/value pairs at the end of onCreate.
     */
    List<NameValuePair> pairList = new ArrayList<NameValuePair>();  
	
    
    /**
     * With these values the first tick runs 5 seconds after onCreate and then one runs every
     * second until onDestroy cancels the timer.
     */
    private	int	POSITION_COMPUTE_DELAY_TIME  =5000;		// 计算位置Timer的首次延迟
    private	int	POSITION_COMPUTE_CYC_TIME	 =1000;		// 计算位置Timer的间隔
    
    private final	Timer  timer = new Timer();
	/**
	 * When true, Back asks the page to handle it by calling its setReturn function; when false,
	 * Back opens the exit confirmation dialog.
	 */
	private boolean        mIsQuitByWeb=true; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ranging);
        // Binding is asynchronous; ranging starts only in onBeaconServiceConnect, once the service
        // has connected.
        beaconManager.bind(this);
        btnGetSVG=(Button) findViewById(R.id.btnGetSVG);
        webView = (WebView) findViewById(R.id.webView);
        speakButton=(Button) findViewById(R.id.btnSpeak);
        stateText=(TextView) findViewById(R.id.stateTextView);
        list = new ArrayList<String>();
        mySpinner=(Spinner) findViewById(R.id.spinner);
        enteredText=(EditText) findViewById(R.id.SpeakText);
        
	    btnTestJS=(Button) findViewById(R.id.tjs); 
	    
	    btnScanner=(Button) findViewById(R.id.btnCodeScanner); 
	    // Must run before loadHomePage, which builds the home URL from the base URL chosen here.
	    setAppType(TYPE_ZHEN_HAI);
		// Only queues a message; the UpdateManager call runs later on the main thread inside
		// handleMessage.
		checkVersion(UPDATE_AUTO);			//检查版本并自动升级
		
		// The download receiver's toast uses this context.
		mContext=this;
		appDownReceiver=new DownloadCompleteReceiver();
		
		// Preferences file that keeps the last scanned parking code between sessions;
		// onActivityResult writes it and getNaviToPark reads it.
		mPreference=this.getSharedPreferences("ParkLoc", MODE_WORLD_READABLE);
		mEditor=mPreference.edit();

		// Bluetooth is switched on before the page loads; enableGPS only opens the location
		// settings screen and does not wait for the user.
		enableBluetooth();        
		enableGPS();
		
		// Settings and clients must be in place before the first load so that progress, errors and
		// link routing are handled.
		setWebView();
		
		loadHomePage();
	    
	    adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,list);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    mySpinner.setAdapter(adapter);
	    // Choosing an item both fills the text box and speaks the item at once.
	    mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			
			public void onItemSelected(AdapterView<?> parent, 
					View view, int position, long id) {
				enteredText.setText(adapter.getItem(position));
				speakWords(adapter.getItem(position));
				parent.setVisibility(View.VISIBLE);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				enteredText.setText("NONE");
				parent.setVisibility(View.VISIBLE);
			}
		});
	    
	    speakButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				ClickSpeakButton();
			}
		});
	    
	    btnGetSVG.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				loadSvgPage();   
			}
		});

	    btnTestJS.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				TestJS();
			}
		});
	    
	    btnScanner.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				setCodeScanner();
			}
		});
	    
	    
	    // Starts the voice-data check; the engine itself is created later in onActivityResult when
	    // the check passes.
	    checkTtsData();	     
	    audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
	    
	    
	    // Exposes these objects to page script under the given names; their methods are called on
	    // a WebView background thread, not on the UI thread.
	    JSTest  jsTest=new JSTest(this);
	    webView.addJavascriptInterface(jsTest, "JSLocSvr");
	    
	    JSPos  jsPos=new JSPos(this);
	    webView.addJavascriptInterface(jsPos, "JSJava");
	    
	    JSPathPos  jsPathPos=new JSPathPos(this);
	    webView.addJavascriptInterface(jsPathPos, "JSLocSvr");
	    
	    JSSpeakNavi  jsSpeakNavi=new JSSpeakNavi(this);
	    webView.addJavascriptInterface(jsSpeakNavi, "JSSpeak");

	    JSQuitApp  jsQuitApp=new JSQuitApp(this);
	    webView.addJavascriptInterface(jsQuitApp, "JSQuit");
	    
		//连接WEB H5 Java接口
		WebAppJavascriptInterface webJS=new WebAppJavascriptInterface(this); 
		// Combined interface that offers most of the same calls plus cache, Bluetooth, audio,
		// parking and app-launch functions.
		webView.addJavascriptInterface(webJS, "WebJS");	    
		
	    pairList.add(pair1);  
	    pairList.add(pair2);
	    
		// Starts the periodic positioning ticks; they do nothing until both page coordinates and
		// sightings exist.
		startRecvTimer();		

    }
    

    
    @Override 
    protected void onDestroy() {
        // Cancelling the timer stops further ticks from posting to the handler once the activity
        // is gone.
        beaconManager.unbind(this);
        timer.cancel();
                
        // The engine is static, so it is shut down and cleared here; a later instance then starts
        // a fresh voice-data check.
        if (myTTS !=null){
        	myTTS.stop();
        	myTTS.shutdown();
        	myTTS =null;
        }
        
        if (appDownReceiver != null) {
        	try {
        		this.unregisterReceiver(appDownReceiver); 
        	} catch (IllegalArgumentException e) {
        		// 接收器只在下载时注册
        	}
        }
        super.onDestroy();
        
    }
    @Override 
    protected void onPause() { 
        super.onPause(); 
        // Ranging switches to background mode while the screen is hidden and back to foreground
        // mode in onResume; both calls act only while the service is bound.
        if (beaconManager.isBound(this)) beaconManager.setBackgroundMode(true);
        ((BeaconReferenceApplication) this.getApplicationContext()).setRangingActivity(null);
        
        // Stops any phrase in progress but keeps the engine for when the activity resumes.
        if (myTTS != null)
		{ 
			myTTS.stop();
		}

    } 
    @Override 
    protected void onResume() { 
        super.onResume(); 
        if (beaconManager.isBound(this)) beaconManager.setBackgroundMode(false);
		((BeaconReferenceApplication) this.getApplicationContext()).setRangingActivity(this);
    }
  
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) 
    {
      // Repeat events from holding Back are ignored, so one press triggers one action.
      if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0) {
    	  		if (mIsQuitByWeb)
    	  			{
    	  				String js="setReturn()";
    	  				SetJavaScript(js);
    	  			}
    	  		else
    	  			{
    	  			ShowKeyBackDialog();
    	  			}
      }
      // Returns true for every Back press, repeats included, so the system never finishes the
      // activity by itself; exit happens only through the page or the dialog.
      return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
    
    
    @Override  
    public void onConfigurationChanged(Configuration newConfig) //系統變更設定改變時使用的方法  
    {  
    // Only logs the new orientation; any exception is swallowed.
    try   
    {  
     super.onConfigurationChanged(newConfig);  
      
    if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)  
     {  
      Log.v("Himi","onConfigurationChanged_ORIENTATION_LANDSCAPE");	     	         
     }  
     /**當螢幕由橫向轉成直向顯示時*/  
     else if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)  
     {  
         Log.v("Himi","onConfigurationChanged_ORIENTATION_PORTRAIT");	 
     }  
    }  
    catch(Exception ex)  
    {  
    }  
    }  
    
    
	@Override
	public void onBeaconServiceConnect() {
        
		// The notifier only appends sightings under the activity lock; all computation waits for
		// the next timer tick.
		beaconManager.setRangeNotifier(new RangeNotifier() {

			@Override
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
				// An empty batch adds nothing and never takes the lock.
				if (beacons.size() > 0) {
			        Iterator<Beacon> iter = beacons.iterator();
			        synchronized (RangingActivity.this) {	// 定时器正在计算位置时等待
			        while (iter.hasNext())
			        {
				        Beacon  firstBeacon = iter.next();
				        if (DEBUG)
				        {
				        	logToDisplay("The first beacon "+firstBeacon.toString()+" is about " +firstBeacon.getRssi()+"m away.");
				        	}
				        mAPBeacons.add(firstBeacon);
				        iCount++;
			        }
			        }
                }
				}

		});

        try {
            // A region whose identifiers are all null matches every beacon, so every sighting in
            // range is delivered; a RemoteException leaves ranging unstarted without any message.
            beaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
        } catch (RemoteException e) {   }
    }
	
	/**
	 * Reads the whole body as GB2312 text; a null response returns at once, and any read failure
	 * is only printed.
	 */
	private void showResponseResult(HttpResponse response) {
		if (response == null) {
			return;
		}
		HttpEntity httpEntity = response.getEntity();
		try {
			InputStream inputStream = httpEntity.getContent();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					inputStream, "GB2312"));
			String result = "";
			String line = "";
			while (null != (line = reader.readLine())) {
				result += line;

			}
			// The test position is pushed only once a page has loaded, because before that the
			// page script cannot receive it.
			if (istart)
			{
				TestJS();
				logToDisplay("HTML is start");
			}
			else
			{
				logToDisplay("HTML not start");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * May be called from any thread: the append is posted to the UI thread and adds one line per
	 * call.
	 */
	public void logToDisplay(final String line) {
	    runOnUiThread(new Runnable() {
	        public void run() {
		        EditText editText = (EditText)RangingActivity.this.findViewById(R.id.rangingText);
	            editText.append(line+"\n");            
	        }
	    });
	}
	
	private void setWebView(){
		
		// A wide viewport with overview mode fits the page to the screen width.
		WebSettings webSettings = webView.getSettings(); 
		webSettings.setLoadWithOverviewMode(true); 
		webSettings.setJavaScriptEnabled(true); 
		webSettings.setUseWideViewPort(true); 
		
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		
		//用户可以操作网页的缩放操作
		webSettings.setSupportZoom(true);
		//设置出现缩放工具
		webSettings.setBuiltInZoomControls(true);
	    // Database and geolocation data share one private directory; DOM storage and the app cache
	    // let the map page keep data between loads.
	    webSettings.setDatabaseEnabled(true);
		String databasePath = getApplicationContext().getDir("database",Context.MODE_PRIVATE).getPath();
		webSettings.setDatabasePath(databasePath);
		webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setGeolocationDatabasePath(databasePath);
		webSettings.setAppCacheEnabled(true) ;
		String dir = getApplicationContext().getDir("cache",Context.MODE_PRIVATE).getPath();
		webSettings.setAppCachePath(dir);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setSupportMultipleWindows(true);
		
		// Loads an empty document first, so a second call from loadSvgPage also blanks the view
		// before the new page starts.
		webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		webView.setInitialScale(100); 
		
		// Passing false clears only the in-memory cache; files on disk are kept.
		webView.clearCache(false);
		webView.setWebChromeClient(new MyWebChromeClient());
		
		webView.setWebViewClient(new MyWebViewClient());
		
	}
	
	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// Progress is forwarded only while a load dialog exists.
			if (progressDialog != null) {
				progressDialog.setProgress(progress);
			}
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin,
				GeolocationPermissions.Callback callback) {
			// Grants geolocation to every origin that asks; the false argument means the grant is
			// not remembered, so each request is answered again here.
			callback.invoke(origin, true, false);
			super.onGeolocationPermissionsShowPrompt(origin, callback);
		}
		
		@Override
		public void onExceededDatabaseQuota(String url,
		                                    String databaseIdentifier,
		                                    long currentQuota,
		                                    long estimatedSize,
		                                    long totalUsedQuota,
		                                    WebStorage.QuotaUpdater quotaUpdater) {

		        // Doubles the estimate, e.g. an estimated 5 MB gives a 10 MB quota, so the next
		        // small growth does not hit the limit straight away.
		        long newQuota = estimatedSize*2;

		        quotaUpdater.updateQuota(newQuota);
		}
	}
	
	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) 
		{
			// A dialog is created only when none is showing, and the view stays disabled until
			// onPageFinished dismisses it.
			if (progressDialog == null) {
				Log.d("test", "SSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS");
				progressDialog = new ProgressDialog(RangingActivity.this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("数据加载中，请稍后。。。");
				progressDialog.setIndeterminate(false);
				progressDialog.setMax(100);
				progressDialog.setProgress(0);
				progressDialog.show();
				view.setEnabled(false);// 当加载网页的时候将网站的点击功能暂时屏蔽

			}
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			Log.d("test", "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
			// The view is re-enabled together with the dismissal, so this happens once per dialog.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
				Log.d("test", "PPPPPPPPPPPPPPPPPPPPPPPPPPPP");
				view.setEnabled(true);// 当加载页面暂时屏蔽的点击功能恢复
			}

			// Marks that page script can now receive calls; showResponseResult checks it.
			istart = true;

		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only hosts ending in the suffix stay in this WebView, where the Java interfaces are
			// exposed; other URLs go to an outside app and are dropped if none can open them.
			// String.valueOf turns a null host into the text "null", which fails the suffix check,
			// so URLs without a host also leave the WebView.
			if (!String.valueOf(Uri.parse(url).getHost()).endsWith(".indoor-nav.example")) {	// 外部网页不得调用JS接口，交给浏览器打开
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) { }
				return true;
			}
			// Links on the app's own domain load inside this WebView.
			view.loadUrl(url);
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Any load error replaces the page with the bundled error page and shows a toast.
			webView.loadUrl("file:///android_asset/connect_error.html");
			Log.d("test", "11111111111111111111111111111111");
			Toast.makeText(getApplicationContext(),
					"网络连接失败 ,请连接网络。", Toast.LENGTH_SHORT).show();

		}
	}

	 /**
	  * Deletes, recursively, the files and folders whose last-modified time is earlier than the
	  * given millisecond value, and counts the deletions that succeed. Subfolders are handled
	  * before the folder entry itself, since File.delete fails on a folder that is not empty. A
	  * null or non-directory argument returns 0, and any exception stops the walk and returns the
	  * count so far. clearWebCache passes the current time, so everything modified before the call
	  * is removed.
	  */
	 static int clearCacheFolder(final File dir, final long numDays) {
	        int deletedFiles = 0;
	        if (dir!= null && dir.isDirectory()) {
	            try {
	                for (File child:dir.listFiles()) {
	                    //first delete subdirectories recursively
	                    if (child.isDirectory()) {
	                        deletedFiles += clearCacheFolder(child, numDays);
	                    }

	                    //then delete the files and subdirectories in this dir
	                    //only empty directories can be deleted, so subdirs have been done first
	                    if (child.lastModified() < numDays) {
	                        if (child.delete()) {
	                            deletedFiles++;
	                        }
	                    }
	                }
	            }
	            catch(Exception e) {
	                e.printStackTrace();
	            }
	        }
	        return deletedFiles;
	    }	
	 
		private void loadHomePage()
		{
			// Appends the current time in milliseconds to the base URL, which ends with the uid
			// parameter, so each load requests a distinct URL.
			homeURL=baseURL+String.valueOf(System.currentTimeMillis());
			// Without an active or connecting network, the bundled error page is shown instead.
			if (isNetworkConnected())
			  loadHtmlPage(homeURL);
			else
		   	  ShowConnectErrorPage();
		}
		
        /**
         * True when either GPS or network location is enabled, so network location alone is
         * enough.
         */
        public static final boolean isGPSOpen(Context context) {
      		LocationManager locationManager = (LocationManager) context
      				.getSystemService(Context.LOCATION_SERVICE);
      		boolean gps = locationManager
      				.isProviderEnabled(LocationManager.GPS_PROVIDER);
      		boolean network = locationManager
      				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      		if (gps || network) {
      			return true;
      		}
              return false;
      	}
        
      	/**
      	 * Checks only the GPS provider; if it is off, this shows a toast and opens the location
      	 * settings screen without waiting for a result.
      	 */
      	private void openGPS(Context context) {
      		LocationManager locationManager = (LocationManager) context
      				.getSystemService(Context.LOCATION_SERVICE);

      		boolean gps = locationManager
      				.isProviderEnabled(LocationManager.GPS_PROVIDER);
      		if (gps == false)
      		{
      			Toast.makeText(this, "请开启GPS！", Toast.LENGTH_SHORT).show();
      			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      			startActivityForResult(intent, 0);
      		}
      	}
      	
      	// 定位未开启时打开设置，返回是否需要开启
      	private boolean enableGPS()
      	{
      		// Opens settings only when both providers are off, and returns true in that case.
      		boolean bEnable=false;
      		if (isGPSOpen(this.getApplicationContext())==false)
      		  { openGPS(this.getApplicationContext());
      		    bEnable=true;}
      		return bEnable;
      		
      	}
		private void loadHtmlPage(String url)
		{
			  // Load failures are reported through onReceivedError; exceptions here are only
			  // printed.
			  try {
			      		 webView.loadUrl(url);	
			  } catch (Exception e) { e.printStackTrace(); }
		}	
		
		private void setAppType(int type)
		{
			// Any other code keeps the current values.
			if (type==TYPE_PLATFORM)
			{
				baseURL=platform;
				initVoice=InitVoicePlantform;
			}
			else if (type==TYPE_ZHEN_HAI)
			{
				baseURL=zhenhai;
				initVoice=InitVoiceZhenhai;
			}
			
		}
		
		private void loadSvgPage(){
			
			// Reapplies all settings and clients and blanks the view before loading the fixed
			// page; istart is set at once, before that page has loaded.
			setWebView();
			try {
					   String svg_path ="http://cdn.indoor-nav.example/inner/intest/showui.php?fid=105&uid=YOUR_UID";   

				      webView.loadUrl(svg_path);	
				   istart=true;
		       } catch (Exception e) { e.printStackTrace(); }	
			
		}
		
		private void ClickSpeakButton(){
			String words=enteredText.getText().toString();
			// Applies the current flag and then flips it, so the first press unmutes, the second
			// mutes, and so on.
			setStreamMute(bMute);
			bMute=!bMute;

			// Each press also queues a manual version check.
			checkVersion(UPDATE_MANUAL);		//检查版本并手动升级
			
			speakWords(words);
		}
		
		private void speakWords(String speech){
			// While no engine exists or while it is speaking, the phrase is dropped rather than
			// queued; QUEUE_FLUSH only matters when nothing is playing.
			if (myTTS !=null && !myTTS.isSpeaking())
			{
				myTTS.setPitch(0.5f);
				final int state=myTTS.speak(speech, TextToSpeech.QUEUE_FLUSH, null);
				// The result code is shown on the UI thread because callers include page script
				// running on a background thread.
				runOnUiThread(new Runnable() {	// JS接口在其自己的线程调用
					public void run() {
						stateText.setText(Integer.toString(state));
					}
				});
			}
		}
		
		@Override
		protected void onActivityResult(int requestCode, int resultCode,   
										Intent data) {   
			// Missing or bad voice data offers a reinstall; a pass creates the engine with this
			// activity as listener, so onInit follows; any other result points the user to the TTS
			// settings.
			if (requestCode == MY_DATA_CHECK_CODE){   
				switch (resultCode){
					case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_DATA:
					case TextToSpeech.Engine.CHECK_VOICE_DATA_MISSING_VOLUME:
					case TextToSpeech.Engine.CHECK_VOICE_DATA_BAD_DATA:
							Log.v("RangingActivity", "Need language stuff: " + resultCode);
							notifyReinstallDialog(); 
							break;
					case TextToSpeech.Engine.CHECK_VOICE_DATA_PASS: 
									// The null check keeps a repeated pass from creating a second
									// engine.
									if(myTTS == null){
									   myTTS= new TextToSpeech(getApplicationContext(), this);
									   }
									Log.v("RangingActivity", "Pico is installed okay");
									break;
					default: 
							Log.e("RangingActivity", "Got a failure. TTS not available");    
							ShowVoiceNotExistDialog();   
							break;   
				}   
			}   
			else if(requestCode == MY_SCANNER_BACK_CODE)
			{			   
				// A cancelled scan or an empty result changes nothing.
				if ((resultCode == RESULT_OK)) {
					String scanResult=data.getExtras().getString("result");
					if (scanResult.isEmpty()==false)
					  {
						// Stores the code for later getNaviToPark calls, then asks the page to
						// navigate to it; JSONObject.quote turns the code into a quoted, escaped
						// string literal, so its text cannot break the script.
						mEditor.putString("ParkLocation", scanResult);
						mEditor.commit();
						String  js="setNaviToParkAuto("+JSONObject.quote(scanResult)+")";
						SetJavaScript(js);
					  }
					
				}
			}

		}
		
//===========OnInitListener============================    
		@Override
		public void onInit(int initStatus) {
			// Prefers the China locale, falls back to generic Chinese, and otherwise shows the
			// voice-settings dialog; the greeting is spoken only after a language is set. Only an
			// exact LANG_AVAILABLE answer counts, so the other positive availability codes fall
			// through.
			if (initStatus == TextToSpeech.SUCCESS) {
		        //You cannot assume the TextToSpeech engine will be able to handle the user's default language. 
				int result;
				if (myTTS.isLanguageAvailable(Locale.CHINA)==TextToSpeech.LANG_AVAILABLE) 
				{
					result=myTTS.setLanguage(Locale.CHINA);
					stateText.setText(Integer.toString(result));
					speakWords(initVoice);
				}
				else if (myTTS.isLanguageAvailable(Locale.CHINESE)==TextToSpeech.LANG_AVAILABLE) 
				{
					result=myTTS.setLanguage(Locale.CHINESE);
					stateText.setText(Integer.toString(result));
					speakWords(initVoice);
				}
				else
				{
					ShowVoiceNotExistDialog();
				}
			} 
			else if (initStatus == TextToSpeech.ERROR) {
				Toast.makeText(this, "Sorry! Text To Speech failed...", Toast.LENGTH_LONG).show();
			}
		}
		
	    /**
	     * Verify Bluetooth is available and enabled.  If not, show an error dialog.
	     */
	    private void verifyBluetooth() {

	        try {
	            // An unavailable adapter, or a device without Bluetooth LE reported by a
	            // RuntimeException, each shows a dialog; dismissing it finishes the activity and
	            // exits the process.
	            if (!BeaconManager.getInstanceForApplication(this).checkAvailability()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Bluetooth not enabled");
					builder.setMessage("Please enable bluetooth in settings and restart this application.");
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
                        public void onDismiss(DialogInterface dialog) {
						    finish();
                            System.exit(0);
						}						
					});
					builder.show();
				}
			}
	        catch (RuntimeException e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Bluetooth LE not available");
				builder.setMessage("Sorry, this device does not support Bluetooth LE.");
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                        System.exit(0);
	    			}
				});
				builder.show();
	    		
	    	}
	        
	    }
	    
	    public void TestJS()
	    {
	       	// Each call moves the test x coordinate 50 further: the first sends 500, the second
	       	// 550; the other arguments are fixed.
	       	int t=iTestCount+500;
	        iTestCount+=50;
	        String test="javascript:setRealPos("+String.valueOf(t)+",500,3,4,3)";
	    	webView.loadUrl(test);
	    }
	    public void Test1()
	    {
	    	String  cs="test just";
	    	logToDisplay(cs);
	    }
	    
	    public boolean onJsAlert (WebView view, String url, String message, JsResult result)
	    {
	         boolean value = onJsAlert(view, url, message, result);
	         return value;
	    }
	    
		private void ToastMessage(String cs)
		{
		   	Toast.makeText(getApplicationContext(),cs, Toast.LENGTH_LONG).show();
		}
		//开启定时器把值更新出来
		private void startRecvTimer() {
			// 开启定时器
			timer.schedule(task, POSITION_COMPUTE_DELAY_TIME,
					POSITION_COMPUTE_CYC_TIME);
		}
		
		/**
		 * Created in a field initializer on the main thread, so messages from the timer thread and
		 * from checkVersion are handled on the main thread, one at a time.
		 */
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
		    	UpdateManager updateMan=new UpdateManager(RangingActivity.this); 
				// Update codes start a version check; every message, update or not, then runs the
				// positioning pass below.
				switch (msg.what) {
				case UPDATE_AUTO:  
					updateMan.enableCheckUpdate(UPDATE_AUTO);        		
					break;

				case UPDATE_MANUAL:  
					updateMan.enableCheckUpdate(UPDATE_MANUAL);
					break;				
					
				default:
					break;
				}
				
				// 定位位置显示
				synchronized (RangingActivity.this) {	// 与测距回调、网页传入的列表互斥
				// Nothing happens until the page has supplied coordinates and at least one
				// sighting has arrived; until then the raw sightings are kept for the next tick.
				if (mApPositionList.isEmpty()==true || mAPBeacons.isEmpty() ==true)
					{
					 return;
					}
				
				int apcount=mAPBeacons.size();
				// Drains the raw sightings. Each pass takes the element the iterator yields first,
				// keeps it only if its first identifier is new, then removes it, so the collection
				// is empty after apcount passes.
				for (int i=0;i<apcount;i++)
				{
					Beacon firstBeacon = mAPBeacons.iterator().next();
					boolean bFind=false;
					Iterator<Beacon> iter = mAPSelectBeacons.iterator();
				   while (iter.hasNext())
				   {
					   Beacon findBeacon=iter.next();
					   if (firstBeacon.getId1().equals(findBeacon.getId1())==true)
					   bFind=true;
					}
				   if (bFind==false)  mAPSelectBeacons.add(firstBeacon);
				   mAPBeacons.remove(firstBeacon);
				}
				
				if (mAPSelectBeacons.isEmpty()==true)
				{ 
					return;  
				}
				
				if (mAPSelectBeacons.isEmpty()==false)
					{
					 String uuid=null;
					 // Picks the strongest signal among the deduplicated sightings and sends its
					 // identifier to the page; a tie keeps the first one seen.
					 int  MaxRssi=Integer.MIN_VALUE;
					 Iterator<Beacon> iter = mAPSelectBeacons.iterator();
					 while (iter.hasNext())
					 {
						   Beacon findBeacon=iter.next();
						   if (MaxRssi < findBeacon.getRssi())
						   {
							   MaxRssi=findBeacon.getRssi();
							   uuid=findBeacon.getId1().toString();
						   }
					 }
					 if (uuid.isEmpty()==false)
					 {
							String  js="setMaxUUID("+"\""+uuid+"\""+")";
			    	        SetJavaScript(js);
					 }
					 
					}

					// Compares the upper-cased identifier text with the SSID, which getUUIDPos
					// upper-cased, so case differences do not matter. The break lets each sighting
					// match at most one coordinate entry, and sightings without an entry are
					// ignored.
					if (mApPositionList.size()>0)	
				  {
					int iApCount=0;
					ApLocalInfo   apMaxAp=new ApLocalInfo(); 
					int  MaxRssi=Integer.MIN_VALUE;
					Iterator<Beacon> iter = mAPSelectBeacons.iterator();
					while (iter.hasNext())
					{
						Beacon findBeacon=iter.next();
						Iterator<ApPosition> iterList = mApPositionList.iterator();
						while (iterList.hasNext())
						{
							ApPosition  apPos=iterList.next();
							
							if (findBeacon.getId1().toString().toUpperCase().equals(apPos.mSSID.toString()))
							{
								ApLocalInfo   apLocal=new ApLocalInfo(); 
								apLocal.mApPos=apPos;
								apLocal.mBeacon=findBeacon;
								
									mApPosLocalList.add(apLocal);
								// Tracks the strongest matched sighting; its floor number,
								// building and floor id label the result.
								if (MaxRssi<apLocal.mBeacon.getRssi())
								{
									MaxRssi=apLocal.mBeacon.getRssi();
									apMaxAp=apLocal;
								}
								break; //取消循环
							}
						}
					}
					//位置计算
					double   xE=0;
					double   yE=0;
					double   vR=0;
					double   xt,yt;
					double  	at;
					iApCount=mApPosLocalList.size();
					 // If no sighting matched, no position is sent and the tick only clears its
					 // lists.
					 if (iApCount>0)
							{
							Iterator<ApLocalInfo> iterLocalInfo = mApPosLocalList.iterator(); 
							// Weighted centroid: each matched beacon gets weight (rssi + 100 -
							// vR0)^2 divided by the sum of those terms, where vR0 = 50 + 0.5 × the
							// strongest rssi; the mean plus the weighted offsets is the weighted
							// average. Example: beacons at x = 0 (rssi -60) and x = 10 (rssi -80)
							// give vR0 = 20, terms 400 and 0, weights 1 and 0, mean 5, and x = 5 -
							// 5×1 + 5×0 = 0, which is the stronger beacon's spot.
							double         vR0=50+apMaxAp.mBeacon.getRssi()*0.5;
							while (iterLocalInfo.hasNext())
							{
								ApLocalInfo apLocal=iterLocalInfo.next();
								xE+=apLocal.mApPos.mfPos[0];
								yE+=apLocal.mApPos.mfPos[1];
								vR+=Math.pow((apLocal.mBeacon.getRssi()+100-vR0),2.0);
							}
							xE/=iApCount;
							yE/=iApCount;
							xt=xE;
							yt=yE;
							Iterator<ApLocalInfo> iterLocalInfo2 = mApPosLocalList.iterator(); 
							while(iterLocalInfo2.hasNext())
							{
								ApLocalInfo apLocal=iterLocalInfo2.next();
								at=Math.pow(apLocal.mBeacon.getRssi()+100-vR0,2.0)/vR;
								xt+=(apLocal.mApPos.mfPos[0]-xE)*at;
								yt+=(apLocal.mApPos.mfPos[1]-yE)*at;
								
							}
							ApPosition temp=apMaxAp.mApPos;
							// Sends position, floor number, building and floor id to the page's
							// setRealPos as bare comma-separated arguments, and also logs them.
							String  pos=String.valueOf(xt)+","+String.valueOf(yt)+","+temp.mFloorNumber+","+temp.mBuildingID+","+temp.mFloorID;
				   	        String  js="setRealPos("+pos+")";
				   	        logToDisplay(pos);
				   	        SetJavaScript(js);
				   	        // Navigation prompts are worked out from the same position right after
				   	        // it is sent.
				   	        mUserPos.mfx=xt;
				   	        mUserPos.mfy=yt;
				   	        computeNavgation(mUserPos);
				   	        
							}
			      		}
					// Every tick that gets this far ends with empty working lists and a zero
					// count, so each tick uses only the sightings gathered since the previous
					// tick.
					if (mAPSelectBeacons.isEmpty()==false)
					{
						mAPSelectBeacons.clear();
					}
					if (mAPBeacons.isEmpty()==false)
					{
						mAPBeacons.clear();
					}
					mApPosLocalList.clear();
					iCount=0;
				}
			}
		};
		
		/**
		 * Runs on the timer thread and only posts what = 1, so all the real work happens on the
		 * handler's thread.
		 */
		private TimerTask task = new TimerTask() {  
		    public void run() {  
		        Message message = new Message();  
		        message.what = 1;  
		        handler.sendMessage(message);     
		    }  
		};
		
	    /**
	     * Confirming finishes the activity and ends the process outright; cancelling only closes
	     * the dialog.
	     */
	    protected void ShowKeyBackDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("确定要退出吗?");
			builder.setTitle("提示");

			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					RangingActivity.this.finish();
					System.exit(1);  
					android.os.Process.killProcess(android.os.Process.myPid());
				}

			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create().show();	
		}
	    
	    
	    
		public Double[] splitDouble(String s, String separator)
		{
			Object[] numbersAsObject = s.split(separator);
			return Arrays.copyOf(numbersAsObject, numbersAsObject.length , Double[].class);
		}
		/**
		 * Runs the script text in the page by loading a javascript: URL on the UI thread, so
		 * callers on any thread can use it; empty text is ignored, and an exception while posting
		 * is only logged.
		 */
		private void SetJavaScript(String js_in)
		{
			 final String  js=js_in;
			 try
			 {
			     if (js.isEmpty() == false)
			        runOnUiThread(new Runnable() {
			        public void run() {
			        	webView.loadUrl("javascript:"+js);
			        }
			        });
			  }
			 catch (Exception  e1)
			 {
				 Log.d("SetJavaScript", js_in);
			 }
		}
		
		/**
		 * Speaker on uses normal mode; off switches to in-call mode, which routes audio to the
		 * earpiece.
		 */
		private void setSpeakerphoneOn(boolean on)
		{
		    if(on){
		    	audioManager.setSpeakerphoneOn(true);
		        audioManager.setMode(AudioManager.MODE_NORMAL);
		    }else{
		        audioManager.setSpeakerphoneOn(false);
		        audioManager.setMode(AudioManager.MODE_IN_CALL);
		    }		
		}
		
		private void setStreamMute(boolean bMute)
		{
		    // Mutes or unmutes the whole music stream, not just speech.
		    audioManager.setStreamMute(AudioManager.STREAM_MUSIC, bMute);		       
		}
		
		private void enableBluetooth()
		{
	        //开启蓝牙
			BluetoothAdapter bluetooth=BluetoothAdapter.getDefaultAdapter();
			// Asks for power-on without prompting the user and returns at once, so the adapter may
			// still be starting when the log line appears.
			if(!bluetooth.isEnabled())
			{
				bluetooth.enable();
			}		
			logToDisplay("应用程序准备就绪");
		}
		
		private void disableBluetooth()
		{
	        //关闭蓝牙
			BluetoothAdapter bluetooth=BluetoothAdapter.getDefaultAdapter();
			if(bluetooth.isEnabled())
			{
				bluetooth.disable();
			}				
		}
		
		// 通过handler触发版本检查
		private boolean checkVersion(int iType)
		{
			// Version checks go through the handler, so UpdateManager always runs on the main
			// thread, even when the request comes from page script.
			Message message = new Message();
			message.what = iType;
			handler.sendMessage(message);
			return true;
		}
		
		// 根据用户位置和导航路径点计算语音提示
		private void computeNavgation(UserPosition userPos)
		{
			// Finds the path point nearest to the user by straight-line distance; because the
			// starting bound is 10000, a point farther away than that is never chosen.
			if (mApPathPositionList.size()>0)
			{
				Iterator<ApPathPosition> iter = mApPathPositionList.iterator();
				int index=-1;
				int iCurrentIndex=0;
				double lfFirstDis=10000;
				double lfDis=0;
				ApPathPosition apPath=new ApPathPosition();
				while (iter.hasNext())
				{
					index++;
					ApPathPosition apLocal=iter.next();
					lfDis=Math.pow(Math.pow(userPos.mfx-apLocal.mfPos[0],2.0)+Math.pow(userPos.mfy-apLocal.mfPos[1],2.0),0.5);
					if (lfDis<lfFirstDis)
					{
						lfFirstDis=lfDis;
						apPath=apLocal;
						iCurrentIndex=index;
					}
				}
				// The distance is truncated to whole units before the 10-unit test, so 9.9 counts
				// as 9 and 10.5 as 10.
				int iDis=(int)lfFirstDis;
				boolean bSpeakEnd=false;
				boolean bSpeak=false;
				boolean bSpeakNow=false;
				ApPathPosition apSpeak=new ApPathPosition();
				double DisSpeak=0;
				// At the last point, being within 10 units ends navigation. Before that, being
				// within 10 units of the nearest point announces that point's type and records it
				// and the following point. Otherwise, being closer to the next point than a third
				// of the segment length announces the stored next point along with the distance.
				if (iCurrentIndex==mApPathPositionList.size()-1)
				{
					if (iDis<10)
						bSpeakEnd=true;
				}
				else if (iCurrentIndex<mApPathPositionList.size()-1)
				{
					ApPathPosition apNextPath=mApPathPositionList.get(iCurrentIndex+1);
					double lfDisPath=Math.pow(Math.pow(apPath.mfPos[0]-apNextPath.mfPos[0],2.0)+Math.pow(apPath.mfPos[1]-apNextPath.mfPos[1],2.0),0.5);
					double lfDisNext=Math.pow(Math.pow(userPos.mfx-apNextPath.mfPos[0],2.0)+Math.pow(userPos.mfy-apNextPath.mfPos[1],2.0),0.5);
					if (iDis<10)
					{
						mCurrentApPathPos=apPath;
						mNextApPathPos=apNextPath;
						apSpeak=mCurrentApPathPos;
						DisSpeak=lfDis;
						bSpeakNow=true;
					}
					else if (lfDisNext<lfDisPath/3.0)
					{
						apSpeak=mNextApPathPos;
						DisSpeak=lfDisNext;
						bSpeak=true;
					}
				}
				String cs=null;
				if (bSpeak)
				{
					// The distance goes into the spoken text and the page as an unrounded double.
					cs="前方"+String.valueOf(DisSpeak)+"米"+apSpeak.mType;
					speakWords(cs);
					mbSpeak=true;
				}
				else if (bSpeakNow)
				{
					cs=apSpeak.mType;
					speakWords(cs);
				}
				else if (bSpeakEnd)
				{
					cs="到达终点导航结束";
					speakWords(cs);
				}
				// Whatever was spoken is also shown by the page through setNaviWords, escaped with
				// JSONObject.quote.
				if (cs!=null)
				{
					String js="setNaviWords("+JSONObject.quote(cs)+")";
					SetJavaScript(js);
				}
			}
		}
		
	    /**
	     * One beacon's configured position as parsed from the page JSON; mfPos holds x and y taken
	     * from the space-separated POS text.
	     */
	    public class ApPosition
		{
			public String    mPOS;
			public String    mSSID;
			public Double[]  mfPos=new  Double[2];
			public String    mFloorNumber;
			public String    mBuildingID;
			public String    mFloorID;
			
		};
		
		/**
		 * One navigation path point; mType is the phrase spoken near it, and only the first two
		 * coordinate slots are filled.
		 */
		public class ApPathPosition
		{
			public String    mPOS;
			public String    mType;
			public Double[]  mfPos=new  Double[3];  
			
		};
		
		public class ApIbeacon
		{
			public String    mPOS;
			public String    mSSID;
			public String    mFloorNumber;
			public String    mBuildingID;
			public String    mFloorID;
			
		};
		
		/**
		 * Pairs a sighting with its configured position for the length of one timer tick.
		 */
		public class ApLocalInfo
		{
			public ApPosition    mApPos;
			public Beacon  mBeacon;
		};
		
		
		
		public class UserPosition
		{
			public double mfx;
			public double mfy;
			public double mfz;
			public double[]  mfPos;
		};
		
	    /**
	     * Script-facing wrapper; it keeps the context it was built with, and its method calls back
	     * into the activity.
	     */
	    public class JSTest {
	    	Context mContext;
	    	/** Instantiate the interface and set the context */
	    	JSTest(Context c) {
	    		mContext = c;
	    	}

	    	/**
	    	 * Ignores the argument and only logs a fixed line.
	    	 */
	    	@JavascriptInterface
	    	public void Test(final int value)
	    	{
	    		Test1();
	    	}
	     }
	    
	    public class JSPos {
	    	Context mContext;
	    	/** Instantiate the interface and set the context */
	    	JSPos(Context c) {
	    		mContext = c;
	    	}

	    	@JavascriptInterface
	    	public void getUUIDPos(String jsonString)
	    	{
	            try {
	                // The array is parsed before the lock is taken, so malformed JSON leaves the
	                // previous list in place; an error on a later item leaves the items already
	                // added.
	                JSONArray jsonArray = new JSONArray(jsonString);
	                synchronized (RangingActivity.this) {	// 定时器正在计算位置时等待
	                mApPositionList.clear();
	                for (int i = 0; i < jsonArray.length(); i++) {
	                	JSONObject item=jsonArray.getJSONObject(i);
	                	ApPosition  apPos=new ApPosition();
	                	// Upper-casing here matches the upper-cased identifier comparison in the
	                	// handler.
	                	apPos.mSSID=item.getString("SSID").toUpperCase();
	                	apPos.mPOS=item.getString("POS");
	                	// POS must be two numbers separated by a single space, e.g. "12.5 40"
	                	// gives x 12.5 and y 40.
	                	String[] numbersAsString = apPos.mPOS.split(" ");
	                	apPos.mfPos[0]=Double.parseDouble(numbersAsString[0]);
	                	apPos.mfPos[1]=Double.parseDouble(numbersAsString[1]);
	                	apPos.mFloorNumber=item.getString("FloorNumber");
	                	apPos.mBuildingID=item.getString("BuildingId");
	                	apPos.mFloorID=item.getString("FloorId"); 
	                	mApPositionList.add(apPos);
	                }                
	                }

	            }
	            catch (JSONException ex) {
	                ex.printStackTrace();

					ToastMessage("error");
	            }	    		
	    		
	    	}
	    }
	    
	    public class JSPathPos {
	    	Context mContext;
	    	/** Instantiate the interface and set the context */
	    	JSPathPos(Context c) {
	    		mContext = c;
	    	}

	    	@JavascriptInterface
	    	public void getPathPos(String jsonString)
	    	{
	            try {
	                JSONArray jsonArray = new JSONArray(jsonString);
	                synchronized (RangingActivity.this) {	// 定时器正在计算导航时等待
	                mApPathPositionList.clear();
	                for (int i = 0; i < jsonArray.length(); i++) {
	                	JSONObject item=jsonArray.getJSONObject(i);	                      	
	                	ApPathPosition  apPathPos=new ApPathPosition();
	                	apPathPos.mPOS=item.getString("pos");
	                	apPathPos.mType=item.getString("type");
	                	String[] numbersAsString = apPathPos.mPOS.split(" ");
	                	apPathPos.mfPos[0]=Double.parseDouble(numbersAsString[0]);
	                	apPathPos.mfPos[1]=Double.parseDouble(numbersAsString[1]);
	                	mApPathPositionList.add(apPathPos);
	                }
	                }
	                // Announces the start after the list has been replaced, outside the lock.
	                speakWords("导航开始");
	            }
	            catch (JSONException ex) {
	                ex.printStackTrace();	
					ToastMessage("error");
	            }	    		
	    		
	    	}
	    }
		
	    /**
	     * The scan result arrives in onActivityResult under the scanner request code.
	     */
	    public void setCodeScanner() {
	    	
    		Intent openCameraIntent = new Intent(RangingActivity.this,CaptureActivity.class);
    		startActivityForResult(openCameraIntent, MY_SCANNER_BACK_CODE);
	    		
	    }

	    
		/**
		 * Confirming opens the TTS settings; cancelling only closes the dialog.
		 */
		protected void ShowVoiceNotExistDialog() {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("无法开启语音导航，请检查语音设置！");
			builder.setTitle("提示");

			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					toTtsSettings();
				}

			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create().show();
		}
		
	    /**
	     * Choosing yes launches the engine's voice-data install activity; choosing no just closes
	     * the dialog.
	     */
	    private void notifyReinstallDialog() {
	    new AlertDialog.Builder(this).setTitle("语音数据错误")
		            .setMessage("是否尝试重装语音引擎数据到设备上？").setPositiveButton("是",
		                new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog,
			                        int which) {
			                    Intent installIntent = new Intent();
			                    installIntent
			                            .setAction("android.speech.tts.engine.INSTALL_TTS_DATA");
			                    startActivity(installIntent);
			                    
			                }
                    }).setNegativeButton("否", null).show();
        }
	    
        /**
         * Returns false when no activity handles the settings action; the new-task flag starts it
         * as its own task.
         */
        private boolean toTtsSettings() {
                boolean result = false;
                try {
                        Intent intent = new Intent();
                        intent.setAction("com.android.settings.TTS_SETTINGS");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        result = true;
                } catch (ActivityNotFoundException e) {
    
                }
                return result;
        }
	    
	    /**
	     * Starts the voice-data check only while no engine exists, and returns false only when no
	     * activity can handle the check.
	     */
	    private boolean checkTtsData(){
	        boolean result = false;
		    try{
		    	if(myTTS == null)
		    	{
		            PackageManager pm = getPackageManager();
		            Intent intent = new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
		            pm.queryIntentServices(intent, PackageManager.MATCH_DEFAULT_ONLY);
				    
				    Intent checkIntent = new Intent();
				    checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
				    pm.queryIntentActivities(checkIntent, PackageManager.MATCH_DEFAULT_ONLY);
				    startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
		    	}
		        result = true;
		    }
		    catch(ActivityNotFoundException e)
		    {
		    }
		    return result;
	    }
	    
		// 判断网络是否连接  
	    public boolean isNetworkConnected() {
	        // A network that is still connecting counts as connected.
	        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();  
	        boolean isConnect= false; 
	        if (netInfo != null && netInfo.isConnectedOrConnecting()) {  
	        	isConnect= true;
	        }  
	        return isConnect;
	}
	    
		public void ShowConnectErrorPage() {
			webView.loadUrl("file:///android_asset/connect_error.html");
		}
	    
	    public class JSSpeakNavi {
	    	Context mContext;
	    	/** Instantiate the interface and set the context */
	    	JSSpeakNavi(Context c) {
	    		mContext = c;
	    	}
	    	
	        /**
	         * Empty text is ignored; a null argument throws inside the try and is swallowed.
	         */
	        @android.webkit.JavascriptInterface
	        public void speakNavi(final String navi) {
	            try {
	                	if(!navi.isEmpty())
	                   speakWords(navi);
	            } catch (Exception ex) {
	            
	            } 
	    	}
	    }
	    
	    public class JSQuitApp {
	    	Context mContext;
	    	/** Instantiate the interface and set the context */
	    	JSQuitApp(Context c) {
	    		mContext = c;
	    	}
	    	
	        @android.webkit.JavascriptInterface
	        public void getQuit() {
	            try {
	            	ShowKeyBackDialog();
	            } catch (Exception ex) {
	            
	            } 
	    	}
	    }	    
	    
		//HTML5JS与JAVA交互
		public class WebAppJavascriptInterface {
			Context mContext;

			/** Instantiate the interface and set the context */
			WebAppJavascriptInterface(Context c) {
				mContext = c;
			}

			// JS TO Java interface
			@JavascriptInterface
			public void reloadHomePage() {
				// Posted to the UI thread because WebView loads must start there; the reload
				// builds the URL again with a fresh timestamp.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadHomePage();
					}
				});
			}

			@JavascriptInterface
			public void UpdateVersion() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						checkVersion(UPDATE_MANUAL);		//检查版本并手动升级
					}
				});
			}		
			
	        @android.webkit.JavascriptInterface
	        public void speakNavi(final String navi) {
	            try {
	                	if(!navi.isEmpty())
	                   speakWords(navi);
	            } catch (Exception ex) {
	            
	            } 
	    	}
	        
	        @android.webkit.JavascriptInterface
	        public void getQuit() {
	            try {
	            	ShowKeyBackDialog();
	            } catch (Exception ex) {
	            
	            } 
	    	}	    
	        
			/**
			 * Behaves like JSPos.getUUIDPos, replacing the shared coordinate list under the
			 * activity lock.
			 */
			@android.webkit.JavascriptInterface
			public void getUUIDPos(String jsonString)
			{
		            try {
		                JSONArray jsonArray = new JSONArray(jsonString);
		                synchronized (RangingActivity.this) {	// 定时器正在计算位置时等待
		                mApPositionList.clear();
		                for (int i = 0; i < jsonArray.length(); i++) {
		                	JSONObject item=jsonArray.getJSONObject(i);
		                	ApPosition  apPos=new ApPosition();
		                	apPos.mSSID=item.getString("SSID").toUpperCase();
		                	apPos.mPOS=item.getString("POS");
		                	String[] numbersAsString = apPos.mPOS.split(" ");
		                	apPos.mfPos[0]=Double.parseDouble(numbersAsString[0]);
		                	apPos.mfPos[1]=Double.parseDouble(numbersAsString[1]);
		                	apPos.mFloorNumber=item.getString("FloorNumber");
		                	apPos.mBuildingID=item.getString("BuildingId");
		                	apPos.mFloorID=item.getString("FloorId"); 
		                	mApPositionList.add(apPos);
		                }                
		                }

		            }
		            catch (JSONException ex) {
		                ex.printStackTrace();
	
						ToastMessage("error");
		            }	    		
	    		
			}
			
			/**
			 * Behaves like JSPathPos.getPathPos, replacing the path list under the activity lock
			 * and then announcing the start.
			 */
			@android.webkit.JavascriptInterface
			public void getPathPos(String jsonString)
			{
		            try {
		                JSONArray jsonArray = new JSONArray(jsonString);
		                synchronized (RangingActivity.this) {	// 定时器正在计算导航时等待
		                mApPathPositionList.clear();
		                for (int i = 0; i < jsonArray.length(); i++) {
		                	JSONObject item=jsonArray.getJSONObject(i);	                      	
		                	ApPathPosition  apPathPos=new ApPathPosition();
		                	apPathPos.mPOS=item.getString("pos");
		                	apPathPos.mType=item.getString("type");
		                	String[] numbersAsString = apPathPos.mPOS.split(" ");
		                	apPathPos.mfPos[0]=Double.parseDouble(numbersAsString[0]);
		                	apPathPos.mfPos[1]=Double.parseDouble(numbersAsString[1]);
		                	mApPathPositionList.add(apPathPos);
		                }
		                }
		                speakWords("导航开始");
		            }
		            catch (JSONException ex) {
		                ex.printStackTrace();	
						ToastMessage("error");
		            }	    		
	    		
			}
			
			@android.webkit.JavascriptInterface
			public void getParkScan()
			{
				setCodeScanner();
			}
			
			
			@android.webkit.JavascriptInterface
			public void getNaviToPark()
			{
				// A null or empty stored code means no scan has happened yet, so nothing is sent.
				String id=mPreference.getString("ParkLocation", null);
		    	if (id != null && id.isEmpty()==false)
		    	{
					String  js="setNaviToPark("+JSONObject.quote(id)+")";
	    	        SetJavaScript(js);
		    	}

			}
			
	        @android.webkit.JavascriptInterface
	        public void clearWebCache() {
	            // Passes the current time, so every file in the app cache directory modified
	            // before the call is deleted; failures show a toast.
	            try {
	            	// 清除Cache
	            	clearCacheFolder(getCacheDir(),System.currentTimeMillis());
	            } catch (Exception ex) {
					ToastMessage("error");
	            } 
	    	}
	        
	        @android.webkit.JavascriptInterface
	        public void openBluetooth() {
	            try {
	            	enableBluetooth();
	            } catch (Exception ex) {
					ToastMessage("error");
	            } 
	    	}

	        @android.webkit.JavascriptInterface
	        public void setSpearker(final int in) {
    			// Only 1 turns the speaker on; any other value turns it off.
    			boolean on=false;
            	if (in==1)
            	  on=true;
            	else
            	  on=false;
            	setSpeakerphoneOn(on);
	    	}
	        
	        @android.webkit.JavascriptInterface
	        public void setMute(final int in) {
    			// Only 1 mutes; this local flag leaves the speak button's toggle field untouched.
    			boolean bMute=false;
            	if (in==1)
            		bMute=true;
            	else
            		bMute=false;
            	setStreamMute(bMute);
	    	}	        
	        
	        @android.webkit.JavascriptInterface
	        public  void  openpifa()
	        {
	        	openApp();
	        }
	        
	        // 根据包名启动App，不存在时提示下载
	                protected void openApp()
	                {

	                    // Any failure to launch leads to the offer to download the app.
	                    try
	                    {
	                        PackageManager packageManager   = getPackageManager();
	                        Intent intent = packageManager.getLaunchIntentForPackage("com.zhkj.zhpf");
	                        RangingActivity.this.  startActivity(intent);
	                        
	                    } catch (Exception e)
	                    {
	                        e.printStackTrace();
	                        ShowDownloadAppDialog();
	                    }

	                }	        
	    	/**
	    	 * 使用DownloadManager下载apk
	    	 */
	    	private void downloadApp() {
	    		// Saves into the app's own external files folder, disallows roaming, and registers
	    		// the receiver just before the download is queued so the completion broadcast is
	    		// caught.
	    		String apkUrl="http://zh.indoor-nav.example/intest/app/zhenhaipifa.apk";
	    		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
	    		request.setTitle("下载批发市场应用程序");
	    		request.setDescription("程序更新正在下载中:");
	    		// 设置通知栏是否可见
	    		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	    		request.setAllowedOverRoaming(false);
	    		// 设置下载路径和文件名（本应用自己的目录）
	    		request.setDestinationInExternalFilesDir(RangingActivity.this, "indoor",
	    				"zhenhaipifa.apk");
	    		
	    		RangingActivity.this.registerReceiver(appDownReceiver, new IntentFilter(
	    				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	    		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
	    		downloadManager.enqueue(request);

	    	}

	    	  protected void ShowDownloadAppDialog() {
	          	AlertDialog.Builder builder = new AlertDialog.Builder(RangingActivity.this);
	          	builder.setMessage("没有发现市场应用程序，需要重新下载");
	          	builder.setTitle("提示");

	          	builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
	          		public void onClick(DialogInterface dialog, int which) {
	          			dialog.dismiss();
	          			downloadApp();
	          		}

	          	});
	          	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	          		public void onClick(DialogInterface dialog, int which) {
	          			dialog.dismiss();
	          		}
	          	});

	          	builder.create().show();
	          }
	    }		
	    //app download complete handler
	   	private class DownloadCompleteReceiver extends BroadcastReceiver {

	   		public String save_path = "";

	   		@Override
	   		public void onReceive(Context context, Intent intent) {
	   			
	   			// On completion it rebuilds the expected path from the same folder and file name
	   			// that downloadApp used; a notification click only shows a toast.
	   			if (intent.getAction().equals( DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
					save_path = getExternalFilesDir("indoor")+"/zhenhaipifa.apk";
	   				setupApk();
	   			} else if (intent.getAction().equals( DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
	   				Toast.makeText(mContext, "请重新下载！！！", Toast.LENGTH_SHORT).show();
	   			}
	   		}

	   		private void setupApk() {
	   			File _file = new File(save_path);
	   			PackageInfo archive = getPackageManager().getPackageArchiveInfo(save_path, 0);
	   			// Installs only if the file parses as a package whose name matches the one openApp
	   			// launches; anything else is ignored.
	   			if (archive == null || !"com.zhkj.zhpf".equals(archive.packageName)) return;	// 只安装批发市场应用程序
	   			Uri uri = Uri.fromFile(_file);


	   			Intent intentSetup = new Intent();
	   			System.out.println("安装apk ：" + _file.getName() + " : "
	   					+ _file.length() + "--" + _file.getPath() + "--"
	   					+ _file.canRead() + "--" + _file.exists());
	   			intentSetup.setAction(Intent.ACTION_VIEW);
	   			intentSetup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	   			intentSetup.addCategory(Intent.CATEGORY_DEFAULT);
	   			// Starts the system installer with a file Uri and the package-archive MIME type.
	   			intentSetup.setDataAndType(uri,
	   					"application/vnd.android.package-archive");
	   			RangingActivity.this.startActivity(intentSetup);
	   		}
	   	}	    
}
