package com.tallalio.dragon.ball.z.ringtones.offline;

/**
 * How the player gets its sounds. Every section streams them.
 */
public enum PlayerType {
    STREAM
}
