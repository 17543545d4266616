// Stand-in for the host IDE platform: printing a value for logs.
package com.jetbrains.rd.util.string

fun Any?.printToString(): String = toString()
