/*
 * Defines radio access technologies, each with a full display name and short label.
 */
package com.example.domain.model

enum class RadioTech(val displayName: String, val shortLabel: String) {
    NR_SA("5G NR SA", "5G SA"),
    NR_NSA("5G NR NSA", "5G NSA"),
    LTE("LTE", "LTE"),
    WCDMA("WCDMA", "3G"),
    GSM("GSM", "2G"),
    NO_SERVICE("No service", "NO_SERVICE")
}
