package com.lanteza.wms.http;

import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public String getHeader(String name);

	public Set<String> getHeaderNames();

	public Map<String, String> getHeaderMap();

	public String getMethod();

	public String getQueryString();

	public String getParameter(String name);

	public Set<String> getParameterNames();

	public String[] getParameterValues(String name);

	public void parseBodyForParams(boolean useUrlEncoder);

	public int getServerPort();

	public String getRemoteAddr();
}
