/*
 * Stand-in for the SmartConfig library's listener, which no registry serves:
 * written from its callers in this project. See FirstTimeConfig.
 */
package com.integrity_project.smartconfiglib;

public interface FirstTimeConfigListener {
	enum FtcEvent {
		FTC_ERROR
	}

	void onFirstTimeConfigEvent(FtcEvent event, Exception e);
}
