/*
 * Enumerates fixed download endpoints, each pairing a display label with its host name and full
 * request URL.
 */
package com.example.data.local

enum class ThroughputTarget(
  val label: String,
  val host: String,
  val url: String,
) {
  CLOUDFLARE(
    label = "CLOUDFLARE",
    host = "speed.cloudflare.com",
    url = "https://speed.cloudflare.com/__down?bytes=2000000",
  ),

  LAB(
    label = "LAB",
    host = "lab.example",
    url = "https://lab.example/",
  ),
}
