/*
 * Stand-in for the carrier's sign-in SDK (cm.pass.sdk.auth), which no registry serves:
 * the listener on which AuthnHelper answers.
 */
package cm.pass.sdk.auth;

import org.json.JSONObject;

public interface TokenListener {
	void onGetTokenComplete(JSONObject jsonObj);
}
