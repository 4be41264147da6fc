package jp.co.bradavio.AIBeaconSDK;

/**
 * Marks a member of the SDK's public surface with the SDK version that added it.
 */
@interface PublicAPI {
    String since();
}
