/*
 * Integer status constants plus a lookup that maps a code to a fixed English message.
 */
package etri.fido.uaf.application;

public class StatusCode {
	/**
	 * OK is 0, separate from SUCCESS at 1200, and only SUCCESS has a message in getStatusMessage.
	 */
	public final static int OK = 0;
	public final static int SUCCESS = 1200;
	public final static int E1202 = 1202;
	public final static int E1400 = 1400;
	public final static int E1401 = 1401;
	public final static int E1403 = 1403;
	public final static int E1404 = 1404;	
	public final static int E1408 = 1408;
	public final static int E1480 = 1480;
	public final static int E1481 = 1481;
	public final static int E1490 = 1490;
	public final static int E1491 = 1491;
	public final static int E1492 = 1492;
	public final static int E1493 = 1493;
	/**
	 * E1496 is declared before E1494 and E1495, but declaration order has no effect on lookup.
	 */
	public final static int E1496 = 1496;
	public final static int E1494 = 1494;
	public final static int E1495 = 1495;
	public final static int E1497 = 1497;
	public final static int E1498 = 1498;	
	public final static int E1500 = 1500;
	
	/**
	 * Cases are integer literals rather than the constants above, so adding a constant needs a
	 * matching case here. Codes 1200 through 1500 each map to their own message. OK (0) has no
	 * case and, like any unlisted number, gets the default text. For example, 1496 returns
	 * "Unacceptable Attestation.", while 0 and 1499 both return "No error message".
	 */
	public static String getStatusMessage(int statusCode) {
		String statusMessage;
		switch (statusCode) {
		case 1200:
			statusMessage = "Operation completed successfully.";
			break;
		case 1202:
			statusMessage = "Message accepted, but not completed at this time.";
			break;
		case 1400:
			statusMessage = "Bad Request.";
			break;
		case 1401:
			statusMessage = "Unauthorized.";
			break;
		case 1403:
			statusMessage = "Forbidden.";
			break;
		case 1404:
			statusMessage = "Not Found.";
			break;
		case 1408:
			statusMessage = "Request Timeout.";
			break;
		case 1480:
			statusMessage = "Unknown AAID.";
			break;
		case 1481:
			statusMessage = "Unknown KeyID.";
			break;
		case 1490:
			statusMessage = "Channel Binding Refused.";
			break;
		case 1491:
			statusMessage = "Request Invalid.";
			break;
		case 1492:
			statusMessage = "Unacceptable Authenticator.";
			break;
		case 1493:
			statusMessage = "Revoked Authenticator.";
			break;
		case 1494:
			statusMessage = "Unacceptable Key.";
			break;
		case 1495:
			statusMessage = "Unacceptable Algorithm.";
			break;
		case 1496:
			statusMessage = "Unacceptable Attestation.";
			break;
		case 1497:
			statusMessage = "Unacceptable Client Capabilities.";
			break;
		case 1498:
			statusMessage = "Unacceptable Content.";
			break;
		case 1500:
			statusMessage = "Internal Server Error.";
			break;
		default:
			statusMessage = "No error message";
			break;
		}
		return statusMessage;
	}
	
}
