/*
 * Builds and checks tokens of the form username:expiry:hash in base64, where the hash is the hex
 * MD5 of username:expiry:secret. One constructor decodes a received token, and the other signs new
 * values with a secret. isValid recomputes the hash from the parsed fields and a given secret.
 */
package calrinor.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.TimeZone;

import javax.xml.bind.DatatypeConverter;

import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;

/**
 * Represents a shared secret token, which can be given in base64 format.
 */
public class SharedSecretToken
{
	private String username;
	private long expiryTime;
	private String hash;
	
	public static final String DELIMITER = ":";

	public String getUsername() {
		return username;
	}

	public long getExpiryTime() {
		return expiryTime;
	}
	
	public SharedSecretToken(String b64value) throws InvalidTokenException 
	{
		try
		{
			String decoded = new String(DatatypeConverter.parseBase64Binary(b64value));
			String[] parts = StringUtils.delimitedListToStringArray(decoded, DELIMITER);
			// A username or hash containing ":" yields more than three parts and is rejected, as
			// is text with fewer than two delimiters.
			if ( parts.length != 3 )
				{
				throw new IllegalArgumentException("Invalid token");
				}
			username = parts[0];
			expiryTime = Long.parseLong(parts[1]);
			hash = parts[2];
		}
		catch (RuntimeException e)
		{
			// Parse failures, including a non-numeric expiry and the part-count check above, all
			// surface as InvalidTokenException.
			throw new InvalidTokenException(e);
		}
	}
	
	public SharedSecretToken(String username, long expiryTime, String secret )
	{
		this.username = username;
		this.expiryTime = expiryTime;
		this.hash = computeHash(secret);
	}
	
	/**
	 * Protected getter for the current UTC time in seconds.
	 * @return long of the current time
	 */
	protected long getCurrentTime()
	{
		return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
	}
	
	public Boolean isValid(String secret)
	{
		byte[] expected = computeHash(secret).getBytes(StandardCharsets.UTF_8);
		byte[] actual = this.hash.getBytes(StandardCharsets.UTF_8);
		// The hash must match, and getCurrentTime in UTC seconds must be at or before expiryTime.
		// expiryTime is therefore in seconds, and a token stays valid through its expiry second.
		return MessageDigest.isEqual(expected, actual) && getCurrentTime() <= expiryTime;
	}

	private byte[] buildToken(String signature)
	{
		return (username + DELIMITER + expiryTime + DELIMITER + signature ).getBytes();
	}
	
	public String getToken()
	{
		return DatatypeConverter.printBase64Binary(buildToken(hash));
	}
	
	private String computeHash(String secret)
	{
		// For username "bob" and expiry 100, the digest input is "bob:100:" followed by the
		// secret, encoded with the platform default charset.
		return DigestUtils.md5DigestAsHex(buildToken(secret));
	}
}
