/*
 * Copies the values of configurable proxy headers into request attributes, in three groups: client
 * address, host and protocol. init reads a comma-separated list of header names for each group. On
 * every request, doFilter reads those headers, splits their values on commas, stores one map per
 * group and passes the unchanged request on. The header-name lists are filled only in init and are
 * only read afterwards.
 */
package jeus.servlet.filters;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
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

public class CustomForwardedFilter implements Filter 
{
	static final String PARAM_FORWARDED_FOR = "Forwarded-For";
	static final String PARAM_FORWARDED_HOST = "Forwarded-Host";
	static final String PARAM_FORWARDED_PROTO = "Forwarded-Proto";

	private List<String> forTargetHeaders = new ArrayList<String>();
	private List<String> hostTargetHeaders = new ArrayList<String>();
	private List<String> protoTargetHeaders = new ArrayList<String>();

	public static final String CUSTOM_FORWARDED_FOR_ATTRIBUTES = "jeus.servlet.filters.CustomForwardedFilter.For";
	public static final String CUSTOM_FORWARDED_HOST_ATTRIBUTES = "jeus.servlet.filters.CustomForwardedFilter.Host";
	public static final String CUSTOM_FORWARDED_PROTO_ATTRIBUTES = "jeus.servlet.filters.CustomForwardedFilter.Proto";
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
		// Each init parameter is split on commas and trimmed, so "X-Forwarded-For, X-Real-IP"
		// gives two names; a token of only spaces yields an empty name.
		String paramValue = filterConfig.getInitParameter(PARAM_FORWARDED_FOR);
		if (paramValue != null)
		{
			StringTokenizer headers = new StringTokenizer(paramValue, ",");
			String header;
			while (headers.hasMoreTokens())
			{
				header = headers.nextToken().trim();
				forTargetHeaders.add(header);
			}
		}
		
		paramValue = filterConfig.getInitParameter(PARAM_FORWARDED_HOST);
		if (paramValue != null)
		{
			StringTokenizer headers = new StringTokenizer(paramValue, ",");
			String header;
			while (headers.hasMoreTokens())
			{
				header = headers.nextToken().trim();
				hostTargetHeaders.add(header);
			}
		}
		
		paramValue = filterConfig.getInitParameter(PARAM_FORWARDED_PROTO);
		if (paramValue != null)
		{
			StringTokenizer headers = new StringTokenizer(paramValue, ",");
			String header;
			while (headers.hasMoreTokens())
			{
				header = headers.nextToken().trim();
				protoTargetHeaders.add(header);
			}
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, 
	ServletException
	{
		HttpServletRequest httpRequest = (HttpServletRequest)request;
		
		// A group with no configured headers yields null, which setAttribute treats as removing
		// the attribute; a configured group whose headers are all absent yields an empty map.
		Map<String, List<String>> forList = parseHeaderValue(httpRequest, forTargetHeaders);
		Map<String, List<String>> hostList = parseHeaderValue(httpRequest, hostTargetHeaders);
		Map<String, List<String>> protoList = parseHeaderValue(httpRequest, protoTargetHeaders);
		
		httpRequest.setAttribute(CUSTOM_FORWARDED_FOR_ATTRIBUTES, forList);
		httpRequest.setAttribute(CUSTOM_FORWARDED_HOST_ATTRIBUTES, hostList);
		httpRequest.setAttribute(CUSTOM_FORWARDED_PROTO_ATTRIBUTES, protoList);
		
		chain.doFilter(request, response);
	}

	@Override
	public void destroy()
	{
	}
	
	protected Map<String, List<String>> parseHeaderValue(HttpServletRequest request, List<String> targetHeaders)
	{
		if (targetHeaders.isEmpty())
			return null;
		
		// Insertion order keeps the keys in configuration order; a name configured twice reads the
		// same header twice and appends its values to one list.
		Map<String, List<String>> maps = new LinkedHashMap<String, List<String>>();
		
		for (String targetHeader : targetHeaders)
		{
			// getHeader returns only the first value of a repeated header, and the key is the name
			// as configured, not as sent.
			String headerValue = request.getHeader(targetHeader);
			
			if (headerValue == null || headerValue.length() == 0)
				continue;
			
			StringTokenizer values = new StringTokenizer(headerValue, ",");

			while (values.hasMoreTokens())
			{
				String value = values.nextToken().trim();

				List<String> valueList = maps.get(targetHeader);
				if (valueList == null)
				{
					valueList = new ArrayList<String>();
					maps.put(targetHeader, valueList);
				}
				valueList.add(value);
			}		
		}
		
		return maps;
	}
}
