package com.zk.common.util;

import java.io.File;

public class ClassUtil {

	/**
	 * The classpath folder that the application's classes were loaded from,
	 * ending in a separator: WEB-INF/classes/ in a war.
	 */
	public static String getClassPath() {
		try {
			return new File(ClassUtil.class.getProtectionDomain()
					.getCodeSource().getLocation().toURI()).getPath()
					+ File.separator;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
