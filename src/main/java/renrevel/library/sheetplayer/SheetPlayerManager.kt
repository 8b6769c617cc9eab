/*
 * Exposes device-level audio settings through a stateless singleton: each method passes the
 * caller's Context straight to a function called on the SheetPlayer class itself, so no player
 * instance is needed.
 */
package renrevel.library.sheetplayer

import android.content.Context

/**
 * 创建单例类
 */
object SheetPlayerManager
{
    /**
     * 设置midi键盘音量大小
     * @param volume 音量大小
     */
    fun setMidiVolume(context: Context, volume: Float)
    {
        // The volume is passed on unchecked, so any range limit is left to SheetPlayer.
        SheetPlayer.setMidiKeyboardVolume(context, volume)
    }

    /**
     * 获取midi键盘音量大小
     */
    fun getMidiVolume(context: Context): Float
    {
        return SheetPlayer.getMidiKeyboardVolume(context)
    }

    /**
     * 设置音乐播放音量大小
     * @param volume 音量大小
     */
    fun setAudioVolume(context: Context, volume: Float)
    {
        SheetPlayer.setAudioVolume(context, volume)
    }

    /**
     * 获取音乐播放音量大小
     */
    fun getAudioVolume(context: Context): Float
    {
        return SheetPlayer.getAudioVolume(context)
    }

    /**
     * 当前是否有耳机
     */
    fun hasHeadset(context: Context): Boolean
    {
        return SheetPlayer.checkHeadset(context)
    }
}
