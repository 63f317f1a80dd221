/*
 * Binds AllDocumentsDataSource to either the remote or the local implementation, chosen by a
 * remote config flag each time Dagger provides it, and also supplies the SupportedDocumentMapper.
 */
package com.ixsafen.android.sdk.capture.common.di

import com.ixsafen.android.sdk.capture.document.supported.data.SupportedDocumentMapper
import com.ixsafen.android.sdk.capture.document.supported.data.local.datasource.AllDocumentsLocalDataSourceImpl
import com.ixsafen.android.sdk.capture.document.supported.data.remote.datasource.AllDocumentsDataSource
import com.ixsafen.android.sdk.capture.document.supported.data.remote.datasource.AllDocumentsRemoteDataSourceImpl
import com.ixsafen.android.sdk.capture.internal.config.IxsafenRemoteConfig
import dagger.Module
import dagger.Provides

@Module
internal object DocumentsDataSourceModule {

    @Provides
    @JvmStatic
    fun provideAllDocumentsDataSource(
        remoteSource: AllDocumentsRemoteDataSourceImpl,
        localSource: AllDocumentsLocalDataSourceImpl,
        ixsafenRemoteConfig: IxsafenRemoteConfig,
    ): AllDocumentsDataSource {
        // Dagger builds both implementations before this flag is read, but only the one it selects
        // is returned.
        return if (ixsafenRemoteConfig.documentCapture.isRemoteDocumentListEnabled) {
            remoteSource
        } else {
            localSource
        }
    }

    @Provides
    fun provideDocumentMapper(): SupportedDocumentMapper {
        // There is no scope annotation here, so each injection site gets a new mapper.
        return SupportedDocumentMapper()
    }
}
