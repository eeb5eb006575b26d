/*
 * Bridges a Flutter method channel named "watch_bluethooth_plugin" to the BleManager singleton.
 * Calls from Dart arrive in onMethodCall, which checks the argument map and hands off to a private
 * helper that starts a BleManager operation with a callback. Results come back in two ways: some
 * calls answer their Result, either at once or from the callback, while scan hits, connection
 * changes, notifications, RSSI and log lines are pushed to Dart through sendEvent.
 * onAttachedToEngine must run first, because it creates the channel that sendEvent needs,
 * registers the adapter-state receiver and configures BleManager. A successful connect fills
 * connectedDevice and discoveredServices, which a later discoveredService call reads.
 */
package watch.ble.plugin;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.SparseArray;

import androidx.annotation.NonNull;

import com.brisarel.watch_bluethooth_plugin.ble.data.BleDevice;
import com.brisarel.watch_bluethooth_plugin.ble.exception.BleException;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import manager.BleManager;
import callback.ConnectCallback;
import callback.MtuCallback;
import callback.NotifyCallback;
import callback.PhyCallback;
import callback.PhyReadCallback;
import callback.ReadCallback;
import callback.RssiCallback;
import callback.ScanCallback;
import callback.WriteCallback;
import listener.ScanResultListener;
import scan.ScanFlags;
import scan.ScanRequest;
import utils.BleLogger;
import utils.HexUtil;

/** WatchBluetoothPlugin */
public class WatchBluetoothPlugin implements FlutterPlugin, MethodCallHandler {
  /**
   * Set in onAttachedToEngine and cleared in onDetachedFromEngine; the state receiver is
   * registered and unregistered on it.
   */
  public Application application;
  /**
   * The payload of the event being sent. Each event starts a new map, so no key from an earlier
   * event reaches a later payload.
   */
  public HashMap<String, Object> eventData = new HashMap<>();
  // / The MethodChannel that will the communication between Flutter and native Android
  // /
  // / This local reference serves to register the plugin with the Flutter Engine and unregister it
  // / when the Flutter Engine is detached from the Activity
  public MethodChannel channel;

  /**
   * Order matters: the channel is created before it is handed to BleManager and before anything
   * can call sendEvent. The starting maximum packet size of 200 stays in effect until a successful
   * requestMtu replaces it with the negotiated MTU minus 3.
   */
  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "watch_bluethooth_plugin");
    channel.setMethodCallHandler(this);
    application = (Application) flutterPluginBinding.getApplicationContext();

    IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    application.registerReceiver(stateReceiver, filter);

    BleManager.getInstance().init(application);
    BleManager.getInstance().setMethodChannel(channel);
    BleManager.getInstance().setConnectTimeout(15 * 1000);// Connection timeout
    BleManager.getInstance().setMaxPacketSize(200);
    // 配置蓝牙数据扫描结果监听
    BleManager.getInstance().setScanResultListener(new ScanResultListener() {
      @Override
      public void onScanResults(ArrayList<ScanResult> scanResult) {
        // Each scan batch is filtered through BleManager's scanned-MAC set, so a device is
        // reported at most once while that set keeps its address.
        for (ScanResult result : scanResult) {
          try {
            String mac = result.getDevice().getAddress();
            // Each result has its own try, so a result that throws is logged and the loop goes on
            // to the next one.
            if (BleManager.getInstance().getScannedMacs().contains(mac)) {
              continue;
            }
            // The MAC is recorded before the manufacturer-data check, so a device with no
            // manufacturer data is also skipped in later batches instead of being checked again.
            BleManager.getInstance().getScannedMacs().add(mac);
            // 解析厂商数据
            SparseArray<byte[]> manufacturerData = result.getScanRecord().getManufacturerSpecificData();
            if (manufacturerData == null || manufacturerData.size() == 0) continue;
            // Only the first manufacturer entry is forwarded, as raw bytes. If a record holds two
            // company entries, the second is dropped.
            byte[] rawData = manufacturerData.valueAt(0);
            // 回调处理结果
            eventData = new HashMap<>();
            eventData.put("manufacturerData", rawData);
            eventData.put("id", mac);
            eventData.put("name", result.getDevice().getName());
            eventData.put("rssi", result.getRssi());
            sendEvent("ScanDiscover", eventData);
          } catch (Exception e) {
            BleLogger.error("onLeScan: " + e.getMessage());
          }
        }
      }
    });

  }


  /** 蓝牙状态监听接收 */
  public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
    // Reacts only to adapter state-change broadcasts and forwards each one to Dart as a numeric
    // code.
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action != null && BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
        // If the extra is missing, the state is BluetoothAdapter.ERROR, which toAdapterState maps
        // to 0.
        final int state = intent.getIntExtra(
          BluetoothAdapter.EXTRA_STATE,
          BluetoothAdapter.ERROR
        );
        // All links are dropped while the adapter is turning off or is off, before Dart hears of
        // the change. For STATE_OFF, toAdapterState calls disconnectAll a second time.
        if(state==BluetoothAdapter.STATE_TURNING_OFF||state==BluetoothAdapter.STATE_OFF){
          BleManager.getInstance().disconnectAll();
        }
        eventData = new HashMap<>();
        eventData.put("adapter_state", toAdapterState(state));
        sendEvent("OnBluetoothStateChanged", eventData);
      }
    }
  };

  /**
   * All steps share one try, so if an earlier step throws, the later steps are skipped and only a
   * log line is written. Once channel is null, sendEvent drops every event.
   */
  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    try {
      application.unregisterReceiver(stateReceiver);
      application = null;
      channel.setMethodCallHandler(null);
      channel = null;
    } catch (Exception e) {
      BleLogger.error("onDetachedFromEngine: " + e.getMessage());
    }


  }

  /**
   * Missing keys are answered with success(null), or success(false) for calls that return a
   * boolean, together with a NotifyBleExceptionLog event, not with an error. Any exception no
   * branch catches reaches the outer catch and produces result.error("Exception", ...). This
   * includes arguments that are not a Map, a bad cast and a bad UUID.
   */
  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    try {
      Object arguments = call.arguments;
      BleLogger.debug("onMethodCall:method:"+call.method+",arguments:"+arguments);
      if (call.method.equals("getPlatformVersion")) {
        try {
          result.success("Android " + Build.VERSION.RELEASE);
        } catch (Exception writeException) {
          sendEvent("NotifyBleExceptionLog", "nativeWrite：" + writeException);
        }
      } else if (call.method.equals("startScan")) {//开始扫描
        // service stays null when the services list is null or empty, and that null is passed on
        // to ScanRequest.withServices.
        UUID[] service = null;
        Map<String, Object> map = (Map<String, Object>) arguments;
        if (!map.containsKey("services")) {
          String str = "missing parameter services";
          result.success(null);
          sendEvent("NotifyBleExceptionLog", str);
          return;
        }
        List<String> strings = (List<String>) map.get("services");
        if (strings != null && strings.size() > 0) {
          service = new UUID[strings.size()];
          for (int i = 0; i < strings.size(); i++) {
            // UUID.fromString throws on a malformed string, which lands in the outer catch and
            // answers an error.
            service[i] = UUID.fromString(strings.get(i));
          }
        }
        try{
          // A value that is not a Boolean makes the cast throw, and the flag falls back to true.
          ScanFlags.isForeground= (Boolean) map.get("isForeground");
        }catch (Exception e){
          ScanFlags.isForeground = true;
        }
        startScan(service);
        // Answered as soon as the scan is started; devices arrive later as ScanDiscover events.
        result.success(null);
      } else if (call.method.equals("stopScan")) {//停止扫描
        stopScan();
        result.success(null);
      } else if (call.method.equals("checkBluetoothState")) {//查询蓝牙状态
        checkBluetoothState(result);
      } else if (call.method.equals("startConnect")) {//开始连接
        Map<String, Object> map = (Map<String, Object>) arguments;
        if (!map.containsKey("id")) {
          String str = "missing parameter id";
          result.success(null);
          sendEvent("NotifyBleExceptionLog", str);
          return;
        }
        // Every existing link is dropped before the new id is connected. The result is answered at
        // once, and the outcome arrives as ConnectSuccess, ConnectError and ConnectStatesUpdate
        // events.
        BleManager.getInstance().disconnectAll();
        String id = (String)map.get("id");
        startConnect(id);
        result.success(null);
      } else if (call.method.equals("discoveredService")) {//发现services
        Map<String, Object> map = (Map<String, Object>) arguments;
        // Without an id nothing is sent to Dart, but the call is still answered with null.
        if (map.containsKey("id")) {
          onDiscoveredService((String) map.get("id"));
        }
        result.success(null);
      } else if (call.method.equals("disconnect")) {//断开指定设备链接
        Map<String, Object> map = (Map<String, Object>) arguments;
        if (!map.containsKey("id")) {
          String str = "missing parameter id";
          result.success(null);
          sendEvent("NotifyBleExceptionLog", str);
          return;
        }
        String id = (String)map.get("id");
        sendEvent("NotifyBleLog","disconnect："+id);
        disconnect(id);
        result.success(null);
      } else if (call.method.equals("disconnectAll")) {//断开所有设备链接
        sendEvent("NotifyBleLog","disconnectAll："+"");
        disconnectAll();
        result.success(null);
      } else if (call.method.equals("readCharacteristic")) {
        Map<String, Object> map = (Map<String, Object>) arguments;
        if (!map.containsKey("id") || !map.containsKey("serviceId") || !map.containsKey("characteristicId")) {
          String str = "missing parameter id,serviceId,characteristicId";
          result.success(null);
          sendEvent("NotifyBleExceptionLog", str);
          return;
        }
        String id = (String) map.get("id");
        String serviceId = (String) map.get("serviceId");
        String characteristicId = (String) map.get("characteristicId");
        try {
          // The Result goes to the read callback and is answered there. A synchronous throw is
          // answered here with null.
          readCharacteristic(id, serviceId, characteristicId, result);
        } catch (Exception e) {
          String str = "Exception：" + e.getMessage();
          result.success(null);
          sendEvent("NotifyBleExceptionLog", str);
        }
      } else if (call.method.equals("readRssi")) {
        Map<String, Object> map = (Map<String, Object>) arguments;
        if (!map.containsKey("id")) {
          String str = "missing parameter id";
          result.success(null);
          sendEvent("NotifyBleExceptionLog", str);
          return;
        }
        String id = (String) map.get("id");
        // Answered at once with null; the value itself arrives later as a ReadRssiSuccess or
        // ReadRssiError event.
        readRssi(id);
        result.success(null);
      } else if (call.method.equals("readPhyInfo")) {
        Map<String, Object> map = (Map<String, Object>) arguments;


        if (!map.containsKey("id")) {
          String str = "missing parameter id";
          result.success(null);
          sendEvent("NotifyBleExceptionLog", str);
          return;
        }
        String id = (String) map.get("id");
        // Not wrapped in its own try, so a synchronous throw from readPhyInfo reaches the outer
        // catch and answers an error instead of null.
        readPhyInfo(id,result);
      } else if (call.method.equals("writeCharacteristic")) {
        Map<String, Object> map = (Map<String, Object>) arguments;
        if (!map.containsKey("id") || !map.containsKey("serviceId") || !map.containsKey("characteristicId")) {
          String str = "missing parameter id,serviceId,characteristicId";
          result.success(false);
          sendEvent("NotifyBleExceptionLog", str);
          return;
        }
        String id = (String) map.get("id");
        String serviceId = (String) map.get("serviceId");
        String characteristicId = (String) map.get("characteristicId");
        String value = (String) map.get("value");
        // value is a hex string. hexToBytes returns null when the conversion throws, and null is
        // answered with false.
        byte[] byteArray = hexToBytes(value);
        if (byteArray == null) {
          result.success(false);
          sendEvent("NotifyBleExceptionLog", "Type conversion exception");
          return;
        }
        try {
          writeCharacteristic(id, serviceId, characteristicId, byteArray, result);
        } catch (Exception e) {
          String str = "Exception：" + e.getMessage();
          result.success(false);
          sendEvent("NotifyBleExceptionLog", str);
        }
      } else if (call.method.equals("writeCharacteristicWithoutResponse")) {
        Map<String, Object> map = (Map<String, Object>) arguments;
        if (!map.containsKey("id") || !map.containsKey("serviceId") || !map.containsKey("characteristicId")) {
          String str = "missing parameter id,serviceId,characteristicId";
          result.success(false);
          sendEvent("NotifyBleExceptionLog", str);
          return;
        }
        String id = (String) map.get("id");
        String serviceId = (String) map.get("serviceId");
        String characteristicId = (String) map.get("characteristicId");
        String value = (String) map.get("value");
        byte[] byteArray = hexToBytes(value);
        if (byteArray == null) {
          result.success(false);
          sendEvent("NotifyBleExceptionLog", "Type conversion exception");
          return;
        }
        writeCharacteristicWithoutResponse(id, serviceId, characteristicId, byteArray, result);
      } else if (call.method.equals("startListenCharacteristic")) {
        Map<String, Object> map = (Map<String, Object>) arguments;
        if (!map.containsKey("id") || !map.containsKey("serviceId") || !map.containsKey("characteristicId")) {
          String str = "missing parameter id,serviceId,characteristicId";
          result.success(false);
          sendEvent("NotifyBleExceptionLog", str);
          return;
        }
        String id = (String) map.get("id");
        String serviceId = (String) map.get("serviceId");
        String characteristicId = (String) map.get("characteristicId");
        try {
          // The Result is answered once, by onNotifySuccess or onNotifyFailure. Later
          // notifications come only as NotifyCharacteristicInfo events.
          startListenCharacteristic(id, serviceId, characteristicId, result);
        } catch (Exception e) {
          String str = "Exception：" + e.getMessage();
          result.success(false);
          sendEvent("NotifyBleExceptionLog", str);
        }
      } else if (call.method.equals("stopListenCharacteristic")) {
        Map<String, Object> map = (Map<String, Object>) arguments;
        if (!map.containsKey("id") || !map.containsKey("serviceId") || !map.containsKey("characteristicId")) {
          String str = "missing parameter id,serviceId,characteristicId";
          result.success(false);
          sendEvent("NotifyBleExceptionLog", str);
          return;
        }
        String id = (String) map.get("id");
        String serviceId = (String) map.get("serviceId");
        String characteristicId = (String) map.get("characteristicId");
        try {
          // stopListenCharacteristic catches its own exceptions and answers false, so this catch
          // only logs.
          stopListenCharacteristic(id, serviceId, characteristicId, result);
        } catch (Exception e) {
          String str = "Exception：" + e.getMessage();
          sendEvent("NotifyBleExceptionLog", str);
        }
      } else if (call.method.equals("requestMtu")) {
        Map<String, Object> map = (Map<String, Object>) arguments;
        if (!map.containsKey("id") || !map.containsKey("mtu")) {
          String str = "missing parameter id,mtu";
          result.success(null);
          sendEvent("NotifyBleExceptionLog", str);
          return;
        }
        String id = (String)map.get("id");
        // mtu must arrive as an Integer. Any other type throws here, and the outer catch sends a
        // log event and answers with an error.
        int requestMtu = (int)map.get("mtu");
        try {
          // On success the Result gets the new MTU from onMtuChanged, not the requested value.
          requestMtu(id, requestMtu, result);
        } catch (Exception e) {
          String str = "Exception：" + e.getMessage();
          result.success(null);
          sendEvent("NotifyBleExceptionLog", str);
        }
      } else if (call.method.equals("setPhyInfo")) {
        Map<String, Object> map = (Map<String, Object>) arguments;
        if (!map.containsKey("id") || !map.containsKey("phy")) {
          String str = "missing parameter id,phy";
          result.success(false);
          sendEvent("NotifyBleExceptionLog", str);
          return;
        }
        String id = (String)map.get("id");
        // phy must arrive as an Integer, like mtu. Any other type throws into the outer catch.
        int phy = (int)map.get("phy");
        try {
          setPhyInfo(id, phy, result);
        } catch (Exception e) {
          String str = "Exception：" + e.getMessage();
          result.success(false);
          sendEvent("NotifyBleExceptionLog", str);
        }
      } else {
        // Any method name not matched above is reported to Dart as not implemented.
        result.notImplemented();
      }
    } catch (Exception exception) {
      sendEvent("NotifyBleExceptionLog", "Exception：" + exception);
      result.error("Exception", exception.toString(), null);
    }


  }

  /**
   * Maps Android adapter states to this plugin's codes: off gives 6, turning off 5, on 4, turning
   * on 3, and anything else 0. For example, STATE_ON (12) returns 4. The STATE_OFF case also
   * disconnects every link, so checkBluetoothState on an adapter that is off does this too.
   */
  private int toAdapterState(int state) {
    // OnBluetoothStateChanged(adapter_state)
    //  BluetoothAdapter.STATE_OFF 	10 	: Local Bluetooth off
    //  BluetoothAdapter.STATE_ON 	12 	: Local Bluetooth on
    //  BluetoothAdapter.STATE_TURNING_ON 	11 	: Turning on local Bluetooth
    //  BluetoothAdapter.STATE_TURNING_OFF  13 : Turning off local Bluetooth
    switch (state) {
      case BluetoothAdapter.STATE_OFF:
        BleManager.getInstance().disconnectAll();
        BleLogger.info("bmAdapterStateEnum: 蓝牙已关闭");
        return 6;
      case BluetoothAdapter.STATE_TURNING_OFF:
        return 5;
      case BluetoothAdapter.STATE_ON:
        BleLogger.info("bmAdapterStateEnum: 蓝牙已开启");
        return 4;
      case BluetoothAdapter.STATE_TURNING_ON:
        return 3;
      default:
        return 0;
    }
  }

  /**
   * Assigned only in onConnectSuccess and kept after a disconnect. onDiscoveredService compares
   * its MAC with the requested id.
   */
  public BleDevice connectedDevice = null;
  /**
   * One entry per characteristic, each with the keys characteristicId, serviceId and id (the MAC).
   * For example, services with 3 and 1 characteristics give 4 entries, and the first service UUID
   * appears 3 times. The list is cleared and rebuilt on every connect success.
   */
  public List<HashMap<String, String>> discoveredServices = new ArrayList<>();


  private void onDiscoveredService(String id) {
    if (connectedDevice != null) {
      // The MAC must match with exact, case-sensitive string equality. With no connected device,
      // or another MAC, Dart gets OnDiscoveredServiceError.
      if (connectedDevice.getMac().equals(id)){
        sendEvent("OnDiscoveredService",discoveredServices);
        return;
      }
    }
    String str = "Information mismatch";
    sendEvent("OnDiscoveredServiceError", str);
  }

  /**
   * Returns null when HexUtil throws and logs the message to Dart. Callers treat null as a failed
   * conversion.
   */
  private byte[] hexToBytes(String hex) {
    byte[] bytes = null;
    try {
      bytes = HexUtil.hexStringToBytes(hex);
    } catch (Exception e) {
      String str = "Exception：" + e.getMessage();
      sendEvent("NotifyBleExceptionLog", str);
    }
    return bytes;
  }

  /**
   * 查询蓝牙状态
   */
  private void checkBluetoothState(Result result) {
    // Answers with the mapped code of the current adapter state. If the manager or adapter lookup
    // throws, the answer is 0.
    try {
      result.success(toAdapterState(BleManager.getInstance().getBluetoothManager().getAdapter().getState()));
    }catch (Exception e){
      sendEvent("NotifyBleExceptionLog","nativeCheckBluetoothState："+e);
      // 0 is the unknown state, as for any state toAdapterState does not name.
      result.success(0);
    }
  }



  /**
   * 开始连接
   */
  private void startConnect(String id) {
    // Each callback wraps its work in a try, so a failure while building or sending one event is
    // logged and does not propagate back into BleManager.
    BleManager.getInstance().connect(id, new ConnectCallback() {
      @Override
      public void onStartConnect() {
        sendEvent("NotifyBleLog", "onStartConnect："  );
      }

      @Override
      public void onConnectFail(BleDevice device, BleException exception) {
        try {
        sendEvent("NotifyBleExceptionLog", "onConnectFail："+exception);
          sendEvent("ConnectError",exception.getDescription()) ;
        }catch (Exception e){
          sendEvent("NotifyBleExceptionLog", "onConnectFail："+e  );
        }
      }

      @Override
      public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
        try {
          sendEvent("NotifyBleLog", "onConnectSuccess："+device.getMac());
          // connectedDevice is stored before any event is sent, so a discoveredService call made
          // in answer to ConnectSuccess already matches this MAC.
          connectedDevice = device;
          sendEvent("ConnectSuccess","SUCCESS");
          eventData = new HashMap<>();
          eventData.put("id", device.getMac());
          eventData.put("type", "connected");
          sendEvent("ConnectStatesUpdate", eventData);
          // The service list is rebuilt in this same callback, after the connect events are sent.
          // It comes from the services the GATT object already holds.
          discoveredServices.clear();
          List<BluetoothGattService> services = gatt.getServices();
          for (BluetoothGattService service : services) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (BluetoothGattCharacteristic characteristic : characteristics) {
              HashMap<String, String> hashMap = new HashMap<>();
              String characteristicId = characteristic.getUuid().toString();
              String serviceId = service.getUuid().toString();
              String id = device.getMac();
              hashMap.put("characteristicId", characteristicId);
              hashMap.put("serviceId", serviceId);
              hashMap.put("id", id);
              discoveredServices.add(hashMap);
            }
          }
        }catch (Exception e){
          sendEvent("NotifyBleExceptionLog", "onConnectSuccess："+e  );
        }
      }

      @Override
      public void onDisConnected(boolean isActiveDisconnected, BleDevice device, BluetoothGatt gatt, int status) {
        try {
          sendEvent("NotifyBleLog", "onDisConnected：isActiveDisconnected=" + isActiveDisconnected + ",mac=" + device.getMac());
          eventData = new HashMap<>();
          // The GATT status is sent as a string under info, so Dart can tell why the link dropped.
          eventData.put("info", status + "");//断连错误码提供给上层
          eventData.put("isActiveDisconnected", isActiveDisconnected);
          eventData.put("id", device.getMac());
          eventData.put("type", "disconnected");
          sendEvent("ConnectStatesUpdate", eventData);
        }catch (Exception e){
          sendEvent("NotifyBleExceptionLog", "onDisConnected："+e  );
        }
      }

    });


  }

  /**
   * 读取Rssi
   */
  private void readRssi(String id) {
    // Uses a BleDevice built from the MAC alone; the reading is pushed as an event, not returned
    // through a Result.
    BleManager.getInstance().readRssi(getBleDevice(id), new RssiCallback() {
      @Override
      public void onRssiSuccess(int rssi) {
        sendEvent("ReadRssiSuccess", rssi);
      }

      @Override
      public void onRssiFailure(BleException exception) {
        sendEvent("ReadRssiError", exception.getDescription());
      }
    });
  }
  /**
   * 读取PhyInfo
   */
  private void readPhyInfo(String id, Result result) {
    // Answers with the PHY value that BleManager reports, or with null after a logged failure.
    BleManager.getInstance().readPhy(getBleDevice(id), new PhyReadCallback() {
      @Override
      public void onReadPhySuccess(int phyInfo) {
        result.success(phyInfo);
      }

      @Override
      public void onReadPhyFailure(BleException exception) {
        sendEvent("NotifyBleExceptionLog", "nativeReadPhy："+exception);
        result.success(null);
      }
    });
  }

  /**
   * 设置Phy
   */
  private void setPhyInfo(String id,int phyInfo, Result result) {
    // The answer is true when the reported rxPhy is not zero, so rxPhy 2 gives true and 0 gives
    // false.
    BleManager.getInstance().setPhy(getBleDevice(id),phyInfo, new PhyCallback() {
      @Override
      public void onPhyChanged(int rxPhy) {
        try {
          result.success(rxPhy!=0);
        }catch (Exception e){
          sendEvent("NotifyBleExceptionLog", "nativeRequestPhy："+e  );
        }
      }

      @Override
      public void onSetPhyFailure(BleException exception) {
        try {
        result.success(false);
        sendEvent("NotifyBleExceptionLog", "nativeRequestPhy："+exception  );
        }catch (Exception e){
          sendEvent("NotifyBleExceptionLog", "nativeRequestPhy："+e  );
        }
      }

    });
  }

  /**
   * 请求Mtu
   */
  private void requestMtu(String id, int requestMtu, Result result) {
    // The new size is stored globally on BleManager and applies to every later write, replacing
    // the 200 set on attach.
    BleManager.getInstance().setMtu(getBleDevice(id), requestMtu, new MtuCallback() {
      @Override
      public void onSetMtuFailure(BleException exception) {
        try {
          result.success(null);
          sendEvent("NotifyBleExceptionLog", "nativeRequestMtu："+exception  );
        }catch (Exception e){
          sendEvent("NotifyBleExceptionLog", "nativeRequestMtu："+e  );
        }
      }

      // Three bytes of each ATT packet hold the opcode and handle, so an MTU of 247 leaves a
      // payload of 244. Connection priority 1 is requested before the size is stored and the
      // Result is answered.
      @Override
      public void onMtuChanged(int mtu) {
        try {
          //链接最快速
          BleManager.getInstance().requestConnectionPriority(getBleDevice(id),1);
          //mtu需要减3
          BleManager.getInstance().setMaxPacketSize(mtu-3);
          result.success(mtu);
        }catch (Exception e){
          sendEvent("NotifyBleExceptionLog", "nativeRequestMtu："+e  );
        }
      }

    });
  }

  /**
   * 开始监听notify
   */
  private void startListenCharacteristic(String id, String serviceId, String characteristicId, final Result result) {
    // serviceId and characteristicId are passed as strings, and BleManager resolves them on the
    // device.
    BleManager.getInstance().notify(getBleDevice(id), serviceId, characteristicId, new NotifyCallback() {
      @Override
      public void onNotifySuccess() {
        sendEvent("NotifyBleLog", "onNotifySuccess："  );

        try {
          result.success(true);
        }catch (Exception e){
          sendEvent("NotifyBleExceptionLog", "nativeStartNotify："+e  );
        }

      }

      @Override
      public void onNotifyFailure(BleException exception) {

        try {
          result.success(false);
          sendEvent("NotifyBleExceptionLog", "nativeStartNotify："+exception  );
        }catch (Exception e){
          sendEvent("NotifyBleExceptionLog", "nativeStartNotify："+e  );
        }
      }

      @Override
      public void onCharacteristicChanged(byte[] value) {
        try {
          eventData = new HashMap<>();
          // The payload carries the characteristic id, the raw bytes under info and the MAC, but
          // not the service id. Dart must tell streams apart by characteristicId and id.
          eventData.put("characteristicId", characteristicId);
          eventData.put("info", value);
          eventData.put("id", id);
          sendEvent("NotifyCharacteristicInfo", eventData);
          sendEvent("NotifyBleLog", "onCharacteristicChanged："+HexUtil.bytesToHexString(value));
        }catch (Exception e){
          sendEvent("NotifyBleExceptionLog", "nativeStartNotify："+e  );
        }
      }
    });
  }

  /**
   * 结束监听notify
   */
  private void stopListenCharacteristic(String id, String serviceId, String characteristicId, Result result) {
    try {
      // result receives the boolean returned by stopNotify. A throw is logged and answered false.
      boolean r_notify = BleManager.getInstance().stopNotify(getBleDevice(id), serviceId, characteristicId);
      result.success(r_notify);
    }catch (Exception e){
      sendEvent("NotifyBleExceptionLog","nativeStopNotify："+e);
      result.success(false);
    }
  }

  /**
   * 停止扫描
   */
  private void stopScan() {
    BleManager.getInstance().cancelScan();
  }

  /**
   * Builds a fresh BleDevice from the MAC on every call, with zero RSSI, no scan record and a zero
   * timestamp. Android's getRemoteDevice throws IllegalArgumentException for a malformed address,
   * and the exception reaches the caller's catch.
   */
  public final BleDevice getBleDevice(String mac) {
    BluetoothDevice bluetoothDevice = BleManager.getInstance().getBluetoothAdapter().getRemoteDevice(mac);
    BleDevice d = new BleDevice(bluetoothDevice, 0, null, null, 0L);
    return d;
  }

  /**
   * 设置连接优先级
   */
  private boolean setConnectionPriority(String id, int n) {
    // Only 0, 1 and 2 are passed through to BleManager. Any other n, such as 3, skips the call and
    // returns false.
    try {
      if (n == 0) {
        return BleManager.getInstance().requestConnectionPriority(getBleDevice(id), 0);
      } else if (n == 1) {
        return BleManager.getInstance().requestConnectionPriority(getBleDevice(id), 1);
      } else if (n == 2) {
        return BleManager.getInstance().requestConnectionPriority(getBleDevice(id), 2);
      }
    }catch (Exception e){
      sendEvent("NotifyBleExceptionLog","nativesetConnectionPriority："+e);
    }
    // Also reached when requestConnectionPriority throws, after the exception is logged.
    return false;
  }

  /**
   * 读取特征值
   */
  private void readCharacteristic(String id, String serviceId, String characteristicId, Result result) {
    // Answers with the bytes that were read, or with null on failure, logging the hex form on
    // success.
    BleManager.getInstance().read(getBleDevice(id), serviceId, characteristicId,
      new ReadCallback() {
        @Override
        public void onReadSuccess(byte[] bytes) {
          try {
            result.success(bytes);
            sendEvent("NotifyBleLog", "onReadSuccess："+HexUtil.bytesToHexString(bytes));
          }catch (Exception e){
            sendEvent("NotifyBleExceptionLog", "nativeRead："+e  );
          }
        }

        @Override
        public void onReadFailure(BleException exception) {
          sendEvent("NotifyBleExceptionLog", "onReadFailure："+exception  );
          try {
            result.success(null);
          }catch (Exception e){
            sendEvent("NotifyBleExceptionLog", "onReadFailure："+e  );
          }
        }
      });

  }

  /**
   * 写入特征值
   */
  private void writeCharacteristic(String id, String serviceId, String characteristicId, byte[] byteArray, Result result) {
    // Answers true or false from the callback; the byte array was already converted from hex by
    // onMethodCall.
    BleManager.getInstance().write(getBleDevice(id), serviceId, characteristicId, byteArray, new WriteCallback() {
      @Override
      public void onWriteSuccess(int status, int offsets, byte[] value) {
        BleLogger.info( "sucecess--uuid_write"+characteristicId);
        try {
          result.success(true);
        }catch (Exception e){
          sendEvent("NotifyBleExceptionLog", "nativeWrite："+e  );
        }
      }
      @Override
      public void onWriteFailure(BleException exception) {
        sendEvent("NotifyBleExceptionLog", "nativeWrite："+exception  );
        BleLogger.error("exception==="+exception.getDescription()+"--uuid_write="+characteristicId   );
        try {
          result.success(false);
        }catch (Exception e){
          sendEvent("NotifyBleExceptionLog", "nativeWrite："+e  );
        }
      }
    });

  }

  /**
   * 写入特征值
   */
  private void writeCharacteristicWithoutResponse(String id, String serviceId, String characteristicId, byte[] byteArray, Result result) {
    // Same answer shape as writeCharacteristic, but the write goes through
    // BleManager.writeWithoutResponse.
    BleManager.getInstance().writeWithoutResponse(getBleDevice(id), serviceId, characteristicId, byteArray, new WriteCallback() {
      @Override
      public void onWriteSuccess(int status, int offsets, byte[] value) {
        try {
          result.success(true);
        }catch (Exception e){
          sendEvent("NotifyBleExceptionLog", "nativeWriteNoResponse："+e  );
        }
      }

      @Override
      public void onWriteFailure(BleException exception) {
        sendEvent("NotifyBleExceptionLog", "nativeWriteNoResponse："+exception  );
        try {
          result.success(false);
        }catch (Exception e){
          sendEvent("NotifyBleExceptionLog", "nativeWrite："+e  );
        }
      }
    });

  }

  /**
   * 断开所有设备链接
   */
  private void disconnectAll() {
    BleManager.getInstance().disconnectAll();
  }

  /**
   * 断开指定设备链接
   */
  private void disconnect(String id) {
    // The device is rebuilt from the id, so the id need not match connectedDevice.
    BleManager.getInstance().disconnect(getBleDevice(id));
  }

  /**
   * Pushes an event to Dart as a method call on the plugin's own channel, and ignores any reply
   * from Dart.
   */
  private void sendEvent(String method, Object arguments) {
    try {
      // Events raised before attach or after detach are dropped without a log. A throw from
      // invokeMethod is only logged, so callers never see a failed send.
      if (channel != null) {
        channel.invokeMethod(method, arguments);
      }
    }catch (Exception e){
      BleLogger.error("sendCallback: " + e.getMessage());
    }

  }

  private void startScan(UUID[] service) {
    // The timeout value -1L is passed through as given. The request is stored on BleManager before
    // scan starts.
    ScanRequest scanRequest = new ScanRequest.Builder()
      .withServices(service)
      .withTimeout(-1L)
      .build();

    BleManager.getInstance().setScanRequest(scanRequest);

    // This callback runs next to the ScanResultListener from onAttachedToEngine, and both send
    // ScanDiscover events with the same keys.
    BleManager.getInstance().scan(new ScanCallback() {
//扫描开始
      @Override
      public void onScanStarted(boolean started) {
        sendEvent("NotifyBleLog", "onScanStarted："+started);
        // A failed start sends ScanError with no payload, after the log line.
        if (!started) {
          sendEvent("ScanError", null);
        }
      }

//扫描到单个设备
      @Override
      public void onLeScan(BleDevice scanResult) {
        // Unlike the listener path, this path does not filter by MAC. Only devices whose scan
        // record has manufacturer data are forwarded.
        super.onLeScan(scanResult);
        try {
          SparseArray<byte[]> manufacturerData = null;
          if (scanResult.getScanRecord() != null) {
            manufacturerData = scanResult.getScanRecord().getManufacturerSpecificData();
          }
          // 厂商数据检查
          if (manufacturerData == null || manufacturerData.size() == 0) return;
          // 获取原始16进制字节数组
          byte[] rawData = manufacturerData.valueAt(0);

          // A new map is created for each event, so Dart gets this device's values only.
          eventData = new HashMap<>();
          eventData.put("manufacturerData", rawData);
          eventData.put("id", scanResult.getMac());
          eventData.put("name", scanResult.getName());
          eventData.put("rssi", scanResult.getRssi());
          sendEvent("ScanDiscover", eventData);
        }catch (Exception e){
          BleLogger.error("onLeScan: " + e.getMessage());
        }
      }

//所有结果扫描完成
      @Override
      public void onScanFinished(List<BleDevice> list) {
        sendEvent("NotifyBleLog", "onScanFinished："  );
      }

      @Override
      public void onScanDevice(BleDevice scanResult) {

      }

    });
  }
}
