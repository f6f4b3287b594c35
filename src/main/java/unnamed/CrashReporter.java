/*
 * Formats an exception as a short text report prefixed by a tag. The report holds the exception's
 * string form and at most 8 stack frames with their source locations trimmed. The direct cause,
 * when present, follows in the same form.
 */
package unnamed;

public final class CrashReporter {
	
	public final static class ReportFormatter implements ErrorFormatter {
		
		@Override
		public final String format(String tag, Throwable exception) {
			StringBuilder buffer = new StringBuilder();
			StackTraceElement[] elements;
			StackTraceElement elem;

			int i;
			
			buffer.append(exception.toString());
			
			for(i = 0,elements = exception.getStackTrace(); (i < elements.length) && (i < 8); i++) {
				elem = elements[i];
				
				buffer.append("\n")
				.append("at ")
				.append(trimParentheses(elem.toString()));
			}
			
			// i stops at 8 while frames remain, so a 20-frame trace prints 8 lines followed by
			// "...".
			if(i < elements.length) {
				buffer.append("...");
			}
			
			Throwable cause = exception.getCause();
			
			if(cause != null) {
				buffer.append("\n").append("Cause: ").append(cause.toString()).append(": ").append(cause.getMessage());
				
				// Cause stack trace
				for(i = 0,elements = cause.getStackTrace(); (i < elements.length) && (i < 8); i++) {
					elem = elements[i];
					
					buffer.append("\n")
					.append("at ")
					.append(trimParentheses(elem.toString()));
				}
				
				if(i < elements.length) {
					buffer.append("...");
				}
			}

			// The tag comes first, as "@tag >> ", ahead of the report.
			return "@" + tag + " >> " + buffer.toString();
		}
	};
	
	// Drops the trailing source location in parentheses from a stack trace line
	private static String trimParentheses(String str) {
		// Cuts at the last '(' so that "a.B.c(B.java:10)" becomes "a.B.c".
		return str.substring(0, str.lastIndexOf('('));
	}
}
