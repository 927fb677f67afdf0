/*
 * Stand-in for the renderer's security settings (org.eclipse.swt.browser.SecuritySettings): keeps
 * what it is told. Scripts stay on whatever it holds, since the ie.dom binding runs on them.
 */
package org.eclipse.swt.browser;

import java.util.HashMap;
import java.util.Map;

public class SecuritySettings {
	int allowScript, enablePopups, allowPlugins, zone;
	final Map<Integer, Integer> actions = new HashMap<Integer, Integer>();

	public void setAllowScript(int policy) {
		allowScript = policy;
	}

	public void setEnablePopups(int policy) {
		enablePopups = policy;
	}

	public void setAllowPlugins(int policy) {
		allowPlugins = policy;
	}

	/** Sets the policy of one URL action (such as 0x1407) of the zone. */
	public void set(int action, int policy) {
		actions.put(action, policy);
	}

	public void setZone(int zone) {
		this.zone = zone;
	}
}
