package operations;

/** Told what an operation asks of the listener service. */
public interface OperationListener {

    void onKillRequest();

    void onReset();
}
