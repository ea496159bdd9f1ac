package link;

/** Told when nothing has arrived on the link for longer than its keep-alive allows. */
public interface InactivityListener {
    void onInactivityTimeout(long inactivityPeriod);
}
