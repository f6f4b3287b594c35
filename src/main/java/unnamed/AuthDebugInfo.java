/*
 * Builds a fixed, human-readable description, in the constructor, from an expected authentication
 * type and an optional stored identity, and keeps it in a single final field.
 */
package unnamed;

import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.AuthenticationType;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.model.access.JwtIdentity;

/**
 * Describes the expected type of authentication and the locally stored identity,
 * for debugging or logging.
 */
final class AuthDebugInfo {
    final String description;

    /**
     * The output has two or three lines: for example, JWT expected with an anonymous identity
     * yields "The expected type of authentication is jwt.", "The local identity is present." and
     * "The local identity is anonymous.", while a null identity stops after "not present.".
     */
    AuthDebugInfo(final AuthenticationType expectedType, final Identity identity) {
        final StringBuilder builder = new StringBuilder(160);

        builder.append("The expected type of authentication is ");

        // A null type means no type is known yet, so the text points at the settings download.
        if (expectedType == null) {
            builder.append("null. Check that settings have been downloaded.");
        } else if (expectedType == AuthenticationType.ANONYMOUS) {
            builder.append("anonymous.");
        } else if (expectedType == AuthenticationType.JWT) {
            builder.append("jwt.");
        }

        builder.append('\n');
        builder.append("The local identity is");

        if (identity == null) {
            builder.append(" not");
        }

        builder.append(" present.\n");

        if (identity != null) {
            builder.append("The local identity is ");

            if (identity instanceof AnonymousIdentity) {
                builder.append("anonymous.");
            } else if (identity instanceof JwtIdentity) {
                builder.append("jwt.");
            } else {
                builder.append("unknown.");
            }
        }

        description = builder.toString();
    }
}
