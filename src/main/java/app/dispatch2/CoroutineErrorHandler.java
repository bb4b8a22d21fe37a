package app.dispatch2;

import context.AbstractContextElement;
import context.CoroutineContext;

import coroutine.ExceptionHandler;

public final class CoroutineErrorHandler extends AbstractContextElement implements ExceptionHandler {
	private volatile Object _preHandler = this;

	/**
	 * Registers under ExceptionHandler.KEY so a context lookup by that key finds this element.
	 */
	public CoroutineErrorHandler() {
		super(ExceptionHandler.KEY);
	}
	
	@Override
	public void handleException(final CoroutineContext context, final Throwable exception) {
	}
}
