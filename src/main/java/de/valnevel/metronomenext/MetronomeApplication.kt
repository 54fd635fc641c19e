package de.valnevel.metronomenext

import dagger.hilt.android.HiltAndroidApp

/** The application; it holds the Hilt component that injects the activity and the player service. */
@HiltAndroidApp
class MetronomeApplication : Hilt_MetronomeApplication()
