package be.meltemex.start2run.model

data class HeartBeatZone(val min: Int, val max: Int)
