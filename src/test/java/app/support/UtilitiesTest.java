/*
 * Robolectric tests for support utilities, each self-contained. The named TaskQueue must keep
 * running work through repeated cancels and even after destroy, and ConfigCache must notify a
 * registered listener of sets and removals. The file service's reader must return only bytes
 * appended since its last read and fall back when the file shrinks. The tests also check package
 * labels both ways, a manufacturer setting that adds a permission requirement, a view-model
 * factory that builds only its registered class, and an EventScheduler that reports success as
 * null and an unknown backend as an exception. Work and callbacks cross threads, so results come
 * back through latches and blocking queues with timeouts.
 */
package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import androidx.lifecycle.ViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.file.ipc.FileFeatureService;
import app.packages.AppPackageReceiver;
import app.file.ipc.FileReader;
import app.file.ipc.FileWriter;
import app.tasks.CancellableTask;
import app.tasks.TaskQueue;
import app.transport.EventScheduler;
import app.viewmodel.CreationExtras;
import app.viewmodel.InitializerViewModelFactory;
import app.viewmodel.ViewModelInitializer;
import runtime.InputTypePair;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    /**
     * Robolectric's application for the current test supplies the files directory and the package
     * name used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * cancel is a no-op here, so whatever a cancel achieves comes from the queue, not from the
     * task.
     */
    private static CancellableTask task(Runnable body) {
        return new CancellableTask() {
            @Override
            public void run() {
                body.run();
            }

            @Override
            public void cancel() {
            }
        };
    }

    @Test
    public void tasksRunAndThePoolSurvivesCancels() throws Exception {
        TaskQueue queue = TaskQueue.getInstance("utilities");
        // Each of the 45 rounds submits a task that runs for about 30 ms and cancels it mid-run;
        // the task submitted after the loop must still run, showing repeated cancels did not use
        // up the queue's workers.
        for (int i = 0; i < 45; i++) {
            CountDownLatch running = new CountDownLatch(1);
            int id = queue.submitTask(task(() -> {
                running.countDown();
                long end = System.currentTimeMillis() + 30;
                while (System.currentTimeMillis() < end) {
                    // Spins rather than sleeping, so no interrupt from cancel can cut the 30 ms
                    // short; the loop never checks the interrupt flag.
                    Thread.onSpinWait();
                }
            }));
            // submitTask must hand back a positive id, which cancel then uses.
            assertTrue(id > 0);
            // Waiting until the task has started makes cancel hit a running task rather than a
            // queued one.
            assertTrue(running.await(5, TimeUnit.SECONDS));
            queue.cancel(id);
        }
        CountDownLatch ran = new CountDownLatch(1);
        queue.submitTask(task(ran::countDown));
        assertTrue(ran.await(5, TimeUnit.SECONDS));

        // destroy takes the queue's name; the reference obtained earlier must still run new work
        // within 5 seconds afterwards.
        TaskQueue.destroy("utilities");
        CountDownLatch ranAfterDestroy = new CountDownLatch(1);
        queue.submitTask(task(ranAfterDestroy::countDown));
        assertTrue(ranAfterDestroy.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void configCacheListenerHearsSetAndRemove() throws Exception {
        LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<>();
        // The listener is registered with the single entry "utilities.", which must cover the key
        // utilities.flag; notifications may arrive on another thread, hence the blocking queue.
        ConfigCache.registerKeys(new ConfigCache.ChangeListener() {
            @Override
            public void onValueSet(String name) {
                heard.add("set " + name);
            }

            @Override
            public void onValueRemoved(String name) {
                heard.add("removed " + name);
            }
        }, Collections.singletonList("utilities."));

        ConfigCache.setBoolean("utilities.flag", true);
        assertEquals("set utilities.flag", heard.poll(5, TimeUnit.SECONDS));
        ConfigCache.remove("utilities.flag");
        assertEquals("removed utilities.flag", heard.poll(5, TimeUnit.SECONDS));
        // After removal, getBoolean is expected to give Boolean.FALSE rather than null.
        assertEquals(Boolean.FALSE, ConfigCache.getBoolean("utilities.flag"));
    }

    @Test
    public void fileServiceHandsTheReaderWhatTheWriterAppended() throws Exception {
        String path = new File(app.getFilesDir(), "tail.log").getPath();
        FileFeatureService service = FileFeatureService.getInstance();
        // Writer and reader are opened on the same path and cast to their concrete classes to
        // reach readNewBytes and getPosition.
        FileWriter writer = (FileWriter) service.openWriter(path);
        FileReader reader = (FileReader) service.openReader(path);
        reader.open();

        writer.write("first ".getBytes(StandardCharsets.UTF_8));
        // Each readNewBytes returns only what was appended since the previous call: 6 bytes, then
        // 6 more, leaving the position at 12.
        assertArrayEquals("first ".getBytes(StandardCharsets.UTF_8), reader.readNewBytes());
        writer.write("second".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals("second".getBytes(StandardCharsets.UTF_8), reader.readNewBytes());
        assertEquals(12, reader.getPosition());

        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            // Truncating to 3 bytes, below the reader's position of 12, must make the next read
            // return the 3 surviving bytes from the start and move the position back to 3.
            file.setLength(3);
        }
        assertArrayEquals("fir".getBytes(StandardCharsets.UTF_8), reader.readNewBytes());
        assertEquals(3, reader.getPosition());
        // Deleting a path that does not exist reports false.
        assertFalse(FileUtils.deleteRecursively(new File(app.getFilesDir(), "missing")));
    }

    @Test
    public void installedAppsAreKnownByLabel() {
        // The app under test must resolve its own label from its package name, and that label back
        // to the package name.
        assertEquals("Remote Support", AppPackageReceiver.getAppLabel(app, app.getPackageName()));
        assertEquals(app.getPackageName(), AppPackageReceiver.getPackageNameForLabel("Remote Support"));
    }

    @Test
    public void knoxIsReportedNotActivated() {
        // ShadowBuild changes the manufacturer Robolectric reports; with it set, getRequired for
        // these arguments must include the manufacturer-specific permission entry.
        ShadowBuild.setManufacturer("samsung");
        List<PermissionType> required = PermissionType.getRequired(app, (short) -32767, 0);
        assertTrue(required.contains(PermissionType.SAMSUNG_KNOX));
    }

    public static class CounterModel extends ViewModel {
    }

    public static class OtherModel extends ViewModel {
    }

    @Test
    public void viewModelFactoryCreatesTheRegisteredModelOnly() {
        // The factory knows a single initializer, for CounterModel.
        InitializerViewModelFactory factory = new InitializerViewModelFactory(
                new ViewModelInitializer<>(CounterModel.class, extras -> new CounterModel()));

        assertTrue(factory.create(CounterModel.class, CreationExtras.Empty.INSTANCE) instanceof CounterModel);
        // Asking for any class without an initializer throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> factory.create(OtherModel.class, CreationExtras.Empty.INSTANCE));
    }

    @Test
    public void schedulerCallsBackNullOnSuccessAndAnErrorForAnUnknownBackend() throws Exception {
        LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // Every collaborator is inline: Runnable::run executes on the calling thread, and the name
        // lookup yields an identity function only for "known" and null for anything else. The two
        // event hooks do nothing, and the last argument calls its work immediately.
        EventScheduler scheduler = new EventScheduler(Runnable::run,
                name -> name.equals("known") ? inputs -> inputs : null,
                (event, attempt) -> { }, (event, inputs) -> { }, work -> work.call());
        InputTypePair known = () -> "known";
        InputTypePair unknown = () -> "missing";

        // The callbacks map a null result to "ok", so the queue holds "ok" for success and the
        // exception object itself for failure.
        scheduler.schedule(known, null, result -> results.add(result == null ? "ok" : result));
        scheduler.schedule(unknown, null, result -> results.add(result == null ? "ok" : result));

        assertEquals("ok", results.poll(1, TimeUnit.SECONDS));
        // The second schedule, whose name the lookup maps to null, must report an
        // IllegalArgumentException as its result.
        assertTrue(results.poll(1, TimeUnit.SECONDS) instanceof IllegalArgumentException);
    }
}
