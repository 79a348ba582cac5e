/*
 * Wraps Android and Apache HttpClient networking: fetching JSON by POST, queuing downloads through
 * DownloadManager, checking connectivity, registering a device with retries and growing delays,
 * reporting ad events, and uploading sets of JPEG images as multipart forms. Every request URL is
 * passed through ServerUrl.of before use, and each request builds its own client or connection, so
 * calls share no connection state. The only state shared across calls is the Random used for retry
 * jitter, plus constants. The HttpClient posts and uploads pass their responses to
 * convertResponseToString, which yields text only when the server sends a content length. Methods
 * that return response data run the request on the calling thread, while postAdvView,
 * postSaveAdvCoupon and postFile start their own thread and report nothing back.
 */
package com.obnorix.http;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.obnorix.custom.ALog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
	/**
	 * Total number of tries postUpdateDevice makes, so it sleeps at most four times between them.
	 */
	private static final int MAX_ATTEMPTS = 5;
    /**
     * Base delay before the first retry; postUpdateDevice adds 0 to 999 ms of random jitter, so
     * the first wait falls between 2000 and 2999 ms.
     */
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    /**
     * Shared across threads; used only to pick the jitter for the first backoff in
     * postUpdateDevice.
     */
    private static final Random random = new Random();
	/**
	 * Multipart field name for image parts in postFilePrintNewYearCard, and the prefix of the
	 * indexed names in postFilePrintConveni.
	 */
	private static final String PRINT_KEY_UPLOADFILE = "uploadedFile";
	/**
	 * Text field that both print uploads set to "1" after their image parts.
	 */
	private static final String PRINT_KEY_CHARTYPE = "charType";
	
	/**
	 * Sends an empty-bodied POST to the URL and parses the whole response body as one JSON object;
	 * it returns null when the request, the read or the parse fails with one of the caught
	 * exceptions. Any other runtime exception propagates to the caller.
	 */
	public static JSONObject getJSONFromUrl(String url) {
		JSONObject jsonObj = null;
        InputStream is = null;
        String strJSON = "";

        // Making HTTP request
        try {
        	// Both limits are 10 s, so a silent server fails with an IOException after about 10 s
        	// instead of blocking forever.
        	HttpParams httpParameters = new BasicHttpParams();

        	// Set the timeout in milliseconds until a connection is established.
        	// The default value is zero, that means the timeout is not used.
        	int timeoutConnection = 10000;
        	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        	// Set the default socket timeout (SO_TIMEOUT)
        	// in milliseconds which is the timeout for waiting for data.
        	int timeoutSocket = 10000;
        	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        	
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost(ServerUrl.of(url));
 
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();
            		
            
            // Uses the platform default charset, and readLine strips line breaks, so a "\n" is
            // re-added after each line; JSON treats it as whitespace.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");                                           
            }
            // The stream is closed here on success and again in finally; the second close only
            // matters when an exception skipped this one.
            is.close();
            strJSON = sb.toString();
            
            // The text must be a single JSON object; a top-level array or an empty body throws
            // JSONException, which is logged and yields null.
            jsonObj = new JSONObject(strJSON);
 
        } catch (ClientProtocolException e) {
        	ALog.e("TAG", "ERROR = " + e.getMessage());
        } catch (IOException e) {
        	ALog.e("TAG", "ERROR = " + e.getMessage());
        } catch (JSONException e) {
        	ALog.e("TAG", "ERROR = " + e.getMessage());
        } finally {
        	if (is != null) {
        		try {
        			is.close();
        		} catch (IOException e) {
        			ALog.e("TAG", "ERROR = " + e.getMessage());
        		}
        	}
        }
 
        // return JSON object, or null on failure
        return jsonObj;
	}
	
	/**
	 * Same request and read steps as getJSONFromUrl, but the body must be a top-level JSON array;
	 * on failure it returns null rather than an empty array.
	 */
	public static JSONArray getJSONArrayFromUrl(String url) {
		JSONArray jsArray = null;
        InputStream is = null;
        String strJSON = "";

        // Making HTTP request
        try {
        	HttpParams httpParameters = new BasicHttpParams();

        	// Set the timeout in milliseconds until a connection is established.
        	// The default value is zero, that means the timeout is not used.
        	int timeoutConnection = 10000;
        	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        	// Set the default socket timeout (SO_TIMEOUT)
        	// in milliseconds which is the timeout for waiting for data.
        	int timeoutSocket = 10000;
        	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        	
            DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
            HttpPost httpPost = new HttpPost(ServerUrl.of(url));
 
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            is = httpEntity.getContent();
            		
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");                                           
            }
            is.close();
            strJSON = sb.toString();
            // Logs the full raw body before parsing, so a JSONException can be matched against
            // what the server actually sent.
            ALog.d("HttpUtils.getJSONArrayFromUrl", "strJSON=" + strJSON);
            jsArray = new JSONArray(strJSON);
            
        } catch (ClientProtocolException e) {
        	ALog.e("TAG", "ERROR = " + e.getMessage());
        } catch (IOException e) {
        	ALog.e("TAG", "ERROR = " + e.getMessage());
        } catch (JSONException e) {
        	ALog.e("TAG", "ERROR = " + e.getMessage());
        } finally {
        	if (is != null) {
        		try {
        			is.close();
        		} catch (IOException e) {
        			ALog.e("TAG", "ERROR = " + e.getMessage());
        		}
        	}
        }
 
        // return JSON array, or null on failure
        return jsArray;
	}
	
	@SuppressWarnings("deprecation")
	public static long downloadFile(Context context, Uri uri, Map<String, String> info){
		ALog.d("doDownload", "Start");
		long result = -1;
		try {
			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			ALog.d("doDownload", "DOWNLOADING");
			// The public Downloads directory is created first, so the "obnorix" subfolder below it
			// can be made and DownloadManager has somewhere to write.
			Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
			File filesDownload = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + "obnorix");
			if (!filesDownload.exists()) filesDownload.mkdirs();
			// The URI is turned into a string, passed through ServerUrl.of and parsed back, so the
			// same URL mapping applies as for the other requests.
			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(ServerUrl.of(uri.toString())));
			// Wi-Fi and mobile are both allowed, but roaming is not, so on a roaming network the
			// download stays queued. The file lands at Downloads/obnorix/<info "fileName">, and
			// the notification title comes from info "product_name".
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI|DownloadManager.Request.NETWORK_MOBILE)
			       .setAllowedOverRoaming(false).setTitle(info.get("product_name"))
			       .setDescription("Author: owner")
			       .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "obnorix/" + info.get("fileName"));

			result = downloadManager.enqueue(request);
			return result;
		} catch (Exception e) {
			ALog.e("TAG", "ERROR = " + e.getMessage());
			return result;
		} 
	} 
    /**
     * Returns true if the mobile network is CONNECTED, otherwise if Wi-Fi is CONNECTED; a missing
     * ConnectivityManager, a missing network type or any exception gives false.
     */
    public static boolean internetAvailable(Context context) {
    	boolean result = false;
        try {
        	ConnectivityManager cm =(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(cm != null){
            	NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            	NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            	// Mobile is checked first, but either match sets the same result, so the order
            	// only decides which check short-circuits.
            	if(mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED){
            		result = true;
            	}else if(wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED){
            		result = true;
            	}
            }
            return result;

        } catch (Exception e) {
        	ALog.e("TAG", "ERROR = " + e.getMessage());
            return result;
        }
    }

    /**
     * Returns true only on API 9 (GINGERBREAD) or later, and only when some activity resolves for
     * the explicit launcher intent naming the platform downloads UI; any exception gives false.
     */
    public static boolean isDownloadManagerAvailable(Context context) {
    	boolean result = false;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                return result;
            }
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName("com.android.providers.downloads.ui", "com.android.providers.downloads.ui.DownloadList");
            // MATCH_DEFAULT_ONLY limits the match to activities that accept a default-category
            // launch, so an empty list means that screen cannot be opened this way.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            return list.size() > 0;
        } catch (Exception e) {
            return result;
        }
    }
    
    /**
     * Blocks the caller through every retry and sleep, and gives no sign of success or failure. An
     * invalid URL makes post throw IllegalArgumentException, which is not caught here and so ends
     * the method at once.
     */
    public static void postUpdateDevice(Context context, String url, String deviceId, int clientType, String version, String language, String registrationId){
        // Register the device on the server, retrying a couple of times
        // with exponential backoff.
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("type", "register");
    	params.put("device_id", deviceId);
    	params.put("client_type", clientType + "");
    	params.put("language", language);
    	params.put("version", version);
    	params.put("token", registrationId);
		// Jitter is chosen once per call, then doubled. For example, a start of 2500 ms gives
		// waits of 2500, 5000, 10000 and 20000 ms after failures 1 to 4.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
        	try {
        		post(url, params);
        		// A post that returns without throwing means the server answered 200, so no
        		// further attempts are made.
        		break;
        	} catch (IOException e) {
				// Retries on any error until the last attempt.
        		if (i == MAX_ATTEMPTS) {
        			break;
                }
        		try {
        			Thread.sleep(backoff);
        		} catch (InterruptedException e1) {
        			// Interrupted - stop retrying.
        			Thread.currentThread().interrupt();
        			break;
        		}
        		// increase backoff exponentially
        		backoff *= 2;
			}
        }
    }
    
	/**
	 * Makes one form-encoded POST with the same six registration fields as postUpdateDevice, on
	 * the calling thread and without retries; protocol and I/O errors are swallowed, so the caller
	 * cannot tell if it worked.
	 */
	public static void postData(String url, String deviceId, int clientType, String version, String language, String registrationId) {
	    // Create a new HttpClient and Post Header
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(ServerUrl.of(url));

	    try {
	        // Add your data
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
	        nameValuePairs.add(new BasicNameValuePair("type", "register"));
	        nameValuePairs.add(new BasicNameValuePair("device_id", deviceId));
	        nameValuePairs.add(new BasicNameValuePair("client_type", "" + clientType));
	        nameValuePairs.add(new BasicNameValuePair("language", language));
	        nameValuePairs.add(new BasicNameValuePair("version", version ));
	        nameValuePairs.add(new BasicNameValuePair("token", registrationId));
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        
    		ALog.e("", "nameValuePairs: " + nameValuePairs);
	        // Execute HTTP Post Request
	        HttpResponse response = httpclient.execute(httppost);
    		// Reading the response here consumes its entity; the text is only logged.
    		ALog.e("", "************************************** HttpResponse: " + convertResponseToString(response));
	    } catch (ClientProtocolException e) {
	    } catch (IOException e) {
	    }
	}
	
	/**
	 * Runs a fire-and-forget POST of adv_id and client_type on a new thread, so the caller returns
	 * at once and never sees the result.
	 */
	public static void postAdvView(final int clientType, final int advId) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Create a new HttpClient and Post Header
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(ServerUrl.of("http://stamp.sample.example/app/api/view_adv"));
					
					try {
						// Add your data
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
						nameValuePairs.add(new BasicNameValuePair("adv_id", advId + ""));
						nameValuePairs.add(new BasicNameValuePair("client_type", "" + clientType));
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
						ALog.e("", "nameValuePairs: " + nameValuePairs);
						// Execute HTTP Post Request
						HttpResponse response = httpclient.execute(httppost);
						ALog.e("", "************************************** HttpResponse: " + convertResponseToString(response));
					} catch (ClientProtocolException e) {
					} catch (IOException e) {
					}
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}

		});
		thread.start();
	}
	
	/**
	 * Same thread and request pattern as postAdvView, sending the same two fields to the save
	 * endpoint instead of the view endpoint.
	 */
	public static void postSaveAdvCoupon(final int clientType, final int advId) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Create a new HttpClient and Post Header
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(ServerUrl.of("http://stamp.sample.example/app/api/save_adv"));
					
					try {
						// Add your data
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
						nameValuePairs.add(new BasicNameValuePair("adv_id", advId + ""));
						nameValuePairs.add(new BasicNameValuePair("client_type", "" + clientType));
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
						ALog.e("", "nameValuePairs: " + nameValuePairs);
						// Execute HTTP Post Request
						HttpResponse response = httpclient.execute(httppost);
						ALog.e("", "************************************** HttpResponse: " + convertResponseToString(response));
					} catch (ClientProtocolException e) {
					} catch (IOException e) {
					}
				} catch (Exception e) {
					ALog.e("TAG", "ERROR = " + e.getMessage());
				}
			}

		});
		thread.start();
	}
	
	/**
     * Issue a request to the server with the parameters as form body.
     * 
     * @param endpoint
     *            request address.
     * @param params
     *            request parameters.
     * 
     * @throws IOException
     *             propagated from the request.
     */
    private static void post(String endpoint, Map<String, String> params) throws IOException {
    	URL url;
        try {
            // A malformed URL is rethrown unchecked, so postUpdateDevice's IOException retry loop
            // does not catch it.
            url = new URL(ServerUrl.of(endpoint));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid url: " + endpoint);
        }
        // Joins entries as key=value pairs separated by '&', with values appended as given. For
        // example, {type=register, version=2} gives "type=register&version=2" or the reverse,
        // since HashMap order is not fixed.
        StringBuilder bodyBuilder = new StringBuilder();
        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        // constructs the request body using the parameters
        while (iterator.hasNext()) {
            Map.Entry<String, String> param = iterator.next();
            bodyBuilder.append(param.getKey()).append('=')
                    .append(param.getValue());
            if (iterator.hasNext()) {
                bodyBuilder.append('&');
            }
        }
        String body = bodyBuilder.toString();
        // The bytes use the platform default charset; their count must match the fixed-length
        // streaming size set below, or the write fails.
        byte[] bytes = body.getBytes();
        HttpURLConnection conn = null;
        try {
        	ALog.e("URL", ">url: " + url);
        	ALog.e("URL", ">params: " + params);
        	
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The exact byte count is declared before the body is written, so the body is sent
            // without buffering or chunking.
            conn.setFixedLengthStreamingMode(bytes.length);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            // send the request body
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // handle the response
            int status = conn.getResponseCode();
            String message = conn.getResponseMessage();
            ALog.e("getResponseMessage", "************* getResponseMessage: " + message);
            // If response is not success
            if (status != 200) {
          	  throw new IOException("Post failed with error code " + status);
            }
        } finally {
            if (conn != null) {
                // Disconnect runs on success and on every thrown path.
                conn.disconnect();
            }
        }
    }
    
    /**
     * Reads the whole entity only when the server gave a content length (0 or more), decodes the
     * bytes with the platform charset, then URL-decodes that text as UTF-8. With an unknown length
     * (-1, for example a chunked reply) it returns "" without touching the stream.
     */
    public static String convertResponseToString(HttpResponse response) throws IllegalStateException, IOException {
	    String res = "";
	    StringBuffer buffer = new StringBuffer();
	    InputStream inputStream = response.getEntity().getContent();
	    // The long length is cast to int here, and only its sign is used below; reading runs until
	    // end of stream, not to this count.
	    final int contentLength = (int) response.getEntity().getContentLength(); // getting content length…..
	        
	    if (contentLength < 0) {
	    } else{
	        byte[] data = new byte[512];
	        int len = 0;
	        ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
	        try {
	            // Reads 512 bytes at a time until read returns -1. An I/O error stops the loop,
	            // and whatever arrived so far is still decoded below.
	            while (-1 != (len = inputStream.read(data)) ) {
	                bytesOut.write(data, 0, len); // collecting the bytes so multibyte characters stay whole…..
	            }
	        } catch (IOException e) {
	        	ALog.e("TAG", "ERROR = " + e.getMessage());
	        }
	        buffer.append(new String(bytesOut.toByteArray())); // converting to string and appending  to stringbuffer…..
	        try {
	            inputStream.close(); // closing the stream…..
	        } catch (IOException e) {
	        	ALog.e("TAG", "ERROR = " + e.getMessage());
	        }
	        // URL-decoding turns '+' into a space and "%xx" into bytes, so a body like "a+b%21"
	        // comes back as "a b!". A '%' without two hex digits after it throws
	        // IllegalArgumentException to the caller.
	        res = URLDecoder.decode(buffer.toString(), "utf-8"); // URL-decoding the buffered content
	    }
	    return res;
	}
	
	/**
	 * Sends every image as a separate JPEG part under the same name uploadedFile, all with the
	 * file name print_photo_nyc.jpg, then a charType part of "1". Returns the decoded reply, or
	 * null if anything throws; an empty list sends only charType.
	 */
	public static String postFilePrintNewYearCard( ArrayList<byte[]> arrayBytes) {
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(ServerUrl.of("http://203.0.113.10/Printer_Nengajyo.php"));
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		String response = null;
		try {
			for(byte[] bytes : arrayBytes){
				ALog.i("postFile", "bytes:"+bytes.length);

				ByteArrayBody byteBody = new ByteArrayBody(bytes, ContentType.create("image/jpeg"), "print_photo_nyc.jpg");

				builder.addPart(PRINT_KEY_UPLOADFILE, byteBody);
			}
			builder.addPart(PRINT_KEY_CHARTYPE,  new StringBody("1", ContentType.create("text/plain")));

			HttpEntity entity = builder.build();
			post.setEntity(entity);
			HttpResponse httpResponse = client.execute(post);
			
			response = convertResponseToString(httpResponse);
			ALog.e("", "**************************************\nHttpResponse: " + response);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * Builds the same kind of multipart upload as postFilePrintNewYearCard, but names each image
	 * part with its index, and sends it through a wrapper entity to another endpoint; it returns
	 * the decoded reply, or null if anything throws.
	 */
	public static String postFilePrintConveni( ArrayList<byte[]> arrayBytes, String email) {
		// Wraps the multipart entity and delegates to it
		@SuppressWarnings("deprecation")
		class ProgressiveEntity implements HttpEntity {
			private final HttpEntity entity;

			ProgressiveEntity(HttpEntity entity) {
				this.entity = entity;
			}

			@Override
			public void consumeContent() throws IOException {
				entity.consumeContent();
			}

			@Override
			public InputStream getContent() throws IOException, IllegalStateException {
				return entity.getContent();
			}

			@Override
			public Header getContentEncoding() {
				return entity.getContentEncoding();
			}

			@Override
			public long getContentLength() {
				return entity.getContentLength();
			}

			@Override
			public Header getContentType() {
				return entity.getContentType();
			}

			@Override
			public boolean isChunked() {
				return entity.isChunked();
			}

			@Override
			public boolean isRepeatable() {
				return entity.isRepeatable();
			}

			@Override
			public boolean isStreaming() {
				return entity.isStreaming();
			}

			@Override
			public void writeTo(OutputStream outstream) throws IOException {
				entity.writeTo(outstream);
			}
		}

		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(ServerUrl.of("http://203.0.113.20/Printer.php"));
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		String response = null;
		try {
			for(byte[] bytes : arrayBytes){
				ALog.i("postFile", "bytes:"+bytes.length);

				ByteArrayBody byteBody = new ByteArrayBody(bytes, ContentType.create("image/jpeg"), "print_photo.jpg");

				// indexOf compares array references, so the key comes from the first position
				// holding this same array object. For three distinct arrays that gives
				// uploadedFile[0], uploadedFile[1] and uploadedFile[2]; the same array added twice
				// gets the same index both times.
				builder.addPart(PRINT_KEY_UPLOADFILE +"["+arrayBytes.indexOf(bytes)+"]", byteBody);
			}
			
			builder.addPart(PRINT_KEY_CHARTYPE,  new StringBody("1", ContentType.create("text/plain")));
			
			HttpEntity entity = builder.build();
			HttpEntity myEntity = new ProgressiveEntity(entity);
			post.setEntity(myEntity);
			HttpResponse httpResponse = client.execute(post);
			
			response = convertResponseToString(httpResponse);
			ALog.e("", "**************************************\nHttpResponse: " + response);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	 
	/**
	 * Sends six parts for each full-size image, numbered from 1: the big and small JPEGs, their
	 * two file names, divide_num and order_num. Two images therefore give 12 parts. The small,
	 * divider and order lists are read at the same position and must be at least as long as
	 * arrayBytes, or the IndexOutOfBoundsException is caught and null is returned.
	 */
	public static String postFilePrintNew( ArrayList<byte[]> arrayBytes, ArrayList<byte[]>arrayBytesSmall, ArrayList<Integer> listDivider, ArrayList<Integer> listNumberOrder) {
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(ServerUrl.of("http://print.sample.example/upload_image/"));
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		String response = null;
		try {
			int i = 1;
			for(byte[] bytes : arrayBytes){
				ALog.i("postFilePrintNew", "bytesBig:"+bytes.length);

				ByteArrayBody byteBody = new ByteArrayBody(bytes, ContentType.create("image/jpeg"), "imageName"+ i + ".jpg");
				String keyPrintBig = "upfile_big" + i;
				builder.addPart(keyPrintBig, byteBody);
				
				// The thumbnail is taken at i-1 because i counts from 1 while the list index
				// starts at 0.
				ByteArrayBody byteBodySmall = new ByteArrayBody(arrayBytesSmall.get(i-1), ContentType.create("image/jpeg"), "thumbnail"+ i + ".jpg");
				String keyPrintSmall = "upfile_small" + i;
				builder.addPart(keyPrintSmall, byteBodySmall);
				
				String keyPrintBigName = "bigfile_name"+i;
				StringBody stringBodyBig = new StringBody("imageName"+ i + ".jpg", ContentType.create("text/plain"));
				builder.addPart(keyPrintBigName, stringBodyBig);
				
				String keyPrintSmallName = "smallfile_name"+i;
				StringBody stringBodySmall = new StringBody("thumbnail"+ i + ".jpg", ContentType.create("text/plain"));
				builder.addPart(keyPrintSmallName, stringBodySmall);
				
				int divideNum = 1;
				// A null divider list sends 1 for every image instead of throwing.
				if(listDivider != null) divideNum = listDivider.get(i-1);
				builder.addPart("divide_num"+i,  new StringBody(divideNum + "", ContentType.create("text/plain")));
				
				int orderNum = 1;
				// A null order list likewise sends 1 for every order_num.
				if(listNumberOrder != null) orderNum = listNumberOrder.get(i-1);
				builder.addPart("order_num"+i,  new StringBody(orderNum + "", ContentType.create("text/plain")));
				
				ALog.e("HttpUtils - postFilePrintNew", "divideNum : " + divideNum + " orderNum: " + orderNum);
				
				i++;
			}
			HttpEntity entity = builder.build();
			post.setEntity(entity);
			HttpResponse httpResponse = client.execute(post);
			
			response = convertResponseToString(httpResponse);
			ALog.e("", "**************************************\nHttpResponse: " + response);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	 
	/**
	 * For each position in arrayBytes, sends seven parts numbered from 1: the back, front and
	 * thumbnail JPEGs, three file-name fields and order_num. arrayBytesFront and arrayBytesSmall
	 * must be at least as long as arrayBytes; any failure returns null.
	 */
	public static String postFilePrintMusubi( ArrayList<byte[]> arrayBytes,
			ArrayList<byte[]> arrayBytesFront,
			ArrayList<byte[]> arrayBytesSmall,
			ArrayList<Integer> listNumberOrder) {
		HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(ServerUrl.of("http://www.omusubi.print.sample.example/omusubi_image/"));
		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		String response = null;
		try {
			int size = arrayBytes.size();
			for(int i = 0; i<size; i++){
				// This 1-based number is used only to build part names; the order_num value itself
				// comes from listNumberOrder.
				int orderNum = i+1;
				byte[] bytes = arrayBytes.get(i);
				byte[] byteThumb = arrayBytesSmall.get(i);
				byte[] byteFront = arrayBytesFront.get(i);
				ALog.i("postFilePrintMusubi", "bytesBig:"+bytes.length 
						+ " byteThumb:"+byteThumb.length
						+ " byteFront:"+byteFront.length);

				ByteArrayBody byteBody = new ByteArrayBody(bytes, ContentType.create("image/jpeg"), "upfile_big_back"+ orderNum + ".jpg");
				String keyBackBig = "upfile_big_back" + orderNum;
				builder.addPart(keyBackBig, byteBody);
				
				ByteArrayBody byteBodyFront = new ByteArrayBody(byteFront, ContentType.create("image/jpeg"), "upfile_big_front"+ orderNum + ".jpg");
				String keyFrontBig = "upfile_big_front" + orderNum;
				builder.addPart(keyFrontBig, byteBodyFront);
				
				ByteArrayBody byteBodySmall = new ByteArrayBody(byteThumb, ContentType.create("image/jpeg"), "thumbnail"+ orderNum + ".jpg");
				String keyThumbnailSmall = "upfile_small" + orderNum;
				builder.addPart(keyThumbnailSmall, byteBodySmall);
				
				String keyPrintFrontBigName = "bigfile_name_front"+orderNum;
				// The field's value is its own key plus ".jpg", for example
				// "bigfile_name_front1.jpg", while the file part above carries the file name
				// "upfile_big_front1.jpg".
				StringBody stringBodyBig = new StringBody(keyPrintFrontBigName + ".jpg", ContentType.create("text/plain"));
				builder.addPart(keyPrintFrontBigName, stringBodyBig);
				
				String keyPrintBackBigName = "bigfile_name_back"+orderNum;
				StringBody stringBodyBigBack = new StringBody(keyPrintBackBigName + ".jpg", ContentType.create("text/plain"));
				builder.addPart(keyPrintBackBigName, stringBodyBigBack);
				
				String keyPrintSmallName = "smallfile_name"+orderNum;
				StringBody stringBodySmall = new StringBody("thumbnail"+ orderNum + ".jpg", ContentType.create("text/plain"));
				builder.addPart(keyPrintSmallName, stringBodySmall);
				
				int keyOrderNum = 1;
				// With a null list every order_num is 1; otherwise entry i is read at the same
				// 0-based position as the images.
				if(listNumberOrder != null) keyOrderNum = listNumberOrder.get(i);
				builder.addPart("order_num"+orderNum,  new StringBody(keyOrderNum + "", ContentType.create("text/plain")));
			}
			
			HttpEntity entity = builder.build();
			ALog.e("HttpUtils - postFilePrintMusubi", " entity: " + entity.toString() + "\n Builder:" + builder.toString());
			post.setEntity(entity);
			HttpResponse httpResponse = client.execute(post);
			
			response = convertResponseToString(httpResponse);
			ALog.e("", "**************************************\nHttpResponse: " + response);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return response;
	}
	
	/**
	 * On a new thread, uploads one file as a JPEG part named uploadedFile together with an email
	 * text part. The caller returns at once, and the reply is only logged.
	 */
	public static void postFile(final File file, final String email) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpPost post = new HttpPost(ServerUrl.of("http://203.0.113.20/Printer.php"));
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

				ContentType type = ContentType.create("image/jpeg");
				FileBody fileBody = new FileBody(file, type);
				builder.addPart("uploadedFile", fileBody);
				builder.addPart("email", new StringBody(email, ContentType.create("text/plain")));
				// The entity is built outside the try, so an exception while building it is not
				// caught here and ends the thread.
				HttpEntity entity = builder.build();
				
				post.setEntity(entity);
				try {
					// Execute HTTP Post Request
					HttpResponse httpResponse = client.execute(post);
					ALog.e("", "************************************** HttpResponse: " + convertResponseToString(httpResponse));
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		});
		thread.start();
	}
}
