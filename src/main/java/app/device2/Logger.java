package app.device2;

/**
 * Logger2 under the name some callers use: the same static debug, info, verbose and error output.
 */
public abstract class Logger extends Logger2 {
}
