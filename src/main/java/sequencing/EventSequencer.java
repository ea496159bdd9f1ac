package sequencing;

import java.util.concurrent.Callable;

/** Runs store work one piece at a time. */
public interface EventSequencer {
    <T> T submit(Callable<T> work) throws Exception;
}
