// Stand-in for the host IDE platform: reactive sources, signals and properties bound to lifetimes.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
  val change: ISource<T>
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
  fun set(value: T)
}

class Signal<T> : ISource<T> {
  private val handlers = CopyOnWriteArrayList<(T) -> Unit>()

  fun fire(value: T) = handlers.forEach { it(value) }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handlers.add(handler)
    lifetime.onTermination { handlers.remove(handler) }
  }
}

class Property<T>(initial: T) : IProperty<T> {
  private val signal = Signal<T>()
  @Volatile
  private var current: T = initial

  override var value: T
    get() = current
    set(value) {
      if (current == value) return
      current = value
      signal.fire(value)
    }

  override fun set(value: T) {
    this.value = value
  }

  override val change: ISource<T> get() = signal

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    if (!lifetime.isAlive) return
    handler(current)
    signal.advise(lifetime, handler)
  }
}

sealed class Maybe<out T> {
  val asNullable: T? get() = (this as? Just<T>)?.value
  object None : Maybe<Nothing>()
  class Just<out T>(val value: T) : Maybe<T>()
}

fun <T> ISource<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var previous: Maybe<T> = Maybe.None
  advise(lifetime) { current ->
    handler(previous, current)
    previous = Maybe.Just(current)
  }
}

fun <T : Any> ISource<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) =
  advise(lifetime) { if (it != null) handler(it) }

fun <T, R> ISource<T>.flowInto(lifetime: Lifetime, target: IProperty<R>, converter: (T) -> R) =
  advise(lifetime) { target.set(converter(it)) }
