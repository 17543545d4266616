/*
 * Talks to one TURN server over a shared datagram socket, receiving only the packets from that
 * server's address. Each request is encoded once and retransmitted with growing timeouts until a
 * response carrying its transaction id arrives. Allocate must succeed first: it answers a 401
 * challenge by creating the long-term credential session that every later request is signed with.
 * Refresh, CreatePermission and ChannelBind retry once with the new nonce after a stale-nonce
 * error. A successful allocation replaces the previous one and ends its lifetime.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.data.ChannelInfo
import com.intellij.platform.split.connection.network.turn.message.request.TurnRequestCreator
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.ice4j.StunException
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.ErrorCodeAttribute
import org.ice4j.attribute.LifetimeAttribute
import org.ice4j.attribute.NonceAttribute
import org.ice4j.attribute.RealmAttribute
import org.ice4j.attribute.XorRelayedAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.security.LongTermCredential
import org.ice4j.security.LongTermCredentialSession
import org.ice4j.stack.StunStack
import org.ice4j.stack.TransactionID
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

/**
 * Client of the TURN server at [server] with long-term credentials, speaking over [datagramSocket].
 * [requestedLifetime] is asked for in Allocate and Refresh requests (the server may grant another one);
 * channel bindings are taken to last [channelLifetime].
 */
class TurnClient(
  private val clientLifetime: Lifetime,
  private val server: InetSocketAddress,
  private val username: String,
  private val password: String,
  datagramSocket: IDatagramSocketWrapper,
  private val requestedLifetime: Duration? = null,
  private val channelLifetime: Duration = 10.minutes,
) {
  /** The client's side of the socket: the datagrams and the channels bound on it. */
  class TurnSocket(val datagrams: IDatagramSocketWrapper) {
    /**
     * Keyed by channel number; filled by getOrPutChannelInfo.
     */
    val peersByChannel: MutableMap<Char, ChannelInfo> = ConcurrentHashMap()
    /**
     * Last permission time per peer IP, as System.nanoTime values.
     */
    val permissionsByPeer: MutableMap<InetAddress, Long> = ConcurrentHashMap()
  }

  /** The relayed address granted by the server; [lifetime] ends when a new allocation replaces it or the client's lifetime ends. */
  class Allocation(val relayedAddress: TransportAddress, private val definition: LifetimeDefinition, @Volatile private var grantedSeconds: Int) {
    val lifetime: Lifetime get() = definition.lifetime

    /**
     * With 600 seconds granted, the expiry is 600 s after creation, and isRefreshRequired turns
     * true once fewer than 300 s remain.
     */
    @Volatile
    private var expiresAtNanos = System.nanoTime() + grantedSeconds.seconds.inWholeNanoseconds

    /**
     * Resets both the granted length and the expiry, so the half-life check restarts from now.
     */
    internal fun refreshed(seconds: Int) {
      grantedSeconds = seconds
      expiresAtNanos = System.nanoTime() + seconds.seconds.inWholeNanoseconds
    }

    internal fun end() = definition.terminate()

    /** Past half of its granted lifetime. */
    val isRefreshRequired: Boolean
      get() = expiresAtNanos - System.nanoTime() < grantedSeconds.seconds.inWholeNanoseconds / 2
  }

  val socket = TurnSocket(datagramSocket)
  val isKeepAliveThreadRunning = AtomicBoolean(false)

  /**
   * Replaced by activateAllocationFromSuccessResponse; null until the first success.
   */
  @Volatile
  private var activeAllocation: Allocation? = null
  val activeAllocationOrNull: Allocation? get() = activeAllocation

  /**
   * Encodes requests and holds the registered credential session.
   */
  private val stunStack = StunStack()
  /**
   * Waiting requests by transaction id; send adds and removes entries, and the receive handler
   * completes them.
   */
  private val pending = ConcurrentHashMap<String, CompletableDeferred<Message>>()

  /**
   * Set by allocate after the 401 challenge; authenticate fails without it.
   */
  @Volatile
  private var session: LongTermCredentialSession? = null

  init {
    // Undecodable packets are logged and dropped. Responses with an unknown id, such as late ones
    // after the retries ended, find no entry and are ignored.
    datagramSocket.adviseOnSpecificAddressPackets(clientLifetime, server) { bytes ->
      val message = try {
        Message.decode(bytes, 0, bytes.size)
      }
      catch (e: StunException) {
        logger.debug("Not a STUN message from $server: ${e.message}")
        return@adviseOnSpecificAddressPackets
      }
      pending.remove(TransactionID.toString(message.transactionID))?.complete(message)
    }
  }

  /**
   * The first request goes out without credentials. A success is handled at once, and any error
   * other than 401 throws.
   */
  suspend fun allocate(): Message {
    val response = send("Allocate") { allocateRequest() }
    if (Message.isSuccessResponseType(response.messageType)) return AllocateTurnRequest(this)(response)
    if (errorCode(response) != UNAUTHORIZED) throw errorOf("Allocate", response)
    val realm = (response.getAttribute(Attribute.REALM) as? RealmAttribute)?.realm ?: throw TurnError("No realm in $response")
    // The realm and nonce from the challenge seed the session, which is also registered with the
    // stack's credentials manager.
    session = LongTermCredentialSession(LongTermCredential(username, password), realm).also {
      it.setNonce((response.getAttribute(Attribute.NONCE) as? NonceAttribute)?.nonce)
      stunStack.credentialsManager.registerAuthority(it)
    }
    val authResponse = send("Allocate with credentials") { allocateRequest().also { authenticate(it) } }
    if (Message.isSuccessResponseType(authResponse.messageType)) return AllocateWithAuthTurnRequest(this)(authResponse)
    throw errorOf("Allocate with credentials", authResponse)
  }

  /**
   * Throws if nothing was allocated. The granted lifetime from the response, or 600 s when it is
   * absent, restarts the allocation's expiry.
   */
  suspend fun refreshAllocation() {
    val allocation = activeAllocation ?: throw TurnError("No allocation to refresh")
    val response = sendAuthenticated("Refresh") {
      (requestedLifetime?.let { MessageFactory.createRefreshRequest(it.inWholeSeconds.toInt()) } ?: MessageFactory.createRefreshRequest())
    }
    if (!Message.isSuccessResponseType(response.messageType)) throw errorOf("Refresh", response)
    allocation.refreshed(grantedSeconds(response))
  }

  suspend fun createPermission(peer: TransportAddress): Message {
    // The same id is given to the factory and set as the transaction id, so the request carries
    // it.
    val id = TransactionID.createNewTransactionID().bytes
    val response = sendAuthenticated("CreatePermission") {
      MessageFactory.createCreatePermissionRequest(peer, id).apply { transactionID = id }
    }
    if (!Message.isSuccessResponseType(response.messageType)) throw errorOf("CreatePermission", response)
    return CreatePermissionRequest(this, peer)(response)
  }

  /**
   * Retries a stale nonce like sendAuthenticated, but each attempt gets a fresh transaction id,
   * and the two successes go to different handlers.
   */
  suspend fun channelBind(channelNumber: Char, peer: TransportAddress): Message {
    val request = { id: ByteArray -> MessageFactory.createChannelBindRequest(channelNumber, peer, id).apply { transactionID = id } }
    val response = send("ChannelBind") { request(TransactionID.createNewTransactionID().bytes).also { authenticate(it) } }
    if (Message.isSuccessResponseType(response.messageType)) return ChannelBindRequest(this, channelNumber, peer)(response)
    if (errorCode(response) != STALE_NONCE) throw errorOf("ChannelBind", response)
    logger.debug("ChannelBind: stale nonce, retrying with the new one")
    updateNonce(response)
    val retried = send("ChannelBind with new nonce") { request(TransactionID.createNewTransactionID().bytes).also { authenticate(it) } }
    if (Message.isSuccessResponseType(retried.messageType)) return ChannelBindWithNonceRequest(this, channelNumber, peer)(retried)
    throw errorOf("ChannelBind with new nonce", retried)
  }

  internal fun activateAllocationFromSuccessResponse(message: Message) {
    val relayed = (message.getAttribute(Attribute.XOR_RELAYED_ADDRESS) as? XorRelayedAddressAttribute)
                    ?.getAddress(message.transactionID) ?: throw TurnError("No relayed address in $message")
    // The new allocation's lifetime is nested in the client's, so ending the client ends it.
    val allocation = Allocation(relayed, clientLifetime.createNested(), grantedSeconds(message))
    val previous = activeAllocation
    // Published before the old allocation ends, so readers see either the old or the new one and
    // never null.
    activeAllocation = allocation
    previous?.end()
    logger.info("TURN allocation at $relayed for ${grantedSeconds(message)}s")
  }

  /**
   * An existing channel keeps its peer: asking for a bound channel with another peer returns the
   * original info.
   */
  internal fun getOrPutChannelInfo(channel: Char, peer: InetSocketAddress): ChannelInfo =
    socket.peersByChannel.getOrPut(channel) { ChannelInfo(channel, peer, channelLifetime) }

  internal fun updatePeerPermissions(peer: TransportAddress) {
    // Keyed by IP only, so all ports of one host share the entry.
    socket.permissionsByPeer[peer.address] = System.nanoTime()
  }

  private fun allocateRequest() =
    MessageFactory.createAllocateRequest(UDP_PROTOCOL, false).apply {
      // Truncated to whole seconds, e.g. 90.5 s is requested as 90.
      requestedLifetime?.let { putAttribute(AttributeFactory.createLifetimeAttribute(it.inWholeSeconds.toInt())) }
    }

  private fun authenticate(request: Message) {
    (session ?: throw TurnError("No credentials session: allocate first")).addAttributes(request as Request)
  }

  private fun updateNonce(response: Message) {
    // With no session, nothing happens, and the missing-nonce check is skipped too.
    session?.setNonce((response.getAttribute(Attribute.NONCE) as? NonceAttribute)?.nonce ?: throw TurnError("No nonce in $response"))
  }

  /** Sends an authenticated request, once more with the new nonce if the server calls the nonce stale. */
  private suspend fun sendAuthenticated(name: String, build: () -> Message): Message {
    val response = send(name) { build().also { authenticate(it) } }
    // Success responses have no error code, so they return here; the retry happens at most once,
    // and its response is returned as is.
    if (errorCode(response) != STALE_NONCE) return response
    logger.debug("$name: stale nonce, retrying with the new one")
    updateNonce(response)
    return send(name) { build().also { authenticate(it) } }
  }

  /** Sends the request, retransmitting it until a response comes or the attempts run out. */
  private suspend fun send(name: String, build: () -> Message): Message {
    val request = TurnRequestCreator.create(name, build)
    val id = TransactionID.toString(request.transactionID)
    // Encoded once, so every retransmission carries the same transaction id and any one response
    // completes it.
    val bytes = request.encode(stunStack)
    val deferred = CompletableDeferred<Message>()
    // Registered before the first send so a fast response is not missed.
    pending[id] = deferred
    try {
      // Waits of 250, 500, 1000, 2000 and 4000 ms give five sends and 7750 ms before TurnError.
      var timeout = 250.milliseconds
      repeat(RETRANSMISSIONS) {
        socket.datagrams.send(bytes, server)
        withTimeoutOrNull(timeout) { deferred.await() }?.let { return it }
        timeout *= 2
      }
      throw TurnError("No response to $name from $server")
    }
    finally {
      // Runs on response, timeout and cancellation alike.
      pending.remove(id)
    }
  }

  /**
   * Null for non-error responses and for errors without an ERROR-CODE attribute.
   */
  private fun errorCode(response: Message): Int? =
    if (Message.isErrorResponseType(response.messageType)) (response.getAttribute(Attribute.ERROR_CODE) as? ErrorCodeAttribute)?.errorCode?.code else null

  private fun errorOf(name: String, response: Message): TurnError {
    val error = response.getAttribute(Attribute.ERROR_CODE) as? ErrorCodeAttribute
    // A missing attribute gives "null null" after the name.
    return TurnError("$name failed: ${error?.errorCode?.code} ${error?.reasonPhrase}")
  }

  private fun grantedSeconds(message: Message) =
    (message.getAttribute(Attribute.LIFETIME) as? LifetimeAttribute)?.lifetime ?: DEFAULT_LIFETIME_SECONDS

  companion object {
    val logger: Logger = Logger.getInstance(TurnClient::class.java)
    private const val UDP_PROTOCOL: Byte = 17
    /**
     * 401 is STUN's Unauthorized and 438 its Stale Nonce error code.
     */
    private const val UNAUTHORIZED = 401
    private const val STALE_NONCE = 438
    private const val RETRANSMISSIONS = 5
    private const val DEFAULT_LIFETIME_SECONDS = 600
  }
}
