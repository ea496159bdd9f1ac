package link;

import transport.LinkError;

/** What a signal link reports to its owner, each from the link's own thread. */
public final class SignalLinkCallbacks {

    private SignalLinkCallbacks() {
    }

    /** One received frame: a whole signal message. */
    public interface DataListener {
        void onDataReceived(byte[] data);
    }

    /** The link is up; the identifier is the one it was connected with. */
    public interface ActivationListener {
        void onLinkActivated(String connectionIdentifier);
    }

    /** The link went down after it was up. */
    public interface DeactivationListener {
        void onLinkDeactivated();
    }

    /** The link could not come up. */
    public interface FailureListener {
        void onLinkFailed(LinkError error);
    }
}
