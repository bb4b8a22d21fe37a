/*
 * Static helpers that build a command Bundle and send it through LorroDorManager.sendEvent under
 * the fixed names "ValvaVioManipulation" and "ValvaVioCommander". Each command carries a COMMAND
 * name and a state reason. A scenario start also carries SCENARIO_DATA, and the delayed variants
 * add COMMAND_DELAY as a long.
 */
package app.valvavio;

import app.device2.LorroDorManager;

import android.os.Bundle;

public abstract class ValvaVioCommands
{
	/**
	 * Shared base for every command. Callers add their extra keys to the returned bundle before
	 * sending it.
	 */
	private static Bundle buildCommandBundle(String command, String stateReason)
	{
		Bundle bundle = new Bundle();
		bundle.putString("COMMAND", command);
		bundle.putString("ValvaVioManipulationStateReason", stateReason);
		return bundle;
	}

	public static void startScenario(LorroDorManager manager, String stateReason, String scenarioData)
	{
		Bundle bundle = buildCommandBundle("StartScenario", stateReason);
		bundle.putString("SCENARIO_DATA", scenarioData);
		manager.sendEvent("ValvaVioManipulation", "ValvaVioCommander", bundle);
	}

	public static void startSearch(LorroDorManager manager, String stateReason)
	{
		Bundle bundle = buildCommandBundle("StartSearch", stateReason);
		manager.sendEvent("ValvaVioManipulation", "ValvaVioCommander", bundle);
	}

	public static void startSearchWithDelay(LorroDorManager manager, String stateReason, long delay)
	{
		Bundle bundle = buildCommandBundle("StartSearch", stateReason);
		// The only difference from startSearch is the added COMMAND_DELAY. How the delay is
		// applied is left to the receiver of the event.
		bundle.putLong("COMMAND_DELAY", delay);
		manager.sendEvent("ValvaVioManipulation", "ValvaVioCommander", bundle);
	}

	public static void stopSearch(LorroDorManager manager, String stateReason)
	{
		Bundle bundle = buildCommandBundle("StopSearch", stateReason);
		manager.sendEvent("ValvaVioManipulation", "ValvaVioCommander", bundle);
	}

	public static void stopSearchWithDelay(LorroDorManager manager, String stateReason, long delay)
	{
		Bundle bundle = buildCommandBundle("StopSearch", stateReason);
		bundle.putLong("COMMAND_DELAY", delay);
		manager.sendEvent("ValvaVioManipulation", "ValvaVioCommander", bundle);
	}
}
