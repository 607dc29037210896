// Stand-in for kotlinx.coroutines.Job under R8's name: the job that k4.u_2.i hands back, delegating to the launched Job.
package k4

import kotlinx.coroutines.Job

interface g0_2 : Job

internal class LaunchedJob(job: Job) : g0_2, Job by job
