/*
 * Holds process-wide settings in static fields: compile-time flags, plus strings and booleans for
 * the build, the device and the order service, which other classes read and set.
 */
package unnamed;

public class AppConfig {

    // 调试模式
    public static final boolean DEBUG = true;
    public static boolean started = false;
    public static boolean paused = false;
    public static final boolean SIMULATE = false;
    /**
     * 覆盖号码
     */
    public static final boolean OVERRIDE_NUMBER = false;
    public static final boolean TEST_MODE = false;
    public static String gameType = "64";
    public static String gameVersion = "104";
    public static String deviceCode = "Z600";
    public static String channelCode = "01";
    public static String subCode = "001";
    public static String phoneModel = "Z600";
    public static String testModel = "N7610";
    /**
     * 服务号码
     */
    public static String serviceNumber = "10086";
    public static String commandKey = "command";
    /**
     * 服务主机
     */
    public static String serverHost = "gmp.i139.cn";
    /**
     * 服务路径
     */
    public static String serverPath = "bizcontrol/OrderSingleGame";
    public static final boolean LOG_TO_FILE = false;
    public static boolean connected = false;
    public static boolean sending = false;
    public static boolean finished = false;
}
