package com.velsatix.prabhgillnewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs AudioCacheService as Android does and plays Android's part for the services it starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioCacheTestCase {

    static final String EXTRA = "com.velsatix.prabhgillnewsong.extra.";
    static final String BROADCAST = "com.velsatix.prabhgillnewsong.AudioCache.broadcast.";

    final Application application = RuntimeEnvironment.getApplication();
    private int startId;
    private int seen;

    ServiceController<AudioCacheService> startCacheService() {
        return Robolectric.buildService(AudioCacheService.class, action("START")).create().startCommand(0, ++startId);
    }

    static Intent action(String name) {
        return new Intent("com.velsatix.prabhgillnewsong.AudioCache.action." + name);
    }

    void send(ServiceController<AudioCacheService> controller, Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    @SuppressWarnings("unchecked")
    static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        return ((ServiceBinder<AudioCacheService>) controller.get().onBind(action("START"))).getService();
    }

    /**
     * Runs the service that the code started last, as Android would.
     */
    <T extends android.app.Service> ServiceController<T> runStarted(Class<T> serviceClass) {
        Intent intent = shadowOf(application).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    /**
     * The first broadcast of the action after the one that await gave last, once the main looper
     * has delivered it.
     */
    Intent await(String action) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> sent = new ArrayList<>(shadowOf(application).getBroadcastIntents());
            for (int j = seen; j < sent.size(); j++) {
                if (action.equals(sent.get(j).getAction())) {
                    seen = j + 1;
                    return sent.get(j);
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        fail("no broadcast " + action);
        return null;
    }
}
