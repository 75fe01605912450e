/*
 * Reads eight descriptor properties from the MIDlet and decodes seven of them with decodeNumber;
 * CID is stored as read. The results go into public fields, are printed when DEBUG is set, and
 * replace both destinations when OVERRIDE_NUMBER is set. readConfig returns 0, or -3 if reading
 * CONTROL throws.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class SmsConfig extends ConfigBase {

    public String smsTo1 = "";       // SMS 目标地址1
    public String fcode1 = "";
    public String smsTo2 = "";       // SMS 目标地址2
    public String fcode2 = "";
    public String lcode = "";
    public String cid = "";
    public String rcode = "";
    public String control = "";

    public SmsConfig(InputHandler input) {
        super(input);
    }

    /**
     * Each property is read in its own try block. A missing property comes back as null, which
     * decodeNumber turns into "-1" because its first step throws inside its try.
     */
    public int readConfig(MIDlet midlet) {
        String dest1 = "";
        try {
            dest1 = midlet.getAppProperty("DEST1");
        } catch (Exception e) {
        }
        String fcode1 = "";
        try {
            fcode1 = midlet.getAppProperty("FCODE1");
        } catch (Exception e) {
        }
        String dest2 = "";
        try {
            dest2 = midlet.getAppProperty("DEST2");
        } catch (Exception e) {
        }
        String fcode2 = "";
        try {
            fcode2 = midlet.getAppProperty("FCODE2");
        } catch (Exception e) {
        }
        String lcode = "";
        try {
            lcode = midlet.getAppProperty("LCODE");
        } catch (Exception e) {
        }
        String cid = "";
        try {
            cid = midlet.getAppProperty("CID");
        } catch (Exception e) {
        }
        String rcode = "";
        try {
            rcode = midlet.getAppProperty("RCODE");
        } catch (Exception e) {
        }
        String control = "";
        try {
            control = midlet.getAppProperty("CONTROL");
        } catch (Exception e) {
            // Only a failure on CONTROL stops the method, and it does so before any field is
            // assigned.
            return -3;
        }
        String decodedNumber1 = decodeNumber(dest1);
        if (decodedNumber1.equals("-1")) {
        }
        String decodedNumber2 = decodeNumber(fcode1);
        if (decodedNumber2.equals("-1")) {
        }
        String decodedNumber3 = decodeNumber(dest2);
        if (decodedNumber3.equals("-1")) {
        }
        String decodedNumber4 = decodeNumber(fcode2);
        if (decodedNumber4.equals("-1")) {
        }
        String decodedNumber5 = decodeNumber(lcode);
        if (decodedNumber5.equals("-1")) {
        }
        String decodedNumber6 = decodeNumber(rcode);
        if (decodedNumber6.equals("-1")) {
        }
        String decodedNumber7 = decodeNumber(control);
        if (decodedNumber7.equals("-1")) {
        }
        // All fields are assigned together after decoding, so a -3 return leaves the earlier
        // values in place. A "-1" result is stored as it is.
        this.smsTo1 = decodedNumber1;
        this.fcode1 = decodedNumber2;
        this.smsTo2 = decodedNumber3;
        this.fcode2 = decodedNumber4;
        this.lcode = decodedNumber5;
        this.cid = cid;
        this.rcode = decodedNumber6;
        this.control = decodedNumber7;
        if (AppConfig.DEBUG) {
            System.out.println(new StringBuffer().append("smsTo1:").append(this.smsTo1).toString());
            System.out.println(new StringBuffer().append("FCODE1:").append(this.fcode1).toString());
            System.out.println(new StringBuffer().append("smsTo2:").append(this.smsTo2).toString());
            System.out.println(new StringBuffer().append("FCODE2:").append(this.fcode2).toString());
            System.out.println(new StringBuffer().append("LCODE:").append(this.lcode).toString());
            System.out.println(new StringBuffer().append("CID:").append(this.cid).toString());
            System.out.println(new StringBuffer().append("RCODE:").append(this.rcode).toString());
            System.out.println(new StringBuffer().append("CONTROL:").append(this.control).toString());
        }
        if (AppConfig.OVERRIDE_NUMBER) {
            this.smsTo1 = AppConfig.serviceNumber;
            this.smsTo2 = AppConfig.serviceNumber;
        }
        return 0;
    }

    /**
     * The input is laid out as prefix, payload, then a two-digit payload length. For example, a
     * 12-character input ending in "06" has a 4-character prefix (chars 0 to 3) and a 6-character
     * payload (chars 4 to 9). The payload must decode with StringDecoder to text ending in the
     * prefix; otherwise the result is "-1". ByteDecoder then produces the returned value.
     */
    private static String decodeNumber(String number) {
        int i = 0;
        try {
            i = Integer.parseInt(number.substring(number.length() - 2));
        } catch (Exception e) {
            return "-1";
        }
        String substring = number.substring(0, number.length() - 2 - i);
        String substring2 = number.substring(substring.length(), substring.length() + i);
        String deode = new StringDecoder().decode(substring2);
        if (!deode.substring(deode.length() - substring.length()).equals(substring)) {
            return "-1";
        }
        try {
            // ByteDecoder is initialised again before every decode.
            ByteDecoder.init();
            return new String(ByteDecoder.decode(substring2));
        } catch (Exception e2) {
            return "-1";
        }
    }
}
