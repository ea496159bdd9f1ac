package backends;

import runtime.InputQueue;

/** Where scheduled events are sent; it readies a batch for sending. */
public interface TransportBackend {
    InputQueue prepare(InputQueue inputs);
}
