/*
 * Pairs a total entry count with dial entries; both default to empty.
 */
package com.mivetec.hub.model.cloud

data class DialListData(
    val count: Int=0,//总条数
    val dataList: List<DialData> = emptyList(),
)
