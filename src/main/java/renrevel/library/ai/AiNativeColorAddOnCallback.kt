/*
 * Maps a note state code from the AI engine onto the sheet view. Codes 6 to 11 go straight to
 * their own view method. Codes 0, 1, 2 and 4 act only on non-empty ids: 0, 1 and 4 choose a colour
 * and paint the notes, and 2 marks them disabled. A call is skipped whenever sheetView yields
 * nothing or a view that is not a SheetPlayerView.
 */
package renrevel.library.ai

import renrevel.library.sheetplayer.SheetPlayerView

/**
 * 依音符狀態更新譜面顏色與標記
 * @param noteColorState 0錯音顏色,1對音顏色,2停用音符,4漏音顏色,6卡住和弦,7growup json,8隱藏游標,9太快,10太慢,11移除新增音符
 */
internal suspend fun Ai.nativeColorAddOnCallback(noteColorState: Int, ids: String?) {
    // States 6 to 11 are matched here first, so they reach the view even when ids is null or
    // empty.
    when (noteColorState) {
        6 -> {
            (sheetView?.get() as? SheetPlayerView)?.setStuckedChords(ids)
        }
        7 -> {
            (sheetView?.get() as? SheetPlayerView)?.setGrowupMessyJson(ids)
        }
        8 -> {
            (sheetView?.get() as? SheetPlayerView)?.setCursorVisibility(false)
        }
        // Fast and slow timing errors share rythmErrorColor.
        9 -> {//太快
            val color = rythmErrorColor
            (sheetView?.get() as? SheetPlayerView)?.addFastNotes(ids, color)
        }
        10 -> {//太慢
            val color = rythmErrorColor
            (sheetView?.get() as? SheetPlayerView)?.addSlowNotes(ids, color)
        }
        11 -> {
            (sheetView?.get() as? SheetPlayerView)?.removeAddNotes(ids)
        }
        else -> {
            // Null or empty ids make the remaining states a no-op, as does any unlisted state such
            // as 3 or 5.
            if (!ids.isNullOrEmpty()) {
                // correctColor is the fallback, and only states 0 and 4 replace it.
                var color = correctColor
                when (noteColorState) {
                    0 -> {
                        color = wrongColor
                    }
                    1 -> {
                        color = correctColor
                    }
                    2 -> {
                        (sheetView?.get() as? SheetPlayerView)?.setDisabledNotesColor(ids)
                    }
                    4 -> {
                        color = missColor
                    }
                    6 -> {
                        (sheetView?.get() as? SheetPlayerView)?.setStuckedChords(ids)
                    }
                    7 -> {
                        (sheetView?.get() as? SheetPlayerView)?.setGrowupMessyJson(ids)
                    }
                    8 -> {
                        (sheetView?.get() as? SheetPlayerView)?.setCursorVisibility(false)
                    }
                    9 -> {
                        color = skipColor
                        (sheetView?.get() as? SheetPlayerView)?.addFastNotes(ids, color)
                    }
                    10 -> {
                        color = skipColor
                        (sheetView?.get() as? SheetPlayerView)?.addSlowNotes(ids, color)
                    }
                    11 -> {
                        (sheetView?.get() as? SheetPlayerView)?.removeAddNotes(ids)
                    }

                }

                // Only the colouring states paint notes, and the flag is true just for state 1;
                // for example, state 4 calls setNoteColor(ids, missColor, false).
                if (noteColorState == 0 || noteColorState == 1 || noteColorState == 4) {
                    (sheetView?.get() as? SheetPlayerView)?.setNoteColor(ids, color, noteColorState == 1)
                }
            }
        }
    }

}
