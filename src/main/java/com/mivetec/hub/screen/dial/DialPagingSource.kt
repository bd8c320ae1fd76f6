/*
 * Pages dial entries for one class code from the cloud service, twenty per page, starting at page
 * 1. It returns null as the refresh key, so a refresh restarts at page 1.
 */
package com.mivetec.hub.screen.dial

import androidx.paging.PagingSource
import androidx.paging.PagingState
import com.mivetec.hub.model.cloud.DialData
import com.mivetec.hub.network.CloudServiceCompat

class DialPagingSource(
    private val pdClassCode: String
) : PagingSource<Int, DialData>() {

    override fun getRefreshKey(state: PagingState<Int, DialData>): Int? = null

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, DialData> {
        val page = params.key ?: 1
        val pageSize = 20

        val result = CloudServiceCompat.requestDialList(pdClassCode, page, pageSize)

        return if (result.isSuccess) {
            val responseData = result.getOrNull()?.data
            if (responseData != null) {
                // With count 55, page 2 gives 20 + 20 = 40 < 55, so the next key is 3; page 3
                // gives 40 + 20 = 60, so there is no next page.
                LoadResult.Page(
                    data = responseData.dataList,
                    prevKey = if (page < 2) null else page - 1,
                    // 已加载条数少于总数时才有下一页
                    nextKey = if ((page - 1).coerceAtLeast(0) * pageSize + responseData.dataList.size < responseData.count) page + 1 else null
                )
            } else {
                // A successful result with null data is still reported as an error.
                LoadResult.Error(result.exceptionOrNull() ?: UnknownError())
            }
        } else {
            LoadResult.Error(result.exceptionOrNull() ?: UnknownError())
        }
    }
}
