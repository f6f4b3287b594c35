package unnamed;

/**
 * Checked exception carrying an IabResult whose message becomes the exception message. The cause
 * may be null.
 */
final class CodedException extends Exception
{
    final IabResult error;

    public CodedException(int code, String msg)
    {
        this(new IabResult(code, msg));
    }

    public CodedException(int code, String msg, Exception cause)
    {
        this(new IabResult(code, msg), cause);
    }

    private CodedException(IabResult error)
    {
        this(error, null);
    }

    private CodedException(IabResult error1, Exception cause)
    {
        super(error1.message, cause);
        error = error1;
    }
}
