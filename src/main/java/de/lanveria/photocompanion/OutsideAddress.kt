package de.lanveria.photocompanion

/**
 * The one setting for every outside address the app names: the system property
 * "photocompanion.outside" (e.g. "http://127.0.0.1:8080"). Unset, each address stays as written;
 * set, "https://host/path" becomes "<setting>/host/path", so a local stand-in serves every host.
 */
const val OUTSIDE_ADDRESS_SETTING = "photocompanion.outside"

fun outsideAddress(address: String): String {
    // A blank setting counts as unset.
    val base = System.getProperty(OUTSIDE_ADDRESS_SETTING)?.takeIf { it.isNotBlank() } ?: return address
    return base.trimEnd('/') + "/" + address.substringAfter("://")
}
