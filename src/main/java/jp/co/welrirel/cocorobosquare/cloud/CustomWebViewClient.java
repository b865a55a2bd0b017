package jp.co.welrirel.cocorobosquare.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import jp.co.welrirel.cocorobosquare.R;
import jp.co.welrirel.cocorobosquare.common.CustomDialogBuilder;
import jp.co.welrirel.cocorobosquare.debug.Log;

public class CustomWebViewClient extends WebViewClient{
    /**
     * Bound to the Looper of the thread that constructed this client; background threads post
     * WebView calls and dialogs through it.
     */
    private Handler handle;
    private Context mContext;
    private CloudJs cloudJS;
    final String TAG = CustomWebViewClient.class.getName();
    /**
     * The last header values from createHTTPHeader, kept only so showLog can print them; each call
     * overwrites them, and they stay null until the first call.
     */
    private String externalHeader_App;
    private String externalHeader_Device;
    private String externalHeader_View;
    /**
     * Created on first use and then reused, so repeated offline navigations show the same Toast
     * instance.
     */
    private Toast toastNotConnect;
    /**
     * Tracks at most one loading-error dialog; each new error dismisses and replaces it.
     */
    private AlertDialog dialogLoadingError;
    
    /**
     * new Handler() with no argument takes the current thread's Looper, so this constructor must
     * run on a thread that has one.
     */
    CustomWebViewClient(Context context){
        mContext = context;
        handle = new Handler();
    }
    
    
	@Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        Log.v(TAG, "shouldOverrideUrlLoading()");
        Log.i(TAG,"URL: " + url);
        Log.hex(TAG,"URL(hex)", url);
        
        // API markers are handled before the network check, so they work even while offline.
        if(!callCloudAPI(view, url)){ // Call CloudAPI
            if (! isNetworkConnected()) {
                showToast();
            } else {
            	// launch other browser when specified URL is contains
            	final String[] externalBrowser = mContext.getResources().getStringArray(R.array.cloud_address_launch_browser);
            	// Null or empty prefixes are skipped, and the first prefix that matches launches
            	// ACTION_VIEW and ends the method.
            	if (externalBrowser != null && externalBrowser.length > 0) {
	            	for (String prefix : externalBrowser) {
	            		if (prefix != null && !prefix.equals("")) {
	            			if (url.startsWith(prefix)) {
	            		        Log.v(TAG,"Launch Browser: " + url);
	                    		Uri uri = Uri.parse(url);
	                        	Intent intent = new Intent(Intent.ACTION_VIEW,uri);
	                        	mContext.startActivity(intent);
	                            return true;
	            			}
	            		}
					}
            	}
                // Loading the URL here is what attaches the x-clpf headers, since the default
                // navigation would not send them.
                view.loadUrl( url , createHTTPHeader(view) );
                showLog();
            }
        }
        return true;
    }
    
    @Override
    public void onPageFinished(WebView view, String url) {
        Log.v(TAG,"onPageFinished");
        Log.i(TAG,"URL: " + url);
        
        String cloudTopURL = mContext.getString(R.string.cloud_address);
        // The path is appended directly, so the cloud_address resource must end with a slash for
        // the URL to form correctly.
        String cloudPairingCancelURL = cloudTopURL + "setting/pairingcancel/complete";
        if (url.equals(cloudPairingCancelURL)) {
        	// clear session
        	CookieManager cm = CookieManager.getInstance();
        	cm.removeAllCookie();
        	
        	// clear sharedpreferences for dedicated account
        	SharedPreferences sharedPref = mContext.getSharedPreferences("cocorobo",Context.MODE_PRIVATE);
        	SharedPreferences.Editor editor = sharedPref.edit();
        	// The credentials are blanked to empty strings rather than removed; commit() writes
        	// them synchronously before the method returns.
        	editor.putString("ID","");
        	editor.putString("PWD","");
        	editor.commit();
        } else {
            // The superclass is called only for pages other than the pairing-cancel page.
            super.onPageFinished(view, url);
        }
    }
    
	@Override
	public void onReceivedError(final WebView view, int errorCode,String description, final String failingUrl) {
		Log.v(TAG,"onReceivedError");
		Log.i(TAG,failingUrl + " Loading Error: errorCode("+errorCode+") - "+description);
		// Dismisses an earlier error dialog so that repeated errors do not stack dialogs.
		if (dialogLoadingError != null && dialogLoadingError.isShowing()){
			dialogLoadingError.dismiss();
		}
		dialogLoadingError = null;
		
		CustomDialogBuilder builder = new CustomDialogBuilder(mContext);
		String message = mContext.getString(R.string.alert_url_loading_error);
		builder.setAlertMessage(message);
		builder.setPositiveButton(R.string.alert_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The retry uses plain loadUrl, so this reload carries no x-clpf headers.
				view.loadUrl(failingUrl);
			}
		});
		builder.setNegativeButton(R.string.alert_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        ((Activity)mContext).finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
		        ((Activity)mContext).finish();
			}
		});
		dialogLoadingError = builder.create();
		dialogLoadingError.show();
	}
    
    
    /**
     * Returns "" when the package lookup fails; if versionName itself is null, StringBuilder later
     * appends the text "null".
     */
    private String getAppVersionName(){
    	String appVersionName = "";
    	try {
			PackageInfo pi = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(),PackageManager.GET_META_DATA);
			
			if (pi != null) {
				appVersionName = pi.versionName;
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("CocoroboApplication", e.toString());
		}
    	return appVersionName;
    }
    
    /**
     * Example: a view 1080 wide and 1920 high gives x-clpf-view "w1080/h1920"; a view not yet laid
     * out reports 0 for both values. The app header is "name/version" and the device header is
     * "OS/release/model".
     */
    public Map<String, String> createHTTPHeader(WebView webView){

        Resources resource = mContext.getResources();
        
        // App
        String httpHeader_App = resource.getString(R.string.http_header_app_name);
        String httpHeader_App_Version = getAppVersionName();
        
        // Device
        String httpHeader_Device_Model = android.os.Build.MODEL;
        String httpHeader_Device_OS = resource.getString(R.string.http_header_OS);
        String httpHeader_Device_OS_version = android.os.Build.VERSION.RELEASE;
        
        // View
        int httpHeader_Screen_Width = webView.getWidth();
        int httpHeader_Screen_Height = webView.getHeight();
        
        
        // x-clpf-app
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(httpHeader_App);
        stringBuilder.append("/");
        stringBuilder.append(httpHeader_App_Version);

        externalHeader_App = stringBuilder.toString();
        
        // x-clpf-device
        stringBuilder = new StringBuilder();
        stringBuilder.append(httpHeader_Device_OS);
        stringBuilder.append('/');
        stringBuilder.append(httpHeader_Device_OS_version);
        stringBuilder.append('/');
        stringBuilder.append(httpHeader_Device_Model);

        externalHeader_Device = stringBuilder.toString();
        
        // x-clpf-view
        stringBuilder = new StringBuilder();
        stringBuilder.append('w');
        stringBuilder.append(httpHeader_Screen_Width);
        stringBuilder.append('/');
        // Height
        stringBuilder.append('h');
        stringBuilder.append(httpHeader_Screen_Height);

        externalHeader_View = stringBuilder.toString();
        
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("x-clpf-app", externalHeader_App);
        extraHeaders.put("x-clpf-device", externalHeader_Device);
        extraHeaders.put("x-clpf-view", externalHeader_View);
        
        return extraHeaders;
    }
    
    /**
     * Returns true for every recognised marker, even when the request is refused. Markers are
     * tested with contains() in this order, so the first match wins.
     */
    private boolean callCloudAPI(final WebView view, final String url){
        boolean isCallCloudAPI = true;
        if(url.contains("ccrbapi:///ccrb-request-pairing-listbox")){ // Request PairingListBox
            Log.v(TAG,"Request PairingListBox");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Backslashes are escaped before quotes. The reverse order would double the
                    // backslashes just added for the quotes. Example: a"b becomes a\"b inside the
                    // JavaScript string literal.
                    String jsList = cloudJS.getPairingListJson().replace("\\", "\\\\").replace("\"", "\\\"");
                    String jsURL = "javascript:createPairingList(\""+jsList+"\")";
                    Log.d(TAG,"jsURL: "+ jsURL);
                    
                    loadUrl(view, jsURL);
                }
            }).start();
        }else if(url.contains("ccrbapi:///ccrb-request-webpairing")){ // Request WebPairing
            Log.v(TAG,"Request WebPairing");
            
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // These parameters are passed on still URL-encoded; only the credential and
                    // alert branches decode them.
                    final String cocoroboUID = extractParameterFromInput(url, "uid");
                    final String sessionId = extractParameterFromInput(url, "sid");
                    final String cocoroboName = extractParameterFromInput(url, "name");
                    final String nextUrl = extractParameterFromInput(url, "url");
                    // startPairing is posted so that it runs on the Handler's thread, not on this
                    // worker thread.
                    handle.post(new Runnable() {
                        @Override
                        public void run() {
                            cloudJS.startPairing(cocoroboUID,sessionId,cocoroboName,nextUrl);                            
                        }
                    });
                }
            }).start();
            
        }else if(url.contains("ccrbapi:///ccrb-request-close")){ // Request Close
            Log.v(TAG,"Request close");
            // Runs immediately on the calling thread, with no worker thread and no post.
            cloudJS.closeWebview();
        }else if(url.contains("ccrbapi:///ccrb-request-startstudyir")){
            Log.v(TAG,"Request start study IR");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String cocoroboUID = extractParameterFromInput(url, "uid");
                    String irData = cloudJS.startStudyIR(cocoroboUID);
                    String jsURL = "javascript:startStudyIR(\""+irData+"\")";
                    Log.d(TAG,"jsURL: "+ jsURL);
                    loadUrl(view, jsURL);
                }
            }).start();
        }else if(url.contains("ccrbapi:///ccrb-request-startsendir")){
            Log.v(TAG,"Request start send IR");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final String cocoroboUID = extractParameterFromInput(url, "uid");
                    final String irData = extractParameterFromInput(url, "data");
                    cloudJS.startSendIR(cocoroboUID,"0",irData);
                }
            }).start();
        }else if(url.contains("ccrbapi:///ccrb-request-storecredential")){
            Log.v(TAG,"Request store credential");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The one-argument URLDecoder.decode uses the platform default charset.
                    final String id = URLDecoder.decode(extractParameterFromInput(url, "id"));
                    final String pwd = URLDecoder.decode(extractParameterFromInput(url, "pwd"));
                    
                    // JSONObject.quote adds the surrounding quotes and escapes, so an id or
                    // password containing quotes or backslashes still gives valid JSON.
                    String credentialForcocorobo = "{\"ID\":"+JSONObject.quote(id)+",\"PWD\":"+JSONObject.quote(pwd)+"}";
                    
                    String status = cloudJS.storeCredential(credentialForcocorobo);
                    
                    String jsURL = "javascript:storeCredential(\""+status+"\")";
                    Log.d(TAG,"jsURL: "+ jsURL);
                    loadUrl(view, jsURL);
                }
            }).start();
        }else if(url.contains("ccrbapi:///ccrb-request-getcredential")){
            Log.v(TAG,"Request get credential");
            // the stored credential goes only to a page of the cloud service
            String pageUrl = view.getUrl();
            // view.getUrl() is null before any page has loaded, and that case is refused as well.
            if (pageUrl == null || !pageUrl.startsWith(mContext.getString(R.string.cloud_address))) {
                Log.d(TAG,"getCredential: not a cloud page");
                // Returning true consumes the request, and the page gets no getCredential
                // callback.
                return isCallCloudAPI;
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String jsURL = "javascript:getCredential(\""+cloudJS.getCredential().replace("\\", "\\\\").replace("\"", "\\\"")+"\")";
                    // the credential itself is kept out of the log
                    Log.d(TAG,"jsURL: javascript:getCredential(...)");
                    loadUrl(view, jsURL);
                }
            }).start();
        }else if(url.contains("ccrbapi:///ccrb-request-alertdialog")){ // Request alert dialog
            Log.v(TAG,"Request AlertDialog");
            new Thread(new Runnable() {
				@Override
				public void run() {
					// Replaces the two characters backslash and n with a real newline after
					// decoding.
					final String msg = URLDecoder.decode(extractParameterFromInput(url, "msg")).replace("\\n", "\n");
					final String cb = URLDecoder.decode(extractParameterFromInput(url, "cb"));
					Log.i(TAG,"msg" + msg + ", cb: " + cb);
					Log.hex(TAG,"msg(hex)", msg);
					
					handle.post(new Runnable() {
						@Override
						public void run() {
							String js_cb;
							// only a function name is called back, no other script
							if (cb == null || !cb.matches("[A-Za-z_$][\\w$.]*")) {
								js_cb = "javascript:alertdialogdefault()";
							} else {
								js_cb = "javascript:"+cb+"()";
							}
							((CloudMainActivity) mContext).showAlertDialog(msg, js_cb);
						}
					});
				}
			}).start();
        	
        }else{
            // Any URL without a marker returns false, so shouldOverrideUrlLoading goes on to its
            // network and browser handling.
            isCallCloudAPI = false;
        }
        return isCallCloudAPI;
    }
    
    /**
     * Worker threads use this helper so that the WebView is only touched on the Handler's thread.
     */
    private void loadUrl(final WebView view, final String url){
    	handle.post(new Runnable() {
			@Override
			public void run() {
				view.loadUrl(url);
			}
		});
    }
    
    
    private void showToast() {
    	if (toastNotConnect == null) {
    		toastNotConnect = Toast.makeText(mContext,R.string.alert_no_connect_network, Toast.LENGTH_SHORT);
    	}
        Log.d(TAG,"No Connection with Network");
        toastNotConnect.show();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // With no active network, getActiveNetworkInfo returns null and this reports not
        // connected.
        return (ni == null) ? false : ni.isConnected();
    }
    
    /**
     * Example: for "…startsendir?uid=A1&data=FF" and "uid", the string is cut to "uid=A1&data=FF",
     * start is 4 and '&' is at 6, giving "A1"; for "data" no '&' follows, so the rest, "FF", is
     * returned. The result is "" for null or empty input, a null parameter, or a missing "name=".
     */
    private static String extractParameterFromInput(String input,String parameter){
        String resultString = "";
        
        if(!(input == null || input.equals(""))  && !(parameter == null || !input.contains(parameter+"="))){
               resultString = input.substring(input.indexOf(parameter+"="));
               
               int startIndex = resultString.indexOf('=') + 1;
               int endIndex = resultString.indexOf('&');

               if(endIndex > 0){
                    resultString = resultString.substring(startIndex, endIndex);   
               }else{
                    resultString = resultString.substring(startIndex);
               }
        }
        return resultString;
    }
    
    /**
     * Must be called before the first API URL, or callCloudAPI's worker threads and the close
     * branch dereference null.
     */
    public void setCloudJS(CloudJs js){
    	this.cloudJS = js;
    	
    }
    
    /**
     * Prints null for each header until createHTTPHeader has run once.
     */
    public void showLog() {
        Log.d(TAG,"x-clpf-app: " + externalHeader_App);
        Log.d(TAG,"x-clpf-device: " + externalHeader_Device);
        Log.d(TAG,"x-clpf-view: " + externalHeader_View);
    }

    
}
