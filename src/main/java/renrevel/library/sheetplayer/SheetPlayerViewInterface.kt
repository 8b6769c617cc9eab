/*
 * Holds helpers that compare two beams by voice start and then by measure index, plus a lookup
 * from key-signature names to circle-of-fifths positions, with sharps positive and flats negative.
 */
package renrevel.library.sheetplayer

internal class SheetPlayerViewInterface {

    /**
     * True when B has a later voice start, or the same one with a greater measure index; e.g.
     * (5,2,5,1) gives true and (5,1,5,1) gives false.
     */
    fun isChangeAValue(BeamBVoiceStart:Int,BeamBMeasureIndex:Int,BeamAVoiceStart:Int,BeamAMeasureIndex:Int):Boolean{
        if(BeamBVoiceStart>BeamAVoiceStart){
            return true
        }
        if(BeamBVoiceStart==BeamAVoiceStart){
            return if(BeamBMeasureIndex<=BeamAMeasureIndex){
                false
            }else{
                true
            }
        }
        return false
    }

    /**
     * Applies the same ordering test as isChangeAValue, so both return identical results for the
     * same arguments.
     */
    fun isChangeBValue(BeamBVoiceStart:Int,BeamBMeasureIndex:Int,BeamAVoiceStart:Int,BeamAMeasureIndex:Int):Boolean{
        if(BeamBVoiceStart>BeamAVoiceStart){
            return true
        }
        if(BeamBVoiceStart==BeamAVoiceStart){
            return if(BeamBMeasureIndex<=BeamAMeasureIndex){
                false
            }else{
                true
            }
        }
        return false
    }

    /**
     * Sharp keys are prefixed with #, flat keys with b and double flats with bb; values run from
     * -10 to 10.
     */
    private val keyFifths = mapOf<String,Int> (
        "C" to 0 , "G" to 1 , "D" to 2 , "A" to 3 , "E" to 4 , "B" to 5 , "#F" to 6 , "#C" to 7 , "#G" to 8 , "#D" to 9 , "#A" to 10 ,
        "F" to -1 , "bB" to -2 , "bE" to -3 , "bA" to -4 , "bD" to -5 , "bG" to -6 , "bC" to -7 , "bF" to -8 , "bbB" to -9 , "bbE" to -10
    )

    /**
     * Returns null for any name not in the table, such as a lowercase name or a trailing sharp
     * like F#.
     */
    fun transfromStringToInt(string:String):Int?{
        return keyFifths[string]
    }

}
