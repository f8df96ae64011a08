/*
 * Runs one JSON-described HTTP request per task on a background thread with Apache HttpClient,
 * then reports the outcome to native code as a JSON message posted through the Handler. The mode
 * is fixed at construction: download mode decodes the body as a bitmap, rounds its corners and
 * saves it as a PNG under the cache "pictures" folder, while request mode reads the body as text.
 * Errors caught in doInBackground are sent at once and set errorSended, so onPostExecute does not
 * send a second message. Fields such as category, userId, fullPath and responseText are written in
 * the background and read afterwards in onPostExecute. A response interceptor swaps in a
 * decompressing entity whenever Content-Encoding lists gzip.
 */
package jp.co.jalmelin.sushi;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.easyndk.classes.AndroidNDKHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HTTPRequester extends AsyncTask<JSONObject, Long, HttpResponse>
{
	static final String TAG = "SUSHI.HTTP";
	/**
	 * Keys used in the JSON messages sent to native code.
	 */
	static final String CATEGORY_TAG = "category";
	static final String STATUS_TAG = "status";
	static final String FILEPATH_TAG = "filePath";
	static final String RESPONSE_TAG = "response";
	static final String PROGRESS_TAG = "progress";
	static final float PROGRESS_OFFSET = 0.01f;

	/**
	 * Static, so it is shared by every instance; each constructor overwrites it, and the last
	 * value set governs DebugLog for all tasks.
	 */
	private static boolean isDebuggable;
	private final Handler handler;
	private Long userId;
	/**
	 * Stays null when the request has no "category"; messages then omit the key and SendMessage
	 * receives a null eventId.
	 */
	private Long category = null;
	private String fullPath = "";
	private Boolean isDownload = false;
	/**
	 * Content-Length of a download, or -1 when there is no entity or the length is unknown; it is
	 * only logged.
	 */
	private Long dataSize = 0L;
	/**
	 * Set wherever doInBackground has already posted an error message, so onPostExecute can skip
	 * its own report.
	 */
	private Boolean errorSended = false;
	private String responseText = null;
	private int receiveHeader = 1;

	float prevProgress = 0.f;

	/**
	 * Request (non-download) mode; the computed debug flag is replaced with true right after, so
	 * logging is on after this constructor.
	 */
	public HTTPRequester(Context cxt, Handler _handler)
	{
		handler = _handler;
		isDownload = false;
    	isDebuggable = isDebuggable(cxt);
    	//TODO: リリースの場合も、ログ出力する(暫定)
    	isDebuggable = true;
	}

	/**
	 * _isDownload must be non-null because it is unboxed in doInBackground; this constructor keeps
	 * the flag read from the manifest.
	 */
	public HTTPRequester(Context cxt, Handler _handler, Boolean _isDownload)
	{
		handler = _handler;
		isDownload = _isDownload;
    	isDebuggable = isDebuggable(cxt);
	}

	/**
	 * Reads FLAG_DEBUGGABLE from this package's ApplicationInfo; returns false if the package
	 * cannot be found.
	 */
	public static boolean isDebuggable(Context cxt)
	{
	    boolean debuggable = false;

	    PackageManager pm = cxt.getPackageManager();
	    try
	    {
	        ApplicationInfo appinfo = pm.getApplicationInfo(cxt.getPackageName(),0);
	        debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
	    }
	    catch(PackageManager.NameNotFoundException e)
	    {
	    	//debuggable variable will remain false
	    }
	    return debuggable;
	}

	@Override
	protected HttpResponse doInBackground(JSONObject... json)
	{
		// Only json[0] is used; with no arguments the task returns null and onPostExecute sends
		// status 0.
		if(json.length == 0) {
			return null;
		}
	    JSONObject toSend = json[0];
		DefaultHttpClient client = null;
		String fileName = null;

		// Defaults give a POST whose body is "{}" when the request has no method or params.
		String method = "POST";
		String url = "";
		JSONObject headers = null;
		JSONObject params = new JSONObject();
		HttpResponse response = null;

		try
		{
			if(isDownload)
			{
				// In download mode SaveFileName is required; without it a JSONException ends the
				// task with a null response.
				fileName = toSend.getString("SaveFileName");
			}

			url = toSend.getString("url");

			// isNull is true both for absent keys and JSON null, so every field read this way is
			// optional.
			if (toSend.isNull("user_id") == false) {
				userId = toSend.getLong("user_id");
			}

			if (toSend.isNull("method") == false)
			{
				method = toSend.getString("method");
			}

			if (toSend.isNull("category") == false)
			{
				category = toSend.getLong("category");
			}

			if (toSend.isNull("headers") == false)
			{
				headers = toSend.getJSONObject("headers");
			}

			if (toSend.isNull("params") == false)
			{
				params = toSend.getJSONObject("params");
			}

			SchemeRegistry registry = new SchemeRegistry();
			if(url.contains("https://"))
			{
				registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			}
			else
			{
				registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			}

			// Sets only the socket read timeout (10000 ms); no connect timeout is set here.
			HttpParams httpParams = new BasicHttpParams();
			//タイムアウトの設定
			HttpConnectionParams.setSoTimeout(httpParams, 10000);
			// The single-connection manager is shut down in the finally block once the task ends.
			SingleClientConnManager conman = new SingleClientConnManager(httpParams, registry);
			client = new DefaultHttpClient(conman, httpParams);

			//GzipHttpResponseInterceptorクラスの監視開始
			client.addResponseInterceptor(new GzipHttpResponseInterceptor());
			// start http request
			HttpUriRequest httpRequest = null;
			// An empty method or "POST" sends params as a UTF-8 JSON body; any other string, such
			// as "GET" or "PUT", becomes a GET and params are dropped.
			if(method.isEmpty() || method.equals("POST"))
			{
				StringEntity se = new StringEntity(params.toString(), "UTF-8");
				se.setContentType("application/json");
				httpRequest = new HttpPost(url);
				((HttpPost)httpRequest).setEntity(se);
			}
			else
			{
				httpRequest = new HttpGet(url);
			}

			if (toSend.isNull("retry") == false)
			{
				int retry = toSend.getInt("retry");
				// Retries up to the given count; false means requests whose body was already sent
				// are not retried.
				client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(retry, false));
			}

			if (headers != null)
			{
				JSONArray names  = headers.names();
				for (int i = 0; i < names.length(); i++)
				{
					String key = names.getString(i);
					// getString coerces non-string values, so numeric header values are sent as
					// their text.
					String value = headers.getString(key);
					httpRequest.addHeader(key, value);
				}
			}

			// receiveHeader defaults to 1
			if (toSend.isNull("receiveHeader") == false)
			{
				receiveHeader = toSend.getInt("receiveHeader");
			}

			if(isDownload)
			{
				response = client.execute(httpRequest);
				// With the gzip wrapper in place this reads -1, since that entity reports an
				// unknown length.
				dataSize = response.getEntity() == null ? -1 : response.getEntity().getContentLength();
				DebugLog(TAG, "DownloadSize : " + dataSize.toString());
				int status = response.getStatusLine().getStatusCode();
				// Only status 200 counts as a successful download; any other code is reported as
				// status 4.
				if(HttpStatus.SC_OK == status)
				{
					InputStream content = null;

					//キャッシュディレクトリに画像を保存
					String saveFilePath = FileHelper.getCacheDirectory() + "/pictures/";
					// mkdir failure is not checked; if the folder is missing the write below
					// throws and fullPath is cleared.
					File saveFile = new File(saveFilePath);
					saveFile.mkdir();

					saveFile = new File(saveFilePath, fileName);
					// fullPath is recorded before decoding and cleared again if the write below
					// fails, so onPostExecute then reports status 0.
					fullPath = saveFile.getAbsolutePath();

					content =  response.getEntity().getContent();
					try
					{
						// Any exception from decoding, rounding or writing is caught below, so a
						// failed save never escapes this block.
						Bitmap bitmap = BitmapFactory.decodeStream(content);
						bitmap = ImageHelper.roundCorner(bitmap, 10.0f);

						FileOutputStream out = new FileOutputStream(saveFile);
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
						DebugLog(TAG, "====write ok");
					}
					catch (Exception e)
					{
						DebugLog(TAG, "====write error");
						fullPath = "";
					}
				}
				else
				{
					/*HTTPのステータスコードが200でないとき(ダウンロード失敗)*/
					DebugLog(TAG, "Response Status Code = " + status);
					JSONObject responseObject = new JSONObject();
					responseObject.put(STATUS_TAG, 4);
					if (category != null)
					{
						responseObject.put(CATEGORY_TAG, category);
					}
					SendMessage(category, responseObject);
					errorSended = true;
				}
			}
			else
			{
				response = client.execute(httpRequest);
				// The body is read here, before the finally block shuts down the connection
				// manager and closes the stream.
				responseText = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			} // if(isDownload)
		} // try
		catch(JSONException e)
		{
			// No message is sent here and errorSended stays false, so onPostExecute reports status
			// 0 if no response was obtained.
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
		catch (SocketException e)
		{
			Log.e(TAG, e.toString());
			e.printStackTrace();
		 	JSONObject errorObject = new JSONObject();
		 	try
		 	{
		 		// This 404 is set locally for a SocketException, not received from a server.
		 		errorObject.put(STATUS_TAG, 404);
		 		errorObject.put(RESPONSE_TAG, "SocketException");
		 		if (category != null)
				{
					errorObject.put(CATEGORY_TAG, category);
				}
		 	}
		 	catch (JSONException e1)
		 	{
		 		e1.printStackTrace();
		 	}
		 	e.printStackTrace();
		 	SendMessage(category, errorObject);
		 	errorSended = true;
		}
		catch (SocketTimeoutException e)
		{
			//サーバーからのタイムアウト場合
			Log.e(TAG, e.toString());
			// SocketException and SocketTimeoutException are IOException subclasses, so their
			// catches must come before this IOException one to be reached.
			e.printStackTrace();
		  	JSONObject errorObject = new JSONObject();
		 	try
		 	{
		 		errorObject.put(STATUS_TAG, 0); // TODO: 0はUnknown　Errorなのですが、detailCodeとかを導入するという案は？
		 		errorObject.put(RESPONSE_TAG, "SocketTimeoutException");
		 		if (category != null)
				{
					errorObject.put(CATEGORY_TAG, category);
				}
		 	}
		 	catch (JSONException e1)
		 	{
		 		e1.printStackTrace();
		 	}
		 	SendMessage(category, errorObject);
		 	errorSended = true;
		}
		catch (IOException e)
		{
			//その他のエラー
			JSONObject errorObject = new JSONObject();
			try
		 	{
				Log.e(TAG, e.toString());
		 		errorObject.put(STATUS_TAG, 0); // TODO: 0はUnknown　Errorなのですが、detailCodeとかを導入するという案は？
		 		errorObject.put(RESPONSE_TAG, e.getMessage());
		 		if (category != null)
				{
					errorObject.put(CATEGORY_TAG, category);
				}
		 	}
		 	catch (JSONException e1)
		 	{
		 		e1.printStackTrace();
		 	}
		 	SendMessage(category, errorObject);
		 	errorSended = true;
		}
		finally
		{
			//終了処理
			if (client != null)
		    {
		        // When HttpClient instance is no longer needed,
		        // shut down the connection manager to ensure
		        // immediate deallocation of all system resources
		        client.getConnectionManager().shutdown();
		    }
		}
		// A non-null response with errorSended false is what lets onPostExecute report the result.
		return response;
	}

	/**
	 * タスク完了時に実行されます
     * @param result doIngBackgluound()の戻り値
     */
    @Override
    protected void onPostExecute(HttpResponse result)
    {
		// Runs on the UI thread after doInBackground. Status codes sent are 202 for a saved file,
		// the HTTP status with the body for a request, 0 for unknown failure, 4 for a non-200
		// download and 404 for a SocketException.
		JSONObject responseObject = new JSONObject();
		try
		{
			// Only a response with no error already sent gets the normal report; everything else
			// falls to the status 0 branch.
			if(null != result && !errorSended)
			{
				if (category != null)
				{
					responseObject.put(CATEGORY_TAG, category);
				}

				if (isDownload)
				{
					responseObject.put(FILEPATH_TAG, fullPath);
					// Concatenation turns a null userId into the text "null".
					responseObject.put("user_id", userId + "");
					if(fullPath.isEmpty())
					{
						responseObject.put(STATUS_TAG, 0);
					}
					else
					{
						responseObject.put(STATUS_TAG, 202);
					}
				}
				else
				{
					// The server's status is passed through unchanged, e.g. a 500 arrives as
					// status 500 with its body.
					responseObject.put(STATUS_TAG, result.getStatusLine().getStatusCode());
					responseObject.put(RESPONSE_TAG, responseText);
				}

				DebugLog(TAG, responseObject.toString());
				SendMessage(category, responseObject);
			}
			else
			{
				// TODO: doInBackgroundで失敗したとき（エラーのはなし、タイムアウトとか覗く）ここに来てる感？
				Log.e(TAG, "onPostExecute result = null");
				if (!errorSended)
				{
					// Here userId is put as a number, unlike the text form in the download branch.
					responseObject.put("user_id", userId);
					responseObject.put(STATUS_TAG, 0); // TODO: 0はUnknown　Errorなのですが、detailCodeとかを導入するという案は？
					if (category != null)
						responseObject.put(CATEGORY_TAG, category);
					// TODO: ここ"error"添付しなくていいのか...
					SendMessage(category, responseObject);
				}
			}
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
			// On a JSON error an empty object is still sent, so native code always gets some
			// message.
			responseObject = new JSONObject();
			SendMessage(category, responseObject);
		}
	}

	public void SendMessage(final Long eventId, final JSONObject message)
	{
		// Posting runs delivery on the Handler's thread, so messages from doInBackground and
		// onPostExecute arrive in the order they were posted.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				DebugLog(TAG, String.valueOf(eventId) + " :: " + message.toString());
				AndroidNDKHelper.SendMessageWithParameters(eventId, message);
			}
		});
	}

    private void DebugLog(String _tag, String _msg)
    {
    	if(isDebuggable)
    	{
    		Log.d(_tag, _msg);
    	}
    }

	/**
	 * http responseのgzip圧縮を解凍するクラス
	 */
	private class GzipHttpResponseInterceptor implements HttpResponseInterceptor 
	{
		/**
		 * Called for every response; a null entity or missing Content-Encoding leaves the response
		 * untouched.
		 */
		@Override
		public void process(HttpResponse response, HttpContext context)
		{
			//サーバからのレスポンスを受け取る
			HttpEntity entity = response.getEntity();
			Header header = entity == null ? null : entity.getContentEncoding();

			//解凍
			if (header != null)
			{
				inflateGzip(response, header);
			}
		}

		private void inflateGzip(HttpResponse response, Header header)
		{
			//デコードが必要なエンコードの種類を調べる
			for (HeaderElement elements : header.getElements())
			{
				// Matches case-insensitively; e.g. "GZIP" is wrapped, while "deflate" is left as
				// is.
				if (elements.getName().equalsIgnoreCase("gzip"))
				{
					//デコードが必要なエンコードに応じて設定
					response.setEntity(new GzipInflatingEntity(response.getEntity()));
					break;
				}
			}
		}

		private class GzipInflatingEntity extends HttpEntityWrapper
		{
			public GzipInflatingEntity(HttpEntity wrapped)
			{
				super(wrapped);
			}

			@Override
			public InputStream getContent() throws IOException
			{
				// Each call wraps a fresh GZIPInputStream around the underlying stream.
				return new GZIPInputStream(wrappedEntity.getContent());
			}

			@Override
			public long getContentLength()
			{
				// The decompressed size is unknown, so -1 is reported in place of the compressed
				// length.
				return -1;
			}
		}

	}
}
