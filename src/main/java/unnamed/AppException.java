/*
 * Checked exception that carries only an optional message, with no cause.
 */
package unnamed;

final class AppException extends Exception
{
    public AppException()
    {
        super();
    }

    public AppException(String msg)
    {
        super(msg);
    }
}
