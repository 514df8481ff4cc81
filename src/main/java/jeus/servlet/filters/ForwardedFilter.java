/*
 * Parses every Forwarded request header into lists of values per parameter name and publishes the
 * for, host, proto and by lists as request attributes. It then passes a ForwardedRequestWrapper
 * down the chain, so scheme, host, port and remote address reflect the first forwarded values. The
 * attributes are set on the wrapped request itself, so they stay visible through the wrapper.
 */
package jeus.servlet.filters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ForwardedFilter implements Filter
{
	protected static final String STANDARD_HEADER = "forwarded";

	public static final String FORWARDED_FOR_ATTRIBUTES = "jeus.servlet.filters.ForwardedFilter.For";
	public static final String FORWARDED_HOST_ATTRIBUTES = "jeus.servlet.filters.ForwardedFilter.Host";
	public static final String FORWARDED_PROTO_ATTRIBUTES = "jeus.servlet.filters.ForwardedFilter.Proto";
	public static final String FORWARDED_BY_ATTRIBUTES = "jeus.servlet.filters.ForwardedFilter.By";

	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		
		// parsed per request, the filter instance is shared between threads
		Map<String, List<String>> forwardedValueMap = parseForwarded(httpRequest.getHeaders(STANDARD_HEADER));
		
		// A parameter that never appeared gives null, which removes the matching attribute and
		// makes the wrapper fall back to the container's own value.
		List<String> forList = forwardedValueMap.get("for");
		List<String> hostList = forwardedValueMap.get("host");
		List<String> protoList = forwardedValueMap.get("proto");
		List<String> byList = forwardedValueMap.get("by");
		
		httpRequest.setAttribute(FORWARDED_FOR_ATTRIBUTES, forList);
		httpRequest.setAttribute(FORWARDED_HOST_ATTRIBUTES, hostList);
		httpRequest.setAttribute(FORWARDED_PROTO_ATTRIBUTES, protoList);
		httpRequest.setAttribute(FORWARDED_BY_ATTRIBUTES, byList);

		chain.doFilter(new ForwardedRequestWrapper(httpRequest, forList, hostList, protoList), response);
	}

	@Override
	public void destroy()
	{
	}
	
	private Map<String, List<String>> parseForwarded(Enumeration<String> headerValues)
	{
		// Holds one list per lowercased key, with values in the order they were read across all
		// headers.
		Map<String, List<String>> forwardedValueMap = new HashMap<String, List<String>>(4);
		
		while (headerValues.hasMoreElements())
		{
			String headerValue = headerValues.nextElement();
			// Values are split on ";" and then on ",", so both separators produce separate
			// parameters, and all of them land in one flat map: "for=a;proto=http, for=b" gives
			// for -> [a, b] and proto -> [http].
			StringTokenizer hops = new StringTokenizer(headerValue, ";");
			String hop;
			
			while (hops.hasMoreTokens())
			{
				hop = hops.nextToken();
				StringTokenizer parameters = new StringTokenizer(hop, ",");
				String parameter;
				
				while (parameters.hasMoreTokens())
				{
					parameter = parameters.nextToken().trim();

					int index = parameter.indexOf("=");
					
					// a malformed parameter stops parsing altogether
					if (index == -1)
						return forwardedValueMap;
					
					// Keys are lowercased, so "For" and "for" share a list; a value in double
					// quotes loses its quotes and has \" and \\ unescaped, so a quoted
					// "[2001:db8::1]:4711" yields [2001:db8::1]:4711.
					String key = parameter.substring(0, index).toLowerCase().trim();
					String value = parameter.substring(index+1).trim();
					if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
						value = value.substring(1, value.length()-1).replace("\\\"", "\"").replace("\\\\", "\\");
					
					List<String> valueList = forwardedValueMap.get(key);
					if (valueList == null)
					{
						valueList = new ArrayList<String>();
						forwardedValueMap.put(key, valueList); 
					}
					valueList.add(value);
				}
			}
		}
		return forwardedValueMap;
	}
}
