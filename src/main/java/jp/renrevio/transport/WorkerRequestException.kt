/*
 * Carries a status number and error code with its message, and extends IOException so any handler
 * of I/O failures also catches it.
 */
package jp.renrevio.transport

import java.io.IOException

class WorkerRequestException(
    val httpStatus: Int,
    val errorCode: String,
    override val message: String,
) : IOException(message)
