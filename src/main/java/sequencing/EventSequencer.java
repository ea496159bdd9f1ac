package sequencing;

import java.util.concurrent.Callable;

/** Runs store work one piece at a time, giving back what the work returned. */
public interface EventSequencer {
    Object submit(Callable<?> work) throws Exception;
}
