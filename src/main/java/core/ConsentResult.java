package core;

/** The user's answer on a consent screen, sent as its ordinal: none, accept, deny or discarded. */
public enum ConsentResult {
    None,
    Accept,
    Deny,
    Discard
}
