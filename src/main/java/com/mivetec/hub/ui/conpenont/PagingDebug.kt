/*
 * Formats paging diagnostics into single debug lines sent through AppLogUtils.d under the caller's
 * tag. Each logging method builds its label through prefix, so an optional request id is appended
 * to the label. Where page or append are optional, a null value drops that key from the text.
 * logUiSnapshot combines idPreview and tailIdPreview to show the first and last ids of a list. The
 * object holds no state, so its calls need no particular order.
 */
package com.mivetec.hub.ui.conpenont

import com.mivetec.hub.log.AppLogUtils

object PagingDebug {

    /**
     * A null or blank request id leaves the label bare, while "abc" yields "label[abc]".
     */
    private fun prefix(label: String, requestId: String?): String {
        return if (requestId.isNullOrBlank()) label else "$label[$requestId]"
    }

    fun logServerCheck(
        tag: String,
        page: Int,
        append: Boolean,
        serverItemCount: Int,
        hasServerData: Boolean,
        requestId: String? = null,
        extra: String = ""
    ) {
        AppLogUtils.d(
            tag,
            "${prefix("server page check", requestId)}: page=$page append=$append serverItemCount=$serverItemCount hasServerData=$hasServerData${if (extra.isBlank()) "" else " $extra"}"
        )
    }

    fun logDuplicateCheck(
        tag: String,
        fetched: Int,
        uniqueAdded: Int,
        duplicateSkipped: Int,
        page: Int? = null,
        append: Boolean? = null,
        requestId: String? = null
    ) {
        // A null page or append gives an empty part, so the message omits that key instead of
        // printing null; page 3 gives "page=3 ".
        val pagePart = page?.let { "page=$it " } ?: ""
        val appendPart = append?.let { "append=$it " } ?: ""
        AppLogUtils.d(
            tag,
            "${prefix("duplicate check", requestId)}: $pagePart$appendPart" +
                    "fetched=$fetched uniqueAdded=$uniqueAdded duplicateSkipped=$duplicateSkipped"
        )
    }

    fun <T> idPreview(
        list: List<T>,
        idSelector: (T) -> String,
        limit: Int = 5
    ): String {
        if (list.isEmpty()) return "[]"
        val head = list.take(limit).joinToString(",", transform = idSelector)
        // A trailing ",..." marks truncation: seven items with limit 5 give "[a,b,c,d,e,...]",
        // while three items give "[a,b,c]".
        val suffix = if (list.size > limit) ",...]" else "]"
        return "[$head$suffix"
    }

    fun <T> tailIdPreview(
        list: List<T>,
        idSelector: (T) -> String,
        limit: Int = 5
    ): String {
        if (list.isEmpty()) return "[]"
        // This takes the last limit ids but still puts the ellipsis at the end, so seven items
        // show "[c,d,e,f,g,...]".
        val tail = list.takeLast(limit).joinToString(",", transform = idSelector)
        val suffix = if (list.size > limit) ",...]" else "]"
        return "[$tail$suffix"
    }

    fun <T> logUiSnapshot(
        tag: String,
        items: List<T>,
        idSelector: (T) -> String,
        page: Int? = null,
        append: Boolean? = null,
        requestId: String? = null
    ) {
        val pagePart = page?.let { "page=$it " } ?: ""
        val appendPart = append?.let { "append=$it " } ?: ""
        AppLogUtils.d(
            tag,
            "${prefix("ui data snapshot", requestId)}: $pagePart$appendPart" +
                    "totalItems=${items.size} " +
                    "headIds=${idPreview(items, idSelector)} " +
                    "tailIds=${tailIdPreview(items, idSelector)}"
        )
    }

    fun logPaging3LoadState(
        tag: String,
        refreshState: Any?,
        appendState: Any?,
        prependState: Any?,
        itemCount: Int,
        requestId: String? = null
    ) {
        // Only the simple name of each state's runtime class is logged, not its fields; a null
        // state prints "null".
        val refreshDesc = refreshState?.javaClass?.simpleName ?: "null"
        val appendDesc = appendState?.javaClass?.simpleName ?: "null"
        val prependDesc = prependState?.javaClass?.simpleName ?: "null"
        AppLogUtils.d(
            tag,
            "${prefix("paging3 loadState", requestId)}: refresh=$refreshDesc append=$appendDesc prepend=$prependDesc itemCount=$itemCount"
        )
    }
}
