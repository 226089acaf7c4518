/*
 * Checks how AssetService and NtcIntentService behave once they are started. Robolectric only
 * records startService calls, so launch reads the two recorded intents in StartActivity's order
 * and each test builds the service itself. runs() counts log lines under the library's tag, one
 * per run. waitFor covers the work that runs off the main thread.
 */
package jp.valdefen.libs;

import static jp.valdefen.tennis.UnityHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import jp.valdefen.tennis.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** AssetService and NtcIntentService as StartActivity starts them and Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private UnityHost host;
    private Intent assetIntent;
    private Intent ntcIntent;

    @Before
    public void launch() throws Exception {
        host = new UnityHost(new Intent());
        // Order matters: StartActivity starts AssetService first, so the first recorded intent is
        // AssetService and the second is NtcIntentService.
        assetIntent = shadowOf(host.activity).getNextStartedService();
        ntcIntent = shadowOf(host.activity).getNextStartedService();
    }

    @After
    public void stop() {
        host.server.stop();
    }

    /**
     * Each run is taken to write one log entry under this tag, so the size is the number of runs
     * so far.
     */
    private static int runs(String library) {
        return ShadowLog.getLogsForTag(library).size();
    }

    @Test
    public void assetRunsForStartEachTimeAndOtherwiseOnlyFirst() throws Exception {
        assertEquals(AssetService.class.getName(), assetIntent.getComponent().getClassName());
        // Calling onHandleIntent directly runs it on this thread, so the count is ready at once.
        // Two requests without the extra give only 1 run.
        AssetService service = Robolectric.buildService(AssetService.class).create().get();
        service.onHandleIntent(new Intent());
        service.onHandleIntent(new Intent());
        assertEquals(1, runs("libasset"));
        // startCommand hands the recorded "start" intent to the service's worker thread, hence
        // waitFor. Each such start adds a run, giving 2 and then 3, even after the first run.
        Robolectric.buildService(AssetService.class, assetIntent).create().startCommand(0, 1);
        waitFor(() -> runs("libasset") == 2);
        Robolectric.buildService(AssetService.class, assetIntent).create().startCommand(0, 1);
        waitFor(() -> runs("libasset") == 3);
    }

    @Test
    public void ntcRunsForEveryIntent() throws Exception {
        assertEquals(NtcIntentService.class.getName(), ntcIntent.getComponent().getClassName());
        // The recorded intent and an empty one both run, 1 and then 2, so NtcIntentService has no
        // first-only rule.
        Robolectric.buildService(NtcIntentService.class, ntcIntent).create().startCommand(0, 1);
        waitFor(() -> runs("libntc") == 1);
        Robolectric.buildService(NtcIntentService.class, new Intent()).create().startCommand(0, 1);
        waitFor(() -> runs("libntc") == 2);
    }
}
