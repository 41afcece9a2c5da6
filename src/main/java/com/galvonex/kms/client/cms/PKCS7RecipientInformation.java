/*
 * Pairs one KEK recipient entry with an unwrapper that was built from the resolved key.
 * `getContent` decrypts the whole content into memory, while `getContentStream` decrypts only as
 * the caller reads. The package-private constructor means only code in this package can create
 * instances.
 */
package com.galvonex.kms.client.cms;

import com.galvonex.org.bouncycastle.cms.CMSException;
import com.galvonex.org.bouncycastle.cms.KEKRecipientInformation;
import com.galvonex.org.bouncycastle.cms.bc.BcKEKRecipient;

import java.io.IOException;
import java.io.InputStream;

public class PKCS7RecipientInformation {

	private BcKEKRecipient _kekRecipient;
	private KEKRecipientInformation _recipient;

	PKCS7RecipientInformation(BcKEKRecipient kekRecipient, KEKRecipientInformation recipient) {
		_kekRecipient = kekRecipient;
		_recipient = recipient;
	}

	public byte[] getContent() throws CMSException, IOException {
		return _recipient.getContent(_kekRecipient);
	}

	public InputStream getContentStream() throws CMSException, IOException {
		return _recipient.getContentStream(_kekRecipient).getContentStream();
	}
}
