package enrollstatus;

/** The outcome of an enrollment, as the launcher screen shows it. */
public class EnrollmentStatus {

    public enum State {
        NotEnrolled,
        Enrolled
    }

    public State state;

    public EnrollmentStatus(State state) {
        this.state = state;
    }
}
