/*
 * Volley request that sends an optional JSON body and passes the raw response bytes to the
 * listener unparsed, with cache metadata taken from the response headers.
 */
package com.baidu.panocam.app.activity.theta.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import org.json.JSONObject;

public class ThetaByteRequest extends JsonRequest<byte[]> {

	public ThetaByteRequest(int method, String url, JSONObject params, Response
			.Listener<byte[]> listener, Response.ErrorListener errorListener) {

		// A null params object sends no body at all, rather than the text of an empty object.
		super(method, url, params == null ? null : params.toString(), listener, errorListener);
	}

	@Override
	protected Response<byte[]> parseNetworkResponse(NetworkResponse
			                                                        response) {
		return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
	}
}
