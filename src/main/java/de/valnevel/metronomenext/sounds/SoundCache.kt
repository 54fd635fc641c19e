/*
 * Loads a Sound's samples once and hands back the same result on later calls. A mutex makes sure
 * concurrent callers wait for a single load instead of each calling sound.get. prepare can fill
 * the cache early so get returns quickly.
 */
package de.valnevel.metronomenext.sounds

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class SoundCache(val sound: Sound) {
    /**
     * sampleRate 0 marks "not loaded". If sound.get throws, this value stays, so the next call
     * tries again.
     */
    private var samples = Sound.Samples(0, floatArrayOf())
    private val mutex = Mutex()

    // throws exception
    suspend fun get(context: Context): Sound.Samples {
        mutex.withLock {
            if (samples.sampleRate == 0) {
                samples = sound.get(context)
                return samples
            } else {
                return samples
            }
        }
    }

    // throws exception
    suspend fun prepare(context: Context) {
        mutex.withLock {
            if (samples.sampleRate == 0) {
                samples = sound.get(context)
            }
        }
    }
}
