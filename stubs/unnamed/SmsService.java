package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK's service. It sends nothing: every purchase stays unpaid.
 * Each send reports failure (-1) to the listener a moment later from another thread, never inside
 * the call, and always.
 */
public class SmsService {

    protected InputHandler listener;

    public SmsService(InputHandler listener) {
        this.listener = listener;
    }

    public void init(MIDlet midlet) {
    }

    /**
     * 0: the full version takes two messages.
     */
    public int getType() {
        return 0;
    }

    public void sendCode(int price, String code, String id) {
        reportFailure();
    }

    public void sendMessage(String to, String text) {
        reportFailure();
    }

    private void reportFailure() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                SmsService.this.listener.onSmsSendResult(-1);
            }
        }).start();
    }
}
