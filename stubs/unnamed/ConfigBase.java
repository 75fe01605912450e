package unnamed;

/**
 * Stand-in for the SMS billing SDK's configuration base class, which SmsConfig extends. It only
 * keeps the listener.
 */
public class ConfigBase {

    protected InputHandler listener;

    public ConfigBase(InputHandler listener) {
        this.listener = listener;
    }
}
