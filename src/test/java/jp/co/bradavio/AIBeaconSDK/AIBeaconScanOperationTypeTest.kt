/*
 * Checks that logicalNameOf gives a display name for the two known scan operation types and an
 * empty string for any other value, and that getValidValue keeps known values but replaces unknown
 * ones such as -1 and 2 with the default from AIBeaconManagerInitOption.Defaults.
 */
package jp.co.bradavio.AIBeaconSDK

import jp.co.bradavio.AIBeaconSDK.AIBeaconScanOperationType.Always
import jp.co.bradavio.AIBeaconSDK.AIBeaconScanOperationType.WhenInUse
import jp.co.bradavio.AIBeaconSDK.AIBeaconScanOperationType.getValidValue
import jp.co.bradavio.AIBeaconSDK.AIBeaconScanOperationType.logicalNameOf
import org.junit.Assert.assertEquals
import org.junit.Test

class AIBeaconScanOperationTypeTest {
    @Test
    fun namesAndValidValues() {
        assertEquals(listOf("Always", "When in use", ""), listOf(Always, WhenInUse, 2).map(::logicalNameOf))
        assertEquals(listOf(Always, WhenInUse), listOf(Always, WhenInUse).map(::getValidValue))
        val default = AIBeaconManagerInitOption.Defaults.AiBeaconScanOperationType
        assertEquals(listOf(default, default), listOf(-1, 2).map(::getValidValue))
    }
}
