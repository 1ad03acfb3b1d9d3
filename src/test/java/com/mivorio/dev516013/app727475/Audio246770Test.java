package com.mivorio.dev516013.app727475;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.media.RingtoneManager;
import android.os.Environment;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** The third audio screen's jobs (see AudioScreenTestBase). */
public class Audio246770Test extends AudioScreenTestBase {
    @Override
    protected Class<? extends Activity> screen() {
        return Audio246770.class;
    }

    @Test
    public void setAsNotificationSoundWithTheGrants() throws Exception {
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreProvider.class, "media");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        launch();
        contextMenu(find(-1, AudioItem::isAsset), app.getString(R.string.audio_context_menu_notification_sound));
        await(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
