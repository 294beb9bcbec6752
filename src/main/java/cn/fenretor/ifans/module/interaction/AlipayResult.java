package cn.fenretor.ifans.module.interaction;

/**
 * The answer of PayTask.pay(), of the form resultStatus={9000};memo={...};result={...}. A part
 * that is missing reads as an empty string.
 */
public class AlipayResult {

    private String resultStatus = "";
    private String result = "";

    public AlipayResult(String raw) {
        if (raw == null) {
            return;
        }
        resultStatus = getValue(raw, "resultStatus");
        result = getValue(raw, "result");
    }

    /**
     * The text between "key={" and the "}" that closes it (the one before the next ";" or the last
     * one in the string).
     */
    private static String getValue(String raw, String key) {
        String prefix = key + "={";
        int start = raw.indexOf(prefix);
        if (start < 0) {
            return "";
        }
        start += prefix.length();
        int end = raw.indexOf("};", start);
        if (end < 0) {
            end = raw.lastIndexOf("}");
        }
        if (end < start) {
            return "";
        }
        return raw.substring(start, end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
