package id.pritevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import id.pritevio.model.ApiHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

/**
 * Runs the app against one stand-in server per sandbox, re-seeded for each test. The screens' AsyncTasks wait
 * until finishTasks(), as a request on the network ends after the screen is shown.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ShopFixture {

    /**
     * Static, so one server serves every test in the sandbox. reset() re-seeds its data before
     * each test.
     */
    static ShopServer server;
    protected Application app;
    private final List<Runnable> tasks = new ArrayList<>();

    @Before
    public void startServer() {
        if (server == null) {
            server = ShopServer.start(0);
            System.setProperty("api.base.url", server.baseUrl());
        }
        server.reset();
        app = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
    }

    /** Stores the demo account's session as LoginActivity does. */
    protected void signIn() {
        ApiHelper.writeFile(app, "user", "{\"username\":\"" + ShopServer.DEMO_USERNAME + "\",\"token\":\""
                + ShopServer.DEMO_TOKEN + "\",\"name\":\"Budi Santoso\"}");
    }

    /** Runs the queued requests, and those that they start, each followed by its result on the main thread. */
    protected void finishTasks() {
        idle();
        while (!tasks.isEmpty()) {
            // Tasks are taken in queue order. Tasks queued while one runs go to the end and run in
            // the same loop.
            tasks.remove(0).run();
            idle();
        }
    }

    /** Runs the queued requests while the server is down, as when the network fails, then starts it anew on its port. */
    protected void finishTasksOffline() {
        // The port is whatever follows the last colon of the base URL; a base URL ending in :45123
        // gives 45123.
        int port = Integer.parseInt(server.baseUrl().substring(server.baseUrl().lastIndexOf(':') + 1));
        server.stop();
        try {
            finishTasks();
        } finally {
            // Restarted in finally even if a task throws, and on the same port, so the
            // api.base.url already set still matches.
            server = ShopServer.start(port);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
