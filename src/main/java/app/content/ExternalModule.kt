package app.content

/**
 * One content package that ExternalFileExtractor installs. The modules name the same steps in two
 * ways (install/uninstall and onContentsDelivered/cleanup); each way hands on to the other, so a
 * module overrides one of each pair. The install type says where the archive
 * comes from: 1 the bundled assets, 2 the internal contents provider, 3 the expansion file in path.
 */
interface ExternalModule {
    fun getName(): String

    fun isEnabled(): Boolean

    fun getVersionKey(): String

    val isInstalled: Boolean

    fun install(type: Int, path: String): Unit = onContentsDelivered(type, path)

    fun onContentsDelivered(partCount: Int, downloadDir: String): Unit = install(partCount, downloadDir)

    fun uninstall(): Unit = cleanup()

    fun cleanup(): Unit = uninstall()
}
