/*
 * Reads PEM-encoded CMS enveloped data from a file or a string and keeps the parsed structure.
 * `getRecipientInfo` then looks up the key for the first recipient. It turns that recipient's KEK
 * identifier bytes into a string and uses it as an alias in the supplied `KeyStore`, together with
 * the stored password. It returns a `PKCS7RecipientInformation` that can decrypt the content with
 * the key it found. Only KEK recipients are handled: a recipient of another kind fails the cast
 * with a `ClassCastException`.
 */
package com.galvonex.kms.client.cms;

import com.galvonex.kms.client.openssl.PEMParser;
import com.galvonex.org.bouncycastle.asn1.cms.ContentInfo;
import com.galvonex.org.bouncycastle.asn1.cms.KEKRecipientInfo;
import com.galvonex.org.bouncycastle.cms.CMSEnvelopedData;
import com.galvonex.org.bouncycastle.cms.CMSException;
import com.galvonex.org.bouncycastle.cms.KEKRecipientInformation;
import com.galvonex.org.bouncycastle.cms.RecipientInformationStore;
import com.galvonex.org.bouncycastle.cms.bc.BcKEKEnvelopedRecipient;
import com.galvonex.org.bouncycastle.crypto.params.KeyParameter;
import com.galvonex.org.bouncycastle.operator.bc.BcAESSymmetricKeyUnwrapper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Iterator;

import javax.crypto.SecretKey;

public class PKCS7EnvelopedDataParser {

	private KeyStore _validatingContext;
	private char[] _password;
	private CMSEnvelopedData _envelopedData;

	public PKCS7EnvelopedDataParser(KeyStore validatingContext, char[] password, File envelopedData) throws CMSException, IOException {
		this(validatingContext, password, new FileReader(envelopedData));
	}

	public PKCS7EnvelopedDataParser(KeyStore validatingContext, char[] password, String envelopedData) throws CMSException, IOException {
		this(validatingContext, password, new StringReader(envelopedData));
	}

	/**
	 * The reader is consumed once, here. The `PEMParser` is closed in the `finally` block even
	 * when parsing or the `ContentInfo` cast fails. The password is kept in a field because it is
	 * used only later, in `getRecipientInfo`.
	 */
	protected PKCS7EnvelopedDataParser(KeyStore validatingContext, char[] password, Reader envelopedData) throws CMSException, IOException {

		PEMParser pemParser = null;

		try {
			_validatingContext = validatingContext;
			_password = password;
			pemParser = new PEMParser(envelopedData);

			ContentInfo contentInfo = (ContentInfo)pemParser.readObject();
			_envelopedData = new CMSEnvelopedData(contentInfo);
		}
		finally {
			if (pemParser != null) {
				pemParser.close();
			}
		}
	}

	public PKCS7RecipientInformation getRecipientInfo() throws IllegalAccessException, NoSuchFieldException, UnrecoverableKeyException,
			NoSuchAlgorithmException, KeyStoreException, CMSException {

		// Only the first recipient in the store is examined, and any further recipients are
		// ignored.
		RecipientInformationStore recipients = _envelopedData.getRecipientInfos();
		Iterator it = recipients.iterator();

		if (it.hasNext()) {

			KEKRecipientInformation recipient = (KEKRecipientInformation) it.next();

			// The KEK identifier is only reachable through the private "info" field
			Class recipientClass = recipient.getClass();
			// `getDeclaredField` searches only the exact runtime class. If `recipient` were a
			// subclass that does not itself declare `info`, this call would throw
			// `NoSuchFieldException`.
			Field info = recipientClass.getDeclaredField("info");
			info.setAccessible(true);

			KEKRecipientInfo kekRecipientInfo = (KEKRecipientInfo) info.get(recipient);
			// The identifier bytes are decoded with the platform default charset. For example, the
			// ASCII bytes of "kek1" become the alias "kek1".
			String kekIdentifier = new String(kekRecipientInfo.getKekid().getKeyIdentifier().getOctets());
			// `getKey` returns null when the alias is absent, which leads to the exception below.
			// An entry that exists but is not a `SecretKey` fails this cast.
			SecretKey key = (SecretKey) _validatingContext.getKey(kekIdentifier, _password);

			if (key != null) {
				// The AES unwrapper is built from the key's raw encoded bytes and recovers the
				// content-encryption key when the content is read.
				return new PKCS7RecipientInformation(
						new BcKEKEnvelopedRecipient(new BcAESSymmetricKeyUnwrapper(new KeyParameter(key.getEncoded()))),
						recipient);
			}
			else {
				throw new CMSException("The keyStore cannot find the kekIdentifier specified: " + kekIdentifier);
			}
		}
		else {
			throw new CMSException("Cannot find Recipient element");
		}
	}
}
