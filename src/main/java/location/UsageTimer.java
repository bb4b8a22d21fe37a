/*
 * Scored timer contract: read the score, reset it, release resources.
 */
package location;

public interface UsageTimer {
	float getScore();
	void clear();
	void destroy();
}
