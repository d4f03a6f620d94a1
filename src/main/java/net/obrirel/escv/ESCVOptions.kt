/*
 * Holds camera histogram filter settings, FTP connection details and a minimum ID stability count
 * as one kotlinx-serializable record.
 */
package net.obrirel.escv

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that lacks a key keeps that default.
 */
@Serializable
data class ESCVOptions (var cameraFilterAutogamma: Boolean = false,var cameraFilterPowerHistogram: Double = 1.0,
                        var cameraFilterStretchHistogram: Boolean = false,var ftpHost: String = "",var ftpPath: String = "",
                        var ftpPassword: String = "", var ftpUsername: String = "",var minIDStability: Int = 3) {

    /**
     * Lists each option on its own line, with the power histogram rounded to three decimals.
     */
    override fun toString(): String {
        return "cameraFilterAutogamma: $cameraFilterAutogamma" +
                String.format("\ncameraFilterPowerHistogram: %.3f", cameraFilterPowerHistogram) +
                "\ncameraFilterStretchHistogram: $cameraFilterStretchHistogram" +
                "\nftpHost: $ftpHost" +
                "\nftpPath: $ftpPath" +
                "\nftpPassword: $ftpPassword" +
                "\nftpUsername: $ftpUsername" +
                "\nminIDStability: $minIDStability"
    }
}
