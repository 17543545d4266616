/*
 * Shares one datagram socket among several users by dispatching each received packet on its sender
 * address. A daemon thread started in the constructor receives until the socket closes. Handlers
 * for the sender's exact address get each packet; only when there are none do the catch-all
 * handlers get it. Handlers come and go with their lifetimes, so the maps are concurrent and the
 * lists copy-on-write while the receive thread iterates them.
 */
package com.intellij.platform.split.connection.network

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A datagram socket shared by several users, each receiving the packets meant for it. */
interface IDatagramSocketWrapper {
  val localAddress: InetSocketAddress?

  fun send(bytes: ByteArray, address: InetSocketAddress)

  /** Hands [handler] the datagrams from [address] while [lifetime] is alive. */
  fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit)

  /** Hands [handler] the datagrams from senders without a handler of their own while [lifetime] is alive. */
  fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit)
}

/** Receives on a daemon thread until [socket] is closed. */
class DatagramSocketWrapper(private val socket: DatagramSocket) : IDatagramSocketWrapper {
  /**
   * An address key stays after its last handler is removed; an empty list then counts as no
   * handler.
   */
  private val specific = ConcurrentHashMap<InetSocketAddress, CopyOnWriteArrayList<(ByteArray) -> Unit>>()
  private val remaining = CopyOnWriteArrayList<(InetSocketAddress, ByteArray) -> Unit>()

  override val localAddress: InetSocketAddress?
    get() = socket.localSocketAddress as InetSocketAddress?

  init {
    // Started during construction; as a daemon it does not keep the JVM alive.
    Thread({ receiveLoop() }, "Datagram receiver $localAddress").apply { isDaemon = true }.start()
  }

  override fun send(bytes: ByteArray, address: InetSocketAddress) {
    socket.send(DatagramPacket(bytes, bytes.size, address))
  }

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    specific.computeIfAbsent(address) { CopyOnWriteArrayList() }.add(handler)
    lifetime.onTermination { specific[address]?.remove(handler) }
  }

  override fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    remaining.add(handler)
    lifetime.onTermination { remaining.remove(handler) }
  }

  private fun receiveLoop() {
    // Reused for every packet and large enough for any UDP payload, hence the copy below.
    val buffer = ByteArray(65536)
    while (!socket.isClosed) {
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        socket.receive(packet)
      }
      catch (e: Exception) {
        // Closing the socket makes the blocked receive throw; that is not logged, and the loop
        // condition then ends the thread.
        if (!socket.isClosed) LOG.warn("Receive failed on $localAddress", e)
        continue
      }
      val sender = packet.socketAddress as InetSocketAddress
      // Copies only the received part, e.g. offset 0 and length 20 gives 20 bytes, so handlers may
      // keep the array after the buffer is reused.
      val bytes = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
      val handlers = specific[sender]
      try {
        // A packet from an address with one registered handler goes only to that handler. Any
        // other packet goes to every catch-all handler, or is dropped if there are none.
        if (!handlers.isNullOrEmpty()) handlers.forEach { it(bytes) } else remaining.forEach { it(sender, bytes) }
      }
      catch (t: Throwable) {
        // A throwing handler stops the rest for that packet but not the loop.
        LOG.warn("Datagram handler failed for $sender", t)
      }
    }
  }

  private companion object {
    val LOG: Logger = Logger.getInstance(DatagramSocketWrapper::class.java)
  }
}
