package app.query

import android.text.TextUtils
import app.binding.BindingContext
import app.binding.ResultBinder

class QueryFilter(val text: String, val mode: Int) : Queryable, ResultBinder {
    constructor(query: String) : this(query, 1)

    override fun getQuery(): String {
        return text
    }

    override fun onBind(context: BindingContext) {
    }

    override fun getResult(): Any {
        return this
    }

    override fun toString(): String {
        return when (mode) {
            2 -> text
            3 -> "<${text}>"
            else -> super.toString()
        }
    }

    override fun matches(charSeq: CharSequence, start: Int, end: Int, context: HostCache): Boolean {
        return if (TextUtils.equals(charSeq.subSequence(start, end), text)) {
            context.flags = (context.flags and 3) or 4
            false
        } else {
            true
        }
    }
}
