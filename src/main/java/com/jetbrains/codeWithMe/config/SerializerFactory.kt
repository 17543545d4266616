/*
 * A callable factory where every call builds a new SerializerImpl and returns it with an unchecked
 * cast to KSerializer<Any>.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

internal object SerializerFactory : () -> KSerializer<Any> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): KSerializer<Any> {
        return SerializerImpl() as KSerializer<Any>
    }
}
