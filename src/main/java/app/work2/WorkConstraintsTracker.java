/*
 * Combines seven constraint controllers for battery, storage and network conditions into one
 * yes-or-no answer per work spec id, and reports results to an optional WorkConstraintsCallback.
 * Controllers call back into this tracker as their constraints change. A met report is filtered
 * again against every controller before being passed on, while a not-met report is passed on
 * unchanged. All public methods hold one lock, and replaceWorkSpecs hands the same specs to every
 * controller with their callbacks detached.
 */
package app.work2;

import androidx.work.Logger;
import androidx.work.impl.constraints.WorkConstraintsCallback;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import constraints.BatteryChargingController;
import constraints.BatteryNotLowController;
import constraints.ConstraintController;
import constraints.NetworkConnectedController;
import constraints.NetworkMeteredController;
import constraints.NetworkNotRoamingController;
import constraints.NetworkUnmeteredController;
import constraints.StorageNotLowController;

import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.ArrayList;
import java.util.List;

public class WorkConstraintsTracker implements ConstraintController.ConstraintListener {
	private static final String TAG = Logger.tagWithPrefix("WorkConstraintsTracker");

	/**
	 * Fixed at construction; its order decides which controller is named in the log when several
	 * constrain the same work.
	 */
	private final ConstraintController[] constraintControllers;

	/**
	 * Java monitors are reentrant, so onAllConstraintsMet can call areConstraintsMet while already
	 * holding this lock.
	 */
	private final Object lock;

	/**
	 * When null, met ids are still filtered but nothing is delivered.
	 */
	@Nullable
	private final WorkConstraintsCallback callback;

	public WorkConstraintsTracker(@NonNull Context context, @NonNull TaskExecutor taskExecutor,
	                              @Nullable WorkConstraintsCallback
			                              callback) {
		// Controllers receive the application context, so a short-lived context passed in is not
		// held by them.
		Context appContext = context.getApplicationContext();
		this.callback = callback;

		this.constraintControllers = new ConstraintController[]{
				new BatteryChargingController(appContext, taskExecutor),
				new BatteryNotLowController(appContext, taskExecutor),
				new StorageNotLowController(appContext, taskExecutor),
				new NetworkConnectedController(appContext, taskExecutor),
				new NetworkUnmeteredController(appContext, taskExecutor),
				new NetworkNotRoamingController(appContext, taskExecutor),
				new NetworkMeteredController(appContext, taskExecutor)
		};

		this.lock = new Object();
	}

	/**
	 * One controller reporting its constraint as met says nothing about the others, so each id is
	 * checked against all controllers. For example, ids [a, b] where b still lacks a network give
	 * the callback [a]. The callback is invoked even when the filtered list is empty.
	 */
	@Override
	public void onAllConstraintsMet(@NonNull List<String> matchingWorkIds) {
		synchronized (lock) {
			List<String> unconstrainedWorkSpecIds = new ArrayList<>();
			for (String workSpecId : matchingWorkIds) {
				if (areConstraintsMet(workSpecId)) {
					Logger.get().debug(TAG, String.format("Constraints met for %s", workSpecId));
					unconstrainedWorkSpecIds.add(workSpecId);
				}
			}
			if (callback != null) {
				callback.onAllConstraintsMet(unconstrainedWorkSpecIds);
			}
		}
	}

	@Override
	public void onAllConstraintsNotMet(@NonNull List<String> matchingWorkSpecIds) {
		synchronized (lock) {
			if (callback != null) {
				callback.onAllConstraintsNotMet(matchingWorkSpecIds);
			}
		}
	}

	/**
	 * Returns false at the first controller that constrains the id, and true only when none does.
	 */
	public boolean areConstraintsMet(@NonNull String workSpecId) {
		synchronized (lock) {
			for (ConstraintController controller : constraintControllers) {
				if (controller.isConstrained(workSpecId)) {
					Logger.get().debug(TAG,
							String.format("Work %s constrained by %s", workSpecId, controller.getClass().getSimpleName()));
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Callbacks are removed from all controllers first and restored only after every controller
	 * has the new specs, so no controller reports to this tracker while the controllers hold a mix
	 * of old and new specs.
	 */
	public void replaceWorkSpecs(@NonNull Iterable workSpecs) {
		synchronized (lock) {
			for (ConstraintController controller : constraintControllers) {
				controller.setCallback(null);
			}
			for (ConstraintController controller : constraintControllers) {
				controller.replaceWorkSpecs(workSpecs);
			}
			for (ConstraintController controller : constraintControllers) {
				controller.setCallback(this);
			}
		}
	}

	/**
	 * Resets each controller under the lock; the callbacks set by replaceWorkSpecs are left as
	 * they are.
	 */
	public void reset() {
		synchronized (lock) {
			for (ConstraintController controller : constraintControllers) {
				controller.reset();
			}
		}
	}
}
