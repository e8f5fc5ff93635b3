/*
 * Holds the server list and the id of the recommended server, if any.
 */
package com.telrenex.firetv

data class ServerCatalogue(val servers: List<VpnServer>, val recommendedServerId: Int?)
