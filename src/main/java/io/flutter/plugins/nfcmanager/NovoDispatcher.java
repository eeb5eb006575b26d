/*
 * Runs one NFC exchange per tag. onTagDiscovered checks the tag ID against the mode flag and
 * targetNovoId, connects through IsoDep, then calls checkTagIsReady and readAllLayer, and calls
 * callbackNewList only when the read ends without error. readAllLayer is a two-level state machine
 * that sends each command through t4Transceive. The nested Transceiver builds those commands as
 * hex strings from the previous response's payload and a running message counter. Parsed records
 * collect in readRecordsResult, which readAllLayer empties at its start, and callbackNewList
 * filters them against lastLogTime before sending JSON to Dart. setChannel must run before a tag
 * arrives, because every reply goes through channel.
 */
package io.flutter.plugins.nfcmanager;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads log records from an IsoDep tag and reports them as Novo.* calls on the MethodChannel. The
 * target ID, the mode flag, the last log time and the results are kept on this instance, so
 * callers share them through Companion.getInstance(). Tags arrive on the NFC reader's thread;
 * every call to Dart is posted to the main thread, where Flutter takes channel calls.
 */
@RequiresApi(api = Build.VERSION_CODES.KITKAT)
public final class NovoDispatcher implements NfcAdapter.ReaderCallback {
    /**
     * Created lazily by Companion.getInstance; volatile so a thread that reads it sees the object
     * fully built once it is assigned.
     */
    @Nullable
    private static volatile NovoDispatcher instance;
    @NonNull
    public static final Companion Companion = new Companion();
    @NonNull
    private String TAG = "OpenNov";
    /**
     * Compared by String equality with the hex ID that onTagDiscovered derives from the tag, so it
     * must use the same letter case as HexDump.toHexString produces.
     */
    @NonNull
    private String targetNovoId = "";
    /**
     * Live list of parsed records, each a map with absoluteTime and units. readAllLayer clears it
     * and appends to it, and getReadRecordsResult hands out this same list, so a caller holding it
     * sees the next read replace its contents.
     */
    @NonNull
    private List<Map<String, Long>> readRecordsResult = new ArrayList<Map<String, Long>>();
    /**
     * Passed as timestamp to readAllLayer's stop check, and used as the cut-off in
     * callbackNewList, where only records with a later absoluteTime are sent.
     */
    private long lastLogTime;
    @Nullable
    private MethodChannel channel;
    /**
     * When true, onTagDiscovered only reports the tag ID through Novo.ReadIdInfo and never
     * connects to the tag.
     */
    private boolean isReadIdInfo;
    /**
     * Bound to the main Looper at construction, so the instance may be created on any thread and
     * still deliver channel calls on the main thread.
     */
    @NonNull
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Builds the JSON on the calling thread and posts only the finished string, so later changes
     * to readRecordsResult do not affect what Dart receives. A record is kept only if both keys
     * are present, units is above zero and absoluteTime is strictly after the cut-off. With a
     * cut-off of 1000, records (900, 5), (1200, 0) and (1300, 4) yield
     * [{"absoluteTime":"1300","units":"4"}]. Values are written as decimal strings, not numbers.
     */
    public final void callbackNewList(long lastLogAbsoluteTime){
        try {
            JSONArray jsonArray = new JSONArray();

            for (Map<String, Long> record : readRecordsResult) {
                Long absoluteTime = record.get("absoluteTime");
                Long units = record.get("units");


                if (absoluteTime != null && units != null && units>0 && absoluteTime>lastLogAbsoluteTime) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("absoluteTime", absoluteTime.toString());
                    jsonObject.put("units", units.toString());

                    jsonArray.put(jsonObject);
                }
            }

            String jsonString = jsonArray.toString();
            // The lambda reads the channel field when it runs on the main thread; onTagDiscovered
            // instead copies channel into a local and checks it first.
            mainHandler.post(() -> channel.invokeMethod("Novo.ReciveLogs", jsonString));
        } catch (JSONException e) {
            // A JSON failure is only printed, and no Novo.ReciveLogs call is posted in that case.
            e.printStackTrace();
        }
    }

    /**
     * Passes when the hex text of the response contains 9000 at any position. readAllLayer uses it
     * for the length read and the acknowledgement; the other steps use responseIsOkey.
     */
    public final boolean checkResponseIsOk(@NonNull byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        String hex = HexDump.toHexString(bytes);
        Intrinsics.checkNotNull(hex);
        return StringsKt.contains(hex, "9000", false);
    }

    /**
     * Sends the four fixed selection commands from Transceiver in the order SA, SC, RC, SN and
     * returns false at the first whose response fails responseIsOkey, so no later command is sent
     * after a failure. A lost tag makes t4Transceive return an empty array, which reaches
     * responseIsOkey like any other response.
     */
    public final boolean checkTagIsReady(@NonNull IsoDep tag) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        byte[] selectSA = HexDump.hexStringToByteArray(Transceiver.INSTANCE.getT4Select_SA());
        Intrinsics.checkNotNull(selectSA);
        if (!NovoDispatcherKt.responseIsOkey(t4Transceive(tag, selectSA))) {
            return false;
        }
        byte[] selectSC = HexDump.hexStringToByteArray(Transceiver.INSTANCE.getT4Select_SC());
        Intrinsics.checkNotNull(selectSC);
        if (!NovoDispatcherKt.responseIsOkey(t4Transceive(tag, selectSC))) {
            return false;
        }
        byte[] selectRC = HexDump.hexStringToByteArray(Transceiver.INSTANCE.getT4Select_RC());
        Intrinsics.checkNotNull(selectRC);
        if (!NovoDispatcherKt.responseIsOkey(t4Transceive(tag, selectRC))) {
            return false;
        }
        byte[] selectSN = HexDump.hexStringToByteArray(Transceiver.INSTANCE.getT4Select_SN());
        Intrinsics.checkNotNull(selectSN);
        return NovoDispatcherKt.responseIsOkey(t4Transceive(tag, selectSN));
    }


    public final long getLastLogTime() {
        return this.lastLogTime;
    }

    @NonNull
    public final List<Map<String, Long>> getReadRecordsResult() {
        return this.readRecordsResult;
    }

    @NonNull
    public final String getTAG() {
        return this.TAG;
    }

    @NonNull
    public final String getTargetNovoId() {
        return this.targetNovoId;
    }

    public final boolean isReadIdInfo() {
        return this.isReadIdInfo;
    }

    /**
     * Runs on the NFC reader thread and performs the whole read synchronously there; only the
     * channel calls move to the main thread. In ID mode it posts Novo.ReadIdInfo. Otherwise a
     * wrong ID posts Novo.ReadError, and a good read posts Novo.ReadStart and then Novo.ReciveLogs
     * through callbackNewList. Each failure posts Novo.ReadError with its own text.
     */
    @Override // android.nfc.NfcAdapter.ReaderCallback
    public void onTagDiscovered(@NonNull Tag tag) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        String novoId = HexDump.toHexString(tag.getId());
        Intrinsics.checkNotNullExpressionValue(novoId, "toHexString(...)");
        if (isReadIdInfo) {
                // channel is copied into a local and checked before posting, so a missing channel
                // throws NullPointerException here on the reader thread rather than later on the
                // main thread.
                MethodChannel methodChannel = channel;
                Intrinsics.checkNotNull(methodChannel);
                mainHandler.post(() -> methodChannel.invokeMethod("Novo.ReadIdInfo", novoId));
        } else {
            // Intrinsics.areEqual compares with equals, so the IDs must match exactly as hex text.
            // A mismatch ends the call before any connection is made.
            if (!Intrinsics.areEqual(novoId, this.targetNovoId)) {
                MethodChannel methodChannel = channel;
                Intrinsics.checkNotNull(methodChannel);
                mainHandler.post(() -> methodChannel.invokeMethod("Novo.ReadError", "IsNotTargetNovo novoId-" + novoId + " target-" + this.targetNovoId));
                return;
            }

            MethodChannel methodChannel = channel;
            Intrinsics.checkNotNull(methodChannel);
            // Posted before connecting, so Dart sees Novo.ReadStart even when the connection then
            // fails.
            mainHandler.post(() -> methodChannel.invokeMethod("Novo.ReadStart", "start read"));
            IsoDep nfc = IsoDep.get(tag);
            try {
                // A pen that left the field before connecting ends the read with Novo.ReadError.
                nfc.connect();
            } catch (IOException e) {
                mainHandler.post(() -> methodChannel.invokeMethod("Novo.ReadError", "Novo connect error"));
                return;
            }
            // From here a transceive with no reply within 1000 ms fails with an IOException, which
            // t4Transceive turns into an empty response.
            nfc.setTimeout(1000);
            // A read needs both the selection sequence and the layer exchange to pass. If
            // readAllLayer fails, records parsed so far stay in readRecordsResult but are not
            // sent.
            if (checkTagIsReady(nfc)) {
                if (readAllLayer(nfc, this.lastLogTime)) {
                    callbackNewList(this.lastLogTime);
                    return;
                } else {
                    MethodChannel methodChannel1 = channel;
                    Intrinsics.checkNotNull(methodChannel1);
                    mainHandler.post(() -> methodChannel1.invokeMethod("Novo.ReadError", "Novo read error"));
                    return;
                }
            }


            // Reached only when checkTagIsReady returned false.
            MethodChannel methodChannel1 = channel;
            Intrinsics.checkNotNull(methodChannel1);
            mainHandler.post(() -> methodChannel1.invokeMethod("Novo.ReadError", "Novo read is not read"));
        }
    }

    /**
     * Drives the exchange with two states. stepType cycles GetLength, TransLength, LayerAck,
     * LayerDetail. At each LayerDetail, detailType picks the reply and advances from
     * AWAIT_ASSOCIATION_REQ through AWAIT_CONFIGURATION, ASK_INFORMATION, AWAIT_INFORMATION,
     * AWAIT_STORAGE_INFO and AWAIT_XFER_CONFIRM to AWAIT_LOG_DATA. After that, log layers
     * alternate between AWAIT_LOG_DATA and AWAIT_CLOSE_DOWN until TransLength sets isReadOver.
     * apdu carries the last layer from TransLength into LayerDetail.
     */
    public final boolean readAllLayer(@NonNull IsoDep tag, long timestamp) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        // Previous results are dropped here, outside the try, so a list set through
        // setReadRecordsResult must support clear and addAll.
        this.readRecordsResult.clear();
        byte[] apdu = new byte[0];
        boolean isError = false;
        boolean isReadOver = false;
        T4LayerStepType stepType = T4LayerStepType.GetLength;
        T4LayerDetailType detailType = T4LayerDetailType.AWAIT_ASSOCIATION_REQ;
        try {
            int tryTime = 0;
            // An error does not stop the current case: the case finishes and sets its next step,
            // and only then does this loop test end the read.
            while (!isError && !isReadOver) {
                switch (stepType) {
                    // Reads the length of the pending layer; TransLength decodes the response in
                    // the next round.
                    case GetLength: {
                        byte[] readLenCheck = HexDump.hexStringToByteArray(Transceiver.INSTANCE.getT4Read_LEN());
                        Intrinsics.checkNotNull(readLenCheck);
                        apdu = t4Transceive(tag, readLenCheck);

                        if(!checkResponseIsOk(apdu)){
                            isError = true;
                        }

                        stepType = T4LayerStepType.TransLength;
                        break;
                    }
                    case TransLength:
                        // apdu still holds the GetLength response here; dropEndCode and transToInt
                        // turn it into the layer length that sizes the next read.
                        short len = NovoDispatcherKt.transToInt(NovoDispatcherKt.dropEndCode(apdu));

                        // Above 255 the layer is fetched with two commands: for len 300 the first
                        // asks for 255 and the second for 45. The second count is cast to a byte,
                        // so it is exact only for len up to 510.
                        if(len>255){
                            byte[] layerLength = HexDump.hexStringToByteArray(Transceiver.INSTANCE.getLayerLength((byte) 255));
                            byte[] secondLayerLength = HexDump.hexStringToByteArray(Transceiver.INSTANCE.getSecondLayerLength((byte) (len - 255)));

                            Intrinsics.checkNotNull(layerLength);
                            byte[] firstPart = t4Transceive(tag, layerLength);
                            // Only the first part passes through dropEndCode. The second is
                            // appended as received, so the joined array ends with the second
                            // response's trailing bytes, which responseIsOkey checks below.
                            firstPart = NovoDispatcherKt.dropEndCode(firstPart);
                            Intrinsics.checkNotNull(secondLayerLength);
                            byte[] secondPart = t4Transceive(tag, secondLayerLength);

                            apdu = ArraysKt.plus(firstPart,secondPart);

                        }else {
                            byte[] layerLength = HexDump.hexStringToByteArray(Transceiver.INSTANCE.getLayerLength((byte) len));
                            Intrinsics.checkNotNull(layerLength);

                            apdu = t4Transceive(tag, layerLength);
                        }
                        // A layer read that failed or timed out (no 90 00 at its end) is an error.
                        if (!NovoDispatcherKt.responseIsOkey(apdu)) {
                            isError = true;
                        }

                        // Records are parsed only once AWAIT_XFER_CONFIRM has been answered.
                        // Earlier layers are only acknowledged and kept in apdu for the next
                        // LayerDetail.
                        if(detailType.equals(T4LayerDetailType.AWAIT_CLOSE_DOWN) || detailType.equals(T4LayerDetailType.AWAIT_LOG_DATA)){
                            List<Map<String, Long>> newRecord = new ArrayList<Map<String, Long>>();

                            try{
                                byte[] payload = NovoDispatcherKt.getLayerPayload(apdu);
                                List<Map<String, Long>> records = NovoDispatcherKt.getPayloadRecords(payload);

                                newRecord.addAll(records);
                            }catch (Exception e){
                                // a payload that cannot be parsed ends the read as an error
                                isError = true;
                            }

                            this.readRecordsResult.addAll(newRecord);
                            // checkIsReadNewOver sees only this layer's records and the timestamp,
                            // and can end the read before any further layer is requested.
                            if (NovoDispatcherKt.checkIsReadNewOver(newRecord, timestamp)) {
                                isReadOver = true;
                            }

                            // A close-down layer shorter than 255 bytes is taken as the last one,
                            // so a len of exactly 255 keeps the read going. Either way detailType
                            // goes back to AWAIT_LOG_DATA, so the next LayerDetail requests
                            // another log layer and sets AWAIT_CLOSE_DOWN again. This pairing
                            // repeats for each log layer.
                            if(detailType.equals(T4LayerDetailType.AWAIT_CLOSE_DOWN)){
                                if(len < 255){
                                    isReadOver = true;
                                }
                                detailType = T4LayerDetailType.AWAIT_LOG_DATA;
                                stepType = T4LayerStepType.LayerAck;
                            }else {
                                stepType = T4LayerStepType.LayerAck;
                            }
                            break;
                        }

                        stepType = T4LayerStepType.LayerAck;

                        break;
                    // Acknowledges the layer just read with the fixed T4Update_ACK command;
                    // checkResponseIsOk decides success.
                    case LayerAck:
                        byte[] layerACK = HexDump.hexStringToByteArray(Transceiver.INSTANCE.getT4Update_ACK());
                        Intrinsics.checkNotNull(layerACK);
                        if(!checkResponseIsOk(t4Transceive(tag, layerACK))){
                            isError = true;
                        }
                        stepType = T4LayerStepType.LayerDetail;
                        break;
                    case LayerDetail:
                        
                        // tryTime rises by one here and by one again after the switch, so the
                        // replies are built with 1, 3, 5 and so on. The builders keep its low four
                        // bits with the top bit set, so tryTime 1 gives message byte 0x81, 3 gives
                        // 0x83, and 17 wraps back to 0x81.
                        tryTime++;
                        switch (detailType) {
                            case AWAIT_ASSOCIATION_REQ:

                                // Built from the payload of the layer read in TransLength.
                                // getLayerAwaitReq throws if that payload's hex is shorter than 32
                                // characters, and the outer catch turns the exception into false.
                                byte[] layerReq = HexDump.hexStringToByteArray(Transceiver.INSTANCE.getLayerAwaitReq(NovoDispatcherKt.getLayerPayload(apdu), tryTime));
                                Intrinsics.checkNotNull(layerReq);
                                if(!NovoDispatcherKt.responseIsOkey(t4Transceive(tag, layerReq))){
                                    isError = true;
                                }

                                stepType = T4LayerStepType.GetLength;
                                detailType = T4LayerDetailType.AWAIT_CONFIGURATION;
                                break;
                            case AWAIT_CONFIGURATION:
                                byte[] command = HexDump.hexStringToByteArray(Transceiver.INSTANCE.getLayerAwaitConfig(NovoDispatcherKt.getLayerPayload(apdu), tryTime));
                                Intrinsics.checkNotNull(command);
                                byte[] response = t4Transceive(tag, command);

                                if(!NovoDispatcherKt.responseIsOkey(response)){
                                    isError = true;
                                }
                                stepType = T4LayerStepType.GetLength;
                                detailType = T4LayerDetailType.ASK_INFORMATION;
                                break;
                            case ASK_INFORMATION:
                                command = HexDump.hexStringToByteArray(Transceiver.INSTANCE.getAskInfoLayer(NovoDispatcherKt.getLayerPayload(apdu), tryTime));

                                Intrinsics.checkNotNull(command);
                                response = t4Transceive(tag, command);
                                if(!NovoDispatcherKt.responseIsOkey(response)){
                                    isError = true;
                                }

                                stepType = T4LayerStepType.GetLength;
                                detailType = T4LayerDetailType.AWAIT_INFORMATION;
                                break;
                            case AWAIT_INFORMATION:
                                command = HexDump.hexStringToByteArray(Transceiver.INSTANCE.getAwaitInfoLayer(NovoDispatcherKt.getLayerPayload(apdu), tryTime));

                                Intrinsics.checkNotNull(command);
                                response = t4Transceive(tag, command);
                                if(!NovoDispatcherKt.responseIsOkey(response)){
                                    isError = true;
                                }

                                stepType = T4LayerStepType.GetLength;
                                detailType = T4LayerDetailType.AWAIT_STORAGE_INFO;
                                break;
                            case AWAIT_STORAGE_INFO:
                                command = HexDump.hexStringToByteArray(Transceiver.INSTANCE.getAwaitStoreLayer(NovoDispatcherKt.getLayerPayload(apdu), tryTime));
                                Intrinsics.checkNotNull(command);
                                response = t4Transceive(tag, command);

                                if(!NovoDispatcherKt.responseIsOkey(response)){
                                    isError = true;
                                }

                                stepType = T4LayerStepType.GetLength;
                                detailType = T4LayerDetailType.AWAIT_XFER_CONFIRM;
                                break;
                            case AWAIT_XFER_CONFIRM:
                                command = HexDump.hexStringToByteArray(Transceiver.INSTANCE.getAwaitXferLayer(NovoDispatcherKt.getLayerPayload(apdu), tryTime));
                                Intrinsics.checkNotNull(command);
                                response = t4Transceive(tag, command);
                                if(!NovoDispatcherKt.responseIsOkey(response)){
                                    isError = true;
                                }

                                stepType = T4LayerStepType.GetLength;
                                detailType = T4LayerDetailType.AWAIT_LOG_DATA;
                                break;
                            case AWAIT_LOG_DATA:
                                // An empty log payload is answered with the same bare message as
                                // AWAIT_XFER_CONFIRM. Otherwise the request is built from the
                                // invoke ID, instance, index and count taken from the payload.
                                if(NovoDispatcherKt.getLayerPayload(apdu).length==0){
                                    command = HexDump.hexStringToByteArray(Transceiver.INSTANCE.getAwaitXferLayer(NovoDispatcherKt.getLayerPayload(apdu), tryTime));
                                    Intrinsics.checkNotNull(command);
                                    response = t4Transceive(tag, command);
                                    if(!NovoDispatcherKt.responseIsOkey(response)){
                                        isError = true;
                                    }
                                }else{
                                    command = HexDump.hexStringToByteArray(Transceiver.INSTANCE.getAwaitLogLayer(NovoDispatcherKt.getLayerPayload(apdu), tryTime));
                                    Intrinsics.checkNotNull(command);
                                    response = t4Transceive(tag, command);

                                    if(!NovoDispatcherKt.responseIsOkey(response)){
                                        isError = true;
                                    }
                                }


                                // Both branches lead to AWAIT_CLOSE_DOWN, whose layer TransLength
                                // parses and then turns back into AWAIT_LOG_DATA.
                                stepType = T4LayerStepType.GetLength;
                                detailType = T4LayerDetailType.AWAIT_CLOSE_DOWN;
                                break;
                            case AWAIT_CLOSE_DOWN:
                                detailType = T4LayerDetailType.AWAIT_ASSOCIATION_REQ;
                                isError = true;
                                break;
                            default:
                                System.out.println("Unknown T4LayerDetailType");
                                break;
                        }
                        tryTime++;
                        break;
                    default:
                        System.out.println("Unknown T4LayerStepType");
                        break;
                }
            }
            // false here means some step set isError; true means isReadOver ended the loop.
            return !isError;
        } catch (Exception e) {
            // Any exception in the loop, such as a helper failing on a short payload, ends the
            // read as a failure without rethrowing.
            return false;
        }
    }

    /**
     * Must be called before the first tag arrives; onTagDiscovered checks the field and throws if
     * it is still null.
     */
    public final void setChannel(@NonNull MethodChannel channel){
        Intrinsics.checkNotNullParameter(channel, "methodCHannel");
        this.channel = channel;
    }

    public final void setLastLogTime(long lastLogTime) {
        this.lastLogTime = lastLogTime;
    }

    public final void setReadIdInfo(boolean isReadIdInfo) {
        this.isReadIdInfo = isReadIdInfo;
    }

    /**
     * Replaces the shared result list; readAllLayer later clears and appends to whatever list is
     * held here.
     */
    public final void setReadRecordsResult(@NonNull List<Map<String, Long>> list) {
        Intrinsics.checkNotNullParameter(list, "<set-?>");
        this.readRecordsResult = list;
    }

    public final void setTAG(@NonNull String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.TAG = str;
    }

    public final void setTargetNovoId(@NonNull String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.targetNovoId = str;
    }

    /**
     * Logs each command and response in hex under the NFC-Input and NFC-Response tags, and never
     * passes an IOException to its caller. A lost tag or any other I/O failure becomes an empty
     * array, so callers learn of the failure only through their status checks on it.
     */
    @NonNull
    public final byte[] t4Transceive(@NonNull IsoDep tag, @NonNull byte[] bytes) {
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        try {
            Log.d("NFC-Input", HexDump.toHexString(bytes));

            byte[] response = tag.transceive(bytes);
            Log.d("NFC-Response", HexDump.toHexString(response));
            Intrinsics.checkNotNull(response);
            return response;
        } catch (TagLostException e) {
            // TagLostException is a subclass of IOException, so its catch must stay above the
            // general one. Only this branch also closes the IsoDep.
            try {
                tag.close();
            } catch (IOException closeException) {
                // the tag is already gone; nothing left to release
            }
            return new byte[0];
        } catch (IOException e2) {
            return new byte[0];
        }
    }

    /**
     * Eager singleton that holds the fixed selection, length and acknowledgement commands as
     * static hex strings, plus a builder for each reply. Its static setters change a command for
     * every NovoDispatcher at once. Each builder wraps its body the same way: a message byte from
     * tryTime, then the record header, then the outer command prefix with two length fields.
     */
    public static final class Transceiver {
        @NonNull
        public static final Transceiver INSTANCE = new Transceiver();
        @NonNull
        private static String T4Select_SA = "00A4040007D276000085010100";
        @NonNull
        private static String T4Select_SC = "00A4000C02E103";
        @NonNull
        private static String T4Select_RC = "00B000000F";
        @NonNull
        private static String T4Select_SN = "00A4000C02E104";
        @NonNull
        private static String T4Read_LEN = "00B0000002";
        @NonNull
        private static String T4Update_ACK = "00D60000050003D00000";

        private Transceiver() {
        }

        /**
         * The body is fixed, so the result depends only on tryTime.
         */
        @NonNull
        public final String getAskInfoLayer(@NonNull byte[] payload, int tryTime) {
            Intrinsics.checkNotNullParameter(payload, "payload");

            // tryTime 5 gives (5 & 15) | 128 = 133, written as 85.
            String messageID = HexDump.toHexString((byte) ((tryTime & 15) | 128));


            String tmpPayload = "E700000E000C000001030006000000000000";


            String tmpApdu = "D103" + HexDump.toHexString((byte)(tmpPayload.length()/2+1)) + "504844" + messageID + tmpPayload; // NDEF short record: header D1 (well-known TNF), type length 03, payload length, type "PHD" (504844)
            // Worked sizes: the body is 18 bytes, so the record's length byte is 19 (body plus
            // message byte), and the record is 2 + 1 + 3 + 1 + 18 = 25 bytes. The first count is
            // 27 (0x1B), covering the two-byte field 00 19 and the 25-byte record.
            String payloadCMD = "00D60000" + HexDump.toHexString((byte) (tmpApdu.length()/2+2)) + "00" + HexDump.toHexString((byte) (tmpApdu.length()/2)) + tmpApdu;
            return payloadCMD;
        }

        @NonNull
        public final String getAwaitInfoLayer(@NonNull byte[] payload, int tryTime) {
            Intrinsics.checkNotNullParameter(payload, "payload");

            String messageID = HexDump.toHexString((byte) ((tryTime & 15) | 128));


            // A 24-byte body, so the record length byte is 25, the record is 31 bytes and the
            // outer count is 33.
            String tmpPayload = "E7000014001200000107000C01000C0D0006000100020000";

            String tmpApdu = "D103" + HexDump.toHexString((byte)(tmpPayload.length()/2+1)) + "504844" + messageID + tmpPayload; // NDEF short record: header D1 (well-known TNF), type length 03, payload length, type "PHD" (504844)
            String payloadCMD = "00D60000" + HexDump.toHexString((byte) (tmpApdu.length()/2+2)) + "00" + HexDump.toHexString((byte) (tmpApdu.length()/2)) + tmpApdu;
            return payloadCMD;
        }

        @NonNull
        public final String getAwaitLogLayer(@NonNull byte[] payload, int tryTime) {
            Intrinsics.checkNotNullParameter(payload, "payload");

            String messageID = HexDump.toHexString((byte) ((tryTime & 15) | 128));
            String apdu = HexDump.toHexString(payload);

            String invokeId = NovoDispatcherKt.getPayloadInvokeId(apdu);
            String logInstance = NovoDispatcherKt.getPayloadInstance(apdu);
            String index = NovoDispatcherKt.getPayloadIndex(apdu);
            String count = NovoDispatcherKt.getPayloadCount(apdu);
            // The fixed parts are joined around the instance, index and count copied from the
            // device's payload. Their lengths come from the NovoDispatcherKt helpers, which is why
            // the length fields below are computed from the final string.
            String Request = "020100160100FFFFFFFF0D21000C" + logInstance + index + count + "0080";

            String tmpPayload = "E700001E001C" + invokeId + Request;

            String tmpApdu = "D103" + HexDump.toHexString((byte)(tmpPayload.length()/2+1)) + "504844" + messageID + tmpPayload; // NDEF short record: header D1 (well-known TNF), type length 03, payload length, type "PHD" (504844)
            String payloadCMD = "00D60000" + HexDump.toHexString((byte) (tmpApdu.length()/2+2)) + "00" + HexDump.toHexString((byte) (tmpApdu.length()/2)) + tmpApdu;
            return payloadCMD;
        }

        @NonNull
        public final String getAwaitStoreLayer(@NonNull byte[] payload, int tryTime) {
            Intrinsics.checkNotNullParameter(payload, "payload");

            String messageID = HexDump.toHexString((byte) ((tryTime & 15) | 128));
            String apdu = HexDump.toHexString(payload);

            // Only the segment picked out by getPayloadSegment is copied into the reply; the rest
            // of the body is fixed.
            String payloadRet = NovoDispatcherKt.getPayloadSegment(apdu);
            String tmpPayload = "E7000010000E00000107000801000C1C0002" + payloadRet;

            String tmpApdu = "D103" + HexDump.toHexString((byte)(tmpPayload.length()/2+1)) + "504844" + messageID + tmpPayload; // NDEF short record: header D1 (well-known TNF), type length 03, payload length, type "PHD" (504844)
            String payloadCMD = "00D60000" + HexDump.toHexString((byte) (tmpApdu.length()/2+2)) + "00" + HexDump.toHexString((byte) (tmpApdu.length()/2)) + tmpApdu;
            return payloadCMD;
        }

        @NonNull
        public final String getAwaitXferLayer(@NonNull byte[] payload, int tryTime) {
            Intrinsics.checkNotNullParameter(payload, "payload");

            String messageID = HexDump.toHexString((byte) ((tryTime & 15) | 128));

            // No body follows the message byte, so the record's length byte is 1, the record is 7
            // bytes and the outer count is 9.
            String tmpApdu = "D103" + HexDump.toHexString((byte)("".length()/2+1)) + "504844" + messageID; // NDEF short record: header D1 (well-known TNF), type length 03, payload length, type "PHD" (504844)
            String payloadCMD = "00D60000" + HexDump.toHexString((byte) (tmpApdu.length()/2+2)) + "00" + HexDump.toHexString((byte) (tmpApdu.length()/2)) + tmpApdu;
            return payloadCMD;
        }

        @NonNull
        public final String getLayerAwaitConfig(@NonNull byte[] payload, int tryTime) {
            Intrinsics.checkNotNullParameter(payload, "payload");


            String messageID = HexDump.toHexString((byte) ((tryTime & 15) | 128));
            String apdu = HexDump.toHexString(payload);
            String invokeId = NovoDispatcherKt.getPayloadInvokeId(apdu);
            String configId = NovoDispatcherKt.getPayloadConfigId(apdu);
            // invokeId and configId are taken from the device's last payload and echoed back; the
            // rest of the body is fixed.
            String tmpPayload = "E70000160014" + invokeId + "0201000E0000000000000D1C0004" + configId + "0000";

            String tmpApdu = "D103" + HexDump.toHexString((byte)(tmpPayload.length()/2+1)) + "504844" + messageID + tmpPayload; // NDEF short record: header D1 (well-known TNF), type length 03, payload length, type "PHD" (504844)
            String payloadCMD = "00D60000" + HexDump.toHexString((byte) (tmpApdu.length()/2+2)) + "00" + HexDump.toHexString((byte) (tmpApdu.length()/2)) + tmpApdu;
            return payloadCMD;
        }

        @NonNull
        public final String getLayerAwaitReq(@NonNull byte[] payload, int tryTime) {
            Intrinsics.checkNotNullParameter(payload, "payload");

            String messageID = HexDump.toHexString((byte) ((tryTime & 15) | 128));
            String apdu = HexDump.toHexString(payload);
            // Skips the first 32 hex characters (16 bytes) of the payload, keeps the next 20 (10
            // bytes) and pads them with 20 zeros to 40 characters. If fewer than 32 characters are
            // present, substring throws.
            String payloadContext = StringsKt.take(apdu.substring(32), 20) + "00000000000000000000";
            // Overwrites characters 28 to 35, which are bytes 14 to 17 of the 20-byte block.
            // replaceRange needs at least 36 characters, so the take above must return at least
            // 16.
            payloadContext = StringsKt.replaceRange(payloadContext, 28, 36, "80000000").toString();


            // The fixed header is 10 bytes and payloadContext 20, so the body is 30 bytes: record
            // length byte 31, record 37 bytes, outer count 39.
            String tmpPayload = "E300" + "00" + "2C00" + "03" + "507900" + "26" + payloadContext;

            String tmpApdu = "D103" + HexDump.toHexString((byte)(tmpPayload.length()/2+1)) + "504844" + messageID + tmpPayload; // NDEF short record: header D1 (well-known TNF), type length 03, payload length, type "PHD" (504844)
            String payloadCMD = "00D60000" + HexDump.toHexString((byte) (tmpApdu.length()/2+2)) + "00" + HexDump.toHexString((byte) (tmpApdu.length()/2)) + tmpApdu;
            return payloadCMD;
        }

        /**
         * Builds the read command for one layer, with _len the count that TransLength computed
         * (255 at most).
         */
        @NonNull
        public final String getLayerLength(byte _len) {
            String _cmd = HexDump.toHexString(_len);

            return "00B00002" + _cmd;
        }

        /**
         * Used for the rest of a layer longer than 255 bytes; only its fixed prefix differs from
         * getLayerLength.
         */
        @NonNull
        public final String getSecondLayerLength(byte _len) {
            String _cmd = HexDump.toHexString(_len);
            return "00B00101" + _cmd;
        }

        @NonNull
        public final String getT4Read_LEN() {
            return T4Read_LEN;
        }

        @NonNull
        public final String getT4Select_RC() {
            return T4Select_RC;
        }

        @NonNull
        public final String getT4Select_SA() {
            return T4Select_SA;
        }

        @NonNull
        public final String getT4Select_SC() {
            return T4Select_SC;
        }

        @NonNull
        public final String getT4Select_SN() {
            return T4Select_SN;
        }

        @NonNull
        public final String getT4Update_ACK() {
            return T4Update_ACK;
        }

        /**
         * Like the other setters, this changes the shared static command for every later read in
         * the process.
         */
        public final void setT4Read_LEN(@NonNull String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            T4Read_LEN = str;
        }

        public final void setT4Select_RC(@NonNull String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            T4Select_RC = str;
        }

        public final void setT4Select_SA(@NonNull String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            T4Select_SA = str;
        }

        public final void setT4Select_SC(@NonNull String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            T4Select_SC = str;
        }

        public final void setT4Select_SN(@NonNull String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            T4Select_SN = str;
        }

        public final void setT4Update_ACK(@NonNull String str) {
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            T4Update_ACK = str;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Synchronized on the Companion, so concurrent first calls create only one instance. Every
         * caller gets the same object and so shares its channel, flags and results.
         */
        @NonNull
        public final synchronized NovoDispatcher getInstance() {
            if (NovoDispatcher.instance == null) {
                NovoDispatcher.instance = new NovoDispatcher();
            }
            NovoDispatcher novoDispatcher = NovoDispatcher.instance;
            Intrinsics.checkNotNull(novoDispatcher);
            return novoDispatcher;
        }
    }
}
