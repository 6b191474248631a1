package app.valmeto.mobile

import dev.chrisbanes.haze.HazeState

/** Haze states for the landscape, page and timetable glass layers. */
class GlassLayers(
    val landscape: HazeState = HazeState(),
    val page: HazeState = HazeState(),
    val timetable: HazeState = HazeState(),
)
