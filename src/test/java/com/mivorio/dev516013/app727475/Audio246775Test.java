package com.mivorio.dev516013.app727475;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** The fifth audio screen's jobs. */
public class Audio246775Test extends AudioScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio246775.class;
    }

    @Test
    public void setAsNotificationSound() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        launch();
        contextMenu(find(-1, AudioItem::isAsset), app.getString(R.string.audio_context_menu_notification_sound));
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    /** A paused time blinks; a playing one stays shown (the mended Blinker slip). */
    @Test
    public void onlyAPausedTimeBlinks() throws Exception {
        launch();
        row(find(-1, AudioItem::isAsset)).performClick();
        await(() -> player.isPlaying());
        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        await(() -> time.getVisibility() == View.INVISIBLE);
        click(R.id.play);
        await(() -> player.isPlaying());
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            assertEquals(View.VISIBLE, time.getVisibility());
        }
    }
}
