/*
 * Hosts a bundled HTML app in a WebView and connects it to native image picking and upload. Page
 * scripts call JavaScriptInterface to store form fields and start an upload, while file inputs
 * open a chooser of camera apps and the gallery; onActivityResult hands the picked or captured,
 * downscaled image back through mUploadMessage. If the activity is recreated during a capture,
 * onSaveInstanceState keeps the form fields and WebView state, onCreate restores the WebView, and
 * the page's call to onPageLoaded refills the form and restarts the upload. An event id taken from
 * navigation URLs survives recreation and is pushed into service and boothinfo pages once they
 * finish loading.
 */
package com.ralvono.customerservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("JavascriptInterface")
public class MainActivity extends Activity {
	WebView webView;
	boolean isLoaded = false;
	
	private final static int FILECHOOSER_RESULTCODE = 1;
	/**
	 * Callback held from the moment a file input opens the chooser until onActivityResult answers
	 * it once and clears it.
	 */
	private ValueCallback<Uri> mUploadMessage;
	/**
	 * Fixed location where camera apps are told to write the full-size photo; set in onCreate,
	 * before any chooser can open.
	 */
	Uri outputFileUri;
	/**
	 * Alternates between 1 and 2, so resized images go to two files in turn: the first call writes
	 * _1, the second _2, the third _1 again.
	 */
	int tmpFileInt = 1;
	Uri uploadingTmpFileUri;
	/**
	 * True from opening the chooser until its result arrives; saved so a recreated activity
	 * restores the WebView instead of reloading the start page.
	 */
	boolean capturingImage = false;
	private String currentEventId = "";
	
	// boothinfo
	private boolean loadBoothData = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView, so it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if(savedInstanceState!=null) {
			// Kept so onPageLoaded, which the page calls later, can read the saved form fields.
			currentSavedInstanceState = savedInstanceState;
		}
		setContentView(R.layout.activity_main);
		
		webView = findViewById(R.id.webView);
		
		final JavaScriptInterface jsInterface = new JavaScriptInterface(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(jsInterface, "JSInterface");
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean hasUrlToLoad = false;
				if(url.contains("ralvono.co.th")) {
					view.loadUrl(url);
					hasUrlToLoad = true;
				}
				else if (url.contains("service.html#event_id=") || url.contains("boothinfo.html#event_id=")) {
					// For example, ".../service.html#event_id=42" stores "42" and then loads
					// ".../service.html" without the fragment; the id reaches the page through
					// onPageFinished instead.
					currentEventId = url.substring(url.lastIndexOf('=') + 1);
					view.loadUrl(url.substring(0, url.indexOf('#')));
					hasUrlToLoad = true;
				}
				return hasUrlToLoad;
			}
			
			public void onPageFinished(WebView view, String url)
			{
				// eventId is set before the init function is called, so the init function runs
				// with eventId already assigned.
				if (url.contains("service.html") || url.contains("boothinfo.html")) {
					webView.loadUrl("javascript: eventId='" + escapeJs(currentEventId) + "';");
				}
				if (url.contains("service.html")) {
					webView.loadUrl("javascript: initServicePage();");	
				}
				else if(url.contains("boothinfo.html")) {
					webView.loadUrl("javascript: initBoothInfoPage();");
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			// File chooser callbacks invoked by the WebView for file inputs
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				mUploadMessage = uploadMsg;
				chooseImageFile();
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				mUploadMessage = uploadMsg;
				chooseImageFile();
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				chooseImageFile();
			}
			
			// Shows alerts in a dialog that cannot be cancelled; result.confirm on OK lets the
			// page script continue, and returning true tells the WebView that the alert is handled
			// here.
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				new AlertDialog.Builder(MainActivity.this)
				.setTitle("Ralvono")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
					new AlertDialog.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							result.confirm();
						}
					})
				.setCancelable(false)
				.create()
				.show();          
				
				return true;
			};
	    });
		webView.getSettings().setBuiltInZoomControls(true);
		if(savedInstanceState!=null) {
			capturingImage = savedInstanceState.getBoolean("capturingImage");
			currentEventId = savedInstanceState.getString("currentEventId");
			// If a capture was in progress, the saved WebView history is restored and the
			// interface registered again instead of reloading index.html.
			if (capturingImage) {
				webView.restoreState(savedInstanceState);
				webView.addJavascriptInterface(jsInterface, "JSInterface");
			}
			else {
				webView.loadUrl("file:///android_asset/index.html");
			}
		}
		else {
			webView.loadUrl("file:///android_asset/index.html");
		}
		
		// Builds outputFileUri as img_ralvono.jpg at the external storage root; mkdirs makes sure
		// the directory exists.
		File root = new File(
				Environment.getExternalStorageDirectory()
						+ File.separator);
		root.mkdirs();
		String fname = "img_ralvono.jpg";
		File imageFile = new File(root, fname);
		outputFileUri = Uri.fromFile(imageFile);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Boolean result = true;
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (webView.canGoBack())
					webView.goBack();
				else
					finish();
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
	private void chooseImageFile() {
		List<Intent> cameraIntents = new ArrayList();
		Intent captureIntent = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = getPackageManager();
		List<ResolveInfo> listCam = packageManager
				.queryIntentActivities(captureIntent, 0);
		for (ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(
					res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			cameraIntents.add(intent);
		}

		// Filesystem.
		final Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Chooser of filesystem options.
		final Intent chooserIntent = Intent.createChooser(
				galleryIntent, "Select Source");

		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
				cameraIntents.toArray(new Parcelable[] {}));
		// Set before launching, so onSaveInstanceState records the capture if the activity is
		// destroyed while the other app is in front.
		capturingImage = true;
		startActivityForResult(chooserIntent,
				FILECHOOSER_RESULTCODE);
	}
	
	/**
	 * Reads the full photo from outputFileUri, scales it to at most 800 px wide and writes it as a
	 * quality-90 JPEG to the next alternating file. Any exception in the resize or write shows an
	 * Error toast, and the Uri returned is whatever was assigned by then.
	 */
	private Uri getCameraImage() {
		String fname;
		if (tmpFileInt == 1) {
			fname = "img_ralvono_1.jpg";
			tmpFileInt = 2;
		}
		else {
			fname = "img_ralvono_2.jpg";
			tmpFileInt = 1;
		}
		Bitmap bitmap = null;
		try {
			bitmap = MediaStore.Images.Media.getBitmap(
					getContentResolver(), outputFileUri);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		Uri resizedImageUri = null;
		try {
			bitmap = getResizedBitmap(bitmap, 800);
			File root = new File(
					Environment.getExternalStorageDirectory()
							+ File.separator);
			File imageFile = new File(root, fname);
			resizedImageUri = Uri.fromFile(imageFile);
			FileOutputStream out = new FileOutputStream(
					imageFile);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			bitmap.recycle();
		} catch (Exception e) {
			Toast toast = Toast.makeText(this, "Error", Toast.LENGTH_LONG);
			toast.show();
		}
		
		return resizedImageUri;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			capturingImage = false;
			if (null == mUploadMessage)
				return;

			Uri result = null;
			if (resultCode == RESULT_OK) {
				// A null intent is taken to be a camera capture, whose photo sits at
				// outputFileUri; a gallery pick carries its Uri in getData.
				if (intent == null) {
					result = getCameraImage();					
				} else {
					result = intent.getData();
				}
			}
			
			// The callback gets null on cancel. The result is also kept for uploadTmpFile, which
			// posts it later.
			uploadingTmpFileUri = result;
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}
	
	/**
	 * Applies the same scale to both axes, so the aspect ratio holds: 3200x2400 with newWidth 800
	 * gives a scale of 0.25 and a size of 800x600. Narrower images are returned unchanged and
	 * never enlarged.
	 */
	public Bitmap getResizedBitmap(Bitmap bm, int newWidth) {
	    int width = bm.getWidth();
	    int height = bm.getHeight();
		if (width < newWidth)
			return bm;
	    float scaleWidth = ((float) newWidth) / width;
	    float scaleHeight = scaleWidth;
	    // CREATE A MATRIX FOR THE MANIPULATION
	    Matrix matrix = new Matrix();
	    // RESIZE THE BIT MAP
	    matrix.postScale(scaleWidth, scaleHeight);

	    // "RECREATE" THE NEW BITMAP
	    Bitmap resizedBitmap = Bitmap.createBitmap(
	    		bm, 0, 0, width, height, matrix, false);
	    return resizedBitmap;
	}
	
	/**
	 * Reads the DATA column of the first row the content resolver returns and closes the cursor;
	 * when no cursor comes back, the Uri's own path is used.
	 */
	private String getRealPathFromURI(Uri contentURI) {
	    Cursor cursor = getContentResolver().query(contentURI, null, null, null, null);
	    String path;
	    if (cursor == null) { 
	        path = contentURI.getPath();
	    } else { 
	        cursor.moveToFirst(); 
	        int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
	        path = cursor.getString(idx); 
	        cursor.close();
	    }
	    return path;
	}
	
	// Escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs(String value) {
		if (value == null)
			return "null";
		return value.replace("\\", "\\\\").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("currentEventId", currentEventId);
        savedInstanceState.putBoolean("capturingImage", capturingImage);
        savedInstanceState.putString("input_company", input_company);
        savedInstanceState.putString("input_name", input_name);
        savedInstanceState.putString("input_booth", input_booth);
        savedInstanceState.putString("input_mobile", input_mobile);
        savedInstanceState.putString("input_service", input_service);
        savedInstanceState.putString("input_service_item", input_service_item);
        savedInstanceState.putString("input_service_subitem", input_service_subitem);
        savedInstanceState.putString("input_detail", input_detail);
        savedInstanceState.putString("input_detail_text", input_detail_text);
        super.onSaveInstanceState(savedInstanceState);
        webView.saveState(savedInstanceState);
	}
	/**
	 * Form values mirrored from the page through setData; they are what survives activity
	 * recreation.
	 */
	String input_company;
	String input_name;
	String input_booth;
	String input_mobile;
	String input_service;
	String input_service_item;
	String input_service_subitem;
	String input_detail;
	String input_detail_text;				    
	/**
	 * Bundle from the last recreation; uploadTmpFile sets it to null, so later page loads do not
	 * resume the upload again.
	 */
	Bundle currentSavedInstanceState = null;
	
	/**
	 * Methods exposed to page scripts as JSInterface; onPageLoaded moves its WebView calls to the
	 * UI thread through runOnUiThread.
	 */
	class JavaScriptInterface {

		private Activity activity;

		public JavaScriptInterface(Activity activity) {
			this.activity = activity;
		}

		/**
		 * Posts the file behind uploadingTmpFileUri as the inputPicture field to url through
		 * AQuery. The response is treated as script: its script tags are stripped and the rest is
		 * run in the page, and a null response shows an Error toast.
		 */
		public void uploadTmpFile(String url) {
			// Clearing the saved bundle ends the resume cycle that onPageLoaded starts.
			currentSavedInstanceState = null;
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("inputPicture", new File(getRealPathFromURI(uploadingTmpFileUri)));
	
			AQuery aq = new AQuery(getApplicationContext());
			
			aq.ajax(url, params, String.class, new AjaxCallback<String>() {
			    @Override
			    public void callback(String url, String html,
			            AjaxStatus status) {
			    	if (html == null) {
			    		Toast.makeText(activity, "Error", Toast.LENGTH_LONG).show();
			    		return;
			    	}
			    	html = html.replace("<script>", "");
			    	html = html.replace("</script>", "");
			    	webView.loadUrl("javascript:" + html);
			    }
			});
		
		}
		
		// Restores the form and resumes the upload after the activity was recreated during image capture
		public void onPageLoaded() {
			Bundle savedInstanceState = currentSavedInstanceState;
			// Only acts after a recreation during a capture. It rebuilds the resized image from
			// the photo at outputFileUri, reloads the saved fields, fills the form on the UI
			// thread and only then calls the page's uploadTmpFile.
			if(savedInstanceState!=null) {
				capturingImage = savedInstanceState.getBoolean("capturingImage");
				if (capturingImage) {
					uploadingTmpFileUri = getCameraImage();
					input_company = savedInstanceState.getString("input_company");
					input_name = savedInstanceState.getString("input_name");
					input_booth = savedInstanceState.getString("input_booth");
					input_mobile = savedInstanceState.getString("input_mobile");
					input_service = savedInstanceState.getString("input_service");
					input_service_item = savedInstanceState.getString("input_service_item");
					input_service_subitem = savedInstanceState.getString("input_service_subitem");
					input_detail = savedInstanceState.getString("input_detail");
					input_detail_text = savedInstanceState.getString("input_detail_text");
					runOnUiThread(new Runnable() {
						public void run() {
							webView.loadUrl("javascript:setDataOnUi('" + escapeJs(input_company) + "','" + escapeJs(input_name) + "','" + escapeJs(input_booth) + "','" + escapeJs(input_mobile) + "','" + escapeJs(input_service) +"','" + escapeJs(input_service_item) + "','" + escapeJs(input_service_subitem) + "','" + escapeJs(input_detail) + "','" + escapeJs(input_detail_text) + "');");
							webView.loadUrl("javascript:uploadTmpFile();");
						}
					});
				}
			}
			
		}
		
		/**
		 * The page sends its current form values here, so they can be saved if the activity is
		 * destroyed during a capture.
		 */
		public void setData(String company, String name, String booth, String mobile, String service, String service_item, String service_subitem, String detail, String detail_text) {
			input_company = company;
			input_name = name;
			input_booth = booth;
			input_mobile = mobile;
			input_service = service;
			input_service_item = service_item;
			input_service_subitem = service_subitem;
			input_detail = detail;
			input_detail_text = detail_text;
		}
		
		// boothinfo
		public void setLoadBoothData(boolean load) {
			loadBoothData = load;
		}
	}
}
