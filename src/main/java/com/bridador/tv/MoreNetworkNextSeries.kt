/*
 * Pages the series half only while hasMore holds; otherwise returns it unchanged.
 */
package com.bridador.tv

suspend fun moreNetworkNextSeries(
    repository: CatalogRepository,
    series: CatalogSession
) = if (series.hasMore) repository.update(series, null, true) else series
