/*
 * Holds a connection state that starts as AbsentValue and lets it move only along allowed
 * transitions, checked under one ReentrantLock. Writes go through assignValue, which stores the
 * new value or ignores or rejects it; the change signal fires afterwards, outside the lock, and
 * only when the value was stored. ConnectionFailure, ActiveValue and ClosedValue are end states:
 * later writes are either ignored or throw. Readers get the current value plus later changes
 * through advise or asFlow, and reset returns the state to AbsentValue.
 */
package com.intellij.platform.split.connection.property

import com.intellij.openapi.rd.IPropertyViewWithFlow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ThreadSafeProperty : IProperty<ConnectionFlag>, IPropertyViewWithFlow<ConnectionFlag> {
  private val lock = ReentrantLock()
  private val changeSignal: Signal<ConnectionFlag> = Signal()
  /**
   * Volatile so the getter can read without the lock; every write still happens under the lock.
   */
  @Volatile
  private var currentValue: ConnectionFlag = AbsentValue

  override var value: ConnectionFlag
    get() = currentValue
    set(value) {
      // Returns early when the value was ignored, so listeners never see a change that was not
      // stored.
      if (!assignValue(value)) return
      changeSignal.fire(value)
    }

  override fun set(value: ConnectionFlag) {
    this.value = value
  }

  private fun assignValue(newValue: ConnectionFlag): Boolean {
    // toInt keeps the low 32 bits of the Long; this seed is passed to every decodeString call
    // below.
    val seed = 1402918395667L.toInt()
    lock.withLock {
      // Writing the value that is already stored does nothing, so duplicates fire no signal.
      if (currentValue == newValue) return false

      // AbsentValue cannot be written from any other state; only reset restores it.
      if (newValue == AbsentValue) {
        error(decodeString(-1535930243, 1535908928, seed) + currentValue + decodeString(-1535930246, 1535909013, seed))
      }

      // Once one of these values is reached, only the accepted follow-ups are ignored; everything else is rejected
      if (currentValue is ConnectionFailure) {
        // From ConnectionFailure, another failure or ClosedValue is ignored without being stored,
        // so the first failure stays.
        when (newValue) {
          is AbsentValue -> error(decodeString(-1535930245, 1535931727, seed))
          is ConnectionFailure, is ClosedValue -> Unit
          is ActiveValue -> error(decodeString(-1535930248, -1535921858, seed) + currentValue +
                                  decodeString(-1535930247, 1535902841, seed) + newValue)
          is ConnectingState -> error(decodeString(-1535930250, -1535923190, seed) + currentValue +
                                      decodeString(-1535930249, -1535914295, seed) + newValue)
        }
        return false
      }

      // From ActiveValue, ClosedValue or another ActiveValue is ignored, so ActiveValue stays
      // stored; for example Active then Closed still reads Active.
      if (currentValue is ActiveValue) {
        when (newValue) {
          is AbsentValue -> error(decodeString(-1535930252, -1535911448, seed))
          is ConnectionFailure -> error(decodeString(-1535930250, -1535923190, seed) + currentValue +
                                         decodeString(-1535930249, -1535914295, seed) + newValue)
          is ClosedValue, is ActiveValue -> Unit
          is ConnectingState -> error(decodeString(-1535930250, -1535923190, seed) + currentValue +
                                      decodeString(-1535930249, -1535914295, seed) + newValue)
        }
        return false
      }

      // ClosedValue accepts only itself; any other state throws.
      if (currentValue is ClosedValue) {
        when (newValue) {
          is AbsentValue -> error(decodeString(-1535930252, -1535911448, seed))
          is ConnectionFailure, is ConnectingState, is ActiveValue ->
            error(decodeString(-1535930250, -1535923190, seed) + currentValue +
                  decodeString(-1535930249, -1535914295, seed) + newValue)
          is ClosedValue -> Unit
        }
        return false
      }

      // Reached only from AbsentValue or ConnectingState, the only states that can move on.
      currentValue = newValue
      return true
    }
  }

  /**
   * Assigns [newValue] only while the current value is [AbsentValue] or [ConnectingState];
   * fires the change signal and returns true if the value was assigned
   */
  fun compareAndSetValue(newValue: ConnectionFlag): Boolean {
    // The check and the write run in one hold of the lock, so no other writer can slip between
    // them; assignValue can lock again because ReentrantLock is reentrant.
    return lock.withLock {
      // This makes writes after an end state return false instead of throwing: with ActiveValue
      // stored, ConnectingState gives false here, while the value setter would throw.
      if (value != AbsentValue && value != ConnectingState) return@withLock false
      return@withLock assignValue(newValue)
    }.also { if (it) changeSignal.fire(newValue) }
  }

  /**
   * block runs only after a stored write, and after listeners have been told.
   */
  fun setValueThen(newValue: ConnectionFlag, block: () -> Unit) {
    if (!compareAndSetValue(newValue)) return
    block.invoke()
  }

  override fun asFlow(): Flow<ConnectionFlag> = object : Flow<ConnectionFlag> {
    override suspend fun collect(collector: FlowCollector<ConnectionFlag>) {
      // Each collector gets its own unbounded channel, so trySend never fails for lack of room and
      // a slow collector never blocks the signal.
      val updates = Channel<ConnectionFlag>(Channel.UNLIMITED)
      val subscription = LifetimeDefinition()
      try {
        // The first value and the subscription are taken in one hold of the lock, so no
        // assignValue can run between the two steps.
        lock.withLock {
          updates.trySend(currentValue)
          changeSignal.advise(subscription) { updates.trySend(it) }
        }
        // The channel is never closed, so this loop ends only when the collector is cancelled or
        // throws.
        for (flag in updates) collector.emit(flag)
      }
      finally {
        // Ending the lifetime removes the signal handler, so a stopped collector gets no further
        // sends.
        subscription.terminate()
      }
    }
  }

  override fun advise(lifetime: Lifetime, handler: (ConnectionFlag) -> Unit) {
    // A lifetime that has already ended gets no initial call and no subscription.
    if (!lifetime.isAlive) return
    lock.withLock {
      // The handler runs while the lock is held, so it should not wait on another thread that
      // needs this property.
      handler(value)
      change.advise(lifetime, handler)
    }
  }

  /**
   * Subscribing through change alone gives later changes only, without the current value.
   */
  override val change: ISource<ConnectionFlag>
    get() = changeSignal

  fun reset() {
    // Skips all transition checks and fires no signal, so subscribers are not told about the
    // reset.
    lock.withLock { currentValue = AbsentValue }
  }

  companion object {
    /** The connection is still coming up or established: [AbsentValue] or [ConnectingState] */
    fun isActive(p: ThreadSafeProperty): Boolean = p.value == AbsentValue || p.value == ConnectingState

    /** The connection is established: [ConnectingState] */
    fun isSignaled(p: ThreadSafeProperty): Boolean = p.value == ConnectingState

    /**
     * Seven entries, used by loadStrings as STRING_KEY[k % 7].
     */
    private val STRING_KEY = intArrayOf(117, 93, 59, 8, 81, 51, 4)

    /**
     * 256 entries, indexed by a byte in decodeString.
     */
    private val KEY_PERMUTATION = intArrayOf(
      152, 203, 117, 191, 46, 155, 122, 15, 40, 233,
      2, 57, 128, 28, 164, 65, 3, 102, 85, 255,
      187, 43, 235, 107, 210, 231, 243, 232, 0, 104,
      9, 150, 69, 207, 44, 108, 49, 55, 103, 177,
      159, 78, 253, 87, 176, 33, 110, 5, 166, 214,
      147, 89, 138, 91, 218, 185, 246, 245, 17, 133,
      127, 158, 70, 141, 249, 54, 219, 92, 193, 196,
      1, 131, 240, 63, 27, 31, 79, 146, 162, 136,
      98, 66, 123, 96, 201, 62, 160, 183, 242, 36,
      199, 68, 114, 143, 130, 45, 142, 34, 216, 21,
      109, 14, 41, 144, 213, 161, 24, 59, 248, 25,
      106, 82, 239, 105, 50, 6, 165, 51, 32, 223,
      195, 76, 129, 39, 173, 190, 157, 174, 228, 140,
      94, 126, 53, 135, 244, 250, 151, 171, 8, 252,
      42, 200, 215, 93, 125, 163, 83, 237, 224, 172,
      212, 4, 30, 73, 170, 84, 60, 111, 132, 153,
      77, 22, 134, 182, 18, 19, 194, 221, 47, 115,
      204, 97, 206, 211, 217, 175, 192, 90, 202, 226,
      101, 208, 100, 23, 7, 13, 169, 124, 181, 81,
      234, 139, 229, 113, 26, 88, 156, 241, 116, 61,
      119, 74, 56, 247, 29, 72, 71, 118, 35, 149,
      148, 67, 137, 52, 220, 227, 186, 121, 184, 75,
      197, 225, 48, 222, 95, 251, 178, 198, 10, 209,
      180, 11, 230, 20, 112, 145, 120, 205, 238, 189,
      58, 37, 16, 64, 188, 154, 38, 99, 12, 86,
      179, 236, 254, 167, 80, 168
    )

    private val encodedStrings: Array<String?> = loadStrings()
    /**
     * Filled on demand by decodeString, one slot per table index.
     */
    private val decodedStrings = arrayOfNulls<String>(13)

    // Splits the length-prefixed string blocks into the encoded string table
    private fun loadStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(13)
      var count = 0
      for ((data, salt) in arrayOf("" to 27, "" to 89)) {
        // The first chunk in a block is 8 characters; after each chunk, the next character gives
        // the length of the following chunk.
        var chunkLength = 8
        var index = -1
        while (true) {
          if (data.isEmpty()) break
          index++
          val chars = data.substring(index, index + chunkLength).toCharArray()
          for (k in chars.indices) {
            // Each character is XORed with the block's salt combined with the key entry at its
            // position modulo 7.
            chars[k] = (chars[k].code xor (salt xor STRING_KEY[k % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          index += chunkLength
          if (index >= data.length) break
          chunkLength = data[index].code
        }
      }
      return strings
    }

    // Decodes one entry of the encoded string table and caches the result
    private fun decodeString(selector: Int, keyBits: Int, seed: Int): String {
      // Only the low 16 bits of the mix are kept; an index outside the table gives an empty string
      // through getOrNull.
      val index = (selector xor seed xor 0x4f6d) and 0xffff
      if (decodedStrings.getOrNull(index) == null) {
        val chars = (encodedStrings.getOrNull(index) ?: return "").toCharArray()
        // The first encoded character's low byte chooses a shift that is taken away from both
        // starting keys.
        val shift = KEY_PERMUTATION[chars[0].code and 0xff]
        val mixed = keyBits xor seed
        var evenKey = (mixed and 0xff) - shift
        // Wraps a negative result into 0..255; for example, a low byte of 10 with a shift of 30
        // gives 236.
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Even and odd positions have separate keys. After each character, its key is rotated
            // right by 3 within 8 bits and XORed with the decoded character, so each output
            // depends on the one before it at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      // The slot was filled by the branch above or on an earlier call.
      return decodedStrings[index]!!
    }
  }
}
