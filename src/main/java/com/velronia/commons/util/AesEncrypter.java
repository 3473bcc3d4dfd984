/*
 * Encrypts and decrypts files and short strings with AES. For files, process turns a password into
 * a 16-byte key and sets up the shared encrypt and decrypt ciphers in initCiphers. It then either
 * writes a header followed by the encrypted stream, or reads and checks that header with
 * readHeader before decrypting the rest. The instance methods encrypt and decrypt reuse those
 * ciphers, so they need an earlier process call on the same object. Static helpers encrypt Base64
 * passwords with a caller-given key and write new random keys, and main exposes all of this on the
 * command line.
 */
package com.velronia.commons.util;

import com.velronia.commons.contract.WorkDoneStatus;
import com.velronia.commons.exception.VelroniaException;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AesEncrypter {

	/**
	 * Optional progress receiver; when it is null, updateProgress returns at once and no
	 * percentages are reported.
	 */
	private WorkDoneStatus status = null;

	/**
	 * Read buffer shared by encryptStream and decryptStream; each read fills at most 1024 bytes of
	 * it.
	 */
	private byte buffer[] = new byte[1024];

	/**
	 * Both ciphers are set only in initCiphers, which process calls; encrypt and decrypt use them
	 * as the last process call left them.
	 */
	private Cipher encryptCipher;
	private Cipher decryptCipher;
	
	/**
	 * Progress counters: totalLength is the input file size and bytesProcessed the bytes moved so
	 * far, both reset by process at the start of each run.
	 */
	private long totalLength = 0;
	private long bytesProcessed = 0;
	
	/**
	 * Decrypts and returns the password 
	 */
	public static String decryptPassword(String pEncryptedPassword, String pKey) throws VelroniaException{
		// Rejects null input and any Base64 text shorter than the key string; pKey itself must be
		// non-null for this check to run.
		if (pEncryptedPassword == null || pEncryptedPassword.length() < pKey.length()) {
			throw new VelroniaException("Length of encrypted string is less than expected");
		}
		byte[] bytes = null;
		try {

			// The key is the UTF-8 bytes of pKey, so AES accepts it only at 16, 24 or 32 bytes;
			// any other length fails in init and surfaces as VelroniaException.
			SecretKeySpec key = new SecretKeySpec(pKey.getBytes("utf-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key);
			// Input is Base64 text, the same form that encryptPassword returns.
			bytes = Base64.decode(pEncryptedPassword.toCharArray());
			bytes = cipher.doFinal(bytes);

		} catch (Exception ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		}
		return new String (bytes, StandardCharsets.UTF_8);
	}
	
	public static boolean createNewKey(File pFile){
		try {
			// Uses the provider's default AES key size; main later reads the raw key bytes back as
			// key material, and process keeps only their first 16.
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			SecretKey key = keyGen.generateKey();
	
			// Any result from saving comes from TGlob.saveBytesToFile; a missing AES algorithm is
			// logged and gives false.
			return TGlob.saveBytesToFile(pFile, key.getEncoded());
		} catch (NoSuchAlgorithmException e) {
			LoggingFW.log(Level.ERROR_INT, "com.velronia.commons.util.AesEncrypter", "Unable to find AES algorithm");
			return false;
		}		
	}
	
	public static String encryptPassword(String pPasswordToEncrypt, String pKey) throws VelroniaException{
		// A null password is encrypted as the empty string, so a Base64 string still comes back.
		if(pPasswordToEncrypt == null){
			pPasswordToEncrypt = "";
		}
		byte[] bytes = null;
		try {

			SecretKeySpec key = new SecretKeySpec(pKey.getBytes("utf-8"), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			bytes = cipher.doFinal(pPasswordToEncrypt.getBytes("utf-8"));

		} catch (Exception ex) {
			throw new VelroniaException(ex.getMessage(), ex);
		} 
		
		return new String (Base64.encode(bytes));
	}

	public static void main(String[] args) {
		// Fewer than three arguments prints usage; "-k name -createKey" is exactly three.
		if(args.length < 3){
			System.out.println(
					"AesEncrypter -f FileName -m [e|d] -k KeyFileName -o OuputFileName\r\n" +
					"AesEncrypter -f FileName -m [e|d] -p Password -o OuputFileName\r\n" +
					"AesEncrypter -k KeyFileName -createKey");
			return;
		}
		String fileName = null, outputFileName = null, keyFileName = null;
		String password = null;
		String action = "e";
		boolean argCreateKey = false;
		// A flag takes the next argument as its value only when one exists, so a known flag at the
		// end, like an unknown flag, is reported as invalid and stops the program. Arguments that
		// don't start with '-' are skipped.
		for (int ii = 0; ii < args.length; ii++) {
			String nextParam;
			if((nextParam = args[ii]).startsWith("-")){
				if(nextParam.equals("-f") && ii+1 < args.length){
					fileName = args[++ii];
				}else if(nextParam.equals("-m") && ii+1 < args.length){
					action = args[++ii];
					// Only 'e' and 'd' are accepted; action stays 'e' when -m is absent.
					if(action.equals("e")){
						action = "e";
					}else if(action.equals("d")){
						action = "d";
					}else {
						System.err.println("Invalid method name. It must be either 'e' for encrypt or 'd' for decrypt");
						return;
					}
				}else if(nextParam.equals("-k") && ii+1 < args.length){
					keyFileName = args[++ii];
				}else if(nextParam.equals("-p") && ii+1 < args.length){
					password = args[++ii];
				}else if(nextParam.equals("-o") && ii+1 < args.length){
					outputFileName = args[++ii];
				}else if (nextParam.equals("-createKey")){
					argCreateKey = true;
				}else{
					System.out.println("Invalid parameter: "+ nextParam);
					return;
				}
			}
		}
		// Key creation runs instead of any file processing; with an empty -k value, the program
		// falls through to processing.
		if(argCreateKey && keyFileName != null && keyFileName.length() > 0){
			if(AesEncrypter.createNewKey(new File(keyFileName))){
				System.out.println("Key created successfully and saved to "+keyFileName);
			}else{
				System.err.println("Unable to create key.");
			}
			return;
		}
		
		// -p wins over -k; with neither, password stays null and process fails while setting up
		// the ciphers.
		if(password == null && keyFileName != null){
			try {
				// One character a byte of the key that -createKey wrote
				password = new String(TGlob.readFileToBytes(keyFileName), "ISO-8859-1");
			} catch (IOException e) {
				System.err.println(e.getMessage());
				return;
			}
		}
		try {
			AesEncrypter aesEncrypter = new AesEncrypter();
			// Any action other than 'e' means decrypt.
			aesEncrypter.process(fileName, outputFileName, password, action.equals("e"));
			System.out.println("Work completed");
		} catch (IOException e) {
			e.printStackTrace();
		} catch (VelroniaException e) {
			// there are three types of VelroniaException. 
			// 1. File is not encrypted - may have tried decrypting an unencrypted file
			// 2. Password is not correct
			// 3. Other errors when encryption or decryption failed
			if(e.getErrorCode() == 1){
				System.err.println(fileName + " does not appear to be a valid encrypted file.");
			}else if(e.getErrorCode() == 2){
				System.err.println("Password is incorrect. Cannot decrypt.");				
			}else{
				System.err.println(e.getMessage());
			}
		}
	}

	/**
	 * Keeps statusObject so that updateProgress can report percentages during process.
	 */
	public AesEncrypter(WorkDoneStatus statusObject) {
		byte[] eyeV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		status = statusObject;
	}
	
	public AesEncrypter() {
		byte[] eyeV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
		status = null;
	}
	
	private void updateProgress(){
		if(status == null){
			return;
		}
		// Integer percentage from long arithmetic: 512000 of 1024000 bytes gives 51200000 /
		// 1024000 = 50, passed as the second argument to updatePercentDone.
		double val = ((bytesProcessed*100)/totalLength);
		status.updatePercentDone(0, (int)val);
	}
	
	/**
	 * Decrypts everything after the header up to end of stream, then closes pOutputStream. I/O
	 * errors leave as UncheckedIOException, which process unwraps back to the IOException.
	 */
	private void decryptStream(InputStream pInputStream, OutputStream pOutputStream){
		try {
			CipherInputStream ciStream = new CipherInputStream(pInputStream, decryptCipher);
			int numOfBytesRead;
			long ii = 0;
			while ((numOfBytesRead = ciStream.read(buffer)) >= 0) {
				pOutputStream.write(buffer, 0, numOfBytesRead);
				bytesProcessed += numOfBytesRead;
				// Progress is reported on every 100th read, roughly every 100 KB when reads fill
				// the buffer, rather than on each chunk.
				if(++ii % 100 == 0){
					updateProgress();
				}
			}
			pOutputStream.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	/**
	 * decrypt and returns the clear text
	 */
	public String decrypt(String str) {
		try {
			// Decode base64 to get bytes
			byte[] dec = Base64.decode(str.toCharArray());

			// Wrong key or damaged data makes doFinal throw; that is caught below, and the method
			// returns null instead of throwing.
			byte[] utf8 = decryptCipher.doFinal(dec);

			// Decode using utf-8
			return new String(utf8, "UTF8");
		} catch (BadPaddingException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}	

	/**
	 * Encrypt the input stream and returns the number of bytes processed
	 */
	private long encryptStream(InputStream pInputStream, OutputStream pOutputStream) throws IOException {
		// This local shadows the field: the local tells process how many input bytes were read in
		// this call, while the field feeds progress for the whole run.
		long bytesProcessed = 0;
		// Closing this stream after the loop writes the final padded block and also closes
		// pOutputStream; without that close, the output lacks its last block.
		CipherOutputStream out = new CipherOutputStream(pOutputStream, encryptCipher);
		int numOfBytesRead;
		long ii = 0;
		while ((numOfBytesRead = pInputStream.read(buffer)) >= 0) {
			out.write(buffer, 0, numOfBytesRead);
			bytesProcessed += numOfBytesRead;
			this.bytesProcessed += numOfBytesRead;
			if(++ii % 100 == 0){
				updateProgress();
			}
		}
		// flush last part of the buffer
		out.close();
		return bytesProcessed;
	}	
	
	/**
	 * Returns the base64 encoded encrypted result
	 */
	public String encrypt(String str) {
		// Like decrypt, returns null instead of throwing on cipher errors; on success the result
		// is Base64 of the cipher bytes.
		try {
			// Encode the string into bytes using utf-8
			byte[] utf8 = str.getBytes("UTF8");

			// Encrypt
			byte[] enc = encryptCipher.doFinal(utf8);

			// Encode bytes to base64 to get a string
			return new String(Base64.encode(enc));
		} catch (BadPaddingException e) {
		} catch (IllegalBlockSizeException e) {
		} catch (UnsupportedEncodingException e) {
		}
		return null;
	}
	
	/**
	 * Reads only the header; hash 0 is passed because only the signature result is used here.
	 */
	public boolean isFileEncrypted(File pFile){
		if(!pFile.exists()){
			return false;
		}
		boolean returnVal = false;
		try {
        	FileInputStream fis = new FileInputStream(pFile);
        	EncryptedFileHeader eh = readHeader(0, fis);
        	fis.close();
            returnVal = eh.isEncrypted;
		}catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			return false;
		}
		return returnVal;		
	}
	
	/**
	 * Return codes: -1 file missing, -2 no AES signature, -3 pHashCode differs from the stored
	 * hash, -4 I/O error; otherwise, the plaintext length recorded at encryption. pHashCode must
	 * be the password's String.hashCode(), as process writes it.
	 */
	public long getOriginalFileLength(File pFile, int pHashCode){
		if(!pFile.exists()){
			return -1;
		}
		long returnVal = -4;
		try {
        	FileInputStream fis = new FileInputStream(pFile);
        	EncryptedFileHeader eh = readHeader(pHashCode, fis);
        	fis.close();
        	if(!eh.isEncrypted){
        		// file is not encrypted
        		return -2;
        	}
        	if(!eh.passwordMatches){
        		// password is incorrect
        		return -3;
        	}
            returnVal = eh.originalLength;
		}catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			return -4;
		}
		return returnVal;		
	}	
	
	/**
	 * FileOutputStream creates or truncates outputFile before the header checks run, so a failed
	 * decrypt still leaves an output file behind.
	 */
	public void process(File inputFile, File outputFile, String pPassword, boolean pEncrypt) throws VelroniaException, IOException {
		String paddedPassword = pPassword;
		SecretKeySpec keySpec;
		if(pPassword != null){
			// Passwords shorter than 16 characters go through TGlob.padString with 16 and '0';
			// only the first 16 ISO-8859-1 bytes form the 128-bit key, so characters after the
			// 16th are ignored.
			if(paddedPassword.length() < 16){
				paddedPassword = TGlob.padString(paddedPassword, 16, '0');
			}
			// ISO-8859-1 maps each char to one byte, matching how main reads a key file, so
			// key-file bytes come back unchanged.
			byte[] passwordInBytes = paddedPassword.getBytes("ISO-8859-1");
			byte[] secretKey = new byte[16];
			for (int ii = 0; ii < 16; ii++) {
				secretKey[ii] = passwordInBytes[ii];
			}
			keySpec = new SecretKeySpec(secretKey, "AES");
		} else {
			keySpec = null;
		}
		
		try {
			// A null password leaves keySpec null, which Cipher.init rejects; initCiphers rethrows
			// that as IllegalStateException, which becomes VelroniaException here.
			initCiphers(keySpec);
		} catch (IllegalStateException e) {
			throw new VelroniaException(e.getMessage(), e);
		}

		BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(inputFile));
		BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(outputFile));
		
		// Reset for each run so that progress for this file starts from zero.
		totalLength = inputFile.length();
		bytesProcessed = 0;
		
		if (pEncrypt) {
			LoggingFW.log(Level.DEBUG_INT, this, "Encrypting " + inputFile.getName());
			try {
				DataOutputStream writer = new DataOutputStream(outStream);
				// Header layout, read back in the same order by readHeader: UTF signature,
				// password hash, key bits, plaintext length, version; the encrypted data follows
				// directly.
				writer.writeUTF("AES"); // signature
				writer.writeInt(pPassword.hashCode()); // password hash code
				writer.writeInt(128); // key bits
				writer.writeLong(inputFile.length()); // original length when decrypted
				writer.writeInt(1); // version number
				long bytesProcessed = encryptStream(inStream, outStream);
				// encryptStream counts the bytes it read; if that differs from the length already
				// written in the header, the run fails with VelroniaException.
				if (bytesProcessed != inputFile.length()) {
					throw new VelroniaException("Unable to entire file " + inputFile.getAbsolutePath() + ". Bytes encrypted: " + bytesProcessed);
				}
			} catch (IOException | VelroniaException e) {
				// Streams are closed before rethrowing, so no file handles stay open; each failure
				// branch below does the same.
				inStream.close();
				outStream.close();
				throw e;
			}
		} else { // else, decrypt
			LoggingFW.log(Level.DEBUG_INT, this, "Decrypting " + inputFile.getName());
			// readHeader consumes exactly the header bytes from inStream, which leaves the stream
			// at the first encrypted byte for decryptStream.
			EncryptedFileHeader eh = readHeader(pPassword.hashCode(), inStream);
			if (!eh.isEncrypted) {
				inStream.close();
				outStream.close();
				// Codes 1 and 2 let main tell a plain file from a wrong password.
				throw new VelroniaException("File does not appear to be encrypted", 1);				
			}
			if (!eh.passwordMatches) {
				inStream.close();
				outStream.close();
				throw new VelroniaException("Password is incorrect. Cannot decrypt.", 2);				
			}
			try {
				decryptStream(inStream, outStream);
			} catch (UncheckedIOException e) {
				inStream.close();
				outStream.close();
				// Rethrows the original IOException that was carried inside.
				throw e.getCause();
			}
		}
		
		// Both stream methods already closed the output; closing again here only logs failures, so
		// a close error can't fail a finished run.
		try {
			inStream.close();
			outStream.close();			
		}catch (IOException e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
		}
	}

	/**
	 * Throws FileNotFoundException before the output file is created when the input is missing.
	 */
	public void process(String inputFileName, String outputFileName, String pPassword, boolean pEncrypt) throws VelroniaException, IOException {
		File inputFile = new File(inputFileName);
		if(!inputFile.exists()){
			System.err.println("Input file " + inputFileName + " not found.");
			throw new FileNotFoundException("Input file " + inputFileName + " not found.");
		}
		File outputFile = new File(outputFileName);
		process(inputFile, outputFile, pPassword, pEncrypt);
	}
	
	/**
	 * This method will determine whether or not the data in the stream is encrypted.
	 * It also determines if the password (actually the hashCode again the incoming
	 * password matches what is stored). 
	 * 
	 * It also reads the key bit length and version number and logs a warning
	 * when they differ from the current ones.
	 * 
	 * @param hashCode
	 * @param pInputStream
	 * @return the header read from the stream
	 */
	private EncryptedFileHeader readHeader(int hashCode, InputStream pInputStream){
		// DataInputStream reads straight from pInputStream without buffering ahead, so when this
		// returns, the caller's stream sits right after the header.
		EncryptedFileHeader eh = new EncryptedFileHeader(this);
        DataInputStream reader = new DataInputStream(pInputStream);		
        try {
        	// read the signature
			eh.isEncrypted = reader.readUTF().equals("AES");
			// A missing or different signature stops here, with only isEncrypted set.
			if (!eh.isEncrypted) {
				return eh;
			}
	        // read the password
			eh.passwordHash = reader.readInt();
			// Compares String.hashCode values, not the password itself.
			eh.passwordMatches = hashCode == eh.passwordHash;
	        
	        // read the key bit length
			eh.keyBits = reader.readInt();
	        
	        // read the original length
			eh.originalLength = reader.readLong();
	        
	        // read version number
			eh.version = reader.readInt();
	        // Differences are only logged; the header is still returned and decryption goes ahead.
	        if((eh.keyBits != 128 || eh.version != 1) ){
	        	LoggingFW.log(Level.WARN_INT, this, "Encrypted file is not of the same bit length or version number.");
	        }
		} catch (IOException e) {
			// Any read failure, such as a file too short or one not starting with valid modified
			// UTF-8, counts as not encrypted.
			eh.isEncrypted = false;
			return eh;
		} 
		return eh;
	}
	
	/**
	 * Both ciphers share one key and the provider's default AES transformation; any failure is
	 * logged and rethrown unchecked, so process can wrap it.
	 */
	private void initCiphers(SecretKeySpec key) {
		try {
			encryptCipher = Cipher.getInstance("AES");
			decryptCipher = Cipher.getInstance("AES");

		
			encryptCipher.init(Cipher.ENCRYPT_MODE, key);
			decryptCipher.init(Cipher.DECRYPT_MODE, key);
			
			if (LoggingFW.isDebugEnabled(this)) {
				byte[] eyeV = encryptCipher.getIV();
				LoggingFW.log(Level.DEBUG_INT, this, "Using " + encryptCipher.getAlgorithm() + " algorithm");
				LoggingFW.log(Level.DEBUG_INT, this, "Block size: " + encryptCipher.getBlockSize());
				if (eyeV != null) {
					TGlob.saveBytesToFile("/eyeV.txt", eyeV);
				} else {
					LoggingFW.log(Level.DEBUG_INT, this, "eyeV is null");
				}
			}
		} catch (Exception e) {
			LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
