/*
 * Converts ReadingSyncDto to and from a JSON object with 49 snake_case keys using Moshi. fromJson
 * matches each key by its position in options and reads it with one of the shared per-type
 * adapters held in the fields. It also records in mask1 which of the last ten keys appeared. If
 * all ten appeared it calls the ReadingSyncDto constructor directly; otherwise it calls a
 * reflectively found constructor that fills in their defaults, and caches that constructor in
 * constructorRef. toJson writes every property back under the same keys in the same order, so the
 * key list, the when branches and the reflective parameter order must stay aligned.
 */
package com.example.data.network

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import kotlin.collections.emptySet

/**
 * Takes the Moshi instance only to fetch the per-type adapters below; moshi is a plain constructor
 * parameter, not a stored property.
 */
public class ReadingSyncDtoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ReadingSyncDto>() {
  /**
   * selectName returns the index of the matching name in this list, so index i must match when
   * branch i in fromJson. Adding, removing or reordering a key shifts every branch after it. A
   * name not in the list yields -1.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("recorded_at_ms",
      "recorded_at_iso", "sim_slot", "operator_name", "mcc_mnc", "network_type", "rsrp", "rsrq",
      "sinr", "rssi", "asu", "signal_level", "cqi", "timing_advance", "ta_distance_m", "pci", "tac",
      "cell_id", "enb_id", "local_cell_id", "band", "arfcn", "duplex", "bandwidth_khz",
      "dl_freq_mhz", "ul_freq_mhz", "latitude", "longitude", "altitude", "gps_accuracy_m",
      "speed_mps", "bearing_deg", "location_provider", "gnss_sats_used", "gnss_sats_total",
      "local_ip", "public_ip", "neighbor_count", "status", "cell_age_ms", "latency_ms",
      "ping_min_ms", "ping_avg_ms", "ping_max_ms", "jitter_ms", "packet_loss_pct",
      "latency_test_method", "download_mbps", "throughput_host")

  /**
   * Adapter for the primitive Long recorded_at_ms. The name argument labels the lookup, and
   * fromJson turns a null result from it into unexpectedNull.
   */
  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.javaPrimitiveType,
      emptySet(), "recorded_at_ms")

  /**
   * Shared by every required string key: recorded_at_iso, operator_name, mcc_mnc, network_type,
   * band, duplex and status. A null result for any of them throws instead of being stored.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "recorded_at_iso")

  /**
   * Serves the primitive Int keys sim_slot, gnss_sats_used, gnss_sats_total and neighbor_count,
   * each of which rejects a null result in fromJson.
   */
  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "sim_slot")

  /**
   * Boxed Int adapter for the nullable signal and cell fields. A JSON null comes back as null and
   * is stored without error.
   */
  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "rsrp")

  /**
   * Boxed Long adapter used for cell_id, enb_id, cell_age_ms and latency_ms.
   */
  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "cell_id")

  /**
   * Boxed Double adapter used for frequencies, coordinates, ping, jitter, loss and download
   * values.
   */
  private val nullableDoubleAdapter: JsonAdapter<Double?> =
      moshi.adapter(Double::class.javaObjectType, emptySet(), "dl_freq_mhz")

  /**
   * Boxed Float adapter used for gps_accuracy_m, speed_mps and bearing_deg.
   */
  private val nullableFloatAdapter: JsonAdapter<Float?> =
      moshi.adapter(Float::class.javaObjectType, emptySet(), "gps_accuracy_m")

  /**
   * Same String type as stringAdapter, but assigned to nullable keys, so a JSON null is kept as
   * null rather than rejected.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "location_provider")

  @Volatile
  private var constructorRef: Constructor<ReadingSyncDto>? = null

  /**
   * Returns "GeneratedJsonAdapter(ReadingSyncDto)"; the 36 sets the StringBuilder's starting
   * capacity.
   */
  public override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("ReadingSyncDto").append(')') }

  /**
   * Each local starts null so that an absent key can be told apart after the loop. Required keys
   * fail with missingProperty when absent and with unexpectedNull when explicitly null. Nullable
   * keys without defaults simply stay null. A repeated key overwrites the value read earlier.
   */
  public override fun fromJson(reader: JsonReader): ReadingSyncDto {
    var recorded_at_ms: Long? = null
    var recorded_at_iso: String? = null
    var sim_slot: Int? = null
    var operator_name: String? = null
    var mcc_mnc: String? = null
    var network_type: String? = null
    var rsrp: Int? = null
    var rsrq: Int? = null
    var sinr: Int? = null
    var rssi: Int? = null
    var asu: Int? = null
    var signal_level: Int? = null
    var cqi: Int? = null
    var timing_advance: Int? = null
    var ta_distance_m: Int? = null
    var pci: Int? = null
    var tac: Int? = null
    var cell_id: Long? = null
    var enb_id: Long? = null
    var local_cell_id: Int? = null
    var band: String? = null
    var arfcn: Int? = null
    var duplex: String? = null
    var bandwidth_khz: Int? = null
    var dl_freq_mhz: Double? = null
    var ul_freq_mhz: Double? = null
    var latitude: Double? = null
    var longitude: Double? = null
    var altitude: Double? = null
    var gps_accuracy_m: Float? = null
    var speed_mps: Float? = null
    var bearing_deg: Float? = null
    var location_provider: String? = null
    var gnss_sats_used: Int? = null
    var gnss_sats_total: Int? = null
    var local_ip: String? = null
    var public_ip: String? = null
    var neighbor_count: Int? = null
    var status: String? = null
    var cell_age_ms: Long? = null
    var latency_ms: Long? = null
    var ping_min_ms: Double? = null
    var ping_avg_ms: Double? = null
    var ping_max_ms: Double? = null
    var jitter_ms: Double? = null
    var packet_loss_pct: Double? = null
    var latency_test_method: String? = null
    var download_mbps: Double? = null
    var throughput_host: String? = null
    // Bit masks of parameters with defaults; a cleared bit means the value was read.
    val mask0 = -1
    // Bits 7 to 16 stand for constructor parameters 39 to 48, cell_age_ms through throughput_host,
    // counting from 32 because mask0 covers parameters 0 to 31. Each of those keys clears its bit
    // when read, even when its value is null, so an explicit null replaces the default.
    var mask1 = -1
    // beginObject throws if the next token is not an object, so a top-level array or null never
    // reaches the loop.
    reader.beginObject()
    while (reader.hasNext()) {
      // The integer returned here is the key's index in options, or -1 when the name is unknown.
      when (reader.selectName(options)) {
        // Required keys: a null result throws unexpectedNull, naming the key and the reader's
        // current path.
        0 -> recorded_at_ms = longAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("recorded_at_ms", "recorded_at_ms", reader)
        1 -> recorded_at_iso = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("recorded_at_iso", "recorded_at_iso", reader)
        2 -> sim_slot = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sim_slot",
            "sim_slot", reader)
        3 -> operator_name = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("operator_name", "operator_name", reader)
        4 -> mcc_mnc = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mcc_mnc",
            "mcc_mnc", reader)
        5 -> network_type = stringAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("network_type", "network_type", reader)
        // Nullable keys without a default leave the masks untouched, so an absent key and an
        // explicit null both end as null.
        6 -> rsrp = nullableIntAdapter.fromJson(reader)
        7 -> rsrq = nullableIntAdapter.fromJson(reader)
        8 -> sinr = nullableIntAdapter.fromJson(reader)
        9 -> rssi = nullableIntAdapter.fromJson(reader)
        10 -> asu = nullableIntAdapter.fromJson(reader)
        11 -> signal_level = nullableIntAdapter.fromJson(reader)
        12 -> cqi = nullableIntAdapter.fromJson(reader)
        13 -> timing_advance = nullableIntAdapter.fromJson(reader)
        14 -> ta_distance_m = nullableIntAdapter.fromJson(reader)
        15 -> pci = nullableIntAdapter.fromJson(reader)
        16 -> tac = nullableIntAdapter.fromJson(reader)
        17 -> cell_id = nullableLongAdapter.fromJson(reader)
        18 -> enb_id = nullableLongAdapter.fromJson(reader)
        19 -> local_cell_id = nullableIntAdapter.fromJson(reader)
        20 -> band = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("band", "band",
            reader)
        21 -> arfcn = nullableIntAdapter.fromJson(reader)
        22 -> duplex = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("duplex",
            "duplex", reader)
        23 -> bandwidth_khz = nullableIntAdapter.fromJson(reader)
        24 -> dl_freq_mhz = nullableDoubleAdapter.fromJson(reader)
        25 -> ul_freq_mhz = nullableDoubleAdapter.fromJson(reader)
        26 -> latitude = nullableDoubleAdapter.fromJson(reader)
        27 -> longitude = nullableDoubleAdapter.fromJson(reader)
        28 -> altitude = nullableDoubleAdapter.fromJson(reader)
        29 -> gps_accuracy_m = nullableFloatAdapter.fromJson(reader)
        30 -> speed_mps = nullableFloatAdapter.fromJson(reader)
        31 -> bearing_deg = nullableFloatAdapter.fromJson(reader)
        32 -> location_provider = nullableStringAdapter.fromJson(reader)
        // Although these are satellite counts, the field is a primitive Int, so a null result
        // fails the whole read instead of being stored.
        33 -> gnss_sats_used = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("gnss_sats_used", "gnss_sats_used", reader)
        34 -> gnss_sats_total = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("gnss_sats_total", "gnss_sats_total", reader)
        35 -> local_ip = nullableStringAdapter.fromJson(reader)
        36 -> public_ip = nullableStringAdapter.fromJson(reader)
        37 -> neighbor_count = intAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("neighbor_count", "neighbor_count", reader)
        38 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        // Key 39 clears bit 7 (0xffffff7f). Each later branch clears the next bit up, ending with
        // bit 16 (0xfffeffff) for throughput_host at key 48.
        39 -> {
          cell_age_ms = nullableLongAdapter.fromJson(reader)
          mask1 = mask1 and 0xffffff7f.toInt()
        }
        40 -> {
          latency_ms = nullableLongAdapter.fromJson(reader)
          mask1 = mask1 and 0xfffffeff.toInt()
        }
        41 -> {
          ping_min_ms = nullableDoubleAdapter.fromJson(reader)
          mask1 = mask1 and 0xfffffdff.toInt()
        }
        42 -> {
          ping_avg_ms = nullableDoubleAdapter.fromJson(reader)
          mask1 = mask1 and 0xfffffbff.toInt()
        }
        43 -> {
          ping_max_ms = nullableDoubleAdapter.fromJson(reader)
          mask1 = mask1 and 0xfffff7ff.toInt()
        }
        44 -> {
          jitter_ms = nullableDoubleAdapter.fromJson(reader)
          mask1 = mask1 and 0xffffefff.toInt()
        }
        45 -> {
          packet_loss_pct = nullableDoubleAdapter.fromJson(reader)
          mask1 = mask1 and 0xffffdfff.toInt()
        }
        46 -> {
          latency_test_method = nullableStringAdapter.fromJson(reader)
          mask1 = mask1 and 0xffffbfff.toInt()
        }
        47 -> {
          download_mbps = nullableDoubleAdapter.fromJson(reader)
          mask1 = mask1 and 0xffff7fff.toInt()
        }
        48 -> {
          throughput_host = nullableStringAdapter.fromJson(reader)
          mask1 = mask1 and 0xfffeffff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // skipValue consumes the whole value, including nested objects or arrays, so the loop
          // resumes at the next name.
          reader.skipValue()
        }
      }
    }
    // Reached only after hasNext returns false, so endObject closes the object that beginObject
    // opened.
    reader.endObject()
    // 0xfffe007f is mask1 with bits 7 to 16 cleared, which means all ten keys with defaults
    // appeared. For example, if only latency_ms is missing, bit 8 stays set, mask1 becomes
    // 0xfffe017f, and the reflective branch runs instead.
    if (mask1 == 0xfffe007f.toInt()) {
      // All parameters with defaults were read, so the primary constructor can be called directly.
      return ReadingSyncDto(
          recorded_at_ms = recorded_at_ms ?: throw Util.missingProperty("recorded_at_ms",
              "recorded_at_ms", reader),
          recorded_at_iso = recorded_at_iso ?: throw Util.missingProperty("recorded_at_iso",
              "recorded_at_iso", reader),
          sim_slot = sim_slot ?: throw Util.missingProperty("sim_slot", "sim_slot", reader),
          operator_name = operator_name ?: throw Util.missingProperty("operator_name",
              "operator_name", reader),
          mcc_mnc = mcc_mnc ?: throw Util.missingProperty("mcc_mnc", "mcc_mnc", reader),
          network_type = network_type ?: throw Util.missingProperty("network_type", "network_type",
              reader),
          rsrp = rsrp,
          rsrq = rsrq,
          sinr = sinr,
          rssi = rssi,
          asu = asu,
          signal_level = signal_level,
          cqi = cqi,
          timing_advance = timing_advance,
          ta_distance_m = ta_distance_m,
          pci = pci,
          tac = tac,
          cell_id = cell_id,
          enb_id = enb_id,
          local_cell_id = local_cell_id,
          band = band ?: throw Util.missingProperty("band", "band", reader),
          arfcn = arfcn,
          duplex = duplex ?: throw Util.missingProperty("duplex", "duplex", reader),
          bandwidth_khz = bandwidth_khz,
          dl_freq_mhz = dl_freq_mhz,
          ul_freq_mhz = ul_freq_mhz,
          latitude = latitude,
          longitude = longitude,
          altitude = altitude,
          gps_accuracy_m = gps_accuracy_m,
          speed_mps = speed_mps,
          bearing_deg = bearing_deg,
          location_provider = location_provider,
          gnss_sats_used = gnss_sats_used ?: throw Util.missingProperty("gnss_sats_used",
              "gnss_sats_used", reader),
          gnss_sats_total = gnss_sats_total ?: throw Util.missingProperty("gnss_sats_total",
              "gnss_sats_total", reader),
          local_ip = local_ip,
          public_ip = public_ip,
          neighbor_count = neighbor_count ?: throw Util.missingProperty("neighbor_count",
              "neighbor_count", reader),
          status = status ?: throw Util.missingProperty("status", "status", reader),
          cell_age_ms = cell_age_ms,
          latency_ms = latency_ms,
          ping_min_ms = ping_min_ms,
          ping_avg_ms = ping_avg_ms,
          ping_max_ms = ping_max_ms,
          jitter_ms = jitter_ms,
          packet_loss_pct = packet_loss_pct,
          latency_test_method = latency_test_method,
          download_mbps = download_mbps,
          throughput_host = throughput_host
      )
    } else {
      // Some defaults are needed, so the synthetic defaults constructor is invoked reflectively.
      val localConstructor: Constructor<ReadingSyncDto> = this.constructorRef
          ?: ReadingSyncDto::class.java.getDeclaredConstructor(Long::class.javaPrimitiveType,
              String::class.java, Int::class.javaPrimitiveType, String::class.java,
              String::class.java, String::class.java, Int::class.javaObjectType,
              Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
              Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
              Int::class.javaObjectType, Int::class.javaObjectType, Int::class.javaObjectType,
              Int::class.javaObjectType, Long::class.javaObjectType, Long::class.javaObjectType,
              Int::class.javaObjectType, String::class.java, Int::class.javaObjectType,
              String::class.java, Int::class.javaObjectType, Double::class.javaObjectType,
              Double::class.javaObjectType, Double::class.javaObjectType,
              Double::class.javaObjectType, Double::class.javaObjectType,
              Float::class.javaObjectType, Float::class.javaObjectType,
              Float::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
              Int::class.javaPrimitiveType, String::class.java, String::class.java,
              Int::class.javaPrimitiveType, String::class.java, Long::class.javaObjectType,
              Long::class.javaObjectType, Double::class.javaObjectType,
              Double::class.javaObjectType, Double::class.javaObjectType,
              Double::class.javaObjectType, Double::class.javaObjectType, String::class.java,
              Double::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
              Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              // Stored so later calls skip the lookup. The parameter list is the 49 property types
              // in order, then two primitive Int masks and the marker type. It must match a
              // declared ReadingSyncDto constructor exactly, or getDeclaredConstructor throws
              // NoSuchMethodException.
              this.constructorRef = it }
      // Arguments follow constructor order, then mask0, mask1 and a null marker. For each
      // defaulted parameter whose bit is still set, the constructor uses the default in place of
      // the passed null. mask0 stays -1 because no key clears a bit in it. Required values are
      // checked here too, so a missing required key throws before the constructor runs.
      return localConstructor.newInstance(
          recorded_at_ms ?: throw Util.missingProperty("recorded_at_ms", "recorded_at_ms", reader),
          recorded_at_iso ?: throw Util.missingProperty("recorded_at_iso", "recorded_at_iso",
              reader),
          sim_slot ?: throw Util.missingProperty("sim_slot", "sim_slot", reader),
          operator_name ?: throw Util.missingProperty("operator_name", "operator_name", reader),
          mcc_mnc ?: throw Util.missingProperty("mcc_mnc", "mcc_mnc", reader),
          network_type ?: throw Util.missingProperty("network_type", "network_type", reader),
          rsrp,
          rsrq,
          sinr,
          rssi,
          asu,
          signal_level,
          cqi,
          timing_advance,
          ta_distance_m,
          pci,
          tac,
          cell_id,
          enb_id,
          local_cell_id,
          band ?: throw Util.missingProperty("band", "band", reader),
          arfcn,
          duplex ?: throw Util.missingProperty("duplex", "duplex", reader),
          bandwidth_khz,
          dl_freq_mhz,
          ul_freq_mhz,
          latitude,
          longitude,
          altitude,
          gps_accuracy_m,
          speed_mps,
          bearing_deg,
          location_provider,
          gnss_sats_used ?: throw Util.missingProperty("gnss_sats_used", "gnss_sats_used", reader),
          gnss_sats_total ?: throw Util.missingProperty("gnss_sats_total", "gnss_sats_total",
              reader),
          local_ip,
          public_ip,
          neighbor_count ?: throw Util.missingProperty("neighbor_count", "neighbor_count", reader),
          status ?: throw Util.missingProperty("status", "status", reader),
          cell_age_ms,
          latency_ms,
          ping_min_ms,
          ping_avg_ms,
          ping_max_ms,
          jitter_ms,
          packet_loss_pct,
          latency_test_method,
          download_mbps,
          throughput_host,
          mask0,
          mask1,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  /**
   * Writes each of the 49 properties under the key fromJson reads, in the same order as options.
   * Nullable properties go through the nullable adapters, so a null reaches the writer as a JSON
   * null; whether the key then appears depends on the writer's serializeNulls setting.
   */
  public override fun toJson(writer: JsonWriter, value_: ReadingSyncDto?) {
    // A null ReadingSyncDto is refused rather than written as a JSON null; nullSafe() wraps this
    // adapter to allow that.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // The key order below does not affect reading, because fromJson matches by name, but keeping
    // it aligned with options keeps the two methods easy to compare.
    writer.beginObject()
    writer.name("recorded_at_ms")
    longAdapter.toJson(writer, value_.recorded_at_ms)
    writer.name("recorded_at_iso")
    stringAdapter.toJson(writer, value_.recorded_at_iso)
    writer.name("sim_slot")
    intAdapter.toJson(writer, value_.sim_slot)
    writer.name("operator_name")
    stringAdapter.toJson(writer, value_.operator_name)
    writer.name("mcc_mnc")
    stringAdapter.toJson(writer, value_.mcc_mnc)
    writer.name("network_type")
    stringAdapter.toJson(writer, value_.network_type)
    writer.name("rsrp")
    nullableIntAdapter.toJson(writer, value_.rsrp)
    writer.name("rsrq")
    nullableIntAdapter.toJson(writer, value_.rsrq)
    writer.name("sinr")
    nullableIntAdapter.toJson(writer, value_.sinr)
    writer.name("rssi")
    nullableIntAdapter.toJson(writer, value_.rssi)
    writer.name("asu")
    nullableIntAdapter.toJson(writer, value_.asu)
    writer.name("signal_level")
    nullableIntAdapter.toJson(writer, value_.signal_level)
    writer.name("cqi")
    nullableIntAdapter.toJson(writer, value_.cqi)
    writer.name("timing_advance")
    nullableIntAdapter.toJson(writer, value_.timing_advance)
    writer.name("ta_distance_m")
    nullableIntAdapter.toJson(writer, value_.ta_distance_m)
    writer.name("pci")
    nullableIntAdapter.toJson(writer, value_.pci)
    writer.name("tac")
    nullableIntAdapter.toJson(writer, value_.tac)
    writer.name("cell_id")
    nullableLongAdapter.toJson(writer, value_.cell_id)
    writer.name("enb_id")
    nullableLongAdapter.toJson(writer, value_.enb_id)
    writer.name("local_cell_id")
    nullableIntAdapter.toJson(writer, value_.local_cell_id)
    writer.name("band")
    stringAdapter.toJson(writer, value_.band)
    writer.name("arfcn")
    nullableIntAdapter.toJson(writer, value_.arfcn)
    writer.name("duplex")
    stringAdapter.toJson(writer, value_.duplex)
    writer.name("bandwidth_khz")
    nullableIntAdapter.toJson(writer, value_.bandwidth_khz)
    writer.name("dl_freq_mhz")
    nullableDoubleAdapter.toJson(writer, value_.dl_freq_mhz)
    writer.name("ul_freq_mhz")
    nullableDoubleAdapter.toJson(writer, value_.ul_freq_mhz)
    writer.name("latitude")
    nullableDoubleAdapter.toJson(writer, value_.latitude)
    writer.name("longitude")
    nullableDoubleAdapter.toJson(writer, value_.longitude)
    writer.name("altitude")
    nullableDoubleAdapter.toJson(writer, value_.altitude)
    writer.name("gps_accuracy_m")
    nullableFloatAdapter.toJson(writer, value_.gps_accuracy_m)
    writer.name("speed_mps")
    nullableFloatAdapter.toJson(writer, value_.speed_mps)
    writer.name("bearing_deg")
    nullableFloatAdapter.toJson(writer, value_.bearing_deg)
    writer.name("location_provider")
    nullableStringAdapter.toJson(writer, value_.location_provider)
    writer.name("gnss_sats_used")
    // Written with the non-null Int adapter, matching the required check that fromJson applies to
    // gnss_sats_used.
    intAdapter.toJson(writer, value_.gnss_sats_used)
    writer.name("gnss_sats_total")
    intAdapter.toJson(writer, value_.gnss_sats_total)
    writer.name("local_ip")
    nullableStringAdapter.toJson(writer, value_.local_ip)
    writer.name("public_ip")
    nullableStringAdapter.toJson(writer, value_.public_ip)
    writer.name("neighbor_count")
    // neighbor_count is written with intAdapter, so reading it back never takes the unexpectedNull
    // path unless the JSON is changed in between.
    intAdapter.toJson(writer, value_.neighbor_count)
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    // When all ten defaulted properties are non-null, reading this output back clears all ten bits
    // of mask1 and takes the direct constructor path. A null key dropped by the writer would
    // instead bring back the default on the next read.
    writer.name("cell_age_ms")
    nullableLongAdapter.toJson(writer, value_.cell_age_ms)
    writer.name("latency_ms")
    nullableLongAdapter.toJson(writer, value_.latency_ms)
    writer.name("ping_min_ms")
    nullableDoubleAdapter.toJson(writer, value_.ping_min_ms)
    writer.name("ping_avg_ms")
    nullableDoubleAdapter.toJson(writer, value_.ping_avg_ms)
    writer.name("ping_max_ms")
    nullableDoubleAdapter.toJson(writer, value_.ping_max_ms)
    writer.name("jitter_ms")
    nullableDoubleAdapter.toJson(writer, value_.jitter_ms)
    writer.name("packet_loss_pct")
    nullableDoubleAdapter.toJson(writer, value_.packet_loss_pct)
    writer.name("latency_test_method")
    nullableStringAdapter.toJson(writer, value_.latency_test_method)
    writer.name("download_mbps")
    nullableDoubleAdapter.toJson(writer, value_.download_mbps)
    writer.name("throughput_host")
    nullableStringAdapter.toJson(writer, value_.throughput_host)
    // Closes the object opened by beginObject; the writer's nesting must match, or endObject
    // throws.
    writer.endObject()
  }
}
