/*
 * Validates an attestation certificate chain and provides helpers for CRL checks. validate turns
 * Base64 root certificates into PKIX trust anchors, puts all supplied certificates into a
 * collection store, and asks the "SC" PKIX builder for a path from the first certificate to any
 * anchor, with revocation checking off. Separately, checkCRL gets the certificate's CRL
 * distribution point URLs from getCrlDPs, downloads each CRL with downloadCRL, verifies it under
 * the issuer key and reports whether the certificate is listed.
 */
package etri.fido.uaf.auth.crypto;

import etri.fido.uaf.auth.common.AuthException;
import etri.fido.uaf.util.Base64Helper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.DERIA5String;
import org.spongycastle.asn1.DEROctetString;
import org.spongycastle.asn1.x509.CRLDistPoint;
import org.spongycastle.asn1.x509.DistributionPoint;
import org.spongycastle.asn1.x509.DistributionPointName;
import org.spongycastle.asn1.x509.GeneralName;
import org.spongycastle.asn1.x509.GeneralNames;

public class ETRICertPathValidator implements CertPathValidator {
	
    /**
     * Returns false as soon as any distribution point's CRL lists cert, and true when none do,
     * including when there are no distribution points at all. Any failure, such as a fetch or
     * parse error or a CRL whose signature does not verify under issuerKey, is reported as
     * AuthException naming the certificate subject.
     */
    public static boolean checkCRL(X509Certificate cert, PublicKey issuerKey) throws AuthException  {
        try {
            List<String> crlDPs = getCrlDPs(cert);
            for (final String dp : crlDPs) {
                final X509CRL crl = downloadCRL(dp);
                crl.verify(issuerKey);
                if (crl.isRevoked(cert)) {
                    return false;
                }
            }
            return true;
        }
        catch (Exception ex) {
        	throw new AuthException("can not check CRL for certificate: " + cert.getSubjectX500Principal());            
        }
    }
	
	/**
	 * Fetches and parses a CRL from an http, https or ftp URL, closing the stream in finally even
	 * when parsing fails. Any other scheme returns null without network access.
	 */
	private static X509CRL downloadCRL(final String crlURL) throws AuthException {
		
		if (!crlURL.startsWith("http://") && !crlURL.startsWith("https://") && !crlURL.startsWith("ftp://")) {
			return null;
		}	

		X509CRL crl = null;
		try {
			URL url = new URL(crlURL);
			InputStream crlStream = url.openStream();
			try {
				final CertificateFactory cf = CertificateFactory.getInstance("X.509");
				crl = (X509CRL) cf.generateCRL(crlStream);
			} finally {
				crlStream.close();
			}
			
			return crl;
		} catch (Exception e) {
			throw new AuthException(e.getMessage());
		}
	}
	
    public static List<String> getCrlDPs(final X509Certificate cert) throws AuthException {
        final List<String> crlUrls = new ArrayList<String>();
        final byte[] crldpExt = cert.getExtensionValue("2.5.29.31");
        if (crldpExt == null) {
            return crlUrls;
        }
        ASN1InputStream asn1is = new ASN1InputStream(new ByteArrayInputStream(crldpExt));
        ASN1Primitive asn1DP = null;
        
        try {
			asn1DP = asn1is.readObject();
		} catch (IOException e) {
			e.printStackTrace();
			throw new AuthException(e.getMessage());
		}
        finally {
            try {
            	asn1is.close();
            }
            catch (IOException e) {
            }
        }
        final DEROctetString derDP = (DEROctetString)asn1DP;
        final byte[] crldpExtOctets = derDP.getOctets();
        asn1is = new ASN1InputStream(new ByteArrayInputStream(crldpExtOctets));
        asn1DP = null;
        try {
			asn1DP = asn1is.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		}
        final CRLDistPoint dps = CRLDistPoint.getInstance(asn1DP);
        for (final DistributionPoint dp : dps.getDistributionPoints()) {
            final DistributionPointName dpn = dp.getDistributionPoint();
            // Points that carry no name, or a name relative to the issuer, are skipped; of the
            // full names, only URI entries are collected.
            if (dpn != null && dpn.getType() == DistributionPointName.FULL_NAME) {
                final GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();
                for (int j = 0; j < genNames.length; ++j) {
                    if (genNames[j].getTagNo() == GeneralName.uniformResourceIdentifier) {
                        final String url = DERIA5String.getInstance(genNames[j].getName()).getString();
                        crlUrls.add(url);
                    }
                }
            }
        }
        return crlUrls;
    }
    
	/**
	 * Treats cert as self-signed when its signature verifies under its own public key, without
	 * comparing subject and issuer names. A signature or key mismatch returns false, while other
	 * verification errors, such as an unsupported algorithm, throw AuthException.
	 */
	public static boolean isSelfSigned(X509Certificate cert) throws AuthException {
	    try {
	        // Try to verify certificate signature with its own public key
	        PublicKey key = cert.getPublicKey();
	        cert.verify(key);
	        return true;
	    } catch (SignatureException | InvalidKeyException sigEx) {
	        // Invalid signature --> not self-signed
	        return false;
	    } catch (CertificateException e) {
			throw new AuthException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			throw new AuthException(e.getMessage());
		} catch (NoSuchProviderException e) {
			throw new AuthException(e.getMessage());
		}
	}

	/**
	 * Returns true when a PKIX path can be built from certs[0] to one of the roots, and false when
	 * the builder finds none. Both arrays must be non-null, and certs needs at least one entry,
	 * the first being the certificate to validate. The other entries, and certs[0] itself, serve
	 * as candidate intermediates in any order. Each root string is the Base64 form of a
	 * certificate, and its anchor has no name constraints.
	 */
	@Override
	public boolean validate(String[] strRootCerts , byte[][] certs) throws AuthException {
		
		if(strRootCerts == null) throw new AuthException("strRootCerts is null");
		if(certs == null) throw new AuthException("certs is null");
		
		Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
		
		for(int i=0; i<strRootCerts.length; i++) {
			
			byte[] derRootCert = Base64Helper.decode(strRootCerts[i]);
			
			X509Certificate rootCert = CryptoHelper.getX509Certificate(derRootCert);
			    
			TrustAnchor trustAnchor = new TrustAnchor(rootCert , null);
			trustAnchors.add(trustAnchor);
		}
		PKIXBuilderParameters pkixBuilderParams = null;
		
		// This call, or the root parsing above it, loads CryptoHelper, whose static block
		// registers the "SC" provider that CertStore and CertPathBuilder request below.
		X509Certificate cert =  CryptoHelper.getX509Certificate(certs[0]);
		Set<X509Certificate> arrCACerts = new HashSet<X509Certificate>();
		
		for(int i=0; i<certs.length; i++) {
			arrCACerts.add(CryptoHelper.getX509Certificate(certs[i]));
		}
		X509CertSelector selector = new X509CertSelector();
		selector.setCertificate(cert);
		try {
			pkixBuilderParams = new PKIXBuilderParameters(trustAnchors , selector);
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			throw new AuthException(e.getMessage());
		}
		// With revocation disabled the builder needs no CRLs; revocation is left to checkCRL,
		// which validate does not call.
		pkixBuilderParams.setRevocationEnabled(false);
		
		CertStore intermediateCertStore = null;
		
		try {
			intermediateCertStore = CertStore.getInstance("Collection",
					new CollectionCertStoreParameters(arrCACerts), "SC");
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			throw new AuthException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new AuthException(e.getMessage());
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			throw new AuthException(e.getMessage());
		}

		pkixBuilderParams.addCertStore(intermediateCertStore);
		
		PKIXCertPathBuilderResult result = null;
		
		try {
			CertPathBuilder certPathBuilder = CertPathBuilder.getInstance("PKIX", "SC");
			result = (PKIXCertPathBuilderResult) certPathBuilder.build(pkixBuilderParams);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new AuthException(e.getMessage());
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			throw new AuthException(e.getMessage());
		}
		catch (CertPathBuilderException e)
		{
			// A path that cannot be built counts as a failed validation rather than an error, so
			// it maps to false, while other builder exceptions become AuthException.
			return false;
		}catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
			throw new AuthException(e.getMessage());
		}
		
        if(result !=null && result.getTrustAnchor() != null) return true;
         
        return false;
	}
}
