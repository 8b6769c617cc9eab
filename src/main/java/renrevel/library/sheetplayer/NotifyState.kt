package renrevel.library.sheetplayer

/**
 * 状态广播
 * @param state 当前状态
 */
internal fun SheetPlayer.notifyState(state: Int)
{
    stateCallback.forEach {
        // state must be an EPlayState ordinal; any other value makes this index throw.
        it.get()?.onState(EPlayState.values()[state])
    }
}
