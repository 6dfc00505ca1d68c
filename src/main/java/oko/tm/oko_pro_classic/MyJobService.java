/*
 * The job that MyFirebaseMessagingService.scheduleJob names for FirebaseJobDispatcher. Nothing in
 * the app schedules it, and it has no work: it finishes at once.
 */
package oko.tm.oko_pro_classic;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class MyJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters job) {
        // no work is left running
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // nothing to retry
        return false;
    }
}
