/*
 * Stand-in for an IKS meter, a BLE device that can't be had here. It lives in Robolectric's
 * Bluetooth shadows, the phone's Bluetooth under test: it advertises once a second under its name,
 * address and RSSI to every scan then running, accepts a connection, offers the UART service
 * (write 6e400002, notify 6e400003 with its CCCD), and answers each written command Cnnn by
 * notifying one 20-byte ASCII frame, "IK" + batt %05d + mval %03d + hx711 %08d + "00", made from
 * the values it is given.
 */
package stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class IksMeterStub(
    val name: String,
    val address: String,
    private val rssi: Int,
    private val batt: Int,
    private val mval: Int,
    private val hx711: Long,
) {
    companion object {
        private val SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e")
        private val WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e")
        private val NOTIFY_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e")
        private val CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val COMMAND = Regex("C\\d{3}")
        private const val ADVERTISING_INTERVAL_MS = 1_000L
    }

    /** Every command written to the meter, in order. */
    val commands = mutableListOf<String>()

    /** A faulty meter answers with these bytes instead of its frame. */
    var reply: ByteArray? = null

    /** A meter that has gone silent takes commands and acknowledges nothing. */
    var silent = false

    private val handler = Handler(Looper.getMainLooper())

    fun frame(): ByteArray = "IK%05d%03d%08d00".format(batt, mval, hx711).toByteArray(Charsets.US_ASCII)

    fun advertise(context: Context) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt -> serve(gatt) }
        val result = ScanResult(device, null, rssi, 0)
        handler.post(object : Runnable {
            override fun run() {
                adapter.bluetoothLeScanner?.let { scanner ->
                    shadowOf(scanner).scanCallbacks.toList().forEach {
                        it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
                    }
                }
                handler.postDelayed(this, ADVERTISING_INTERVAL_MS)
            }
        })
    }

    private fun serve(gatt: BluetoothGatt) {
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val writeChar = BluetoothGattCharacteristic(
            WRITE_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        val notifyChar = BluetoothGattCharacteristic(
            NOTIFY_UUID,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ
        )
        notifyChar.addDescriptor(
            BluetoothGattDescriptor(
                CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
            )
        )
        service.addCharacteristic(writeChar)
        service.addCharacteristic(notifyChar)

        val shadowGatt = shadowOf(gatt)
        shadowGatt.addDiscoverableService(service)
        shadowGatt.allowCharacteristicNotification(notifyChar)

        // The meter sits between the phone's Bluetooth and the app's callback, so that it sees
        // each written command; like a real device it answers later, not inside the app's call.
        val app = shadowGatt.gattCallback
        shadowGatt.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                app.onConnectionStateChange(gatt, status, newState)
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                handler.post { app.onServicesDiscovered(gatt, status) }
            }

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                handler.post { app.onDescriptorWrite(gatt, descriptor, status) }
            }

            override fun onCharacteristicWrite(
                gatt: BluetoothGatt,
                characteristic: BluetoothGattCharacteristic,
                status: Int
            ) {
                val command = String(shadowGatt.latestWrittenBytes ?: ByteArray(0), Charsets.US_ASCII)
                val isCommand = characteristic.uuid == WRITE_UUID && COMMAND.matches(command)
                if (isCommand) commands.add(command)
                if (isCommand && silent) return
                handler.post { app.onCharacteristicWrite(gatt, characteristic, status) }
                if (isCommand) {
                    val answer = reply ?: frame()
                    handler.post { app.onCharacteristicChanged(gatt, notifyChar, answer) }
                }
            }
        })

        handler.post {
            shadowOf(gatt.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        }
    }
}
