/*
 * The two directions a Transition records: enter or exit.
 */
package com.raldedor.mobilemonitor.engine

enum class TransitionType { ENTER, EXIT }
