/*
 * Earphone play modes indexed by position. Any value other than 1 reads as MUSIC.
 */
package com.mivetec.core.model

/** 耳机播放模式，协议值为 ordinal。 */
enum class PlayMode(val cnName: String) {
    MUSIC("音乐"),
    GAME("游戏");

    companion object {
        fun fromValue(value: Int): PlayMode = entries.getOrNull(value) ?: MUSIC
    }
}
