/*
 * Holds the state behind a connection-tuning widget that emulates extra ping delay and edits
 * connection timeouts, built from reactive properties tied to one lifetime. The init block creates
 * the properties, loads saved values from componentState, and only then writes later edits back to
 * it. The direct ping delay is converted to a one-side transport delay and pushed to the current
 * session's proxy and to each transport that connects. The UI ping delay goes to a delay
 * processor, and measured pings are turned into padded text. Subclasses supply the saved state,
 * the ping sources and the wire storage, and label and log texts come from an encoded table in the
 * companion that is decoded on demand and cached.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.adviseSuspend
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.settings.ConnectionSettings.Timeouts
import com.intellij.platform.split.connection.wire.WireConnectionState
import com.intellij.platform.split.connection.wire.session.storage.WireStorage
import com.intellij.util.application
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.flowInto
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.ApiStatus

/**
 * Subclasses provide componentState, getUiPings, getDirectPings and getWireStorage, and the init
 * block here already calls all four.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(protected val lifetime: Lifetime, private val project: Project) {
  /**
   * Saved widget values, read once by applyValuesFromState and then updated on each edit by the
   * subscriptions from subscribeStateOnPropertiesChange.
   */
  abstract val componentState: ConnectionConfigurationWidgetState

  // All widget properties, to invoke the 'reset' configuration action
  private val _allConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _pingDelayProperties + connectionConfigProperties

  /**
   * Starts from the service's isEnabled flag, and each later change is written back to that
   * service by the subscription at the end of init.
   */
  val enabledProperty: IProperty<Boolean>
  /**
   * Text for the measured direct ping, kept in sync with getDirectPings through delayPresentation
   * for as long as the lifetime lasts.
   */
  val pingsDirectProperty: IProperty<String>
  val pingUiProperty: IProperty<String>

  /**
   * Each source's values are taken as milliseconds by delayPresentation, and each method is called
   * once, during init.
   */
  abstract fun getUiPings(project: Project): IPropertyView<Int>
  abstract fun getDirectPings(project: Project): IPropertyView<Int>

  // Transport delay derived from the direct ping delay, applied to the transport proxies
  private val delayPingDirectOneSideProperty: IProperty<Duration>

  /**
   * Edited in milliseconds, and each parsable entry becomes a one-side transport delay through
   * onDirectPingDelayChanged.
   */
  val delayPingDirectProperty: ConnectionConfigDurationProperty

  /**
   * Edited in milliseconds, and each parsable entry is handed to uiThreadDelayProcessor.
   */
  val delayPingUiProperty: ConnectionConfigDurationProperty

  /**
   * Properties to manage ping rtt emulation configurations
   */
  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>>

  /**
   * Starts as an empty string.
   */
  val transportSpeedStateProperty: IProperty<String>
  /**
   * Text form of the current session's WireConnectionState, updated on the EDT.
   */
  val wireConnectionStateProperty: IProperty<String>

  /**
   * Created lazily, first when init builds _connectionConfigProperties, and each entry that parses
   * as a duration is written to Timeouts.current while others are ignored.
   */
  private val connectionIdleTimeoutProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime = lifetime,
      labelKey = Timeouts.current.idleTimeoutKey(),
      initialization = { entry ->
        entry.toKotlinDurationOrNull()?.let{
          Timeouts.current.setIdleTimeout(it)
        }
      }
    )
  }

  /**
   * Same pattern as the idle timeout, but the parsed value sets the pings interval in
   * Timeouts.current.
   */
  private val pingsIntervalProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime = lifetime,
      labelKey = Timeouts.current.pingsIntervalKey(),
      initialization = { entry ->
        entry.toKotlinDurationOrNull()?.let{
          Timeouts.current.setPingsInterval(it)
        }
      }
    )
  }

  /**
   * Same pattern again, and a parsed entry becomes the termination delay in Timeouts.current.
   */
  private val transportLifetimeTerminationDelayProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime = lifetime,
      labelKey = Timeouts.current.terminationDelayKey(),
      initialization = { entry ->
        entry.toKotlinDurationOrNull()?.let{ interval ->
          Timeouts.current.setTerminationDelay(interval)
        }
      }
    )
  }

  /**
   * Called twice during init and again on every change of the one-side delay.
   */
  abstract fun getWireStorage(): WireStorage

  /**
   * Open, so an override also changes what resetConfiguration resets, since _allConfigProperties
   * reads this getter.
   */
  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>> get() = _connectionConfigProperties

  private val  _connectionConfigProperties: Array<ConnectionConfigProperty<*>>

  /**
   * Runs in the lifetime's coroutine scope and gets every UI ping delay from onUiPingDelayChanged.
   */
  private val uiThreadDelayProcessor : ConnectionWidgetDelayableUiProcessor

  /**
   * Saved values are applied before the state subscriptions are made, so restoring them does not
   * write them straight back into componentState.
   */
  init {
    enabledProperty = Property(service<ConnectionConfigurationWidgetService>().isEnabled)
    pingsDirectProperty = Property("")
      .apply {
        // flowInto copies each new ping value into this property as formatted text until the
        // lifetime ends.
        getDirectPings(project)
          .flowInto(lifetime, this) { delayPresentation(it) }
      }
    pingUiProperty = Property("")
      .apply {
        getUiPings(project)
          .flowInto(lifetime, this) { delayPresentation(it) }
      }
    // Starts at zero, so a transport that connects before any delay is set gets a zero delay.
    delayPingDirectOneSideProperty = Property(Duration.ZERO)
    delayPingDirectProperty = ConnectionPropertyFactory.createDurationProperty(
      lifetime = lifetime,
      labelKey = decodeString(1155513120 + 7946, 1155513120 - 12210, 112761226915325L.toInt()),
      modeManageUnits = DurationUnit.MILLISECONDS,
      initialization = { entry ->
        entry.toKotlinDurationOrNull()?.let { duration ->
          onDirectPingDelayChanged(duration)
        }
      }
    )

    delayPingUiProperty = ConnectionPropertyFactory.createDurationProperty(
      lifetime = lifetime,
      labelKey = decodeString(1155513120 + 7945, 1155513120 + 2881, 112761226915325L.toInt()),
      modeManageUnits = DurationUnit.MILLISECONDS,
      initialization = { entry ->
        entry.toKotlinDurationOrNull()?.let { duration ->
          onUiPingDelayChanged(duration)
        }
      }
    )

    // Both ping-delay properties are kept here so resetConfiguration can restore them along with
    // the timeouts.
    _pingDelayProperties = arrayOf(delayPingDirectProperty, delayPingUiProperty)
    transportSpeedStateProperty = Property("")

    // Stays at INITIAL text until the connection's state is first observed.
    wireConnectionStateProperty = Property(WireConnectionState.INITIAL.toString()).apply {
      val wireStorage = getWireStorage()
      val currentEntry = wireStorage.findEntry(ClientSessionsUtil.getCurrentSession(application).clientId)
      // With no entry for the current client, return@apply leaves the whole block, so the
      // per-transport connect handlers below are not set up either.
      if (currentEntry == null) {
        logger.error(decodeString(1155513120 + 7944, 1155513120 - 13137, 112761226915325L.toInt()))
        return@apply
      }
      currentEntry.connection()
        .model()
        .connectionState()
        .adviseSuspend(lifetime, Dispatchers.EDT) { state ->
          this@apply.set(state.toString())
        }

      // Only entries that exist when init runs get a handler, and each one reapplies the current
      // one-side delay whenever its connection turns connected while the widget is enabled and a
      // proxy exists.
      wireStorage.entries().forEach { transportEntry ->
        transportEntry.connection().model().connected.advise(lifetime) { isConnected ->
          if (!isConnected) return@advise
          if (!service<ConnectionConfigurationWidgetService>().isEnabled) return@advise
          val proxy = transportEntry.connection().model().proxy() ?: return@advise
          proxy.delayEmulator()?.applyDelay(delayPingDirectOneSideProperty.value)
        }
      }
    }
    // Reading the three lazy properties here is what first creates them.
    _connectionConfigProperties = arrayOf(
      connectionIdleTimeoutProperty,
      pingsIntervalProperty,
      transportLifetimeTerminationDelayProperty
    )

    // Must exist before launchUiDelaysProcessor is called on it just below.
    uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

    applyValuesFromState()
    subscribeStateOnPropertiesChange()
    uiThreadDelayProcessor.launchUiDelaysProcessor()
    // Together with subscribeOnProxyState, this keeps the property and the service flag equal in
    // both directions.
    enabledProperty.adviseNotNull(lifetime) { isEnabled ->
      service<ConnectionConfigurationWidgetService>().isEnabled = isEnabled
    }

    // The if without else makes let yield Unit whenever a proxy is found, even when the widget is
    // disabled, so the run block, which logs and stops, is reached only when the current client
    // has no proxy.
    delayPingDirectOneSideProperty.advise(lifetime) { delay ->
      getWireStorage()
        .findProxy(ClientSessionsUtil.getCurrentSession(application).clientId)?.let{ frontendSession ->
          if(service<ConnectionConfigurationWidgetService>().isEnabled) {
            frontendSession.delayEmulator().applyDelay(delay)
          }
        } ?: run{
          logger.info(decodeString(-1043448270 - -12655, -1043448270 - -15313, 103035221989476L.toInt()))
          return@advise
        }
    }
  }

  /**
   * Not called by init, and each state from the topic is traced when trace logging is on, then set
   * on enabledProperty, which in turn updates the service flag.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    application.messageBus.subscribe(lifetime, ConnectionConfigurationWidgetInternalListener.TOPIC, object : ConnectionConfigurationWidgetInternalListener {
      override fun onStateChanged(state: Boolean) {
        if(logger.isTraceEnabled) logger.trace("$stateTracePrefix$state")
        this@ConnectionConfigInternalWidgetModel.enabledProperty.set(state)
      }
    })
  }

  /**
   * Loops in the background until its coroutine stops being active, starting a UI child that runs
   * the stats lambda and then waiting 500 ms before the next round.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        launchChildOnUi {
          StartWireStatsUpdaterLambda(this@ConnectionConfigInternalWidgetModel)(this)
        }
        delay(500)
      }
    }
  }

  /**
   * Covers both ping delays and every property in connectionConfigProperties, and skips properties
   * already at their default.
   */
  open fun resetConfiguration() {
    _allConfigProperties.forEach { property ->
      if (property.isDefault) return@forEach
      property.reset()
    }
  }

  /**
   * Setting the one-side property fires the subscription in init, which pushes the new delay to
   * the current session's proxy.
   */
  private fun onDirectPingDelayChanged(delay: Duration) {
    delayPingDirectOneSideProperty.set(delay.toTransportDelay())
  }

  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.setDelay(delay)
  }


  /**
   * Writes the saved number as text and the saved unit into this property's two fields.
   */
  protected fun ConnectionConfigDurationProperty.applyStateProperty(
    property: ConnectionConfigDurationStateProperty,
  ) {
    value.set(property.value.toString())
    unit.set(property.unit)
  }
  /**
   * Text that does not parse as a Long is saved as 0, so "250" saves 250 but "abc" or "" saves 0,
   * and the unit is saved as it is.
   */
  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(
    lifetime: Lifetime, stateProperty: ConnectionConfigDurationStateProperty,
  ) {
    subscribeOnChange(lifetime) { durationEntry ->
      stateProperty.value = durationEntry.value.toLongOrNull() ?: 0L
      stateProperty.unit = durationEntry.unit
    }
  }

  /**
   * Touches each of the five duration properties once, pairing each with its saved entry.
   */
  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(
      componentState.delayPingDirect
    )
    delayPingUiProperty.applyStateProperty(
      componentState.delayPingUi
    )
    connectionIdleTimeoutProperty.applyStateProperty(
      componentState.connectionIdleTimeout
    )
    pingsIntervalProperty.applyStateProperty(
      componentState.pingsInterval
    )
    transportLifetimeTerminationDelayProperty.applyStateProperty(
      componentState.transportLifetimeTerminationDelay
    )
  }



  /**
   * Each subscription lasts for the model's lifetime and writes every later edit into
   * componentState.
   */
  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(
      lifetime,
      componentState.delayPingDirect
    )
    delayPingUiProperty.updateStatePropertyOnChange(
      lifetime,
      componentState.delayPingUi
    )
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(
      lifetime,
      componentState.connectionIdleTimeout
    )
    pingsIntervalProperty.updateStatePropertyOnChange(
      lifetime,
      componentState.pingsInterval
    )
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(
      lifetime,
      componentState.transportLifetimeTerminationDelay
    )
  }


  /**
   * From 1000 ms up, the value is divided by 1000.0, formatted and padded to five characters, so
   * 1500 passes 1.5 to the format. Below that, the raw number is padded to four characters, so 42
   * becomes "  42", and each branch adds its own decoded suffix.
   */
  private fun delayPresentation(valueMs: Int): String =
    if (valueMs >= 1000) String.format(
      decodeString(-1023394560 - -(-8868).toChar().code, -1023394560 - -(-121).toChar().code, 17698536893829L.toInt()),
      valueMs / 1000.0
    ).padStart(5) +
      decodeString(-1023394560 - -(-8870).toChar().code, -1023263490 + -(-5095).toChar().code, 17698536893829L.toInt())
    else valueMs.toString().padStart(4) +
      decodeString(-1023394560 - -(-8867).toChar().code, -1023394560 - -(-9874).toChar().code, 17698536893829L.toInt())

  companion object {
    // Packed string table, unpacked once when the class is loaded
    private val encodedStrings: Array<String?> = readStringTable()
    // Cache of decoded texts, with 26 slots to match the encoded table.
    private val decodedStrings = arrayOfNulls<String>(26)

    private val logger: Logger = logger<Companion>()
    // All DurationUnit entries except nanoseconds and microseconds, leaving milliseconds through
    // days.
    val durationUnitValues:
            List<DurationUnit> =DurationUnit
      .entries
      .filter { it != DurationUnit.NANOSECONDS && it != DurationUnit.MICROSECONDS }

    // Each char is XORed with 77 xor a mask chosen by its index modulo 7, and the result is
    // interned.
    private val stateTracePrefix: String = run {
      val chars = "".toCharArray()
      for (index in chars.indices) {
        val mask = when (index % 7) {
          0 -> 35
          1 -> 79
          2 -> 125
          3 -> 2
          4 -> 9
          5 -> 114
          else -> 68
        }
        chars[index] = (chars[index].code xor (77 xor mask)).toChar()
      }
      String(chars).intern()
    }

    // The second read starts at the count returned by the first, so both segment lists fill
    // consecutive slots of one 26-slot table.
    private fun readStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(26)
      val count = readSegments("", 8, 115, table, 0)
      readSegments("", 13, 1, table, count)
      return table
    }

    // Each segment is prefixed by its length char, except the first one whose length is given
    private fun readSegments(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      if (blob.isEmpty()) return start
      var count = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = blob.substring(offset, offset + length).toCharArray()
        for (index in chars.indices) {
          val mask = when (index % 7) {
            0 -> 66
            1 -> 7
            2 -> 41
            3 -> 32
            4 -> 14
            5 -> 11
            else -> 88
          }
          chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        table[count++] = String(chars).intern()
        offset += length
        if (offset >= blob.length) return count
        length = blob[offset].code
        offset++
      }
    }

    // The slot is (seed xor key xor 0x37d2) masked to 16 bits, and a missing or out-of-range slot
    // yields "" without being cached. The first char's low byte is mapped through substitution
    // into a shift taken from the low and high bytes of mix xor key, wrapping below zero, so a low
    // byte of 10 with shift 30 gives 236. Even and odd positions then use separate keys, each
    // rotated right by three within eight bits and XORed with the char just decoded.
    private fun decodeString(seed: Int, mix: Int, key: Int): String {
      val index = (seed xor key xor 0x37d2) and 0xffff
      decodedStrings.getOrNull(index)?.let { return it }
      val chars = (encodedStrings.getOrNull(index) ?: return "").toCharArray()
      val shift = substitution(chars[0].code and 0xff)
      val combined = mix xor key
      var evenKey = (combined and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((combined and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Only successful decodes are cached, so each slot is decoded at most once.
      decodedStrings[index] = decoded
      return decoded
    }

    // Fixed byte permutation for inputs 0 to 254, and any other value maps to 64.
    private fun substitution(value: Int): Int = when (value) {
      0 -> 1; 1 -> 224; 2 -> 207; 3 -> 82; 4 -> 6; 5 -> 250; 6 -> 125; 7 -> 160
      8 -> 230; 9 -> 155; 10 -> 194; 11 -> 171; 12 -> 92; 13 -> 157; 14 -> 104; 15 -> 151
      16 -> 191; 17 -> 93; 18 -> 54; 19 -> 238; 20 -> 105; 21 -> 30; 22 -> 116; 23 -> 67
      24 -> 23; 25 -> 18; 26 -> 24; 27 -> 244; 28 -> 59; 29 -> 223; 30 -> 140; 31 -> 7
      32 -> 163; 33 -> 131; 34 -> 143; 35 -> 77; 36 -> 210; 37 -> 247; 38 -> 60; 39 -> 114
      40 -> 208; 41 -> 183; 42 -> 130; 43 -> 72; 44 -> 123; 45 -> 137; 46 -> 237; 47 -> 195
      48 -> 222; 49 -> 118; 50 -> 36; 51 -> 25; 52 -> 76; 53 -> 172; 54 -> 15; 55 -> 99
      56 -> 225; 57 -> 73; 58 -> 127; 59 -> 154; 60 -> 228; 61 -> 68; 62 -> 165; 63 -> 214
      64 -> 231; 65 -> 5; 66 -> 128; 67 -> 62; 68 -> 78; 69 -> 235; 70 -> 152; 71 -> 182
      72 -> 81; 73 -> 229; 74 -> 9; 75 -> 187; 76 -> 180; 77 -> 21; 78 -> 111; 79 -> 243
      80 -> 147; 81 -> 98; 82 -> 17; 83 -> 179; 84 -> 13; 85 -> 132; 86 -> 218; 87 -> 188
      88 -> 206; 89 -> 41; 90 -> 47; 91 -> 150; 92 -> 142; 93 -> 126; 94 -> 79; 95 -> 32
      96 -> 33; 97 -> 173; 98 -> 124; 99 -> 40; 100 -> 65; 101 -> 2; 102 -> 86; 103 -> 89
      104 -> 112; 105 -> 80; 106 -> 57; 107 -> 139; 108 -> 133; 109 -> 69; 110 -> 97; 111 -> 156
      112 -> 204; 113 -> 48; 114 -> 236; 115 -> 11; 116 -> 249; 117 -> 242; 118 -> 27; 119 -> 55
      120 -> 83; 121 -> 85; 122 -> 121; 123 -> 254; 124 -> 113; 125 -> 141; 126 -> 215; 127 -> 14
      128 -> 181; 129 -> 31; 130 -> 0; 131 -> 216; 132 -> 146; 133 -> 84; 134 -> 185; 135 -> 12
      136 -> 43; 137 -> 219; 138 -> 186; 139 -> 153; 140 -> 246; 141 -> 134; 142 -> 227; 143 -> 234
      144 -> 209; 145 -> 108; 146 -> 176; 147 -> 192; 148 -> 56; 149 -> 39; 150 -> 167; 151 -> 255
      152 -> 136; 153 -> 106; 154 -> 220; 155 -> 100; 156 -> 232; 157 -> 252; 158 -> 211; 159 -> 119
      160 -> 200; 161 -> 110; 162 -> 75; 163 -> 175; 164 -> 96; 165 -> 161; 166 -> 144; 167 -> 174
      168 -> 63; 169 -> 198; 170 -> 166; 171 -> 202; 172 -> 102; 173 -> 201; 174 -> 74; 175 -> 22
      176 -> 50; 177 -> 241; 178 -> 135; 179 -> 149; 180 -> 159; 181 -> 66; 182 -> 53; 183 -> 197
      184 -> 169; 185 -> 94; 186 -> 221; 187 -> 49; 188 -> 3; 189 -> 115; 190 -> 205; 191 -> 10
      192 -> 109; 193 -> 95; 194 -> 51; 195 -> 103; 196 -> 178; 197 -> 58; 198 -> 168; 199 -> 253
      200 -> 26; 201 -> 189; 202 -> 199; 203 -> 117; 204 -> 120; 205 -> 196; 206 -> 148; 207 -> 138
      208 -> 101; 209 -> 248; 210 -> 52; 211 -> 42; 212 -> 203; 213 -> 190; 214 -> 251; 215 -> 34
      216 -> 129; 217 -> 37; 218 -> 177; 219 -> 122; 220 -> 44; 221 -> 4; 222 -> 226; 223 -> 16
      224 -> 170; 225 -> 184; 226 -> 87; 227 -> 28; 228 -> 19; 229 -> 239; 230 -> 240; 231 -> 88
      232 -> 35; 233 -> 233; 234 -> 213; 235 -> 45; 236 -> 217; 237 -> 38; 238 -> 145; 239 -> 193
      240 -> 20; 241 -> 46; 242 -> 164; 243 -> 61; 244 -> 71; 245 -> 70; 246 -> 91; 247 -> 107
      248 -> 162; 249 -> 158; 250 -> 90; 251 -> 212; 252 -> 245; 253 -> 8; 254 -> 29; else -> 64
    }
  }
}
