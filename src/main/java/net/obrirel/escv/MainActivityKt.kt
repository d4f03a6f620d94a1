@file:JvmName("MainActivityKt")

package net.obrirel.escv

import kotlin.Pair

var averages = mutableListOf<Pair<String, String>>()

var options = TemporaryOptions()

var settings = PermanentSettings()

/**
 * list of available tests
 */
var tests = mutableListOf<TestInfo>()
