/*
 * Receives a server reply already parsed into JSON; it may throw.
 */
package com.melvitix.sh.session;

import org.json.JSONObject;

public interface TransactionCallback {
	void execute(JSONObject jsonObj) throws Exception;
}
