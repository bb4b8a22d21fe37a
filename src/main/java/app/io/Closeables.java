package app.io;

import java.io.Closeable;

import exceptions.ThrowableUtil;

public abstract class Closeables {

	/**
	 * 
	 * @param closeable
	 *            closeable
	 * @param original
	 *            thrown exception
	 */
	public static final void closeSafely(/* maybe null */Closeable closeable,/* maybe null */
			Throwable original) {
		// With no earlier exception, a close failure propagates unchanged. Otherwise the failure
		// is attached to original as suppressed and is not thrown.
		try {
			if (closeable != null) {
				if (original == null)
					closeable.close();// throws IOException if any.
				else {
					try {
						closeable.close();
					} catch (Throwable e_close) {
						ThrowableUtil.addSuppressed(original, e_close);
					}
				}
			}
		} catch (Throwable thrown) {
			// The call itself always throws; the RuntimeException return type only lets it be
			// written after throw.
			throw sneakyThrow(thrown);
		}

	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		throw (T) thrown;
	}

}
