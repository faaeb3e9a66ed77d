/*
 * Runs asynchronous actions strictly one after another. enqueue appends an action and tries to
 * start the head of the list. Each action's completion clears the running flag and starts the next
 * action. A completion that reports failure turns the queue off, and from then on entries not
 * marked ready are dropped until clearQueue turns it back on.
 */
package com.alsaro

/**
 * Runs one action at a time, in the order they were queued.
 */
class ActionQueue() {
    private val pending: MutableList<QueuedAction> = ArrayList()
    private var running = false
    private var enabled = true

    interface Completion {
        fun onComplete(success: Boolean)
    }

    interface Action {
        fun execute(completion: Completion)
    }

    class QueuedAction(val ready: Boolean, val action: Action)

    private fun runNext() {
        if (running) {
            return
        }
        if (pending.isEmpty()) {
            return
        }
        val nextAction: QueuedAction = pending.removeAt(0)
        /**
         * enqueue always stores ready as false, so once the queue is off every remaining entry is
         * discarded here, one by one.
         */
        if (!enabled && !nextAction.ready) {
            runNext()
            return
        }

        running = true
        nextAction.action.execute(object : Completion  {
            override fun onComplete(success: Boolean) {
                running = false
                enabled = enabled and success
                runNext()
            }
        })
    }

    fun enqueue(action: Action): ActionQueue  {
        pending.add(QueuedAction(false, action))
        runNext()

        return this
    }


    fun clearQueue(): ActionQueue {
        pending.clear()
        enabled = true

        return this
    }
}
