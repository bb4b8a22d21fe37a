package jp.co.welrirel.android.emopar.planner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import jp.co.welrirel.android.emopar.planner.appliance.AppliancePlanner;

/**
 * The appliance planner, with no appliance message, sets its 11:00 menu job on PlannerJobService;
 * when the system runs that job, the service hands its id to the planner manager, and the planner
 * looks again and sets its next job. A job of an id no planner waits for changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PlannerJobServiceTest {

    /** JobParameters as the system hands them to a job: only the job id set. */
    private static JobParameters parameters(int jobId) throws Exception {
        Constructor<?> widest = null;
        for (Constructor<?> constructor : JobParameters.class.getDeclaredConstructors()) {
            if (constructor.getParameterCount() > 1 && (widest == null || constructor.getParameterCount() > widest.getParameterCount())) {
                widest = constructor;
            }
        }
        Class<?>[] types = widest.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                args[i] = idSet ? 0 : jobId;
                idSet = true;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == long.class) {
                args[i] = 0L;
            }
        }
        widest.setAccessible(true);
        return (JobParameters) widest.newInstance(args);
    }

    @Test
    public void menuJobRunsThePlannersUpdate() throws Exception {
        PlannerStarter starter = new PlannerStarter();
        starter.manager.registerPlanner(AppliancePlanner.class.getName(), AppliancePlanner.class);
        // the brain's full start: every planner, then the job tracker
        starter.manager.stopAllPlanners();
        JobScheduler jobs = starter.context.getSystemService(JobScheduler.class);
        assertEquals(PlannerJobService.class.getName(), jobs.getPendingJob(6).getService().getClassName());
        jobs.cancelAll();

        PlannerJobService service = Robolectric.setupService(PlannerJobService.class);
        service.onStartJob(parameters(99));
        ShadowLooper.idleMainLooper();
        assertNull(jobs.getPendingJob(6));

        service.onStartJob(parameters(6));
        ShadowLooper.idleMainLooper();
        assertNotNull(jobs.getPendingJob(6));
        assertTrue(shadowOf(service).getIsJobFinished());
        starter.manager.destroy();
    }
}
