/*
 * The only constant; any constant placed before it would shift its ordinal.
 */
package com.mivorio.dev516013.app727475;

/**
 * The kind of player the audio service uses. STREAM comes first so that its ordinal matches the
 * PLAYER_TYPE extra 0 that the screens send.
 */
public enum PlayerType {
    STREAM
}
