/*
 * Drives PrinterFCMService.onMessageReceived and onNewToken directly on a service built by
 * Robolectric. It then checks what reached the shadows: the application's broadcasts, any
 * MediaPlayer created, and the FirebaseMessaging topic queue in shared preferences. A message with
 * a jobId and a print type becomes an FCM_PRINT_JOB broadcast with a sound. A print_error message
 * becomes an FCM_PRINT_ERROR broadcast carrying its fields. Each broadcast is limited to the app's
 * own package.
 */
package com.alrorix.tinhtien;

import static com.alrorix.tinhtien.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push messages through PrinterFCMService as Robolectric.buildService creates it. */
@RunWith(RobolectricTestRunner.class)
public class PrinterFCMServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrinterFCMService service = Robolectric.buildService(PrinterFCMService.class).create().get();

    private static RemoteMessage message(Map<String, String> data) {
        // Only the data map differs between the tests; the sender id just satisfies the builder.
        return new RemoteMessage.Builder("1234@fcm.googleapis.com").setData(data).build();
    }

    @Test
    public void newJobBroadcastsJobIdAndPlaysOrderSound() throws Exception {
        List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<>());
        // Each source is given a 300 ms duration and no preparation delay, so the player can start
        // at once. The create listener keeps each player's shadow for the checks below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        service.onMessageReceived(message(Map.of("jobId", "job-1", "type", "bill")));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.alrorix.tinhtien.FCM_PRINT_JOB", sent.get(0).getAction());
        assertEquals("job-1", sent.get(0).getStringExtra("jobId"));
        assertEquals(app.getPackageName(), sent.get(0).getPackage());
        // The sound is awaited rather than asserted at once: the check needs a created player that
        // has reached STARTED.
        waitFor("order sound", 5000, () -> !players.isEmpty()
                && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(R.raw.order, players.get(0).getSourceResId());
        // Running the main looper for one second carries it past the 300 ms the provider gave the
        // sound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void printErrorBroadcastsItsDetails() {
        Map<String, String> data = new HashMap<>();
        data.put("jobId", "job-2");
        data.put("type", "print_error");
        data.put("errorMessage", "Paper out");
        data.put("timestamp", "1765500000000");
        data.put("restaurantId", "r1");
        data.put("orderCode", "HD001");
        data.put("tableName", "Bàn 5");
        data.put("printType", "kitchen");

        service.onMessageReceived(message(data));

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        Intent error = sent.get(0);
        assertEquals("com.alrorix.tinhtien.FCM_PRINT_ERROR", error.getAction());
        assertEquals(app.getPackageName(), error.getPackage());
        // All seven keys must pass through unchanged as string extras, the numeric timestamp
        // included.
        for (String key : new String[] {"jobId", "errorMessage", "timestamp", "restaurantId", "orderCode", "tableName", "printType"}) {
            assertEquals(data.get(key), error.getStringExtra(key));
        }
    }

    @Test
    public void stopErrorSoundAndMessagesWithoutJobOrDataSendNothing() {
        // Three messages are sent: a stop_error_sound message with a jobId, a print type without a
        // jobId, and an empty message. None of them may broadcast.
        service.onMessageReceived(message(Map.of("type", "stop_error_sound", "jobId", "job-3")));
        service.onMessageReceived(message(Map.of("type", "bill")));
        service.onMessageReceived(message(Collections.emptyMap()));

        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void newTokenSubscribesRestaurantTopicOnlyWithRestaurant() throws Exception {
        // as FirebaseInitProvider would at start; FirebaseMessaging's start-up then makes its token
        // store (marked by a no-backup file), which would otherwise clear a queue written before it
        FirebaseApp.initializeApp(app);
        FirebaseMessaging.getInstance();
        File started = new File(app.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup");
        waitFor("FirebaseMessaging start-up", 10000, started::exists);
        SharedPreferences topics = app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);

        // The first token arrives while AtposPrefs has no restaurantId; the second arrives after
        // r-topic is stored.
        service.onNewToken("token-1");
        app.getSharedPreferences("AtposPrefs", Context.MODE_PRIVATE).edit().putString("restaurantId", "r-topic").commit();
        service.onNewToken("token-2");

        // FirebaseMessaging queues the subscription; the FCM server can't be had to complete it
        waitFor("topic subscription", 10000, () -> topics.contains("topic_operation_queue"));
        // The queue holds only the entry for restaurant-r-topic, so the first call, made without a
        // restaurant, queued nothing.
        assertEquals("S!restaurant-r-topic,", topics.getString("topic_operation_queue", null));
    }
}
