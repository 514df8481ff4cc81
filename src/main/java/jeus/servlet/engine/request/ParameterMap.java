/*
 * Holds request parameters as raw byte keys and byte values, and decodes them to strings only when
 * read, with a charset chosen by the caller. Each key maps to a list that keeps the values in the
 * order they were put. Two limits are enforced on `put`: an optional capacity passed to the
 * constructor and a maximum parameter count set afterwards. Both count individual values, not
 * keys. `combine` merges another map under the same count limit. Reads can pass values through
 * JavaScript-style unescaping when the current thread's web context properties enable it.
 */
package jeus.servlet.engine.request;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jeus.servlet.logger.message.JeusMessage_WebContainer2;
import jeus.servlet.property.PropertyUtil;
import jeus.servlet.property.WebProperties;
import jeus.servlet.util.RequestUtil;
import jeus.util.logging.JeusLogger;
import jeus.util.logging.message.ErrorMsgManager;
import jeus.util.message.JeusMessageBundles;

public class ParameterMap {
	private static final String DEFAULT_CHARSET = "ISO-8859-1";
	private final static JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.servlet.engine");

	/**
	 * -1 or 0 means no limit; only a positive value is enforced.
	 */
	private int maxParameterCount = -1;
	/**
	 * Counts values, not keys: "a=1&a=2" gives `size()` 1 and a count of 2.
	 */
	private int parameterCount = 0;

	private final HashMap<ParameterKey, List<ParameterValue>> params = new HashMap<ParameterKey, List<ParameterValue>>();
	private int currentCapacity = 0;
	/**
	 * Fixed at construction; a value of 0 or less disables the capacity check.
	 */
	private final int capacity;

	public ParameterMap() {
		this(-1);
	}

	public ParameterMap(int capacity) {
		this.capacity = capacity;
	}

	/**
	 * Copies an existing String-array map, skipping null value arrays. Encoding falls back from
	 * the given charset to ISO-8859-1 and then to the platform default. No count limit applies yet
	 * here, because `maxParameterCount` is still -1.
	 */
	public ParameterMap(Map<String, String[]> requestMap, String charset) {
		this.capacity = -1;
		Set<String> oldMapKeySet = requestMap.keySet();
		if (charset == null) {
			charset = DEFAULT_CHARSET;
		}

		for (String key : oldMapKeySet) {
			String[] value = requestMap.get(key);

			if (value != null) {
				for (int i = 0; i < value.length; i++) {
					try {
						put(key.getBytes(charset), value[i].getBytes(charset));
					} catch (UnsupportedEncodingException e) {
						try {
							put(key.getBytes(DEFAULT_CHARSET), value[i].getBytes(DEFAULT_CHARSET));
						} catch (UnsupportedEncodingException e1) {
							put(key.getBytes(), value[i].getBytes());
						}
					}
				}
			}
		}
	}

	/**
	 * The lookup key must be encoded with the same charset that produced the stored bytes, or the
	 * lookup will not match; an unsupported name falls back to the platform default charset.
	 */
	public ParameterKey convertStringToKey(String s, String charset) {
		try {
			return new ParameterKey(s.getBytes(charset));
		} catch (UnsupportedEncodingException e) {
			return new ParameterKey(s.getBytes());
		}
	}

	public void put(byte[] key, byte[] value) {
		// Capacity overflow throws a bare IllegalStateException. With `maxParameterCount` 2, the
		// third put throws the localized 3812 message.
		if (this.capacity > 0 && this.currentCapacity >= this.capacity)  {
			throw new IllegalStateException();
		}

		if (maxParameterCount > 0 && parameterCount >= maxParameterCount) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3812_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3812_LEVEL,
						JeusMessage_WebContainer2._3812, new Object[]{Integer.valueOf(maxParameterCount)});
			}
			throw new IllegalStateException(
					ErrorMsgManager.getLocalizedString(JeusMessage_WebContainer2._3812, Integer.valueOf(maxParameterCount)));
		}

		ParameterKey parameterKey = new ParameterKey(key);
		// Repeated keys append to the same list, so the first value put stays at index 0.
		List<ParameterValue> pv = params.get(parameterKey);
		if (pv == null) {
			pv = new ArrayList<ParameterValue>();
			params.put(parameterKey, pv);
		}
		pv.add(new ParameterValue(value));
		params.remove(parameterKey);
		params.put(parameterKey, pv);
		parameterCount++;
		currentCapacity++;
	}

	public String getFirstValue(String key, String charset)  {
		ParameterKey parameterKey = convertStringToKey(key, charset);
		List<ParameterValue> pv = params.get(parameterKey);

		if (pv != null && !pv.isEmpty()) {
			String firstValue = pv.get(0).get(charset);
			WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
			// Unescaping is decided per call from the current thread's context properties, so it
			// needs such a context to be present.
			if (webProperties.UNESCAPE_JAVASCRIPT_ESCAPED_PARAMETER.value) {
				firstValue = RequestUtil.unescape(firstValue);
			}
			return firstValue;
		}
		return null;
	}

	public String[] getValues(String key, String charset) {
		ParameterKey parameterKey = convertStringToKey(key, charset);
		List<ParameterValue> pv = params.get(parameterKey);

		if (pv != null && !pv.isEmpty()) {
			String[] list = new String[pv.size()];
			WebProperties webProperties = PropertyUtil.getContextPropertiesFromCurrentThread();
			if (webProperties.UNESCAPE_JAVASCRIPT_ESCAPED_PARAMETER.value) {
				for (int i = 0; i < pv.size(); i++) {
					list[i] = RequestUtil.unescape(pv.get(i).get(charset));
				}
			} else {
				for (int i = 0; i < pv.size(); i++) {
					list[i] = pv.get(i).get(charset);
				}
			}
			return list;
		}
		return null;
	}

	/**
	 * Decodes each stored key with `charset`, then re-encodes it to fetch the values. Entries
	 * follow the iteration order of `keys()`.
	 */
	public Map<String, String[]> clonedMap(String charset) {
		Map<String, String[]> resultMap = new LinkedHashMap<String, String[]>();
		Set<ParameterKey> resultKeys = keys();
		Iterator<ParameterKey> iter = resultKeys.iterator();

		while (iter.hasNext()) {
			ParameterKey key = iter.next();
			String keyString;
			try {
				keyString = new String(key.data, charset);
			} catch (UnsupportedEncodingException e) {
				keyString = new String(key.data);
			}
			String[] values = getValues(keyString, charset);
			resultMap.put(keyString, values);
		}
		return resultMap;
	}

	public void combine(ParameterMap otherMap) {
		if (otherMap.size() == 0) {
			return;
		}

		// The combined total is checked before anything changes, so a rejected merge leaves this
		// map as it was.
		if (maxParameterCount > 0
				&& parameterCount + otherMap.getParameterCount() > maxParameterCount) {
			if (logger.isLoggable(JeusMessage_WebContainer2._3815_LEVEL)) {
				logger.log(JeusMessage_WebContainer2._3815_LEVEL,
						JeusMessage_WebContainer2._3815, new Object[]{
								(parameterCount + otherMap.getParameterCount())
								,Integer.valueOf(maxParameterCount)
								});
			}
			throw new IllegalStateException(
					JeusMessageBundles.getMessage(
							JeusMessage_WebContainer2._3815,
							new Object[]{(parameterCount + otherMap.getParameterCount())
											,Integer.valueOf(maxParameterCount)}
										 ));
		}

		// When this map is empty, it takes the other map's value lists directly instead of merging
		// key by key.
		if (params.isEmpty()) {
			params.putAll(otherMap.params);
			parameterCount += otherMap.getParameterCount();
			return;
		}

		for (ParameterKey name : otherMap.keys()) {
			List<ParameterValue> thisValue = params.get(name);
			List<ParameterValue> otherValue = otherMap.params.get(name);
			parameterCount += otherValue.size();
			List<ParameterValue> combinedValue;

			if ((thisValue != null) && !thisValue.isEmpty()) {
				// Appends the other values after this map's own values in the existing list.
				combinedValue = thisValue;
				combinedValue.addAll(otherValue);
			} else {
				combinedValue = otherValue;
			}
			params.put(name, combinedValue);
		}
	}

	public Set<String> keySet(String charset) {
		Set<ParameterKey> keys = params.keySet();
		Set<String> result = new HashSet<String>();
		
		for (ParameterKey key : keys) {
			try {
				result.add(new String(key.data, charset));
			} catch (UnsupportedEncodingException e) {
				result.add(new String(key.data));
			}
		}
		return result;
	}

	public Set<ParameterKey> keys() {
		return Collections.unmodifiableSet(params.keySet());
	}

	public int size() {
		return params.size();
	}

	public void setMaxParameterCount(int limit) {
		this.maxParameterCount = limit;
	}

	public int getMaxParameterCount() {
		return maxParameterCount;
	}

	public int getParameterCount() {
		return parameterCount;
	}

	/**
	 * Empties the entries and resets the capacity counter; `parameterCount` keeps its value.
	 */
	public void clear() {
		params.clear();
		currentCapacity = 0;
	}

	/**
	 * Wraps a byte array so that HashMap uses content equality. The array is kept as given, so
	 * changing it after insertion would break lookups.
	 */
	private static class ParameterKey {
		private final byte[] data;

		public ParameterKey(byte[] data) {
			if (data == null) {
				throw new NullPointerException();
			}
			this.data = data;
		}

		@Override
		public boolean equals(Object other) {
			if (!(other instanceof ParameterKey))
				return false;
			return Arrays.equals(data, ((ParameterKey)other).data) ;
		}

		@Override
		public int hashCode() {
			return Arrays.hashCode(data);
		}
	}

	private static class ParameterValue {
		private byte[] value;
		/**
		 * Caches one decoded string per charset, so repeated reads with the same charset decode
		 * only once.
		 */
		private final HashMap<Charset, String> values = new LinkedHashMap<Charset, String>();

		public ParameterValue(byte[] value) {
			this.value = value;
		}

		String get(Charset charset) {
			String v = values.get(charset);

			if (v == null) {
				v = new String(value, charset).intern();
			}
			values.put(charset, v);
			return v;
		}

		public String get(String charsetName) {
			// `Charset.forName` throws unchecked exceptions for unknown or illegal names, unlike
			// the String encoding fallbacks above.
			Charset charset = Charset.forName(charsetName);
			return get(charset);
		}
	}

	public boolean isEmpty() {
		if (size() == 0)
			return true;
		else
			return false;
	}

	/**
	 * Replaces the lists for matching keys and does not update either counter.
	 */
	public void putAll(ParameterMap otherMap) {
		params.putAll(otherMap.params);
	}
}
