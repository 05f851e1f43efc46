package com.example.domain.model

/**
 * Lab domain — RSRP shadow fading (shadowing term only).
 */
const val TARGET_SHADOW_SAMPLES = 500
