package com.welteren.core.utils;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Sends one HTTP request with form parameters and hands back the response's entity.
 */
public class HttpOperate {

	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;

	private static final int TIMEOUT = 10 * 1000;

	/** POST sends the parameters as a UTF-8 form, any other method as the GET query. */
	public static HttpEntity getEntity(String url, List<NameValuePair> params, int methodType) throws Exception {
		HttpUriRequest request;
		if (methodType == METHOD_POST) {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			request = post;
		} else {
			request = new HttpGet(params.isEmpty() ? url : url + "?" + URLEncodedUtils.format(params, "UTF-8"));
		}
		DefaultHttpClient client = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), TIMEOUT);
		HttpConnectionParams.setSoTimeout(client.getParams(), TIMEOUT);
		return client.execute(request).getEntity();
	}
}
