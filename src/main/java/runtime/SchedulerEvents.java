package runtime;

/** Names the scheduler's log. */
public final class SchedulerEvents {

    private SchedulerEvents() {
    }
}
