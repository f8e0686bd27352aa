package kr.co.sysavan.unitywrapper;

/** The logout popup's status (LogoutResult: 0 Ok, 1 Failure, 2 Cancel). */
public class StatusResultCallback {
    private final int status;

    private StatusResultCallback(int status) {
        this.status = status;
    }

    public static StatusResultCallback result(int status) {
        return new StatusResultCallback(status);
    }
}
