/*
 * Stand-in for a door relay board (a device, not rebuilt here), driven through Robolectric's
 * Bluetooth shadows. It advertises the Fenririx service UUID at a given RSSI to the app's active
 * scans, and on each connection offers the main service: the open state (notify and indicate),
 * its device id (read) and the title (write). It answers the device-id read, checks each written
 * title (its AES-CMAC under the board's key, through the app's native library, and its rolling
 * code against the last one accepted), and notifies "state:code": "1" when good, "43" for a bad
 * signature, "11:<its counter>" when the code is behind, or the code the script asks for next.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.fenririx.backgroundMode.mainlibre.BridgeAESCMAC;
import com.fenririx.backgroundMode.mainlibre.UUIDs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.Consumer;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class RelayBoard {
  private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
  public final String address;
  public final BluetoothDevice device;
  private final Consumer<String> report;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final BluetoothGattService service = new BluetoothGattService(UUIDs.SERVICE_MAIN_LIBRE.getUuid(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
  private final BluetoothGattCharacteristic openState = new BluetoothGattCharacteristic(UUIDs.CHARACTERISTIC_OPEN_STATE.getUuid(),
      BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
  private final BluetoothGattCharacteristic deviceId = new BluetoothGattCharacteristic(UUIDs.CHARACTERISTIC_DEVICE_ID.getUuid(),
      BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
  private final BluetoothGattCharacteristic title = new BluetoothGattCharacteristic(UUIDs.CHARACTERISTIC_TITLE.getUuid(),
      BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
  /** The board's AES-128 key, as 32 hex digits. */
  public String key;
  /** The last rolling code accepted. */
  public int counter;
  /** When set, the code notified for the next title instead of the checked one. */
  public String nextAnswer;

  public RelayBoard(String address, String id, String key, Consumer<String> report) {
    this.address = address;
    this.key = key;
    this.report = report;
    device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    openState.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
    deviceId.setValue(id.getBytes(StandardCharsets.US_ASCII));
    service.addCharacteristic(openState);
    service.addCharacteristic(deviceId);
    service.addCharacteristic(title);
    shadowOf(device).setGattConnectionInterceptor(this::connected);
  }

  /** One advertisement at this RSSI, to every active scan whose filters take it. */
  public void advertise(int rssi) {
    byte[] uuid = ByteBuffer.allocate(16).putLong(UUIDs.UUID_FENRIRIX.getUuid().getMostSignificantBits())
        .putLong(UUIDs.UUID_FENRIRIX.getUuid().getLeastSignificantBits()).array();
    byte[] advertisement = new byte[18];
    advertisement[0] = 17;
    advertisement[1] = 0x07;
    for (int i = 0; i < 16; i++) advertisement[2 + i] = uuid[15 - i];
    ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), rssi, SystemClock.elapsedRealtimeNanos());
    ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
      if (scan.scanCallback() != null && scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
      }
    }
  }

  /**
   * Checks a written title: the frame is relay, mode, RSSI, rolling code (4, big-endian), device
   * type (2), device number (4), title length, title, then the AES-CMAC of all that.
   */
  public String check(byte[] frame) {
    if (frame.length < 14 + 16) return "43";
    byte[] message = Arrays.copyOf(frame, frame.length - 16);
    if (!Arrays.equals(cmac(message), Arrays.copyOfRange(frame, frame.length - 16, frame.length))) return "43";
    ByteBuffer fields = ByteBuffer.wrap(message).order(ByteOrder.BIG_ENDIAN);
    int relay = fields.get(), mode = fields.get(), rssi = fields.get(), code = fields.getInt();
    int type = fields.getShort(), number = fields.getInt();
    String text = new String(message, 14, fields.get(13) & 0xFF, StandardCharsets.UTF_8);
    report.accept(address + " title \"" + text + "\" relay " + relay + " mode " + mode + " rssi " + rssi + " rolling code " + code + " type " + type + " number " + number);
    if (code <= counter) return "11:" + counter;
    counter = code;
    return "1";
  }

  private byte[] cmac(byte[] message) {
    short[] keyShorts = new short[16];
    for (int i = 0; i < 16; i++) keyShorts[i] = (short) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
    short[] messageShorts = new short[message.length];
    for (int i = 0; i < message.length; i++) messageShorts[i] = (short) (message[i] & 0xFF);
    BridgeAESCMAC bridge = new BridgeAESCMAC();
    short[] mac = bridge.aescmac(messageShorts, keyShorts, bridge.aeskeyschedule128(keyShorts, new short[176]));
    byte[] bytes = new byte[mac.length];
    for (int i = 0; i < mac.length; i++) bytes[i] = (byte) mac[i];
    return bytes;
  }

  /** A new GATT link from the app: the board serves it and accepts it on the main looper. */
  private void connected(BluetoothGatt gatt) {
    ShadowBluetoothGatt link = shadowOf(gatt);
    BluetoothGattCallback app = link.getGattCallback();
    link.addDiscoverableService(service);
    link.allowCharacteristicNotification(openState);
    link.setGattCallback(new BluetoothGattCallback() {
      @Override
      public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
      }

      @Override
      public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
      }

      @Override
      public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The board answers once the app has gone through the whole service.
        main.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
      }

      @Override
      public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        report.accept(address + " device id read");
        app.onCharacteristicRead(gatt, characteristic, status);
      }

      @Override
      public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String answer = check(characteristic.getValue());
        if (nextAnswer != null) {
          answer = nextAnswer;
          nextAnswer = null;
        }
        app.onCharacteristicWrite(gatt, characteristic, status);
        String state = answer;
        main.post(() -> {
          if (link.isClosed()) return;
          report.accept(address + " open state " + state);
          openState.setValue(state.getBytes(StandardCharsets.US_ASCII));
          app.onCharacteristicChanged(gatt, openState);
        });
      }
    });
    main.post(() -> {
      report.accept(address + " connected");
      link.notifyConnection(address);
    });
  }
}
