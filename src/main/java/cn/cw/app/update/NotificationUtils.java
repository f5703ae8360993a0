/*
 * Posts app notifications through the system NotificationManager. On Android O and later,
 * initNotify registers three channels, and showNotification and showProgressNotification then post
 * to them by channel id. Those two posting methods share the static counter NOTIFY_ID to pick
 * system notification ids. The download progress notification keeps one id in DOWN_ID across
 * updates until cancelNotification clears it.
 */
package cn.cw.app.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.NotificationCompat.Builder;

import cn.cw.app.R;
import cn.cw.app.WebActivity;

public class NotificationUtils {
    private static final String CHANNEL_APP_ID = "app";
    private static final String CHANNEL_DEVICE_ID = "device";
    private static final String CHANNEL_COOK_ID = "cook";

    /**
     * Incremented before each use, so the first notification posted gets id 1001.
     */
    private static Integer NOTIFY_ID = 1000;
    /**
     * Id of the current progress notification, or null when none is shown.
     */
    static Integer DOWN_ID = null;


    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Call this before posting, since on Android O and later a notification sent to an
     * unregistered channel id is not shown; below O channels don't exist and nothing is done.
     */
    public static void initNotify(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(context, CHANNEL_APP_ID, context.getString(R.string.notify_channel_normal), NotificationManager.IMPORTANCE_DEFAULT);
            createChannel(context, CHANNEL_DEVICE_ID, context.getString(R.string.notify_channel_device), NotificationManager.IMPORTANCE_HIGH);
            createChannel(context, CHANNEL_COOK_ID, context.getString(R.string.notify_channel_cook), NotificationManager.IMPORTANCE_MAX);
        }
    }

    private static void createChannel(Context context, String channelId, String channelName, int level) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, level);
            channel.canBypassDnd();//可否绕过，免打扰模式
            channel.enableLights(true);//闪光
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);//锁屏时不显示通知
            channel.setLightColor(Color.RED);//指定闪光灯颜色
            channel.canShowBadge();//桌面launcher消息角标
            channel.enableVibration(true);//是否允许震动
            channel.getGroup();//获取通知渠道组
            channel.setBypassDnd(true);//设置可绕过   免打扰模式
            channel.setVibrationPattern(new long[]{100, 100, 200});//震动的模式
            channel.shouldShowLights();//是否会闪光
            getManager(context).createNotificationChannel(channel);
        }
    }

    public static void showNotification(Context context, String channelId, int notifyId, String title, String content, Long time, String url, String param) {
        NotificationManager manager = getManager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = manager.getNotificationChannel(channelId);
            // When the user has turned this channel off, opens its settings page and asks them in
            // a toast to enable it; the notification is still built and posted afterwards.
            if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {//关闭通知
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.getId());
                context.startActivity(intent);
                Toast.makeText(context, "请手动将通知打开", Toast.LENGTH_SHORT).show();
            }
        }
        Intent intent = new Intent(context, WebActivity.class);
        // A unique action per call makes each intent differ, so PendingIntent.getActivity with
        // request code 0 creates a new pending intent carrying these extras instead of matching an
        // earlier one.
        intent.setAction(System.currentTimeMillis() + "");
        // notifyId only travels to WebActivity as an extra; the system id used below comes from
        // NOTIFY_ID.
        intent.putExtra("id", notifyId);
        intent.putExtra("title", title);
        intent.putExtra("content", content);
        intent.putExtra("url",url);
        intent.putExtra("param",param);
        intent.putExtra("channelId", channelId);
        // time is sent as a string, falling back to the current time when it is null.
        if (time != null)
            intent.putExtra("time", time + "");
        else
            intent.putExtra("time", System.currentTimeMillis() + "");
        Notification notify = new Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.logo)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.logo))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
                .build();
        manager.notify(++NOTIFY_ID, notify);
    }

    static void showProgressNotification(Context context, int progress, String title, String content) {
        Builder mBuilder = new Builder(context, CHANNEL_APP_ID);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);
        mBuilder.setSmallIcon(R.mipmap.logo);
        mBuilder.setAutoCancel(true);
        mBuilder.setOnlyAlertOnce(true);
        mBuilder.setDefaults(8);
        // Progress is out of 100, so callers pass a percentage.
        mBuilder.setProgress(100, progress, false);
        mBuilder.setWhen(System.currentTimeMillis());
        // The first call takes a fresh id and later calls reuse it, so repeated updates replace
        // one notification rather than stacking new ones.
        if (DOWN_ID == null)
            DOWN_ID = ++NOTIFY_ID;
        getManager(context).notify(DOWN_ID, mBuilder.build());
    }

    static void cancelNotification(Context context, int id) {
        // Clearing DOWN_ID lets the next progress notification take a new id.
        if (DOWN_ID != null && id == DOWN_ID)
            DOWN_ID = null;
        getManager(context).cancel(id);
    }
}
