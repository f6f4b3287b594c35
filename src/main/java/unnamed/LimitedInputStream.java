package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Limits an input stream to a certain number of bytes.
 */
public final class LimitedInputStream extends InputStream {

    private final InputStream wrapped;
    /**
     * Bytes consumed (read or skipped) are counted in position, which never passes limit.
     */
    private long limit = 0;
    private long position = 0;
    private long sinceMark = 0;
    private long markLimit = -1;

    public LimitedInputStream( InputStream fs, long limit ) {
        this.wrapped = fs;
        this.limit = limit; }

    private long remaining() {
        return limit-position; }

    @Override
    public final int available() throws IOException {
        int count = wrapped.available();
        long left = remaining();

        // Reports no more than the bytes still allowed by the limit.
        return  ( count > left ?  (int) left  :  count ); }

    @Override
    public final void close() throws IOException {
        wrapped.close();
    }

    /**
     * Marks only when the wrapped stream supports it; otherwise position cannot be rewound.
     */
    @Override
    public final void mark(int readlimit) {
        if(wrapped.markSupported()) {
            markLimit = readlimit;
            sinceMark = 0;

            wrapped.mark(readlimit); } }

    @Override
    public final boolean markSupported() {
        return wrapped.markSupported(); }

    @Override
    public final int read() throws IOException {
        int b = -1;

        // Once the limit is reached, -1 is returned without touching the wrapped stream.
        if(position < limit) {
            if((b = wrapped.read()) == -1) return b;

            position++;
            sinceMark++; }

        return b; }

    @Override
    public final int read( byte[] buffer )
            throws IOException {
        return read( buffer, 0, buffer.length ); }

    @Override
    public final int read( byte[] buffer, int offset, int length )
            throws IOException {
        if(position >= limit) return -1;

        long left = remaining();

        // Example: limit 10, position 8 and a request for 5 read at most 2 bytes.
        if(length > left)   length = (int) left;

        int count = wrapped.read( buffer, offset, length );

        position += count;
        sinceMark += count;

        return count; }

    @Override
    public final void reset() throws IOException {
        synchronized(this) {
            if( !wrapped.markSupported() )
                return;

            // Already exhausted markLimit bytes
            if(sinceMark > markLimit) return;

            // Rewinds the count together with the wrapped stream, so the limit applies again from
            // the mark.
            position -= sinceMark;
            wrapped.reset(); sinceMark = 0; } }

    @Override
    public final long skip(long n) throws IOException {
            if(position >= limit) return -1;

            long left = remaining();
            long bytes = n > left ?   left
                    :
                    n;

        long skipped = wrapped.skip( bytes );

        // Skipped bytes count towards the limit
        position += skipped;
        sinceMark += skipped;

        return skipped; }
}
