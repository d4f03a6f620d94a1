package net.obrirel.escv

import kotlinx.serialization.Serializable

/**
 * Class that stores all the user permanent settings.
 */
@Serializable
data class PermanentSettings(
    //<editor-fold desc="Camera Filters">
    var cameraFilterAutogamma: Boolean = true,
    var cameraFilterPowerHistogram: Double = 1.0,
    var cameraFilterStretchHistogram: Boolean = false,
    //</editor-fold>

    //<editor-fold desc="FTP Server Configuration">
    /**
     * FTP server host
     */
    var ftpHost: String = "",

    /**
     * Path of the directory on the FTP server
     */
    var ftpPath: String = "",

    /**
     * FTP server password
     */
    var ftpPassword: String = "",

    /**
     * FTP server username
     */
    var ftpUsername: String = "",
    /**
     * Indicate whether images will be retrieved
     */
    var getImages: Boolean = false,
    //</editor-fold>

    /**
     * Minimum stability time to assure a stable object identification
     */
    var minIDStability: Int = 5,

    //<editor-fold desc="TCP Server Configuration">
    /**
     * TCP server Ip address
     */
    var tcpAddress: String = "",

    /**
     * TCP server port
     */
    var tcpPort: Int = 60622,

    /**
     * Indicate whether the TCP interface will be connected
     */
    var useTCP: Boolean = true
    //</editor-fold>
) {
    override fun toString(): String {
        val s = StringBuilder()
        s.append("cameraFilterAutogamma: $cameraFilterAutogamma")
        s.append(String.format("\ncameraFilterPowerHistogram: %.3f", cameraFilterPowerHistogram))
        s.append("\ncameraFilterStretchHistogram: $cameraFilterStretchHistogram")
        s.append("\nftpHost: $ftpHost")
        s.append("\nftpPath: $ftpPath")
        s.append("\nftpPassword: $ftpPassword")
        s.append("\nftpUsername: $ftpUsername")
        s.append("\ngetImages: $getImages")
        s.append("\nminIDStability: $minIDStability")
        s.append("\ntcpAddress: $tcpAddress")
        s.append("\ntcpPort: $tcpPort")
        s.append("\nuseTCP: $useTCP")

        return s.toString()
    }
}
