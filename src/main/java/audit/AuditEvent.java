package audit;

/** One thing a tool did during the session, sent to the console as AUDIT_JSON. */
public class AuditEvent {

    public String event;
    public long time;

    public AuditEvent(String event) {
        this.event = event;
        this.time = System.currentTimeMillis();
    }
}
