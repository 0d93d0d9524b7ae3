package unnamed;

import org.bouncycastle.crypto.digests.MD5Digest;

/**
 * The digest behind invite codes: MD5, as the server checks them.
 */
public class CodeEncoder
{

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static byte[] encode(byte[] input)
    {
        MD5Digest digest = new MD5Digest();
        digest.update(input, 0, input.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }

    /**
     * The bytes as hex digits.
     */
    public static String toText(byte[] bytes)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++)
        {
            buffer.append(HEX[(bytes[i] >> 4) & 0xf]);
            buffer.append(HEX[bytes[i] & 0xf]);
        }
        return buffer.toString();
    }
}
