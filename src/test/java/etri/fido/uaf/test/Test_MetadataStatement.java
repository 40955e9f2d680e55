/*
 * Builds a MetadataStatement filled with sample values, serializes it to JSON, parses that JSON
 * back into a second statement and serializes the copy again. The test passes only when the two
 * JSON strings match ignoring case, so every field set here must survive toJSON and fromJSON
 * unchanged. Scalar fields, a Version array, a nested two-level descriptor array, PNG
 * characteristics, certificate strings and a data-URI icon are all set, so each kind of field goes
 * through the round trip.
 */
package etri.fido.uaf.test;

import etri.fido.uaf.metadata.BiometricAccuracyDescriptor;
import etri.fido.uaf.metadata.DisplayPNGCharacteristicsDescriptor;
import etri.fido.uaf.metadata.MetadataStatement;
import etri.fido.uaf.metadata.VerificationMethodDescriptor;
import etri.fido.uaf.protocol.Version;

public class Test_MetadataStatement {
	/**
	 * Returns true when the re-serialized copy matches the first JSON text, and false when parsing
	 * throws or the texts differ.
	 */
	public static boolean test(){
		MetadataStatement meta = new MetadataStatement();
		
		meta.setAaid("1234#5678");
		meta.setDescription("FIDO Alliance Sample UAF Authenticator");
		meta.setAuthenticatorVersion((short)2);
		
		// A one-element Version array (major 1, minor 0) is enough to cover array serialization
		// for upv.
		Version[] upv = new Version[1];
		Version version = new Version();
		version.setMajor((short)1);
		version.setMinor((short)0);	
		upv[0] = version;
		meta.setUpv(upv );		
		
		meta.setAssertionScheme("UAFV1TLV");
		meta.setAuthenticationAlgorithm((short)1);		
		meta.setPublicKeyAlgAndEncoding((short)256);
		
		// Attestation types are passed as a short array, so even a single value goes through array
		// encoding.
		short[] attestationTypes = new short[]{ 0x3E07 };
		meta.setAttestationType(attestationTypes);
		
		// The outer array has one slot holding an inner array of one descriptor, so the two-level
		// nesting is serialized with the smallest non-empty shape.
		VerificationMethodDescriptor[][] userVerificationDetails = new VerificationMethodDescriptor[1][];
		VerificationMethodDescriptor[] firstUVD = new VerificationMethodDescriptor[1];
		VerificationMethodDescriptor ba = new VerificationMethodDescriptor();
		ba.setUserVerification(0x10);
		
		BiometricAccuracyDescriptor baDesc = new BiometricAccuracyDescriptor();
		baDesc.setFAR(0.001);
		
		// The descriptor carries a nested accuracy object, so the round trip also covers an object
		// inside an array inside an array.
		ba.setBaDesc( baDesc ); 
		firstUVD[0] = ba;
		userVerificationDetails[0] = firstUVD;
		
		meta.setUserVerificationDetails(userVerificationDetails);	
		meta.setKeyProtection((short)0x06);		
		meta.setMatcherProtection((short)0x02);
		meta.setAttachmentHintTypes(0x01);
		meta.setSecondFactorOnly(false);		
		meta.setTcDisplay((short)0x04);
		String tcDisplayContentType = "image/png";
		meta.setTcDisplayContentType(tcDisplayContentType);		
		
		// One PNG descriptor (320 by 480 plus single-byte header fields) covers the array of
		// characteristics objects.
		DisplayPNGCharacteristicsDescriptor [] tcDisplayPNGCharacteristics = new DisplayPNGCharacteristicsDescriptor[1];
		DisplayPNGCharacteristicsDescriptor pngDesc = new DisplayPNGCharacteristicsDescriptor();
		pngDesc.setWidth(320);
		pngDesc.setHeight(480);
		pngDesc.setBitDepth((byte)0x10);
		pngDesc.setColorType((byte)0x02);
		pngDesc.setCompression((byte)0x00);
		pngDesc.setFilter((byte)0x00);
		pngDesc.setInterlace((byte)0x00);
		
		tcDisplayPNGCharacteristics[0] = pngDesc;
		meta.setTcDisplayPNGCharacteristics(tcDisplayPNGCharacteristics);
		
		// The concatenated pieces form one array element; the text is only compared after the
		// round trip and is never parsed as a certificate here.
		String[] attestationRootCertificates = new String[]{"MIICPTCCAeOgAwIBAgIJAOuexvU3Oy2wMAoGCCqGSM49BAMCMHsxIDAeBgNVBAMMF1NhbXBsZSBBdHRlc3RhdGlvbiBSb290MRYwFAYDVQQKDA1GSURPIEFsbGlhbmNl\t" + 
				"MREwDwYDVQQLDAhVQUYgVFdHLDESMBAGA1UEBwwJUGFsbyBBbHRvMQswCQYDVQQIDAJDQTELMAkGA1UEBhMCVVMwHhcNMTQwNjE4MTMzMzMyWhcNNDExMTAzMTMz" + 
				"MzMyWjB7MSAwHgYDVQQDDBdTYW1wbGUgQXR0ZXN0YXRpb24gUm9vdDEWMBQGA1UECgwNRklETyBBbGxpYW5jZTERMA8GA1UECwwIVUFGIFRXRywxEjAQBgNVBAcM" + 
				"CVBhbG8gQWx0bzELMAkGA1UECAwCQ0ExCzAJBgNVBAYTAlVTMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEH8hv2D0HXa59/BmpQ7RZehL/FMGzFd1QBg9vAUpO" + 
				"Z3ajnuQ94PR7aMzH33nUSBr8fHYDrqOBb58pxGqHJRyX/6NQME4wHQYDVR0OBBYEFPoHA3CLhxFbC0It7zE4w8hk5EJ/MB8GA1UdIwQYMBaAFPoHA3CLhxFbC0It" + 
				"7zE4w8hk5EJ/MAwGA1UdEwQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIhAJ06QSXt9ihIbEKYKIjsPkriVdLIgtfsbDSu7ErJfzr4AiBqoYCZf0+zI55aQeAHjIzA" + "" + 
				"9Xm63rruAxBZ9ps9z2XNlQ=="};
		
		meta.setAttestationRootCertificates(attestationRootCertificates);
		
		// The icon is stored as an opaque string, so the whole data URI must come back exactly as
		// given.
		meta.setIcon("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAE8AAAAvCAYAAACiwJfcAAAAAXNSR0IArs4c6QAAAARnQU1BAACxjwv8YQUAAAAJcEhZcwAADsMAAA7DAcdvqGQAAAahSURBVGhD7Zr5bxRlGMf9KzTB8AM/YEhE2W7pQZcWKKBclSpHATlELARE7kNECCA3FkWK0CKKSCFIsKBcgVCDWGNESdAYidwgggJBiRiMhFc/4wy8884zu9NdlnGTfZJP2n3nO++88933fveBBx+PqCzJkTUvBbLmpUDWvBTImpcCSZvXLCdX9R05Sk19bb5atf599fG+/erA541q47aP1LLVa9SIyVNUi8Ii8d5kGTsi30NFv7ai9n7QZPMwbdys2erU2XMqUdy8+ZcaNmGimE8yXN3RUd3a18nF0fUlovZ+0CTzWpd2Vj+eOm1bEyy6Dx4i5pUMGWveo506q227dtuWBIuffr6oWpV0FPNLhow1751Nm21LvPH3rVtWjfz66Lfql8tX7FRl9YFSXsmSseb9ceOGbYk7MNUcGPg8ZsbMe9rfQUaaV/JMX9sqdzDCSvp0kZHmTZg9x7bLHcMnThb16eJ+mVfQq8yaUZQNG64iXZ+0/kq6uOZFO0QtatdWKfXnRQ99Bj91R5OIFnk54jN0mkUiqlO3XDW+Ml+98mKB6tW7rWpZcPc+0zg4tLrYlUc86E6eGDjIMubVpcusearfgIYGRk6brhZVr/JcHzooL7550jedLExopWcApi2ZUqhu7JLvrVsQU81zkzOPeemMRYvVuQsX7PbiDQY5JvZonftK+1VY8H9utx530h0ob+jmRYqj6ouaYvEenW/WlYjp8cwbMm682tPwqW1R4tj/2SH13IRJYl4moZvXpiSqDr7dXtQHxa/PK3/+BWsK1dTgHu6V8tQJ3bwFkwpFrUOQ50s1r3levm8zZcq17+BBaw7K8lEK5qzkYeark9A8p7P3GzDK+nd3DQow+6UC8SVN82iuv38im7NtaXtV1CVq6Rgw4pksmbdi3bu2De7YfaBBxcqfvqPrUjFQNTQ22lfdUVVT68rTJKF5DnSmUjgdqg4mSS9pmsfDJR3G6ToH0iW9aV7LWLHYXKllTDt0LTAtkYIaamp1QjVv++uyGUxVdJ0DNVXSm+b1qRxpl84ddfX1Lp1O/d69tsod0vs5hGre9xu8o+fpLR1cGhNTD6Z57C9KMWXefJdOZ94bb9oqd1ROnS7qITTzHimMqivbO3g0DdVyk3WQBhBztK35YKNdOnc8O3acS6fDZFgKaXLsEJp5rdrliBqp89cJcs/m7Tvs0rkjGfN4b0kPoZn3UJuIOrnZ22yP1fmvUx+O5gSqebV1m+zSuYNVhq7TWbDiLVvljplLlop6CLXP+2qtvGLIL/1vimISdMBgzSoFZyu6Tqd+jzxgsPaV9BCqee/NjYk6v6lK9cwiUc/STtf1HDpM3b592y7h3Thx5ozK69HLpYWuAwaqS5cv26q7ceb8efVYaReP3iFU8zj1knSwZXHMmnCjY0Ogalo7UQfSCM3qQQr2H/XFP7ssXx45Yl91ByeCep4moZoH+1fG3xD4tT7x8kwyj8nwb9ev26V0B6d+7H4zKvudAH537FjqyzOHdJnHEuzmXq/WjxObvNMbv7nhywsX2aVsWtC8+48aLeapE7p5wKZi0A2AQRV5nvR4E+uJc+b61kApqInxBgmd/4V5QP/mt18HDC7sRHftmeu5lmhV0rn/ALX232bqd4BFnDx7Vi1cWS2uff0IbB47qexxmUj9QutYjupd3tYD6abWBBMrh+apNbOKrNF1+ugCa4riXGfwMPPtViavhU3YMOAAnuUb/R07L0yOSeOadE88ApsXFGff30ynhlJgM51CU6vN9EzgnpvHBFUyiVraePiwJ53DF5ZTZnomENg85kNUd2oJi2Wpr4OmmkfN4x4zHfiVFc8Dv8NzuhNqOidilGvA6DGueZwO78AAQn6ciEk6+rw5VcvjvqNDYPOoIUwaKShrxAuXLlkH4aYuGfMYDc10WF5Ta31hPJOfcUhrU/JlINi6c6elRYdBpo6++Yfjx61lGNfRm4MD5rJ1j3FoGHnjDSBNarYUgMLyMszKpb7tXpoHfPs8h3Wp1LzNfNk54XxC1wDGUmYzXYefh6z/cKtVm4EBxa9VQGDzYr3LrUMRjHEKkk7zaFKYQA2hGQU1z+85NFWpXDrkz3vx10GqxQ6BzeNboBk5n8k4nebRh+k1hWfxTF0D1EyWUs5nv+dgQqKaxzuCdE0isHl02NQ8ah0mXr12La3m0f9wik9+wLNTMY/86MPo8yi31OfxmT6PWoqG9+DZukYna56mSZt5WWSy5qVA1rwUyJqXAlnzkiai/gHSD7RkTyihogAAAABJRU5ErkJggg==");
		
		// This first serialization is the baseline that the copy is compared against.
		String strMeta = meta.toJSON();
		
		// Initialized to null so the variable is definitely assigned when it is used after the try
		// block.
		MetadataStatement meta2 = null;
		try {
			meta2 = MetadataStatement.fromJSON(strMeta);
		} catch (Exception e) {
			// Any exception from parsing is reported as a failed test instead of being propagated
			// to the caller.
			return false;
		}
		
		String strMeta2 = meta2.toJSON();
		
		// The comparison is on text, so it passes only if toJSON emits the same fields in the same
		// order for both objects; differences in letter case alone are ignored.
		if (strMeta.equalsIgnoreCase(strMeta2) ) return true;
		return false;
	}
	

}
