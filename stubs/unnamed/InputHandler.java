package unnamed;

/**
 * Stand-in for the SMS billing SDK's listener interface, which GameMain implements: the SDK
 * reports each send's result through onSmsSendResult (-1 failed, 1 succeeded).
 */
public interface InputHandler {

    void onSmsSendResult(int result);
}
