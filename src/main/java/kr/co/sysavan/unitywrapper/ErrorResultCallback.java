package kr.co.sysavan.unitywrapper;

/** The code of the error that ended a call (State.code, or an HTTP status). */
public class ErrorResultCallback {
    private final int code;

    private ErrorResultCallback(int code) {
        this.code = code;
    }

    public static ErrorResultCallback result(int code) {
        return new ErrorResultCallback(code);
    }
}
