package io.flutter.plugins.nfcmanager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * For tests only: an insulin pen on NFC, an NFC Forum Type 4 tag whose NDEF file carries IEEE
 * 11073-20601 messages in "PHD" records. It answers the reader's commands from a log of doses
 * (newest first), 20 entries per segment-data report, and closes the association when the log is
 * sent. A command can be made to fail, and the pen can be taken away.
 */
final class NovoPen {
    static final byte[] OK = {(byte) 0x90, 0x00};
    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] CC = HexDump.hexStringToByteArray("000F20003B00340406E10404000000");
    private static final int PER_REPORT = 20;

    final byte[] id;
    private final List<long[]> doses = new ArrayList<>();
    private String failing;
    private boolean gone;
    private boolean ndefSelected;
    private byte[] file;
    private int sent;
    private boolean transferring;

    /** Doses as {epoch seconds (UTC), tenths of an IU}, newest first. */
    NovoPen(byte[] id, List<long[]> doses) {
        this.id = id;
        this.doses.addAll(doses);
        // An association request: version, one data protocol (20601) and the pen's association information.
        file = message("E2000032" + "80000000" + "0001002A" + "50790026" + "80000000" + "A000" + "80000000" + "00000000"
                + "00800000" + "0008A1B2C3D4E5F60708" + "4000" + "00000000" + "00000000");
    }

    /** The pen answers the command starting with this hex with an error status. */
    void failOn(String commandHex) {
        failing = commandHex;
    }

    /** The pen leaves the field: the next command finds no tag. */
    void takeAway() {
        gone = true;
    }

    boolean isGone() {
        return gone;
    }

    byte[] transceive(byte[] command) {
        String hex = HexDump.toHexString(command);
        if (failing != null && hex.startsWith(failing)) {
            return new byte[] {0x6F, 0x00};
        }
        if (hex.startsWith("00A40400")) {
            return OK;
        } else if (hex.startsWith("00A4000C02")) {
            ndefSelected = hex.endsWith("E104");
            return hex.endsWith("E103") || ndefSelected ? OK : NOT_FOUND;
        } else if (hex.startsWith("00B0")) {
            int offset = (command[2] & 0xFF) << 8 | (command[3] & 0xFF);
            int length = command[4] & 0xFF;
            byte[] source = ndefSelected ? file : CC;
            return concat(Arrays.copyOfRange(source, offset, Math.min(source.length, offset + length)), OK);
        } else if (hex.startsWith("00D6")) {
            byte[] written = Arrays.copyOfRange(command, 5, command.length);
            if (!HexDump.toHexString(written).equals("0003D00000")) {
                answer(NovoDispatcherKt.getLayerPayload(Arrays.copyOfRange(written, 2, written.length)));
            }
            return OK;
        }
        return NOT_FOUND;
    }

    /** What the pen says next, after the reader's APDU. */
    private void answer(byte[] apdu) {
        String hex = HexDump.toHexString(apdu);
        if (hex.startsWith("E300")) {
            file = message(prst("0101", "0000FFFFFFFF0D1C0006" + "4000" + "00000000"));
        } else if (hex.startsWith("E7") && hex.substring(16, 20).equals("0201") && hex.substring(36, 40).equals("0D1C")) {
            file = message(null);
        } else if (hex.startsWith("E7") && hex.substring(16, 20).equals("0103")) {
            file = message(prst("0203", "000000010A4400024000"));
        } else if (hex.startsWith("E7") && hex.substring(28, 32).equals("0C0D")) {
            file = message(prst("0207", "01000C0D000A" + "00010006" + "0010" + "00000000"));
        } else if (hex.startsWith("E7") && hex.substring(28, 32).equals("0C1C")) {
            transferring = true;
            file = message(prst("0207", "01000C1C0004" + hex.substring(36, 40) + "0000"));
        } else if (transferring && (apdu.length == 0 || hex.substring(36, 40).equals("0D21"))) {
            file = message(sent < doses.size() ? segmentData() : "E40000020000");
        }
    }

    private String segmentData() {
        int count = Math.min(PER_REPORT, doses.size() - sent);
        StringBuilder entries = new StringBuilder();
        for (int i = sent; i < sent + count; i++) {
            entries.append(bcdTime(doses.get(i)[0])).append(HexDump.toHexString(new byte[] {(byte) 0xFF,
                (byte) (doses.get(i)[1] >> 16), (byte) (doses.get(i)[1] >> 8), (byte) doses.get(i)[1]}));
        }
        String report = "0010" + String.format("%08X%08X", sent, count) + "0000" + String.format("%04X", count * 12) + entries;
        sent += count;
        return prst("0101", "0100FFFFFFFF0D21" + String.format("%04X", report.length() / 2) + report);
    }

    private static String bcdTime(long epochSeconds) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.setTimeInMillis(epochSeconds * 1000);
        int[] fields = {time.get(Calendar.YEAR) / 100, time.get(Calendar.YEAR) % 100, time.get(Calendar.MONTH) + 1,
            time.get(Calendar.DAY_OF_MONTH), time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE), time.get(Calendar.SECOND), 0};
        StringBuilder bcd = new StringBuilder();
        for (int field : fields) {
            bcd.append(field / 10).append(field % 10);
        }
        return bcd.toString();
    }

    /** A PRST APDU: invoke id 0x1234, the data-APDU choice and its content. */
    private static String prst(String choice, String content) {
        String data = "1234" + choice + String.format("%04X", content.length() / 2) + content;
        return "E700" + String.format("%04X%04X", data.length() / 2 + 2, data.length() / 2) + data;
    }

    /** The NDEF file holding the APDU in a PHD record (none: a bare PHD header). */
    private static byte[] message(String apduHex) {
        byte[] payload = concat(new byte[] {(byte) 0x80}, apduHex == null ? new byte[0] : HexDump.hexStringToByteArray(apduHex));
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        boolean shortRecord = payload.length <= 255;
        record.write(shortRecord ? 0xD1 : 0xC1);
        record.write(3);
        if (!shortRecord) {
            record.write(0);
            record.write(0);
            record.write(payload.length >> 8);
        }
        record.write(payload.length & 0xFF);
        record.write('P');
        record.write('H');
        record.write('D');
        record.write(payload, 0, payload.length);
        byte[] bytes = record.toByteArray();
        return concat(new byte[] {(byte) (bytes.length >> 8), (byte) bytes.length}, bytes);
    }

    static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }
}
