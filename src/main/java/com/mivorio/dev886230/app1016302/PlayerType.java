/*
 * With one constant, ordinal 0 always reads back as STREAM.
 */
package com.mivorio.dev886230.app1016302;

/**
 * How AudioService plays a track; sent as the PLAYER_TYPE extra by ordinal, where the screens
 * send 0.
 */
public enum PlayerType {
    STREAM
}
