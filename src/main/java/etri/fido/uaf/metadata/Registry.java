package etri.fido.uaf.metadata;

/**
 * This class contains constants as defined in the table 'Metadata Statement' in the UAFRegistry document
 * 
 */
public class Registry {
	/**
	 * Each user verification method is a single bit, so several can be ORed into one int; for
	 * example Fingerprint | Passcode gives 0x00000006.
	 */
	public static final int User_Verify_Presence         = 0x00000001;
	public static final int User_Verify_Fingerprint      = 0x00000002;
	public static final int User_Verify_Passcode         = 0x00000004;
	public static final int User_Verify_Voiceprint       = 0x00000008;
	public static final int User_Verify_Faceprint        = 0x00000010;
	public static final int User_Verify_Location         = 0x00000020;
	public static final int User_Verify_Eyeprint         = 0x00000040;
	public static final int User_Verify_Pattern          = 0x00000080;
	public static final int User_Verify_Handprint        = 0x00000100;
	public static final int User_Verify_None             = 0x00000200;	
	public static final int User_Verify_All              = 0x00000400;
	
	/**
	 * <p>Indicates a range of alternative ways the UAF Authenticator can store UAuth.priv during registration. One or more of:
     * <p>KEY_PROTECTION_SOFTWARE
     * <p>KEY_PROTECTION_HARDWARE
     * <p>KEY_PROTECTION_TEE
     * <p>KEY_PROTECTION_SECURE_ELEMENT
     * <p>KEY_PROTECTION_REMOTE_HANDLE
     */

    public static final short Key_Protection_Software   = 0x0001;
    /**
     * Key protection values are single bits within a short, so they can be combined; for example
     * Hardware | TEE gives 0x0006.
     */
    public static final short Key_Protection_Hardware   = 0x0002;
    public static final short Key_Protection_TEE        = 0x0004;
    public static final short Key_Protection_Secure_Element     = 0x0008;
    public static final short Key_Protection_Remote_Handle      = 0x0010;
    
    /**
     * <p>Indicates a range of alternative ways the UAF Authenticator can perform matching operations. It can be one or more of:
     * <p>MATCHER_PROTECTION_SOFTWARE
     * <p>MATCHER_PROTECTION_TEE
     * <p>MATCHER_PROTECTION_ON_CHIP
     */
    public static final short Matcher_Protection_Software   = 0x0001;
    /**
     * Matcher protection values are single bits and combine by OR, like the key protection values
     * above.
     */
    public static final short Matcher_Protection_TEE        = 0x0002;
    public static final short Matcher_Protection_On_Chip    = 0x0004;
    
    /**
     * <p>Indicates a range of attachment hints for USB-connected, NFC-connected, Bluetooth-connected authenticators, 
     * or embedded authenticators which utilize wireless networking to connect remotely to a server.
     * <p>Bit values used for masking by Client.   The use is OR of the following
     * <p>ATTACHMENT_HINT_INTERNAL
     * <p>ATTACHMENT_HINT_EXTERNAL
     * <p>ATTACHMENT_HINT_WIRED
     * <p>ATTACHMENT_HINT_WIRELESS
     * <p>ATTACHMENT_HINT_NFC
     * <p>ATTACHMENT_HINT_BLUETOOTH
     * <p>ATTACHMENT_HINT_NETWORK
     * <p>ATTACHMENT_HINT_READY
     * <p>ATTACHMENT_HINT_WIFI_DIRECT
     */
    public static final int Attachment_Hint_Internal  = 0x00000001;
    /**
     * Attachment hints use bits 0 to 8 of an int; for example External | Wireless | Bluetooth
     * gives 0x0000002A.
     */
    public static final int Attachment_Hint_External  = 0x00000002;
    public static final int Attachment_Hint_Wired     = 0x00000004;
    public static final int Attachment_Hint_Wireless  = 0x00000008;
    public static final int Attachment_Hint_NFC       = 0x00000010;
    public static final int Attachment_Hint_Bluetooth = 0x00000020;
    public static final int Attachment_Hint_Network   = 0x00000040;
    public static final int Attachment_Hint_Ready     = 0x00000080;
    public static final int Attachment_Hint_Wifi_Direct = 0x00000100;
    
    /**
     * <p>Indicates availability of secure display location for transaction confirmation methods.  One or more of:
     * <p>TRANSACTION_CONFIRMATION_DISPLAY_ANY
     * <p>TRANSACTION_CONFIRMATION_DISPLAY_PRIVILEGED_SOFTWARE
     * <p>TRANSACTION_CONFIRMATION_DISPLAY_TEE
     * <p>TRANSACTION_CONFIRMATION_DISPLAY_HARDWARE
     * <p>TRANSACTION_CONFIRMATION_DISPLAY_REMOTE
     */
    public static final short Transaction_Confirmation_Display_Any                = 0x0001;
    /**
     * Display values are single bits and combine by OR; for example TEE | Hardware gives 0x000C.
     */
    public static final short Transaction_Confirmation_Display_Privileged_Software= 0x0002;
    public static final short Transaction_Confirmation_Display_TEE                = 0x0004;
    public static final short Transaction_Confirmation_Display_Hardware           = 0x0008;
    public static final short Transaction_Confirmation_Display_Remote             = 0x0010;
    
    /**
     * <p>Registered UAF signature algorithms, in Raw and DER formats.
     */
    public static final short UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_Raw = 0x0001;
    /**
     * Signature algorithms are enumerated codes, not bit flags, so compare them with == rather
     * than masking. Within 0x0001 to 0x0006, odd values are Raw and even values are DER.
     */
    public static final short UAF_Alg_Sign_SECP256R1_ECDSA_SHA256_DER = 0x0002;
    public static final short UAF_Alg_Sign_RSASSA_PSS_SHA256_Raw      = 0x0003;
    public static final short UAF_Alg_Sign_RSASSA_PSS_SHA256_DER      = 0x0004;
    public static final short UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_Raw = 0x0005;
    public static final short UAF_Alg_Sign_SECP256K1_ECDSA_SHA256_DER = 0x0006;
		
    /**
     * <p> Additional registered UAF Algorithms supported in UAF Public Key information in KeyRegistrationData messages.
     */
    public static final short UAF_Alg_Key_ECC_X962_Raw     = 0x0100;
    /**
     * Key format codes start at 0x0100, so they never collide with the signature algorithm codes
     * 0x0001 to 0x0006.
     */
    public static final short UAF_Alg_Key_ECC_X962_DER     = 0x0101;
    public static final short UAF_Alg_Key_RSA_2048_PSS_Raw = 0x0102;
    public static final short UAF_Alg_Key_RSA_2048_PSS_DER = 0x0103;
    
	/**
	 * The assertion scheme name is compared as an exact string.
	 */
	public static final String UAF_TLV_Based_Assertion_Scheme = "UAFV1TLV";
	/**
	 * Every tag below 0x8000 fits in a signed short. Tags with high byte 0x3E hold nested tags in
	 * their value, and tags with high byte 0x2E hold plain values. The low bytes 0x01 to 0x14 are
	 * unique across both groups.
	 */
	public static final short Tag_UAFV1_Reg_Assertion         = (short)0x3E01;
	public static final short Tag_UAFV1_Auth_Assertion        = (short)0x3E02;
	public static final short Tag_UAFV1_KRD                = (short)0x3E03;
	public static final short Tag_UAFV1_Signed_Data        = (short)0x3E04;
    public static final short Tag_Attestation_Cert         = 0x2E05;
    public static final short Tag_Signature                = 0x2E06;
    public static final short Tag_Attestation_Basic_Full   = 0x3E07;
    public static final short Tag_Attestation_Basic_Surrogate  = 0x3E08;
    public static final short Tag_KeyId                    = 0x2E09;
    public static final short Tag_Final_Challenge          = 0x2E0A;
    public static final short Tag_AAID                     = 0x2E0B;
    public static final short Tag_Pub_Key                  = 0x2E0C;
    public static final short Tag_Counters                 = 0x2E0D;
    public static final short Tag_Assertion_Info           = 0x2E0E;
    public static final short Tag_Authenticator_Nonce      = 0x2E0F;
    public static final short Tag_Transaction_Content_Hash = 0x2E10;
    public static final short Tag_Critical_Extension       = 0x3E11;
    public static final short Tag_Non_Critical_Extension   = 0x3E12;
    public static final short Tag_Extension_Id             = 0x2E13;
    public static final short Tag_Extension_Data           = 0x2E14;
    
    public static final short Tag_Unkwon1               = 0x0104;
}
