package com.mivorio.dev761171.app872583;

/**
 * How tracks reach the player.
 */
enum PlayerType {
    STREAM
}
