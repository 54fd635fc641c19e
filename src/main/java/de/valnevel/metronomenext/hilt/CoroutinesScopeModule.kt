/*
 * Gives the singleton component one shared CoroutineScope that runs its work on the Default
 * dispatcher. The SupervisorJob keeps a failing child from cancelling its siblings or the scope.
 */
package de.valnevel.metronomenext.hilt

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The application-wide coroutine scope; it lives as long as the app and never completes. */
@Module
@InstallIn(SingletonComponent::class)
object CoroutinesScopeModule {
    @Provides
    @Singleton
    fun providesCoroutineContext(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
