package unnamed;

/**
 * Checked exception carrying an ErrorInfo whose message becomes the exception message. The cause
 * may be null.
 */
final class CodedException extends Exception
{
    final ErrorInfo error;

    public CodedException(int code, String msg)
    {
        this(new ErrorInfo(code, msg));
    }

    public CodedException(int code, String msg, Exception cause)
    {
        this(new ErrorInfo(code, msg), cause);
    }

    private CodedException(ErrorInfo error)
    {
        this(error, null);
    }

    private CodedException(ErrorInfo error1, Exception cause)
    {
        super(error1.message, cause);
        error = error1;
    }
}
