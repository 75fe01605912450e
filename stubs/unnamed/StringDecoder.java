package unnamed;

/**
 * Stand-in for the SMS billing SDK's string decoder, which SmsConfig uses on hidden numbers. It
 * decodes nothing: it returns 64 NUL characters, which end with no number's prefix; an empty
 * prefix passes on to ByteDecoder, which throws. Either way SmsConfig reads "-1".
 */
public class StringDecoder {

    public String decode(String text) {
        return new String(new char[64]);
    }
}
