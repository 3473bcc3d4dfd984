package com.velronia.commons.util;

/**
 * The header AesEncrypter writes in front of an encrypted file: the "AES" signature, the hash
 * code of the password, the key bit length, the original length and the version number.
 */
class EncryptedFileHeader {

	/** True if the stream started with the "AES" signature **/
	boolean isEncrypted;

	/** Hash code of the password the file was encrypted with **/
	int passwordHash;

	/** True if passwordHash equals the hash code of the password given for decryption **/
	boolean passwordMatches;

	/** Length of the key in bits **/
	int keyBits;

	/** Length of the file before it was encrypted **/
	long originalLength;

	/** Version number of the header **/
	int version;

	EncryptedFileHeader(AesEncrypter encrypter) {
	}
}
