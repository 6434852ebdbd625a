/*
 * Builds StorageService objects by reflection from a class name and keeps them in a shared static
 * cache, lists the services on offer, and maps a BMI value to a level code. getAvailableServices
 * goes through getService, so the first call fills the cache that later calls reuse.
 */
package org.lorrano.api.lib;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorrano.api.framework.StorageService;
import org.lorrano.api.framework.impl.ServiceKaradaLog;

public class UtilContinua {
    protected static final Log log = LogFactory.getLog(UtilContinua.class);

	/**
	 * A WeakHashMap may drop an entry once nothing else holds its key string, so a later lookup
	 * can build a new instance.
	 */
	static Map<String, StorageService> serviceCache = new WeakHashMap<>();

	public static List<StorageService> getAvailableServices() {
		List<StorageService> list = new ArrayList<StorageService>();
		// If the service cannot be built, the returned list holds a null entry.
		list.add(getService(ServiceKaradaLog.class.getName()));
		return list;
	}

	public static StorageService getService(String serviceName) {
		if (serviceName == null)
			return null;
		StorageService service = serviceCache.get(serviceName);
		if (service == null) {
			try {
				// This needs a public no-argument constructor. On failure the trace is printed,
				// nothing is cached and null is returned, so the next call tries again.
				service = (StorageService)Class.forName(serviceName).newInstance();
				serviceCache.put(serviceName, service);
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		return service;
	}

	/**
	 * returns status from 0 to 5.
	 * 0: 18.5 to under 25
	 * 1: 25 to under 30
	 * 2: 30 to under 35
	 * 3: 35 to under 40
	 * 4: 40 or more
	 * 5: under 18.5
	 * @param bmi body mass index
	 * @return level of the given bmi
	 */
	public static int getBmiLevel(double bmi) {
		int decision = 0;
		// Checks run from the extremes inward, and 18.5 to under 25 matches none of them and keeps
		// 0. For example, 27.0 fails every test down to bmi >= 25 and gives 1. NaN fails every
		// comparison and also gives 0.
		if (bmi < 18.5)
			decision = 5;
		else if (bmi >= 40)
			decision = 4;
		else if (bmi >= 35)
			decision = 3;
		else if (bmi >= 30)
			decision = 2;
		else if (bmi >= 25)
			decision = 1;
		return decision;
	}
}
