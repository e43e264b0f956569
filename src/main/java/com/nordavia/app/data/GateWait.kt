package com.nordavia.app.data

import java.io.IOException

/**
 * The server said "wait, then ask again", and for how long.
 *
 * Carried as its own type so the caller never has to parse a sentence to find
 * a number.
 */
class GateWait(val seconds: Int, message: String) : IOException(message)
