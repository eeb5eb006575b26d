package io.flutter.plugins.nfcmanager

import java.util.Calendar
import java.util.TimeZone

/*
 * What NovoDispatcher reads from the pen. The pen is an NFC Forum Type 4 tag whose NDEF file
 * carries one message at a time: a 2-byte length, then an NDEF record of type "PHD" whose payload
 * is a 1-byte PHD header followed by an IEEE 11073-20601 APDU. Log entries come in
 * MDC_NOTI_SEGMENT_DATA event reports, newest first; each entry is the absolute time (8 bytes
 * BCD: century, year, month, day, hour, minute, second, hundredths) and the dose (a 4-byte
 * FLOAT-Type in IU: signed 8-bit exponent, signed 24-bit mantissa).
 */

/** The steps of one exchange with the pen: read the length, read the message, ack it, answer it. */
enum class T4LayerStepType { GetLength, TransLength, LayerAck, LayerDetail }

/** Where the 11073 session with the pen stands. */
enum class T4LayerDetailType {
    AWAIT_ASSOCIATION_REQ,
    AWAIT_CONFIGURATION,
    ASK_INFORMATION,
    AWAIT_INFORMATION,
    AWAIT_STORAGE_INFO,
    AWAIT_XFER_CONFIRM,
    AWAIT_LOG_DATA,
    AWAIT_CLOSE_DOWN,
}

private const val ROIV_CONFIRMED_EVENT_REPORT = 0x0101
private const val MDC_NOTI_SEGMENT_DATA = 0x0D21
private const val ENTRY_SIZE = 12

/** The command succeeded: the response ends with status word 90 00. */
fun responseIsOkey(response: ByteArray): Boolean {
    return response.size >= 2 && response[response.size - 2] == 0x90.toByte() && response[response.size - 1] == 0x00.toByte()
}

/** Two bytes, big-endian, as a number (the NDEF file's length field). */
fun transToInt(bytes: ByteArray): Short {
    return ((bytes[0].toInt() and 0xFF shl 8) or (bytes[1].toInt() and 0xFF)).toShort()
}

/** The response without its 2-byte status word. */
fun dropEndCode(response: ByteArray): ByteArray {
    return response.copyOfRange(0, maxOf(0, response.size - 2))
}

/**
 * The 11073 APDU in an NDEF "PHD" record (a read response, status word included): the record's
 * payload less its 1-byte PHD header. Empty when the record carries no APDU.
 */
fun getLayerPayload(record: ByteArray): ByteArray {
    if (record.size < 3) {
        return ByteArray(0)
    }
    val header = record[0].toInt()
    val typeLength = record[1].toInt() and 0xFF
    val shortRecord = header and 0x10 != 0
    var offset = 2
    val payloadLength = if (shortRecord) {
        record[offset].toInt() and 0xFF
    } else {
        ((record[offset].toInt() and 0xFF) shl 24) or ((record[offset + 1].toInt() and 0xFF) shl 16) or
            ((record[offset + 2].toInt() and 0xFF) shl 8) or (record[offset + 3].toInt() and 0xFF)
    }
    offset += if (shortRecord) 1 else 4
    val idLength = if (header and 0x08 != 0) record[offset++].toInt() and 0xFF else 0
    val start = offset + typeLength + idLength + 1
    val end = minOf(record.size, offset + typeLength + idLength + payloadLength)
    return if (payloadLength <= 1 || start >= end) ByteArray(0) else record.copyOfRange(start, end)
}

/**
 * The dose entries of a segment-data event report, as absoluteTime (epoch seconds, UTC) and
 * units (tenths of an IU); none for any other APDU.
 */
fun getPayloadRecords(apdu: ByteArray): List<Map<String, Long>> {
    if (apdu.size < 36 || u16(apdu, 8) != ROIV_CONFIRMED_EVENT_REPORT || u16(apdu, 18) != MDC_NOTI_SEGMENT_DATA) {
        return emptyList()
    }
    val count = u32(apdu, 28)
    val records = ArrayList<Map<String, Long>>()
    var offset = 36
    for (i in 0 until count) {
        if (offset + ENTRY_SIZE > apdu.size) {
            break
        }
        records.add(mapOf("absoluteTime" to absoluteTime(apdu, offset), "units" to tenths(apdu, offset + 8)))
        offset += ENTRY_SIZE
    }
    return records
}

/** The log read can stop: this layer reached an entry no newer than the last one already known. */
fun checkIsReadNewOver(records: List<Map<String, Long>>, lastLogTime: Long): Boolean {
    return records.any { (it["absoluteTime"] ?: Long.MAX_VALUE) <= lastLogTime }
}

/** The invoke id of a PRST APDU, as hex. */
fun getPayloadInvokeId(apdu: String): String = apdu.substring(12, 16)

/** The config-report-id of a configuration event report, as hex. */
fun getPayloadConfigId(apdu: String): String = apdu.substring(44, 48)

/** The first segment's instance number in a segment-info response, as hex. */
fun getPayloadSegment(apdu: String): String = apdu.substring(44, 48)

/** The segment instance of a segment-data event report, as hex. */
fun getPayloadInstance(apdu: String): String = apdu.substring(44, 48)

/** The index of a segment-data event report's first entry, as hex. */
fun getPayloadIndex(apdu: String): String = apdu.substring(48, 56)

/** The number of entries in a segment-data event report, as hex. */
fun getPayloadCount(apdu: String): String = apdu.substring(56, 64)

private fun u16(bytes: ByteArray, offset: Int): Int =
    ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

private fun u32(bytes: ByteArray, offset: Int): Int = (u16(bytes, offset) shl 16) or u16(bytes, offset + 2)

private fun bcd(bytes: ByteArray, offset: Int): Int =
    (bytes[offset].toInt() shr 4 and 0xF) * 10 + (bytes[offset].toInt() and 0xF)

private fun absoluteTime(bytes: ByteArray, offset: Int): Long {
    val time = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
    time.clear()
    time.set(
        bcd(bytes, offset) * 100 + bcd(bytes, offset + 1), bcd(bytes, offset + 2) - 1, bcd(bytes, offset + 3),
        bcd(bytes, offset + 4), bcd(bytes, offset + 5), bcd(bytes, offset + 6)
    )
    return time.timeInMillis / 1000
}

/** A FLOAT-Type value in tenths, rounded. */
private fun tenths(bytes: ByteArray, offset: Int): Long {
    val exponent = bytes[offset].toInt()
    val mantissa = (u32(bytes, offset) shl 8) shr 8
    return Math.round(mantissa * Math.pow(10.0, exponent.toDouble()) * 10)
}
