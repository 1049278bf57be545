package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

// A performance test read from the configuration: its name, test class and properties.
public class PerformanceTest
{
	private String name = null;
	private String testClassName = null;
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String testClassName)
	{
		this.name = name;
		this.testClassName = testClassName;
	}

	public String getName()
	{
		return this.name;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}
}
