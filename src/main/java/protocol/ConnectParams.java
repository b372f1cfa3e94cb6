/*
 * Collects the login fields and turns them into one URL-encoded form body with a fixed key order.
 */
package protocol;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Login form sent in the body of the control connection's first POST. getBody() gives
 * application/x-www-form-urlencoded text in this order (a null value is sent empty):
 * Account=..&EPID=..&AppVersion=..&ClientType=..&NAT=..&Nonce=..&Digest=..
 */
public class ConnectParams {
	public String account;
	public String epid;
	public String appVersion;
	public String clientType;
	public String nat;
	public String nonce;
	public String digest;

	public String getBody() {
		String[] pairs = { "Account", account, "EPID", epid, "AppVersion", appVersion, "ClientType", clientType,
				"NAT", nat, "Nonce", nonce, "Digest", digest };
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				if (i != 0) {
					sb.append('&');
				}
				sb.append(pairs[i]).append('=');
				// URLEncoder writes a space as '+' and escapes reserved characters, so "a b&c"
				// becomes "a+b+%26c".
				sb.append(pairs[i + 1] == null ? "" : URLEncoder.encode(pairs[i + 1], "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Every Java runtime must support UTF-8, so this path is not expected, and it is
			// turned into an unchecked exception.
			throw new RuntimeException(e);
		}
		return sb.toString();
	}
}
