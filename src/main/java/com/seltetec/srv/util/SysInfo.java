/*
 * Builds a one-section text report of the application version, selected OS and JVM system
 * properties, and, on Windows only, the install directory.
 */
package com.seltetec.srv.util;

import com.seltetec.srv.Cfg;
import com.seltetec.util.FormattedText;
import com.seltetec.util.Platform;

public class SysInfo extends FormattedText {

	private static final String[] KEYS = { "os.name", "os.arch",
			"os.version", "java.vm.name", "java.version",
			"java.vendor", "user.language", "file.encoding" };

	@Override
	public String format() {
		int l = 0;

		section(l++, "SysInfo");
		
		nv(l, "selteTec", Cfg.VERSION_STRING);
		
		for (String key : KEYS) {
			nv(l, key, System.getProperty(key));
		}

		if( Platform.isWin() ) {
			nv(l, "install.dir", Cfg.APP_DIR);
		}

		// Level goes 0 to 1 for the entries, and back to 0 here so the section closes at the level
		// it opened.
		l--;
		
		endSection(l);

		return sb.toString();
	}
	
}
