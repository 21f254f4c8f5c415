/*
 * Base class for API calls that fetch one URL with HTTP GET and hand the body to overridable parse
 * hooks. A subclass sets mURL and mRespType, then overrides parseResp or the hook it needs.
 * requestGetAsync or requestGetAsyncService runs requestGet on a worker thread and posts the
 * outcome to the caller's Handler. doGetRequestCore builds a fresh client for each call, records
 * the status code, reads the body only for 2xx responses and picks a parse path from mRespType.
 * Cookie fields are static, so every instance shares them, while status, timeout and thread fields
 * belong to one instance and are overwritten by each request.
 */
package jp.ne.renreto.ktouchapr.net;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.Window;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one request's results in public fields, so an instance should not run two requests at
 * once: a second call overwrites mStatus, mThread and the parsed values.
 */
public abstract class ApiBase
{
	/* デバッグ用テストフラグ 通常はfalseでビルドする */
	protected final static Boolean	STUB_TEST_FLG = false;

	
	/* POSTテスト用フラグ 通常はfalseでビルドする */
	protected final static Boolean	STUB_TEST_POST_FLG = false;
	
	// プログレスダイアログ関係
	private Dialog mProgressDialog = null;

	/**
	 * Both callbacks run on the Handler's thread, because they are only invoked from Runnables
	 * posted to the handler given to the async request methods.
	 */
	public interface OnHTTPResultListener
	{
		/**
		 * rtn is true only when a 2xx body was read and parsed; obj is this instance, so the
		 * listener can read mStatus, mTimeOutStatus and any fields a subclass filled in.
		 */
		public abstract void onFinish(boolean rtn, ApiBase obj);
		
		/**
		 * Called only when the progress dialog is cancelled while a request is still registered in
		 * mThread.
		 */
		public abstract void onCancel();
	}
	
	//HTTPリクエストレスポンス
	public enum RESP_TYPE
	{
		/**
		 * TYPE_JSON, TYPE_XML and TYPE_STRING share one path in doGetRequestCore: the body is
		 * turned into a String and passed to parseResp(String).
		 */
		TYPE_JSON,		/* JSON */
		TYPE_XML,			/* XML */
		TYPE_STRING,	/* 文字列 */
		/**
		 * Binary bodies go to parseResp(ByteArrayOutputStream) without being decoded to text.
		 */
		TYPE_BINARY,	/* バイナリ */
		/**
		 * HTML also goes to parseResp(String), but its return value is ignored, so any 2xx
		 * response counts as success.
		 */
		TYPE_HTML;		/* HTML */
	};

	private static String	mLastModified = "";
	
	// レスポンスコード
	public static final String STS_200							= "200";
	public static final String STS_400							= "400";
	public static final String STS_401							= "401";
	public static final String STS_402							= "402";
	public static final String STS_403							= "403";
	public static final String STS_404							= "404";
	public static final String STS_405							= "405";
	public static final String STS_500							= "500";
	public static final String STS_503							= "503";
	public static final String STS_504							= "504";
	public static final String STS_520							= "520";
	public static final String STS_521							= "521";
	public static final String STS_522							= "522";
	public static final String STS_523							= "523";
	public static final String STS_524							= "524";
	public static final String STS_525							= "525";
	/**
	 * These share values with the STS_ numeric constants above, so either set can be compared with
	 * mStatus, which holds the status code as a decimal string.
	 */
	public static final String STS_SUCCESS							= "200";		// 正常終了
	public static final String STS_INPUT_ERROR						= "400";		// 入力値エラー
	public static final String STS_STORE_LOGIN_KEY_AUTH_ERROR	= "401";		// 店員ユーザー認証エラー
	public static final String STS_LOGINKEY_INVALID				= "404";		// ログインキー不正
	public static final String STS_METHOD_NOT_FOUND				= "405";		// メソッドが無い
	public static final String STS_SERVER_ERROR						= "500";		// サーバエラー
	public static final String STS_MAINTENANCE						= "503";		// メンテナンス（フロント）
	public static final String STS_POS_MAINTENANCE					= "504";		// メンテナンス（POS）
	public static final String STS_TOUCH_NOT_CONTRACT				= "520";		// タッチ未契約
	public static final String STS_APPID_BIND_STORE_ERROR			= "521";		// appid紐ずけstore取得失敗
	public static final String STS_VERSION_UP						= "522";		// バージョンアップ指定
	public static final String STS_NOT_AVAILABLE					= "523";		// 利用不可
	public static final String STS_DEVICECLASS_ERROR				= "524";		// デバイスクラスの不整合検出
	
	// URL設定 コンテキストパス部分
	protected static final String 		API_PREFIX = "/touch/";

	/**
	 * Static, so one store is shared by every ApiBase instance and subclass; set and read it only
	 * through the static accessors.
	 */
	public static CookieStore		mCookieStore;
	/**
	 * Cleared together with all WebView cookies by clearCookies.
	 */
	public static String				mWebCookieString	= "";
	public Context 						mContext;

	public final String					C_ID = "c_id";
	public final String					C_SHOPADMIN = "c_shopadmin";

	
	private static final String	TAG	= "ApiBase";
	/**
	 * Query text from AbstractApiParam is appended directly to this value, so a subclass must set
	 * it before any request is made.
	 */
	protected String			mURL	= "";
	String 						mEncode = "UTF-8";

	protected RESP_TYPE			mRespType = RESP_TYPE.TYPE_JSON;		/* デフォルトJSON */
	/**
	 * Identifies the worker that owns the current request; posted callbacks compare against it,
	 * and null means no request is active or it was stopped.
	 */
	Thread 				mThread = null;
	
	// タイムアウト　単位msec
	protected static final int		NETWORK_TIME_OUT 	= 30000;
	protected static final int		GETDATA_TIME_OUT 	= 30000;

	
	int			mHttpPort = 80;
	
	int			mHttpsPort = 443;


	/**
	 * Not reset at the start of a request, so after a connection failure it still holds the
	 * previous request's code.
	 */
	int				mCurrentResultCode = 0;		/* 最後に受けたHTTPレスポンスコード */
	
	public String			mLatestVersion = "";

	public Object			mTimelineListControl = null;
	

	
	
	public static String getLastModified()
	{
		return mLastModified;
	}
	
	
	public Thread getThread()
	{
		return mThread;
	}

	public int getLastResultCode()
	{
		return mCurrentResultCode;
	}
	

	/**
	 * Removes cookies from the process-wide WebView CookieManager, not only this class's, and
	 * leaves mCookieStore untouched.
	 */
	public static void clearCookies()
	{
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		mWebCookieString = "";
	}

	public static void setCookieStore(CookieStore cookieStore)
	{
		mCookieStore = cookieStore;	
	}
	
	public static CookieStore getCookieStore()
	{
		return mCookieStore;
	}

	public static void setWebCookieString(String cookie)
	{
		mWebCookieString = cookie;
	}

	public static String getWebCookieString()
	{
		return mWebCookieString;
	}
	


	// レスポンス解析の共通処理記述
	public String 			mStatus = "";
	public 	String				mJsonString = "";
	public 	String				mJsonStringEncode = "";
	public 	String				mXmlString = "";
	public String mXmlStringExpire="";
	public String	mCallBackMethodName="";			/* 指示されたコールバック メソッド */

	
	/**
	 * Reset at the start of each requestGetImpl call; set by unknown-host and refused-connection
	 * errors as well as real timeouts.
	 */
	public boolean	mTimeOutStatus = false;		/* true:REQ タイムアウト指摘あり */

	public ArrayList<String>	mErrCode = new ArrayList<String>();
	public ArrayList<String>	mErrMessage = new ArrayList<String>();


	/**
	 * Default parse hooks accept anything; subclasses override the one that matches their
	 * mRespType.
	 */
	protected boolean parseRespArray(String resp)
	{
		return true;
	}	
	
	
	protected boolean parseResp(String resp, CookieStore cook)
	{
		return true;
	}
	
	
	protected boolean parseResp(String resp)
	{
		return true;
	}	

	protected boolean parseResp(ByteArrayOutputStream resp)
	{
		return true;
	}


	/** ステータスが成功かどうか */
	public boolean isSuccess()
	{
		// Only exactly "200" counts, so a 201 or 204 response that was read without error still
		// reports false here.
		return mStatus.equals(STS_SUCCESS);
	}
	
	/** 継承先で実装 */
    protected boolean parseRespJsonImpl(JSONObject json)
    {
        return true;
    }
    
    /** 継承先で実装 */
    protected boolean parseRespJsonImpl(JSONArray json)
    {
        return true;
    }
    
    /** 継承先で実装 */
    protected boolean parseRespXmlImpl(String xml)
    {
        return true;
    }
    
    /** 継承先で実装 */
    protected boolean parseRespImpl(String str)
    {
        return true;
    }
    
    /** 継承先で実装 */
    protected boolean parseRespBinaryImpl(ByteArrayOutputStream byteStr)
    {
        return true;
    }
    
    /** GET要求スレッドから呼び出し実装 */
    public boolean requestGet(AbstractApiParam params)
    {
		// Blocking network call; it runs on whichever thread calls it, so call it from a worker
		// thread, as the async methods do.
		return requestGetImpl(params);
    }

    
	/**
	 * Cancelling the dialog fires its OnCancelListener, which posts onCancel; the worker thread is
	 * not stopped and keeps running.
	 */
	public void cancel()
	{
		/* プログレスダイアログをキャンセル */
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			mProgressDialog.cancel();
		}
	}
	
	/**
	 * Holds the target date and list control a retry needs; the no-argument constructor leaves
	 * both null.
	 */
	public static abstract class OnRetryHTTPResTouchAPI
	{
		public OnRetryHTTPResTouchAPI(String date, Object timelineListControl)
		{
			mDate = date;
			mTimelineListControl = timelineListControl;
		}
		
		public OnRetryHTTPResTouchAPI()
		{
			super();
		}

		protected String	mDate;				/* 対象日指定 */
		protected Object	mTimelineListControl;	/* リストコントロール */

		public abstract void retryApi();
	}	

	public OnRetryHTTPResTouchAPI		mOnRetryHTTPResTouchAPI = null;
	
	
	/**
	 * GET要求を別スレッドで実行し、結果をハンドラ経由でリスナーに通知する
	 * 必要に応じてプログレスダイアログを表示する
	 */
	public void requestGetAsync(final Activity ac, final AbstractApiParam params, final Handler handler, final OnHTTPResultListener l, boolean useDialog, final boolean dialog_cancelable)
	{
		// The application context, not the Activity, is kept in mContext.
		mContext = ac.getApplicationContext();
		// プログレスダイアログを生成し、表示
		if (useDialog)
		{
			// A new dialog is created on each call and replaces any earlier reference held in
			// mProgressDialog.
			mProgressDialog = new ProgressDialog(ac);
			mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mProgressDialog.setCancelable(dialog_cancelable);
			mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					handler.post(new Runnable()
					{
						public void run()
						{
							// Skips onCancel when the request already finished or stopAsyncTask
							// cleared mThread before this posted Runnable ran.
							if (mThread != null)
							{
								l.onCancel();
							}
						}
					});
				}
			});

			if (mProgressDialog.isShowing() == false)
			{
				mProgressDialog.show();
			}
		}

		// スレッドでアクセスを開始
		mThread = new Thread(new Runnable()
		{
			public void run()
			{
				// Captured so the Runnable posted later can tell whether this worker still owns
				// the request.
				final Thread worker = Thread.currentThread();
				final boolean rtn = requestGet(params);
				handler.post(new Runnable()
				{
					public void run()
					{
						// Only the current request closes the dialog, so a stale worker cannot
						// dismiss the dialog of a newer request.
						if (mThread == worker && mProgressDialog != null && mProgressDialog.isShowing())
						{
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}

						// stopAsyncTask nulls mThread, and a later request replaces it, to suppress
						// this callback, but the worker thread itself keeps running to the end.
						if (mThread == worker)
						{
							l.onFinish(rtn, ApiBase.this);
						}
						// Cleared after notifying so getThread() reports null once a request is
						// done; checked again because onFinish may have started the next request.
						if (mThread == worker)
						{
							mThread = null;
						}
					}
				});
			}
		});
		mThread.start();
	}

	/**
	 * サービスから呼び出し用 GET要求を別スレッドで実行し、結果をハンドラ経由でリスナーに通知する
	 */
	public void requestGetAsyncService(final AbstractApiParam params, final Handler handler,
			final OnHTTPResultListener l)
	{
		// Same flow as requestGetAsync but without a dialog, and mContext is not set, so it must
		// already hold a context if a subclass needs one.
		mThread = new Thread(new Runnable()
		{
			public void run()
			{
				final Thread worker = Thread.currentThread();
				final boolean rtn = requestGet(params);
				handler.post(new Runnable()
				{
					public void run()
					{
						if (mThread == worker)
						{
							l.onFinish(rtn, ApiBase.this);
						}
						if (mThread == worker)
						{
							mThread = null;
						}
					}
				});
			}
		});
		mThread.start();
	}

	/**
	 * GETスレッド中断 スレッドとプログレスダイアログクローズ
	 */
	public void stopAsyncTask()
	{
		// Clearing mThread makes the pending result callback skip onFinish; dismiss, unlike
		// cancel, does not fire the OnCancelListener, so onCancel is not called either.
		if (mThread != null)
		{
			mThread = null;
		}
		if (mProgressDialog != null && mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
	}

	/** HTTP Get接続を行う */
	protected boolean requestGetImpl(AbstractApiParam params)
	{
		boolean rtn = false;
		mTimeOutStatus = false;

		// アクセス先URL設定
		try
		{
			String urlAndParams;
			urlAndParams = mURL;
			if (params != null)
			{
				// Appended with no separator added here, so getApiParamGet must return text that
				// already starts the query correctly.
				urlAndParams += params.getApiParamGet();
			}
			rtn = doGetRequestCore(urlAndParams);
		}
		catch (SocketTimeoutException e)
		{
			// These four network errors are rethrown by doGetRequestCore; every other exception is
			// swallowed there and just yields false without setting the timeout flag.
			mTimeOutStatus = true;  /* タイムアウト扱い */
			rtn = false;
		}
		catch (UnknownHostException e)
		{
			mTimeOutStatus = true;  /* タイムアウト扱い */
			rtn = false;
		}
		catch (ConnectTimeoutException e)
		{
			mTimeOutStatus = true;  /* タイムアウト扱い */
			rtn = false;
		}
		catch (org.apache.http.conn.HttpHostConnectException e)
		{
			mTimeOutStatus = true;  /* タイムアウト扱い */
			rtn = false;
		}			
		return rtn;
	}
	
	protected boolean doGetRequestCore(String urlAndParams)
			throws  org.apache.http.conn.HttpHostConnectException, SocketTimeoutException, 
					UnknownHostException, ConnectTimeoutException
	{
		boolean rtn = false;
		// A new client per request, shut down in finally, so no connections are kept between
		// calls.
		HttpGet 		httpGetObj = new HttpGet(urlAndParams);
		DefaultHttpClient 	httpClientObj = new DefaultHttpClient();
		httpClientObj.getParams().setParameter("http.protocol.cookie-policy", "compatibility");

		HttpParams 		httpParamsObj = httpClientObj.getParams();
		InputStream 	inputStreamObj = null;
		InputStreamReader 	inputStreamReaderObj = null;
		boolean 		readerOpened = false;
		BufferedReader 	bufferedReaderObj = null;
		boolean 		bufferedReaderOpened = false;

		HttpContext 	httpcontext = new BasicHttpContext();

	    // HTTPS設定
		// https はプラットフォーム標準のSSLSocketFactoryを使用する
		{
		    // Registers the platform default SSL socket factory for https on port 443 in this
		    // client's scheme registry.
		    SSLSocketFactory sf 	= SSLSocketFactory.getSocketFactory();
		    Scheme 			https = new Scheme("https", sf, 443);
		    httpClientObj.getConnectionManager().getSchemeRegistry().register(https);
		}

		// HTTPリクエストコンテキストにセットするパラメータ類を定義する
		httpcontext.setAttribute("http.protocol.version", HttpVersion.HTTP_1_1);
		httpcontext.setAttribute("http.protocol.expect-continue", false);
		httpcontext.setAttribute("http.protocol.content-charset", "UTF-8");


		HttpConnectionParams.setConnectionTimeout(httpParamsObj, NETWORK_TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParamsObj, GETDATA_TIME_OUT);
		try
		{
			HttpResponse httpResponseObj
					= httpClientObj.execute(httpGetObj);
			// mStatus and mCurrentResultCode are set before the body check, so callers see the
			// code for non-2xx replies too, which return false.
			String statusCode = String.valueOf(httpResponseObj.getStatusLine().getStatusCode());
			// HTTPステータスコード 200番台の場合のみレスポンスを読み込む
			this.mStatus = statusCode;
			mCurrentResultCode = httpResponseObj.getStatusLine().getStatusCode();
			// Accepts 200 through 299: for example, 204 reaches the body-reading code, while 304
			// or 404 skip it and return false.
			if (((HttpURLConnection.HTTP_OK <= mCurrentResultCode) && (mCurrentResultCode < HttpURLConnection.HTTP_MULT_CHOICE))
					)
			{
				inputStreamObj = httpResponseObj.getEntity().getContent();
				{
					// バイナリ
					if (mRespType == RESP_TYPE.TYPE_BINARY)
					{
						// Copies the stream in 1024-byte chunks until read returns -1 at end of
						// stream.
						final byte[] 	buff = new byte[1024];
						final ByteArrayOutputStream out = new ByteArrayOutputStream();
						int 			size;
						while (true)
						{
							size = inputStreamObj.read(buff);
							if (size == -1)
							{
								break;
							}
							out.write(buff, 0, size);
						}						
						if (!parseResp(out))
						{
							return rtn;
						}
						rtn = true;
					}
					else if (mRespType == RESP_TYPE.TYPE_XML || mRespType == RESP_TYPE.TYPE_JSON || mRespType == RESP_TYPE.TYPE_STRING)
					{
						final byte[] 	buff = new byte[1024];
						final ByteArrayOutputStream 	out = new ByteArrayOutputStream();
						int 			size;
						while (true)
						{
							size = inputStreamObj.read(buff);
							if (size == -1)
							{
								break;
							}
							out.write(buff, 0, size);
						}
						
						// ByteArrayOutputStream.toString() decodes with the platform default
						// charset, not mEncode.
						if (!parseResp(out.toString()))
						{
							return rtn;
						}
						rtn = true;
					}
					else if (mRespType == RESP_TYPE.TYPE_HTML)
					{
						final byte[] 	buff = new byte[1024];
						final ByteArrayOutputStream 	out = new ByteArrayOutputStream();
						int 			size;
						while (true)
						{
							size = inputStreamObj.read(buff);
							if (size == -1)
							{
								break;
							}
							out.write(buff, 0, size);
						}
						// ***** ヘッダ部から情報を取る事があるのでfalseにはしない !!!! 
						parseResp(out.toString());
						rtn = true;
					}
				}
			}
		}
		catch (SocketTimeoutException e)
		{
			// Rethrown so requestGetImpl can set mTimeOutStatus; the generic catch below would
			// otherwise swallow them.
			throw e;
		}
		catch (UnknownHostException e)
		{
			throw e;
		}
		catch (ConnectTimeoutException e)
		{
			throw e;
		}
		catch (org.apache.http.conn.HttpHostConnectException e)
		{
			throw e;
		}
		catch (Exception e)
		{
		}
		finally
		{
			// A failure while closing makes the call return false even after a successful parse,
			// because this return replaces the earlier result.
			try
			{
				if (bufferedReaderOpened)
				{
					bufferedReaderObj.close();
				}
				if (inputStreamObj != null)
				{
					inputStreamObj.close();
				}
				if (readerOpened)
				{
					inputStreamReaderObj.close();
				}
				// Shutting down the connection manager frees this client's connections; the client
				// is not reused.
				httpClientObj.getConnectionManager().shutdown();
			}
			catch (IOException e2)
			{
				rtn = false;
				return rtn;
			}
		}	
		return rtn;
	}	

	public void setHttpPort(int port)
	{
		mHttpPort = port;
	}
	
	public void setHttpsPort(int port)
	{
		mHttpsPort = port;
	}

	// *********************************************************
	// 内部クラス
	// *********************************************************
	/** POSTパラメータを扱う */
	public static class PostData
	{
		String mTag;
		String mValue;
		String mEncode = "UTF-8";
		
		public PostData(String tag, String value)
		{
			mTag = tag;
			mValue = value;
		}
		
		/**
		 * Returns the charset name it just stored; it only affects getEncodedValueForTokenLimit.
		 */
		public String setEncodeType(String code)
		{
			mEncode = code;
			return mEncode;
		}
		
		/**
		 * Returns the raw value, the same as getOrgValue; no encoding is applied.
		 */
		public String getEncodedValue()
		{
			return mValue;
		}
		
		// URLエンコードした値を返す
		public String getEncodedValueForTokenLimit()
		{
			String		rtnToken = "";
			try
			{
				// With UTF-8, for example, "a b&c" becomes "a+b%26c"; an unsupported charset name
				// leaves the result as the empty string.
				rtnToken = URLEncoder.encode(mValue, mEncode);
			}
			catch (UnsupportedEncodingException e) 
			{
				
			}
			return rtnToken;
		}
		
		
		public String getOrgValue()
		{
			return mValue;
		}
	}


}
