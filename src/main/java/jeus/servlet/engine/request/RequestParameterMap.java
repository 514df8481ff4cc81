/*
 * Holds a request's parameters in three views: a map of decoded string values, and query and body
 * maps of raw bytes that are decoded when read. The byte-array put overloads feed the matching raw
 * map and then the string map. When the encoding policy says useUserEncoding, reads decode the raw
 * maps (query values before body values); otherwise reads use the string map. A positive
 * maxParameterCount caps how many parameters may be added, checked before each put and each
 * combine.
 */
package jeus.servlet.engine.request;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import jeus.servlet.engine.RequestEncodingPolicy;
import jeus.servlet.exception.HttpRuntimeException;
import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.servlet.util.RequestUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessageBundles;

public class RequestParameterMap implements Serializable {

	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.engine");

	/**
	 * Decoded name-to-values map used when the policy does not apply user encoding; names keep
	 * insertion order.
	 */
	private final LinkedHashMap<String, String[]> params;
	
	/**
	 * A value of zero or less turns the limit off; only the byte-array puts and combine increase
	 * parameterCount.
	 */
	private int maxParameterCount = -1;
	private int parameterCount = 0;
	private ParameterMap queryParams = new ParameterMap();
	/**
	 * Raw body parameters. The copy constructor fills this from the given map, while queryParams
	 * starts empty.
	 */
	private ParameterMap bodyParams;

	private final RequestEncodingPolicy requestEncodingPolicy;
	
	private byte[] postData;

	public RequestParameterMap(RequestEncodingPolicy requestEncodingPolicy) {
		this.bodyParams = new ParameterMap();
		this.params = new LinkedHashMap<String, String[]>();
		this.requestEncodingPolicy = requestEncodingPolicy;
	}

	public RequestParameterMap(Map<String, String[]> original, RequestEncodingPolicy requestEncodingPolicy) {
		this.requestEncodingPolicy = requestEncodingPolicy;
		this.params = new LinkedHashMap<String, String[]>(original);
		this.bodyParams = new ParameterMap(original, requestEncodingPolicy.getBodyEncoding());
	}

	/**
	 * Body parameter whose encoding comes from getBodyEncoding(charset) on the policy. Over the
	 * limit it throws 413; the nested string put checks the limit again, but by then the count is
	 * still below it.
	 */
	public void put(byte[] name, byte[] value, String charset) {
		if (maxParameterCount > 0 && parameterCount >= maxParameterCount) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3812_LEVEL))
				logger.log(JeusMessage_WebContainer2._3812_LEVEL, JeusMessage_WebContainer2._3812,
						new Object[]{maxParameterCount});
			throw new HttpRuntimeException(413,
					ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3812, maxParameterCount));
		}

		this.bodyParams.put(name, value);

		final String bodyEncoding = this.getRequestEncodingPolicy().getBodyEncoding(charset);
		String nameString = convertByteArrayToString(name, bodyEncoding);
		String valueString = convertByteArrayToString(value, bodyEncoding);

		put(nameString, valueString);
		parameterCount++;
	}
	
	/**
	 * isQuery picks the raw map and the encoding used to decode the string copy: the query
	 * encoding for query data, the body encoding for body data.
	 */
	public void put(byte[] name, byte[] value, boolean isQuery) {
		if (maxParameterCount > 0 && parameterCount >= maxParameterCount) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3812_LEVEL))
				logger.log(JeusMessage_WebContainer2._3812_LEVEL, JeusMessage_WebContainer2._3812,
						new Object[]{maxParameterCount});
			throw new HttpRuntimeException(413,
					ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3812, maxParameterCount));
		}

		if (isQuery) {
			this.queryParams.put(name, value);
			
			final String queryEncoding = this.getRequestEncodingPolicy().getQueryEncoding();
			String nameString = convertByteArrayToString(name, queryEncoding);
			String valueString = convertByteArrayToString(value, queryEncoding);
			
			put(nameString, valueString);
			
		} else {
			this.bodyParams.put(name, value);
			
			final String bodyEncoding = this.getRequestEncodingPolicy().getBodyEncoding();
			String nameString = convertByteArrayToString(name, bodyEncoding);
			String valueString = convertByteArrayToString(value, bodyEncoding);
			
			put(nameString, valueString);
		}
		
		parameterCount++;
	}

	/**
	 * Appends to any existing values for the name, so repeated names keep every value in arrival
	 * order. It throws 400 when over the limit and does not itself increase parameterCount.
	 */
	public void put(String name, String value) {
		if (maxParameterCount > 0 && parameterCount >= maxParameterCount) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3812_LEVEL))
				logger.log(JeusMessage_WebContainer2._3812_LEVEL, JeusMessage_WebContainer2._3812,
						new Object[]{maxParameterCount});
			throw new HttpRuntimeException(400,
					ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3812, maxParameterCount));
		}

		String[] list = params.get(name);
		if (list == null) {
			list = new String[1];
			list[0] = value;
			params.put(name, list);
		} else {
			String[] newList = Arrays.copyOf(list, list.length + 1);
			newList[list.length] = value;
			params.put(name, newList);
		}
	}

	public String getFirstValue(String name) {
		// Query values take priority: if a name appears in both the query and the body, the
		// query's first value is returned.
		if (requestEncodingPolicy.useUserEncoding()) {
			String value = queryParams.getFirstValue(name, requestEncodingPolicy.getQueryEncoding());
			String value2 = bodyParams.getFirstValue(name, this.getBodyEncoding());

			if (value != null) {
				return value;
			} else if (value2 != null) {
				return value2;
			}
		} else if (params.containsKey(name)) {
			// Unescaping depends on the properties of the context bound to the current thread, so
			// it is applied on each read and never stored.
			final WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
			String result = params.get(name)[0];
			if (webProperties.UNESCAPE_JAVASCRIPT_ESCAPED_PARAMETER.value) {
				result = RequestUtil.unescape(result);
			}

			return result;
		}

		return null;
	}

	public String[] getValues(String name) {
		if (requestEncodingPolicy.useUserEncoding()) {
			String[] query = null;
			String[] body = null;

			query = queryParams.getValues(name, requestEncodingPolicy.getQueryEncoding());
			body = bodyParams.getValues(name, this.getBodyEncoding());

			if (query == null && body == null) {
				return null;
			} else if (query != null && body == null) {
				return query;
			} else if (query == null && body != null) {
				return body;
			}

			// Query values come first. For example, query a=[1] and body a=[2] give [1, 2].
			String[] result = new String[query.length + body.length];

			System.arraycopy(query, 0, result, 0, query.length);
			System.arraycopy(body, 0, result, query.length, body.length);

			return result;

		} else {
			if (params.containsKey(name)) {
				// work on a copy so stored values are never unescaped more than once
				String[] list = Arrays.copyOf(params.get(name), params.get(name).length);
				
				final WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
				if (webProperties.UNESCAPE_JAVASCRIPT_ESCAPED_PARAMETER.value) {
					
					for (int i = 0; i < list.length; i++) {
						list[i] = RequestUtil.unescape(list[i]);
					}
				}
				return list;
			}

			return null;
		}
	}

	public Set<String> keySet() {
		if (requestEncodingPolicy.useUserEncoding()) {
			final Set<String> queryKeySet = this.queryParams.keySet(requestEncodingPolicy.getQueryEncoding());
			final Set<String> bodyKeySet = this.bodyParams.keySet(this.getBodyEncoding());

			// The result is the union of both key sets, built by adding the body keys into the set
			// returned for the query.
			queryKeySet.addAll(bodyKeySet);
			return queryKeySet;
		}

		return params.keySet();
	}

	public Map<String, String[]> clonedMap() {
		if (requestEncodingPolicy.useUserEncoding()) {
			final Map<String, String[]> queryMap = this.queryParams.clonedMap(requestEncodingPolicy.getQueryEncoding());
			final Map<String, String[]> bodyMap = this.bodyParams.clonedMap(this.getBodyEncoding());
			final Map<String, String[]> result = new LinkedHashMap<String, String[]>();

			final int queryMapSize = queryMap.size();
			final int bodyMapSize = bodyMap.size();

			// If either side is empty, the other side's map is returned as it is, without copying
			// into result.
			if (bodyMapSize == 0 && queryMapSize == 0) {
				return queryMap;
			} else if (queryMapSize > 0 && bodyMapSize == 0) {
				return queryMap;
			} else if (queryMapSize == 0 && bodyMapSize > 0) {
				return bodyMap;
			}

			Set<String> stringSet = queryMap.keySet();

			for (String key: stringSet) {
				result.put(key, queryMap.get(key));
			}

			Set<String> bodyStringSet = bodyMap.keySet();

			// A name found in both maps gets its query values followed by its body values, as in
			// getValues.
			for (String key: bodyStringSet) {
				if (result.get(key) != null) {
					final String[] src1 = result.get(key);
					final String[] src2 = bodyMap.get(key);

					final String[] dest = new String[src1.length + src2.length];

					System.arraycopy(src1, 0, dest, 0, src1.length);
					System.arraycopy(src2, 0, dest, src1.length, src2.length);

					result.put(key, dest);
				} else {
					result.put(key, bodyMap.get(key));
				}
			}

			return result;
		}

		return new LinkedHashMap<String, String[]>(params);
	}

	public Map<String, String[]> unmodifiableMap() {
		return Collections.unmodifiableMap(this.clonedMap());
	}

	/**
	 * Counts the two raw maps rather than the string map, so entries added only through
	 * put(String, String) are not counted here.
	 */
	public int size() {
		return queryParams.size() + bodyParams.size();
	}

	public void combine(RequestParameterMap otherMap) {
		if (otherMap.size() == 0) {
			return;
		}

		// Uses a strict > test, so the totals may reach the limit exactly. For example, with a
		// limit of 10, 6 plus 5 is 11, which throws 400.
		if (maxParameterCount > 0 && parameterCount + otherMap.getParameterCount() > maxParameterCount) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3815_LEVEL))
				logger.log(JeusMessage_WebContainer2._3815_LEVEL, JeusMessage_WebContainer2._3815,
						parameterCount + otherMap.getParameterCount(), maxParameterCount);

			throw new HttpRuntimeException(400,
					JeusMessageBundles.getMessage(JeusMessage_WebContainer2._3815,
							new Object[]{(parameterCount + otherMap.getParameterCount()), maxParameterCount}));
		}

		// Copies the arrays by reference and adds the other map's parameter count in this branch.
		if (this.params.isEmpty()) {
			this.params.putAll(otherMap.params);
			parameterCount += otherMap.getParameterCount();
		} else {
			// Each name adds the length of the other map's value array to the count, so the count
			// reflects values, not distinct names.
			for (String name : otherMap.keySet()) {
				String[] thisValue = this.params.get(name);
				String[] otherValue = otherMap.params.get(name);

				final String[] combinedValue;
				if (thisValue == null) {
					combinedValue = otherValue;
				} else {
					combinedValue = new String[thisValue.length + otherValue.length];

					System.arraycopy(thisValue, 0, combinedValue, 0, thisValue.length);
					System.arraycopy(otherValue, 0, combinedValue, thisValue.length, otherValue.length);
				}

				this.params.put(name, combinedValue);
				parameterCount += otherValue.length;
			}
		}

		// The raw maps are merged as well, so reads made under user encoding see the combined
		// parameters too.
		this.queryParams.combine(otherMap.queryParams);
		this.bodyParams.combine(otherMap.bodyParams);
	}

	public int getMaxParameterCount() {
		return this.maxParameterCount;
	}

	public void setMaxParameterCount(int limit) {
		this.maxParameterCount = limit;
	}

	public int getParameterCount() {
		return parameterCount;
	}

	public void clear() {
		params.clear();
		queryParams.clear();
		bodyParams.clear();
		parameterCount = 0;
	}

	public RequestEncodingPolicy getRequestEncodingPolicy() {
		return requestEncodingPolicy;
	}

	public String convertByteArrayToString(byte[] array, String encoding) {
		// An empty array gives "" without looking up the encoding.
		if (array.length == 0) {
			return "";
		}

		String result;

		try {
			result = new String(array, encoding);
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name falls back to the platform default charset instead of
			// failing the request.
			result = new String(array);
		}

		return result;
	}

	public byte[] getPostData() {
		return postData;
	}

	public void setPostData(byte[] postData) {
		this.postData = postData;
	}

	public String getBodyEncoding() {
		// Under user encoding, a charset from the Content-Type header overrides the policy's
		// default body encoding.
		if(requestEncodingPolicy.useUserEncoding()) {
			String contentTypeCharset = requestEncodingPolicy.getContentTypeCharset();
			if (contentTypeCharset != null)
				return contentTypeCharset;
		}
		return requestEncodingPolicy.getBodyEncoding();
	}
}
