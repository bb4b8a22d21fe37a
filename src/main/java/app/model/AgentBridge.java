/*
 * Lets a SpeakCompetitor reach the PlannerManager given at construction.
 */
package app.model;

public final class AgentBridge implements SpeakCompetitor.CompetitorHost {
    public final PlannerManager service;

    public AgentBridge(PlannerManager plannerManager) {
        service = plannerManager;
    }
}
