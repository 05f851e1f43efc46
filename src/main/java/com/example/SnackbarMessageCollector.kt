/*
 * Adapts a SnackbarHostState to FlowCollector<String>. Each emitted string shows a snackbar, and
 * emit suspends until that snackbar is dismissed.
 */
package com.example

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each collected message in a snackbar.
 */
internal class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
