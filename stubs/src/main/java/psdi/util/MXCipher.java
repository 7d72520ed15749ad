/*
 * Platform stand-in: the cipher of encrypted columns. Encryption is not rebuilt: the stand-in's
 * database keeps such values as their UTF-8 bytes.
 */
package psdi.util;

import java.nio.charset.StandardCharsets;

public class MXCipher
{
	/**
	 * The text of an encrypted value (null for null).
	 */
	public String decData(byte[] data)
	{
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}
}
