package unnamed;

/**
 * Stand-in for the SMS billing SDK's factory: hands out the service stand-in, which reports every
 * purchase as failed.
 */
public class SmsServiceFactory {

    public static SmsService create(InputHandler listener, int kind) {
        return new SmsGateway(listener);
    }
}
