package unnamed;

import com.zendesk.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public final class LongTextSplitter {

    private final static int VERBOSE = 2;
    private final static int DEBUG = 3;
    private final static int WARN = 5;
    private final static int ERROR = 6;
    private final static int ASSERT = 7;

    private final static int LOCAL_MAXIMUM_BODY = 4000;

    /**
     * Splits body into chunks of at most 4000 characters, cutting at each line separator and
     * dropping the separator. Null or empty input gives one empty string. For example, 9000
     * characters with no separator give chunks of 4000, 4000 and 1000.
     */
    public static List<String> splitIntoChunks(final String body) {
        final List<String> result = new ArrayList<>();

        if (!StringUtils.hasLength(body)) {
            result.add("");
            return result;
        }

        // If the message is shorter than the maximum message length, then we don't need to do any work at all.
        if (body.length() < LOCAL_MAXIMUM_BODY){
            result.add(body);
            return result;
        }

        final int length = body.length();
        int chunkStart = 0;

        // Consecutive separators produce empty chunks.
        while (chunkStart < length){
            // Try to split at the next line break
            // If no line break found, split at end of text
            int nextLineBreak = body.indexOf(StringUtils.LINE_SEPARATOR, chunkStart);
            int splitPos = nextLineBreak == -1?
                    length : nextLineBreak;

            // Keep chunking the message until we've reached the end of this segment
            while (true) {
                int chunkEnd = Math.min(splitPos, chunkStart + LOCAL_MAXIMUM_BODY);

                result.add(body.substring(chunkStart, chunkEnd));
                chunkStart = chunkEnd;

                // We've finished this segment
                if (chunkStart >= splitPos){
                    // Advance past the linebreak to the next chunk
                    chunkStart++;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Maps a level code to a one-letter tag. Any code not listed gives 'I'.
     */
    public static char charForCode(final int i) {
        switch (i) {
            case VERBOSE:
                return 'V';
            case DEBUG:
                return 'D';
            case WARN:
                return 'W';
            case ERROR:
                return 'E';
            case ASSERT:
                return 'A';
        }
        return 'I';
    }
}
