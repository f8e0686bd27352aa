package kr.co.sysavan.unitywrapper;

/** The kids lock's answer: true when it was passed. */
public class BooleanResultCallback {
    private final boolean result;

    private BooleanResultCallback(boolean result) {
        this.result = result;
    }

    public static BooleanResultCallback result(boolean result) {
        return new BooleanResultCallback(result);
    }
}
