/*
 * Implements OkHttp's CookieJar as a per-host map that is locked on the instance for both saving
 * and loading.
 */
package com.sydadex.fastfield.network

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

// Session cookies live in memory only, grouped by host, and are never persisted.
public class InMemoryCookieJar : CookieJar {
  private val cookiesByHost: MutableMap<String, MutableList<Cookie>> = mutableMapOf()

  @Synchronized
  override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
    val bucket = cookiesByHost.getOrPut(url.host) { mutableListOf() }
    for (cookie in cookies) {
      // A new cookie replaces any earlier one with the same name for that host, whatever its path
      // or domain.
      bucket.removeAll { it.name == cookie.name }
      bucket.add(cookie)
    }
  }

  @Synchronized
  override fun loadForRequest(url: HttpUrl): List<Cookie> {
    val bucket = cookiesByHost[url.host] ?: return emptyList()
    // Cookie.matches keeps only cookies whose domain, path and secure flag fit this URL.
    return bucket.filter { it.matches(url) }
  }
}
