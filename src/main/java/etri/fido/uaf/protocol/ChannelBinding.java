/*
 * Holds four channel-binding strings that are moved to and from JSON with the shared Gson
 * instance. setTLSServerCertificate fills two of the fields from a DER certificate. verify checks
 * another ChannelBinding against this one, field by field. Only fields that are set on this object
 * are compared.
 */
package etri.fido.uaf.protocol;

import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.auth.crypto.CryptoHelper;
import etri.fido.uaf.exception.InvalidException;
import etri.fido.uaf.util.Base64URLHelper;
import etri.fido.uaf.util.Util;

/*
 * support for channel binding.
 */
public class ChannelBinding implements UAFObject {
	
	String serverEndPoint;
	String tlsServerCertificate;
	String tlsUnique;
	String cid_pubkey;
	
	public String getServerEndPoint() {
		return serverEndPoint;
	}
	public void setServerEndPoint(String serverEndPoint) {
		this.serverEndPoint = serverEndPoint;
	}
	public String getTlsServerCertificate() {
		return tlsServerCertificate;
	}
	public void setTlsServerCertificate(String tlsServerCertificate) {
		this.tlsServerCertificate = tlsServerCertificate;
	}
	public String getTlsUnique() {
		return tlsUnique;
	}
	public void setTlsUnique(String tlsUnique) {
		this.tlsUnique = tlsUnique;
	}
	public String getCidPubkey() {
		return cid_pubkey;
	}
	public void setCidPubkey(String cid_pubkey) {
		this.cid_pubkey = cid_pubkey;
	}

	/**
	 * Hashes the DER bytes with SHA-256 and stores the Base64URL digest as serverEndPoint, then
	 * stores the raw certificate Base64URL-encoded as tlsServerCertificate. If hashing throws,
	 * serverEndPoint keeps whatever value it had before, while tlsServerCertificate is still
	 * replaced.
	 */
	public void setTLSServerCertificate(byte[] derCert) {
		byte[] h = null;
		try {
			h = CryptoHelper.hashWithSHA256(derCert);
		} catch (AuthException e) {
			e.printStackTrace();
		}
		if( h != null ) 
			serverEndPoint = Base64URLHelper.encodeToString(h);
		
		this.tlsServerCertificate = Base64URLHelper.encodeToString(derCert);
	}

	/**
	 * serialize the object as JSON  
	 */
	public String toJSON() {
		return Util.gson.toJson (this);
	}

	/**
	 * deserialize the JSON into object
	 * @param val
	 * @throws InvalidException
	 */
	public void fromJSON (String val) throws InvalidException {
		// Parses into a temporary instance and copies its four fields, so this object's identity
		// is kept.
		ChannelBinding r = Util.gson.fromJson(val, this.getClass());
		
		this.serverEndPoint = r.getServerEndPoint();
		this.tlsServerCertificate = r.getTlsServerCertificate();
		this.tlsUnique = r.getTlsUnique();
		this.cid_pubkey = r.getCidPubkey();
	}
	
	/**
	 * A field that is null here is skipped. serverEndPoint and tlsServerCertificate, when set
	 * here, must equal cb's values, so a null on cb's side fails. tlsUnique and cid_pubkey fail
	 * only when both sides are set and differ. For example, this tlsUnique "a" against cb
	 * tlsUnique null passes.
	 */
	public boolean verify(ChannelBinding cb) {
		
		if( this.serverEndPoint!= null) 
		{
			if( !this.serverEndPoint.equals(cb.getServerEndPoint()) )
				return false;
		}
		
		if( this.tlsServerCertificate!= null) 
		{
			if( !this.tlsServerCertificate.equals(cb.getTlsServerCertificate()) )
				return false;
		}
		
		if( this.tlsUnique!= null) 
		{
			if( cb.getTlsUnique()!= null && !this.tlsUnique.equals(cb.getTlsUnique()) )
				return false;
		}
		
		if( this.cid_pubkey!= null) 
		{
			if( cb.getCidPubkey()!= null && !this.cid_pubkey.equals(cb.getCidPubkey()) )
				return false;
		}
		
		return true;
	}

	/**
	 * no field checks are done
	 */
	public void validate() throws InvalidException
	{
	}

}
