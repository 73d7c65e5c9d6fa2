/*
 * Sends HTTP requests with Apache HttpClient and returns the response body as a string, using
 * String.valueOf(NETWORK_FAILED), "-1", as the failure marker. request runs requestPost or
 * requestGet on a new thread and turns the string into a Handler message. requestGet encodes a
 * flat JSON object as a query string, requestPost sends the JSON text as the body, and service
 * flattens it into name/value pairs for HttpOperate.getEntity. requestGet and requestPost each
 * build their own client and shut it down, and they add username/password credentials when a
 * username is configured.
 */
package com.welteren.c365.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welteren.core.utils.HttpOperate;
import com.welteren.erp.constants.ErpConstants;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyHttpOperate
{
  private static final String TAG = MyHttpOperate.class.getSimpleName();

  /**请求超时时间*/
  private static final int REQUEST_TIMEOUT = 10 * 1000;
  /**连接超时时间*/
  private static final int CONNECT_TIMEOUT = 10 * 1000;
  
  /**
   * The request methods return NETWORK_FAILED as the string "-1". METHOD_GET and REQUEST_SUCCESS
   * share the value 1 but are used in different places.
   */
  public static final int NETWORK_FAILED = -1;
  public static final int REQUEST_SUCCESS = 1;
  public static final int METHOD_GET = 1;
  public static final int METHOD_POST = 2;
  
  /**
   * 在子线程中异步请求服务
   * @param handler  接收请求结果的Handler
   * @param url  服务地址
   * @param methodType 请求方式：METHOD_POST 或 METHOD_GET
   * @param jsondata  请求服务时需要的数据
   * 请求成功时发送 what 为 REQUEST_SUCCESS、obj 为响应内容的消息；失败时发送 what 为 NETWORK_FAILED 的消息
   */
  public static void request(final Handler handler, final String url, final int methodType, final String jsondata)
  {
    // Each call starts a new thread. The result reaches the caller only through the handler's
    // message.
    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // obtainMessage binds the message to handler, so sendToTarget delivers it there.
          Message msgObj = handler.obtainMessage();
          msgObj.what = NETWORK_FAILED;
          
          String result = null;
          if (methodType == METHOD_POST)
          {
            result = requestPost(url, jsondata);
          }
          else
          {
            // Any methodType other than METHOD_POST, unknown values included, is sent as GET.
            result = requestGet(url, jsondata);
          }
          
          // A successful body that is literally "-1" cannot be told apart from a failure and is
          // reported as NETWORK_FAILED.
          if (String.valueOf(NETWORK_FAILED).equals(result))
          {
            msgObj.what = NETWORK_FAILED;
          }
          else
          {
            msgObj.what = REQUEST_SUCCESS;
            msgObj.obj = result;
          }
          msgObj.sendToTarget();
        }
        catch (Exception e)
        {
          // An exception here is only logged, and the handler then gets no message at all.
          Log.e(TAG, e.toString());
        }
      }
    }).start();
  }
  
  /**
   * 请求服务
   * @param url  服务地址
   * @param methodType 请求方式
   * @param jsondata  请求服务时需要的数据
   * @return String -- 返回响应内容，失败时返回 NETWORK_FAILED
   */
  public static String service(String url, int methodType ,String jsondata)
  {
    String strRsp = null;
    try
    {
      List<NameValuePair> params = new ArrayList<NameValuePair>();
      // For null or empty jsondata, no parameters are sent. Each value is read with getString, so
      // {"id":5} becomes the pair id="5".
      if (jsondata != null && !"".equals(jsondata))
      {
        JSONObject jsonobj;
        jsonobj = new JSONObject(jsondata);

        Iterator<?> it = jsonobj.keys();
        while (it.hasNext())
        {
          Object k = it.next();

          String temp = jsonobj.getString(k.toString());
          BasicNameValuePair nv = new BasicNameValuePair(k.toString(), temp);
          params.add(nv);
        }
      }

      HttpEntity entity = HttpOperate.getEntity(url, params, methodType);
      String rsp = EntityUtils.toString(entity);
      strRsp = rsp;
    }
    catch (Exception e)
    {
      // Any failure, invalid JSON included, makes the method return "-1".
      Log.e(TAG, "exception" + e.toString(), e);
      strRsp = String.valueOf(NETWORK_FAILED);
    }
    return strRsp;
  }
  
  /**
   * 发送GET请求并获取响应信息
   * @param url 请求URL
   * @param jsondata JSON格式的查询参数
   * @return String -- 服务请求执行结果
   */
  public static String requestGet(String url, String jsondata)
  {
    String result = "";
    HttpClient client = null;
    try
    {
      // Both timeouts are 10000 ms and are set both on the params and again on the client.
      HttpParams httpParams = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
      HttpConnectionParams.setSoTimeout(httpParams, REQUEST_TIMEOUT);
      client = new DefaultHttpClient(httpParams);
      client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);
      client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, REQUEST_TIMEOUT);
      // With a non-null username, the credentials are registered only for the host and port of url.
      if (ErpConstants.WELTEREN_USERNAME != null)
      {
        AuthSchemeRegistry authRegistry = new AuthSchemeRegistry();
        DigestSchemeFactory factory = new DigestSchemeFactory();
        authRegistry.register("Digest", factory);
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(ErpConstants.WELTEREN_USERNAME, ErpConstants.WELTEREN_PASSWORD);
        ((DefaultHttpClient) client).getCredentialsProvider().setCredentials(new AuthScope(URI.create(url).getHost(), URI.create(url).getPort()), credentials);
      }

      HttpGet get = new HttpGet(url);
      get.addHeader("Content-Type", "application/json;charset=utf-8;");
      if (jsondata != null)
      {
        try
        {
          if (!"".equals(jsondata))
          {
            // Keys come out in the iteration order of JSONObject, which may differ from their
            // order in the input text.
            JSONObject jsonobj = new JSONObject(jsondata);
            Iterator<?> it = jsonobj.keys();
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            while (it.hasNext())
            {
              Object k = it.next();
              String temp = jsonobj.getString(k.toString());
              BasicNameValuePair nv = new BasicNameValuePair(k.toString(), temp);
              nameValuePairs.add(nv);
            }

            // The pairs are form-encoded and appended after "?", so {"a":"1","b":"x y"} gives
            // url?a=1&b=x+y.
            HttpEntity e = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
            String param = EntityUtils.toString(e);
            URI uri = new URI(get.getURI().toString() + "?" + param);
            get.setURI(uri);
          } 
        }
        catch (JSONException e1)
        {
          // On invalid JSON the error is only logged, and the GET still goes out without a query
          // string.
          Log.e(TAG, e1.toString(), e1);
        }
      }

      HttpResponse response = client.execute(get);
      int code = response.getStatusLine().getStatusCode();
      // Only status 200 counts as success. Every other status, other 2xx codes included, gives
      // "-1".
      if (code == 200)
      {
        result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
      }
      else
      {
        result = String.valueOf(NETWORK_FAILED);
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, "exception" + e.toString(), e);
      result = String.valueOf(NETWORK_FAILED);
    }
    finally
    {
      if (client != null)
      {
        // Runs on every path. The client is never reused, so each call opens fresh connections.
        client.getConnectionManager().shutdown();
      }
    }
    return result;
  }
  
  /**
   * 发送POST请求并获取响应信息
   * @param url 请求URL
   * @return String -- 服务请求执行结果
   */
  public static String requestPost(String url, String jsondata)
  {
    String tempData = "";
    HttpClient httpClient = null;
    try
    {
      HttpParams httpParams = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
      HttpConnectionParams.setSoTimeout(httpParams, REQUEST_TIMEOUT);
      httpClient = new DefaultHttpClient(httpParams);
      httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECT_TIMEOUT);
      httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, REQUEST_TIMEOUT);
      // Same credential setup as in requestGet. When url has no explicit port, URI.getPort returns
      // -1, which AuthScope treats as any port.
      if (ErpConstants.WELTEREN_USERNAME != null)
      {
        AuthSchemeRegistry authRegistry = new AuthSchemeRegistry();
        DigestSchemeFactory factory = new DigestSchemeFactory();
        authRegistry.register("Digest", factory);
        UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(ErpConstants.WELTEREN_USERNAME, ErpConstants.WELTEREN_PASSWORD);
        ((DefaultHttpClient) httpClient).getCredentialsProvider().setCredentials(new AuthScope(URI.create(url).getHost(), URI.create(url).getPort()), credentials);
      }
      HttpPost httpPost = new HttpPost(url);

      httpPost.addHeader("Content-Type", "application/json;charset=utf-8;");
      // The body is set only for non-empty jsondata; otherwise the POST has no body.
      if (jsondata != null && !"".equals(jsondata))
      {
        // The JSON text is sent as-is in UTF-8, not split into pairs as requestGet and service do.
        StringEntity entityP = new StringEntity(jsondata, "UTF-8");
        entityP.setContentEncoding("UTF-8");
        entityP.setContentType("application/json;charset=utf-8;");
        httpPost.setEntity(entityP);
      }
      HttpResponse httpResponse = httpClient.execute(httpPost);
      int code = httpResponse.getStatusLine().getStatusCode();
      // As in requestGet, only status 200 returns the body; any other status returns "-1".
      if (code == 200)
      {
        HttpEntity entity = httpResponse.getEntity();
        tempData = EntityUtils.toString(entity, "UTF-8");
      }
      else
      {
        tempData = String.valueOf(NETWORK_FAILED);
      }
    }
    catch (Exception e)
    {
      Log.e(TAG, e.toString(), e);
      tempData = String.valueOf(NETWORK_FAILED);
    }
    finally
    {
      if (httpClient != null)
      {
        httpClient.getConnectionManager().shutdown();
      }
    }
    return tempData;
  }
}
