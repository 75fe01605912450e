package unnamed;

/**
 * Stand-in for the SMS billing SDK's gateway service, the SmsService kind the factory hands out.
 * buildMessage would give the number and text of a purchase message; it gives two empty strings.
 */
public class SmsGateway extends SmsService {

    public SmsGateway(InputHandler listener) {
        super(listener);
    }

    public static String[] buildMessage(int price, String code, String id) {
        return new String[] { "", "" };
    }
}
