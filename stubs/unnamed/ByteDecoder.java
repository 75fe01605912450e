package unnamed;

/**
 * Stand-in for the SMS billing SDK's byte decoder, which SmsConfig uses on hidden numbers. It
 * decodes nothing: decode always throws, and SmsConfig then yields "-1".
 */
public class ByteDecoder {

    public static void init() {
    }

    public static byte[] decode(String text) {
        throw new RuntimeException("no decoder");
    }
}
