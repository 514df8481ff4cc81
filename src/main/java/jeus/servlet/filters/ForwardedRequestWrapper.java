/*
 * Presents forwarded values as the request's scheme, server name, server port and remote address.
 * It uses the first entry of each list and delegates to the wrapped request when a list is null or
 * empty.
 */
package jeus.servlet.filters;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import jeus.util.HostInfo;

public class ForwardedRequestWrapper extends HttpServletRequestWrapper
{
	private List<String> forList;
	private List<String> hostList;
	private List<String> protoList;
	
	private HostInfo hostInfo;
	
	public ForwardedRequestWrapper(HttpServletRequest request, List<String> forList, List<String> hostList, List<String> protoList)
	{
		super(request);
		
		this.forList = forList;
		this.hostList = hostList;
		this.protoList = protoList;
	}

	@Override
	public String getScheme()
	{
		if (protoList != null && !protoList.isEmpty())
			return protoList.get(0);
		return super.getScheme();
	}
	
	@Override
	public String getServerName()
	{
		if (hostList != null && !hostList.isEmpty())
		{
			// Host and port share one HostInfo, parsed lazily from the first host value; the
			// default port handed to it is 80 when the effective scheme, possibly forwarded, is
			// "http", else 443.
			if (hostInfo == null)
				hostInfo = HostInfo.fromServerAddressToHostInfo(hostList.get(0), "http".equals(getScheme()) ? 80 : 443);
			return hostInfo.getQualifiedHostName();
		}
		return super.getServerName();
	}
	
	@Override
	public int getServerPort()
	{
		if (hostList != null && !hostList.isEmpty())
		{
			if (hostInfo == null)
				hostInfo = HostInfo.fromServerAddressToHostInfo(hostList.get(0), "http".equals(getScheme()) ? 80 : 443);
			return hostInfo.getPort();
		}
		return super.getServerPort();
	}
	
	@Override
	public String getRemoteAddr()
	{
		if (forList != null && !forList.isEmpty())
			return forList.get(0);
		return super.getRemoteAddr();
	}
}
