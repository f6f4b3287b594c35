package unnamed;

/**
 * Stand-in for the in-app billing helper's result (response code and message), as the billing
 * helper cannot be had here. Codes used: 0 OK, 1 user cancelled, 3 billing unavailable.
 */
public final class IabResult {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    public final int response;
    public final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message + " (response: " + response + ")";
    }

    public boolean isSuccess() {
        return response == RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}
