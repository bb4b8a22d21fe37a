package app.dispatch2;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class CoroutineErrorHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
	private volatile Object _preHandler = this;

	/**
	 * Registers under CoroutineExceptionHandler.Key so a context lookup by that key finds this element.
	 */
	public CoroutineErrorHandler() {
		super(CoroutineExceptionHandler.Key);
	}
	
	@Override
	public void handleException(final CoroutineContext context, final Throwable exception) {
	}
}
