/*
 * Callback interface with one agent-and-priority event method, plus type-tagged status and message
 * methods.
 */
package app.model;

public interface PlannerCallback {
	void onPlannerEvent(AbstractSpeechAgent agent, SpeechPriority priority);

	void onStatus(String type, int status);

	void onMessage(String type, String message, Object data);
}
