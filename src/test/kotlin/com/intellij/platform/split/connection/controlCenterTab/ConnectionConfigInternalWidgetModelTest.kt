/*
 * Tests the connection configuration widget model against a real WireStorage and WireProxy, with a
 * fake session that records the frames sent. A subclass of the model supplies the test's storage,
 * ping properties and widget state. The tests check that the model pushes delays and timeouts to
 * the proxy and the settings, follows the wire's connection flag and the service's enabled flag,
 * shows wire speed, and resets to defaults. Because ConnectionSettings and the widget service are
 * shared by the whole process, each test sets the values it relies on.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.client.ClientId
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.property.ConnectingState
import com.intellij.platform.split.connection.property.ThreadSafeProperty
import com.intellij.platform.split.connection.property.transport.protocol.AckFrame
import com.intellij.platform.split.connection.property.transport.protocol.ConnectResult
import com.intellij.platform.split.connection.property.transport.protocol.Frame
import com.intellij.platform.split.connection.settings.ConnectionSettings
import com.intellij.platform.split.connection.socket.TransportSession
import com.intellij.platform.split.connection.widget.WireStats
import com.intellij.platform.split.connection.wire.session.storage.WireProxy
import com.intellij.platform.split.connection.wire.session.storage.WireStorage
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import kotlinx.coroutines.CompletableDeferred
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit

class ConnectionConfigInternalWidgetModelTest {
  /**
   * JUnit 5 creates a new instance for each test method, so every test gets its own lifetime.
   * tearDown terminates it, which cancels the proxy's send loop and unregisters the wire's stats.
   */
  private val lifetime = LifetimeDefinition()
  private val project = object : Project { override val name = "test" }
  private val service = service<ConnectionConfigurationWidgetService>()
  private val storage = WireStorage()
  private val flag = ThreadSafeProperty()
  private val sent = mutableListOf<Frame>()
  private val session = object : TransportSession {
    override val isConnected = true
    // Awaits a deferred that never completes, so a read suspends forever and no frames ever
    // arrive.
    override suspend fun receiveFrame(): ConnectResult = CompletableDeferred<ConnectResult>().await()
    // Locked because WireProxy calls this from its coroutine while the test thread reads sent.
    override fun writeFrame(frame: Frame) { synchronized(sent) { sent += frame } }
  }
  private val proxy = WireProxy(session, lifetime.lifetime.coroutineScope, WireStats("wire"))
  private val directPings = Property(0)

  @AfterEach
  fun tearDown() = lifetime.terminate()

  /**
   * Overrides the model's hooks so that it uses this test's storage, direct pings and widget
   * state, and a fresh UI-pings property.
   */
  private fun createModel(state: ConnectionConfigurationWidgetState = ConnectionConfigurationWidgetState()): ConnectionConfigInternalWidgetModel {
    val storage = storage
    val pings = directPings
    return object : ConnectionConfigInternalWidgetModel(lifetime.lifetime, project) {
      override val componentState get() = state
      override fun getUiPings(project: Project) = Property(0)
      override fun getDirectPings(project: Project) = pings
      override fun getWireStorage() = storage
    }
  }

  /**
   * Polls every 10 ms and fails through check with an IllegalStateException if condition is still
   * false after 5 seconds.
   */
  private fun waitFor(condition: () -> Boolean) {
    val deadline = System.nanoTime() + 5.seconds.inWholeNanoseconds
    while (!condition()) {
      check(System.nanoTime() < deadline) { "condition not met in time" }
      Thread.sleep(10)
    }
  }

  private fun ConnectionConfigInternalWidgetModel.timeout(index: Int) = connectionConfigProperties[index] as ConnectionConfigDurationProperty

  @Test
  fun `model applies delays, timeouts, wire state and stats as the host binds it`() {
    service.isEnabled = true
    ClientSessionsUtil.currentClientId = ClientId("client")
    storage.register(lifetime.lifetime, ClientId("client"), flag, proxy)
    val state = ConnectionConfigurationWidgetState().apply { delayPingDirect.value = 100 }
    val model = createModel(state)
    // The test expects a stored direct ping delay of 100 to give the proxy a delay of half that,
    // 50 ms.
    assertEquals(50.milliseconds, proxy.delayEmulator().delay)

    // The text "12" is expected to set a 12-second termination delay and to store 12 in the widget
    // state.
    model.timeout(2).value.set("12")
    assertEquals(12.seconds, ConnectionSettings.getInstance().getTerminationTimeout())
    assertEquals(12L, state.transportLifetimeTerminationDelay.value)

    directPings.set(250)
    // Only the first four characters are compared, so any text after " 250" is not checked.
    assertEquals(" 250", model.pingsDirectProperty.value.take(4))

    flag.set(ConnectingState)
    // The expected text is the flag's toString, the simple class name; the wait allows the model
    // to update asynchronously.
    waitFor { model.wireConnectionStateProperty.value == "ConnectingState" }

    model.subscribeOnProxyState(lifetime.lifetime)
    service.isEnabled = false
    assertEquals(false, model.enabledProperty.value)
    model.enabledProperty.set(true)
    assertTrue(service.isEnabled)

    // Adds 5 bytes to sentBytes (one kind byte and a four-byte number) and queues the frame to go
    // out after the 50 ms delay set above.
    proxy.writeFrame(AckFrame.create(1))
    waitFor { synchronized(sent) { sent.size == 1 } }
    model.startWireStatsUpdater(lifetime.lifetime)
    // The stats text begins with the wire name and a colon, so "wire:" shows that the updater has
    // read this proxy's registered stats.
    waitFor { model.transportSpeedStateProperty.value.startsWith("wire:") }
  }

  @Test
  fun `disabled service leaves the proxy alone and a missing entry leaves the state initial`() {
    service.isEnabled = false
    // The current client differs from the registered "client", so the model finds no wire entry
    // for it.
    ClientSessionsUtil.currentClientId = ClientId("other")
    storage.register(lifetime.lifetime, ClientId("client"), flag, proxy)
    val model = createModel()
    model.delayPingDirectProperty.value.set("300")
    flag.set(ConnectingState)
    // With the service disabled, the delay of 300 must not reach the proxy, which keeps its
    // default of zero.
    assertEquals(Duration.ZERO, proxy.delayEmulator().delay)
    // With no entry for the current client, the state stays at WireConnectionState.INITIAL.
    assertEquals("INITIAL", model.wireConnectionStateProperty.value)
  }

  @Test
  fun `reset puts every changed property back to its default and a model reopened from the state applies it`() {
    val state = ConnectionConfigurationWidgetState()
    val model = createModel(state)
    model.delayPingUiProperty.unit.set(DurationUnit.SECONDS)
    model.timeout(0).value.set("7")
    model.resetConfiguration()
    assertTrue(model.delayPingUiProperty.isDefault)
    assertTrue(model.connectionConfigProperties.all { it.isDefault })

    // Changes the shared settings after the reset, so the next assertion shows that a new model
    // built from the reset state writes 30, 5 and 30 seconds back.
    ConnectionSettings.Timeouts.current.setIdleTimeout(1.seconds)
    createModel(state)
    with(ConnectionSettings.Timeouts.current) { assertEquals(listOf(30.seconds, 5.seconds, 30.seconds), listOf(idleTimeout, pingsInterval, terminationDelay)) }
  }
}
