/*
 * Reads player settings from a private shared-preferences file and turns each stored name back
 * into its enum value.
 */
package com.mivorio.dev516013.app727475;

import android.content.Context;

/**
 * Player settings kept in shared preferences.
 */
public final class PodcastPreferences {

    /**
     * Any code that writes the player type must use this same file name and the KEY_PLAYER_TYPE
     * key, or this reader will not see the value.
     */
    static final String PREFS_NAME = "com.mivorio.dev516013.app727475.PodcastPreferences";
    static final String KEY_PLAYER_TYPE = "playerType";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when nothing (or an unknown name) is stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_PLAYER_TYPE, "");
        return Playlist.enumValue(PlayerType.class, name, PlayerType.STREAM);
    }
}
