/*
 * Base callback that passes errors on to a wrapped callback and does nothing when the wrapped one
 * is null; subclasses supply the success handling.
 */
package unnamed;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

abstract class DelegatingZendeskCallback<E> extends ZendeskCallback<E> {

    private final ZendeskCallback delegate;

    DelegatingZendeskCallback(ZendeskCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onError(ErrorResponse errorResponse) {
        if (delegate != null) {
            delegate.onError(errorResponse);
        }
    }
}
