package etri.fido.uaf.protocol;

/**
 * Operation is a list of operation names defined in FIDO UAF.
 */
public class Operation {
	/**
	 * Reg is the name of "Registration UAF Operation".
	 */
	public static final String Reg = "Reg";
	
	/**
	 * Auth is the name of "Authentication UAF Operation".
	 */
	public static final String Auth = "Auth";
	
	/**
	 * Dereg is the name of "Deregistration UAF Operation".
	 */
	public static final String Dereg = "Dereg";

	/**
	 * Size of a challenge.
	 */
	public static final int ChallengeSize = 32; 
	 
}
