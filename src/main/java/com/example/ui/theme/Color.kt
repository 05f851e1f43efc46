/*
 * Defines the app's fixed palette as top-level Compose Color constants, each built from a
 * 0xAARRGGBB literal whose alpha byte is FF, so every color is fully opaque. Theme.kt feeds
 * several of them into the Material light and dark schemes, and the card and signal colors are
 * read directly by name. Several names share a value or alias another, so changing one literal
 * does not change its look-alikes.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// --- Header ---
val HeaderNavy = Color(0xFF0B192C)
val HeaderNavyBorder = Color(0xFF1E324C)
val HeaderSubtitleText = Color(0xFF94A3B8)
val HeaderTitleAccent = Color(0xFF38BDF8)
/**
 * Same value as HeaderTitleAccent, so the gradient starts on the plain accent color, but the two
 * are separate literals and editing one leaves the other unchanged.
 */
val HeaderTitleGradientStart = Color(0xFF38BDF8)
val HeaderTitleGradientEnd = Color(0xFF2DD4BF)

// --- Light Surfaces & Text ---
val LabBackground = Color(0xFFEFF4F9)
val LabSurface = Color(0xFFFFFFFF)
val LabSurfaceSubtle = Color(0xFFF1F5F9)
val LabBorder = Color(0xFFD8E2EE)
val LabTextPrimary = Color(0xFF0F172A)
val LabTextSecondary = Color(0xFF475569)
val LabTextMuted = Color(0xFF64748B)

// --- Core Accent Colors ---
val EmeraldPrimary = Color(0xFF059669)
val EmeraldBright = Color(0xFF10B981)
val EmeraldSoftBg = Color(0xFFECFDF5)
val EmeraldSoftBorder = Color(0xFFA7F3D0)
val AzureBlue = Color(0xFF0284C7)
val AzureSoftBg = Color(0xFFF0F9FF)
val AzureSoftBorder = Color(0xFFBAE6FD)

// --- Dark Mode Surfaces & Text ---
val ObsidianBg = Color(0xFF07101C)
val SlateSurface = Color(0xFF0F1D2E)
val SlateSurfaceVariant = Color(0xFF172940)
val SlateOutline = Color(0xFF263E5C)
val TextPrimaryDark = Color(0xFFEAF2F8)
val TextSecondaryDark = Color(0xFF94A3B8)
/** Badge behind the "GEOSIG" mark on the navy header. */
val SlateCharcoal = Color(0xFF1E293B)

// --- Action & Status (Unified Signal Quality Grading) ---
val SignalExcellent = Color(0xFF10B981)
/**
 * SignalExcellent holds the same value as EmeraldBright, and SignalNone shares its gray with
 * HeaderSubtitleText and TextSecondaryDark; the graded colors run green, yellow, orange, red.
 */
val SignalGood = Color(0xFFEAB308)
val SignalWeak = Color(0xFFF97316)
val SignalEdge = Color(0xFFEF4444)
val SignalNone = Color(0xFF94A3B8)

/**
 * Only the Excellent and Good grades have map-specific shades here, each a different value from
 * SignalExcellent and SignalGood.
 */
val MapSignalExcellent = Color(0xFF22C55E)
val MapSignalGood = Color(0xFFFACC15)

// --- Status Color Aliases ---
val SignalCritical = SignalEdge
/**
 * SignalFair and SignalPoor both reference SignalWeak, so they render identically, and
 * SignalCritical follows SignalEdge; because these are references, changing SignalWeak or
 * SignalEdge changes the aliases too.
 */
val SignalFair = SignalWeak
val SignalPoor = SignalWeak

// --- Status Soft Backgrounds & Borders ---
val SignalCriticalSoftBg = Color(0xFFFEF2F2)
val SignalCriticalSoftBorder = Color(0xFFFECACA)
val WarningSoftBg = Color(0xFFFFFBEB)
val WarningSoftBorder = Color(0xFFFDE68A)

// --- Card Palette Colors ---
// Azure Card
val CardAzureBg = Color(0xFFF0F7FF)
val CardAzureBorder = Color(0xFFBAE6FD)
val CardAzureIconBg = Color(0xFFE0F2FE)
val CardAzureAccent = Color(0xFF0284C7)
val CardAzureSubtle = Color(0xFFE6F2FC)

// Emerald Card
val CardEmeraldBg = Color(0xFFECFDF5)
val CardEmeraldBorder = Color(0xFFA7F3D0)
val CardEmeraldIconBg = Color(0xFFD1FAE5)
val CardEmeraldAccent = Color(0xFF059669)

// Indigo Card
val CardIndigoBg = Color(0xFFF5F5FF)
val CardIndigoBorder = Color(0xFFC7D2FE)
val CardIndigoIconBg = Color(0xFFE0E7FF)
val CardIndigoAccent = Color(0xFF4F46E5)

// Teal Card
val CardTealBg = Color(0xFFEDFDFB)
val CardTealBorder = Color(0xFF99F6E4)
val CardTealIconBg = Color(0xFFCCFBF1)
val CardTealAccent = Color(0xFF0D9488)

// Amber Card
val CardAmberBg = Color(0xFFFFFBEB)
val CardAmberBorder = Color(0xFFFDE68A)
val CardAmberIconBg = Color(0xFFFEF3C7)
val CardAmberAccent = Color(0xFFD97706)

// Violet Card
val CardVioletBg = Color(0xFFF7F3FF)
val CardVioletBorder = Color(0xFFDDD6FE)
val CardVioletIconBg = Color(0xFFEDE9FE)
val CardVioletAccent = Color(0xFF7C3AED)

// Signal Quality State Cards
val CardSignalGoodBg = Color(0xFFFEFCE8)
val CardSignalGoodBorder = Color(0xFFFDE047)
val CardSignalGoodAccent = Color(0xFFCA8A04)

val CardSignalWeakBg = Color(0xFFFFF7ED)
val CardSignalWeakBorder = Color(0xFFFED7AA)
val CardSignalWeakAccent = Color(0xFFEA580C)

val CardSignalEdgeBg = Color(0xFFFEF2F2)
val CardSignalEdgeBorder = Color(0xFFFECACA)
val CardSignalEdgeAccent = Color(0xFFDC2626)
