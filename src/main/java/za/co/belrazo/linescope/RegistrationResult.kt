/*
 * Groups account, device, entitlement and expiry strings into one value.
 */
package za.co.belrazo.linescope

data class RegistrationResult(
    val accountId: String,
    val deviceId: String,
    val displayName: String,
    val email: String,
    val signedEntitlement: String,
    val expiresAt: String
)
