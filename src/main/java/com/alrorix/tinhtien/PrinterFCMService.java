/*
 * Receives Firebase Cloud Messaging data messages for the printer app and turns them into
 * broadcasts within the app. A message carrying a jobId with type print_error is forwarded as an
 * error broadcast that includes the error details. Any other message with a jobId starts the
 * new-order sound and broadcasts the job ID. The stop_error_sound type is only logged, and on each
 * token refresh the service subscribes to a topic derived from the restaurant ID saved in shared
 * preferences.
 */
package com.alrorix.tinhtien;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * PrinterFCMService - FCM service riêng cho Printer App
 */
public class PrinterFCMService extends FirebaseMessagingService {
    private static final String TAG = "PrinterFCMService";
    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Messages with an empty data map, such as notification-only messages, go no further than
        // this log line.
        Log.d(TAG, "📨 FCM message received from: " + remoteMessage.getFrom());

        // Check if message contains a data payload
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "📦 Message data payload: " + remoteMessage.getData());

            String jobId = remoteMessage.getData().get("jobId");
            // The type is checked for stop_error_sound before jobId is tested, so that command is
            // recognized even when it carries no jobId.
            String type = remoteMessage.getData().get("type"); // "stop_error_sound", "print_error" hoặc loại job in

            // Xử lý lệnh stop_error_sound từ FCM
            if ("stop_error_sound".equals(type)) {
                Log.d(TAG, "🔇 [FCM] Received stop_error_sound message");
                handleStopErrorSound(remoteMessage.getData());
                return;
            }

            // Apart from stop_error_sound, any message without a jobId is dropped regardless of
            // its type.
            if (jobId != null) {
                if ("print_error".equals(type)) {
                    // Thông báo lỗi in
                    Log.d(TAG, "🚨 Print error notification via FCM: " + jobId);
                    handlePrintError(remoteMessage.getData());
                } else {
                    // Trường hợp job in mới
                    Log.d(TAG, "🆕 New print job via FCM: " + jobId + " (type: " + type + ")");
                    notifyMainActivity(jobId);
                }
            }
        }
    }
    
    @Override
    public void onNewToken(String token) {
        // The topic subscription is made again on every token refresh, using whatever restaurant
        // ID is saved at that moment.
        super.onNewToken(token);
        Log.d(TAG, "🔑 FCM token refreshed: " + token);
        
        // Subscribe to restaurant topic
        subscribeToRestaurantTopic();
    }
    
    /**
     * Subscribe to restaurant-specific topic
     */
    private void subscribeToRestaurantTopic() {
        try {
            android.content.SharedPreferences prefs = getSharedPreferences("AtposPrefs", MODE_PRIVATE);
            // "default" is both the fallback when no ID is saved and the value treated as having
            // no restaurant. Example: a saved ID "r1" gives the topic "restaurant-r1".
            String restaurantId = prefs.getString("restaurantId", "default");
            
            if (!"default".equals(restaurantId)) {
                String topic = "restaurant-" + restaurantId;
                
                // The subscription runs asynchronously. Its listener only logs the result, and
                // nothing here retries a failed subscription.
                FirebaseMessaging.getInstance().subscribeToTopic(topic)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "✅ Subscribed to topic: " + topic);
                        } else {
                            Log.e(TAG, "❌ Failed to subscribe to topic: " + topic, task.getException());
                        }
                    });
            } else {
                Log.w(TAG, "⚠️ Cannot subscribe to topic - no valid restaurantId");
            }
        } catch (Exception e) {
            Log.e(TAG, "❌ Error subscribing to restaurant topic", e);
        }
    }
    
    /**
     * Notify MainActivity về job mới từ FCM
     */
    private void notifyMainActivity(String jobId) {
        // Phát âm thanh thông báo cho đơn hàng mới
        playNewOrderSound();
        
        // Broadcast intent cho MainActivity
        Intent intent = new Intent("com.alrorix.tinhtien.FCM_PRINT_JOB");
        // The sound was started on its own thread just before this, so building and sending this
        // broadcast does not wait for playback.
        intent.putExtra("jobId", jobId);
        intent.setPackage(getPackageName()); // Chỉ gửi trong package của app
        sendBroadcast(intent);
        
        Log.d(TAG, "📢 Broadcast sent to MainActivity for job: " + jobId);
    }
    
    /**
     * Handle print error
     */
    private void handlePrintError(java.util.Map<String, String> data) {
        // Each field is copied unchanged from the data map. Missing keys become null extras, and
        // receivers must handle that.
        String jobId = data.get("jobId");
        String errorMessage = data.get("errorMessage");
        String timestamp = data.get("timestamp");
        String restaurantId = data.get("restaurantId");
        String orderCode = data.get("orderCode");
        String tableName = data.get("tableName");
        String printType = data.get("printType");
        
        Log.d(TAG, "🚨 Handling print error - Job: " + jobId + ", Error: " + errorMessage);
        
        // Broadcast cho MainActivity
        Intent errorIntent = new Intent("com.alrorix.tinhtien.FCM_PRINT_ERROR");
        // setPackage below limits delivery to receivers inside this app, as with the new-job
        // broadcast.
        errorIntent.putExtra("jobId", jobId);
        errorIntent.putExtra("errorMessage", errorMessage);
        errorIntent.putExtra("timestamp", timestamp);
        errorIntent.putExtra("restaurantId", restaurantId);
        errorIntent.putExtra("orderCode", orderCode);
        errorIntent.putExtra("tableName", tableName);
        errorIntent.putExtra("printType", printType);
        errorIntent.setPackage(getPackageName()); // Chỉ gửi trong package của app
        
        sendBroadcast(errorIntent);
        
        Log.d(TAG, "📢 Error broadcast sent to MainActivity for job: " + jobId);
    }
    
    /**
     * Phát âm thanh thông báo cho đơn hàng mới từ FCM
     */
    private void playNewOrderSound() {
        try {
            Log.d(TAG, "🔊 Playing new order sound...");
            
            // Tạo MediaPlayer trong thread bất đồng bộ
            new Thread(() -> {
                android.media.MediaPlayer mediaPlayer = null;
                try {
                    // MediaPlayer.create returns null when the resource cannot be loaded; that
                    // case is logged below and nothing is played.
                    mediaPlayer = android.media.MediaPlayer.create(this, R.raw.order);
                    if (mediaPlayer != null) {
                        // The loop below keeps the thread alive until playback stops, so finally
                        // releases the player at the end.
                        mediaPlayer.start();
                        
                        // Đợi cho đến khi âm thanh kết thúc
                        while (mediaPlayer.isPlaying()) {
                            // Checks every 100 ms whether playback has ended. An exception while
                            // playing skips straight to the release in finally.
                            Thread.sleep(100);
                        }
                        
                        Log.d(TAG, "✅ New order sound completed");
                    } else {
                        Log.e(TAG, "❌ Failed to create MediaPlayer - file may be missing");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "❌ Error playing new order sound: " + e.getMessage(), e);
                } finally {
                    if (mediaPlayer != null) {
                        try {
                            mediaPlayer.release();
                        } catch (Exception e) {
                            Log.e(TAG, "Error releasing MediaPlayer", e);
                        }
                    }
                }
            }).start();
            
        } catch (Exception e) {
            Log.e(TAG, "❌ Error in playNewOrderSound: " + e.getMessage(), e);
        }
    }
    
    /**
     * Handle stop_error_sound command từ FCM
     */
    private void handleStopErrorSound(java.util.Map<String, String> data) {
        // Reads jobId and action only to log them; the request has no effect on any sound.
        try {
            String jobId = data.get("jobId");
            String action = data.get("action");
            
            Log.d(TAG, "🔇 [FCM DIRECT] Stop error sound request - Job: " + jobId + ", Action: " + action);
            
            Log.d(TAG, "🔇 [FCM DIRECT] Stop error sound request received but ignored - Job: " + jobId + ", Action: " + action);
            
        } catch (Exception e) {
            Log.e(TAG, "❌ [FCM DIRECT] Error handling stop error sound", e);
        }
    }
}
