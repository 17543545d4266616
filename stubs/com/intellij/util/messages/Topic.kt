// Stand-in for the host IDE platform: a message bus topic.
package com.intellij.util.messages

class Topic<L : Any>(val listenerClass: Class<L>)
