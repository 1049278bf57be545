package com.lanteza.wms.performance;

import java.util.LinkedHashMap;

// The configured performance tests by name.
public class PerformanceTestList extends LinkedHashMap<String, PerformanceTest>
{
	private static final long serialVersionUID = 1L;
}
